/*
 * Shared driver for the app's Robolectric tests. It launches the manifest's launcher activity,
 * drives views, menus and dialogs, and plays the Bluetooth peer through shadow sockets. Almost
 * every helper ends with idle() or waitFor(), because the app posts work to the main looper, from
 * its own threads too, and none of it shows until that looper runs. emptyPickerRoot runs before
 * each test, so files made with makeFile are the only ones the picker lists. All peer helpers use
 * PEER_ADDRESS, so peerConnects and peerClientSocket reach the same remote device.
 */
package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app from the manifest's launcher intent, and waits for work that other threads post.
 */
public abstract class AppTestBase {

	/** The folder that the file picker starts in (EXTERNAL_STORAGE, set by surefire). */
	protected static final File PICKER_ROOT = new File(System.getenv("EXTERNAL_STORAGE"));

	/**
	 * Address of the single remote device that every peer helper and test uses.
	 */
	protected static final String PEER_ADDRESS = "00:11:22:33:AA:BB";

	/**
	 * Set by launchAsIs, so a test can drive the launched activity's lifecycle later.
	 */
	protected ActivityController<BluetoothChat> controller;

	@Before
	public void emptyPickerRoot() throws IOException {
		if (PICKER_ROOT.exists()) {
			try (Stream<Path> paths = Files.walk(PICKER_ROOT.toPath())) {
				// Reverse order puts the deepest paths first, so each folder is already empty when
				// File.delete reaches it. The root itself is deleted too and is recreated below.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		PICKER_ROOT.mkdirs();
	}

	protected static File makeFile(File dir, String name, byte[] bytes) throws IOException {
		// Creates missing parent folders first; an existing file of that name is overwritten.
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Picks an entry of the latest dialog by its text. */
	protected static void entry(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		// The first entry whose label matches exactly is clicked; if none matches, the test fails.
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(text)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no entry " + text);
	}

	/** Picks a file of the picker's first folder through menu "file". */
	protected static void pick(Activity activity, String name) {
		// Relies on the picker opening in PICKER_ROOT, so name must be a file there, not one in a
		// subfolder.
		menu(activity, R.id.file);
		entry(name);
	}

	/** A peer named PC connects to the listening app; returns the peer's end of the socket. */
	protected static ShadowBluetoothSocket peerConnects(BluetoothChat app) {
		// Reaches the app's listening server socket through the field names mChatService,
		// mAcceptThread and mmServerSocket; renaming any of them breaks every peer test.
		Object service = ReflectionHelpers.getField(app, "mChatService");
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mAcceptThread"), "mmServerSocket");
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
		shadowOf(peer).setName("PC");
		// deviceConnected makes the app's listening socket accept the peer. The test keeps the
		// shadow of the new socket, whose feeder and sink are the peer's ends of the app's input
		// and output streams.
		ShadowBluetoothSocket socket = shadowOf(shadowOf(server).deviceConnected(peer));
		waitFor(() -> text(app, R.id.title_right_text).equals(app.getString(R.string.title_connected_to) + "PC"));
		return socket;
	}

	/** The socket that the host hands every client of the peer: Robolectric 4.18.1 shares one. */
	protected static BluetoothSocket peerClientSocket() throws IOException {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
		return peer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** Reads whole frames that the app wrote to the peer. */
	protected static byte[] peerReads(ShadowBluetoothSocket peer, int frames) throws IOException {
		// Example: two frames mean waiting for 2 * SEND_DATA_BYTES bytes.
		byte[] bytes = new byte[frames * BluetoothChat.SEND_DATA_BYTES];
		int got = 0;
		while (got < bytes.length) {
			// Waits until bytes are there before reading, so read does not block. The loop keeps
			// going because one read may return only part of what is wanted.
			waitFor(() -> {
				try {
					return peer.getOutputStreamSink().available() > 0;
				} catch (IOException e) {
					// BooleanSupplier cannot throw checked exceptions, so the IOException is
					// wrapped.
					throw new UncheckedIOException(e);
				}
			});
			got += peer.getOutputStreamSink().read(bytes, got, bytes.length - got);
		}
		return bytes;
	}

	/** Starts the launcher activity with Bluetooth on. */
	protected BluetoothChat launch() {
		// Set before launchAsIs creates the activity, which then finds the adapter on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return launchAsIs();
	}

	/** Starts the launcher activity as Bluetooth is now. */
	@SuppressWarnings("unchecked")
	protected BluetoothChat launchAsIs() {
		Application app = RuntimeEnvironment.getApplication();
		// Taken from the package manager, so the test starts whichever activity the manifest marks
		// as the launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			// The cast is unchecked: if the launcher is not a BluetoothChat, the failure shows
			// only when get() is returned below.
			controller = (ActivityController<BluetoothChat>) Robolectric.buildActivity(type, launcher);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// setup() takes the activity through creation up to resumed.
		return controller.setup().get();
	}

	protected static void idle() {
		// Runs every task now queued on the main looper, including tasks the app's other threads
		// have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round first runs the looper, then checks, so the condition is tested once more
		// before the timeout fails; rounds are about 10 ms apart.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Only sets the text; nothing is run on the looper.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void saveText(Activity activity, String title, String body) {
		type(activity, R.id.edit_title, title);
		type(activity, R.id.edit_text_out, body);
		click(activity, R.id.button_savetext);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	/** Picks an item of the options menu. */
	protected static void menu(Activity activity, int id) {
		// Invokes the options item by id as if it were picked, without showing the menu.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}

	/** Long-presses a record of the list and picks the action with the given title. */
	protected static void recordAction(Activity activity, int row, int titleId) {
		ListView list = list(activity);
		// Scrolled into view
		list.setSelection(row);
		idle();
		// Child views exist only for visible rows, so the index is relative to the first visible
		// one: row 12 with row 8 first visible is child 4.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		idle();
		// The long press shows the record's actions as a dialog whose list adapter holds
		// MenuItems; their titles are matched against the string resource.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter actions = menu.getListView().getAdapter();
		for (int i = 0; i < actions.getCount(); i++) {
			if (((MenuItem) actions.getItem(i)).getTitle().toString().equals(activity.getString(titleId))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no action " + activity.getString(titleId));
	}

	/** Clicks a button of the latest dialog. */
	protected static void answer(int button) {
		// button is a dialog button constant such as AlertDialog.BUTTON_POSITIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static MultiLineColList record(Activity activity, int row) {
		// Records are the list adapter's items, cast to MultiLineColList; row counts from 0 in
		// list order.
		return (MultiLineColList) list(activity).getAdapter().getItem(row);
	}
}
