package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's own jobs: start branches, documents, editor, list, records, gallery, favorites, mode,
 * exit, re-creation and the title's menu button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppTestBase {

	private final File folder = new File(Environment.getExternalStorageDirectory(), "ExtIOMethod");

	private File today() {
		return new File(folder, "Document/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void withoutAdapterTheAppStartsAndSaysSo() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothChat app = launchAsIs();

		assertEquals(app.getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
		menu(app, R.id.discoverable);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bluetoothOffAsksToEnableIt() throws Exception {
		BluetoothChat app = launchAsIs();
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertFalse(app.findViewById(R.id.button_send).hasOnClickListeners());

		shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertFalse(app.findViewById(R.id.button_send).hasOnClickListeners());
		makeFile(PICKER_ROOT, "a.bin", new byte[1]);
		pick(app, "a.bin");
		recordAction(app, 0, R.string.cnt_send_selected_record);
		assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(app.findViewById(R.id.button_send).hasOnClickListeners());
	}

	@Test
	public void discoverableAsksForFiveMinutes() {
		BluetoothChat app = launch();
		menu(app, R.id.discoverable);

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
		assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}

	@Test
	public void modeSwitchFlipsTheIniAndTheNextTitle() throws Exception {
		BluetoothChat app = launch();
		menu(app, R.id.mode);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(app.isFinishing());

		menu(app, R.id.mode);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
		assertEquals("Mode=PC", read(new File(folder, "ExtIOMethod.ini")));

		// The ini's other lines stay, and a missing Mode line is added
		makeFile(folder, "ExtIOMethod.ini", "SeriesWaitTime=0\nMode=PC".getBytes());
		app = launch();
		assertEquals(app.getString(R.string.app_name_pc), text(app, R.id.title_left_text));
		menu(app, R.id.mode);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("SeriesWaitTime=0\nMode=Android\n", read(new File(folder, "ExtIOMethod.ini")));
		assertEquals(app.getString(R.string.app_name_device), text(launch(), R.id.title_left_text));

		makeFile(folder, "ExtIOMethod.ini", "SeriesWaitTime=0".getBytes());
		menu(launch(), R.id.mode);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("SeriesWaitTime=0\nMode=PC\n", read(new File(folder, "ExtIOMethod.ini")));
	}

	@Test
	public void saveTextWritesNumberedDocuments() throws Exception {
		BluetoothChat app = launch();
		// A day folder that cannot be made: nothing is listed and the text stays
		Files.write(today().toPath(), new byte[0]);
		saveText(app, "memo", "kept");
		assertEquals(0, list(app).getCount());
		assertEquals("kept", text(app, R.id.edit_text_out));
		today().delete();

		saveText(app, "memo", "line1\nline2");
		saveText(app, "memo", "again");
		saveText(app, "a/b:c", "x");
		saveText(app, "", "untitled");

		assertEquals("Title:memo\nline1\nline2", read(new File(today(), "memo.txt")));
		assertEquals("Title:memo\nagain", read(new File(today(), "memo(1).txt")));
		assertEquals("Title:a/b:c\nx", read(new File(today(), "a_b_c.txt")));
		assertEquals("Title:NewText\nuntitled", read(new File(today(), "NewText.txt")));
		assertEquals(4, list(app).getCount());
		assertEquals("memo", record(app, 1).getText(0));
		assertEquals(new File(today(), "memo(1).txt").getPath(), record(app, 1).getText(1));
		assertEquals(R.drawable.ico_my_document, (int) record(app, 1).getPrefixImageId());
		assertEquals("", text(app, R.id.edit_title));
		assertEquals("", text(app, R.id.edit_text_out));

		// A title without text saves nothing
		type(app, R.id.edit_title, "only");
		click(app, R.id.button_savetext);
		assertEquals(4, list(app).getCount());
		assertEquals("only", text(app, R.id.edit_title));
	}

	@Test
	public void clearEmptiesTheEditorAndClearAllTheList() {
		BluetoothChat app = launch();
		saveText(app, "memo", "text");
		type(app, R.id.edit_title, "t");
		type(app, R.id.edit_text_out, "body");

		click(app, R.id.button_clear);
		assertEquals("", text(app, R.id.edit_title));
		assertEquals("", text(app, R.id.edit_text_out));

		click(app, R.id.clear_all);
		assertEquals(0, list(app).getCount());
		assertEquals(app.getString(R.string.delete_all_record), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pasteCopiesTheClipboardIntoTheEditor() {
		BluetoothChat app = launch();
		type(app, R.id.edit_text_out, "kept");
		click(app, R.id.button_cpyFrom);
		assertEquals("kept", text(app, R.id.edit_text_out));

		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "pasted text"));

		click(app, R.id.button_cpyFrom);
		assertEquals("pasted text", text(app, R.id.edit_text_out));
	}

	@Test
	public void readDocumentAsksBeforeReplacingEdits() throws Exception {
		BluetoothChat app = launch();
		saveText(app, "memo", "line1\nline2");

		recordAction(app, 0, R.string.cnt_read_txt_file);
		assertEquals("memo", text(app, R.id.edit_title));
		assertEquals("line1\nline2", text(app, R.id.edit_text_out));

		type(app, R.id.edit_text_out, "edited");
		recordAction(app, 0, R.string.cnt_read_txt_file);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("edited", text(app, R.id.edit_text_out));

		recordAction(app, 0, R.string.cnt_read_txt_file);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("line1\nline2", text(app, R.id.edit_text_out));

		// A short first line is text; a file with no text after its title, or none at all, is
		// read as empty text under the file's name
		File document = new File(record(app, 0).getText(1));
		String[] contents = {"short", "Title:title only", ""};
		String[] texts = {"short", "", ""};
		String[] titles = {"memo", "title only", "memo"};
		for (int i = 0; i < contents.length; i++) {
			Files.write(document.toPath(), contents[i].getBytes(StandardCharsets.UTF_8));
			recordAction(app, 0, R.string.cnt_read_txt_file);
			assertEquals(texts[i], text(app, R.id.edit_text_out));
			assertEquals(titles[i], text(app, R.id.edit_title));
		}
	}

	@Test
	public void documentRecordOpensAndDeletes() {
		BluetoothChat app = launch();
		saveText(app, "memo", "text");
		File file = new File(today(), "memo.txt");

		recordAction(app, 0, R.string.cnt_open_file);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals(Uri.fromFile(file), open.getData());

		recordAction(app, 0, R.string.cnt_delete_selected_file);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		recordAction(app, 0, R.string.cnt_delete_selected_file);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(0, list(app).getCount());

		saveText(app, "kept", "text");
		recordAction(app, 0, R.string.cnt_delete_record);
		assertEquals(0, list(app).getCount());
		assertTrue(new File(today(), "kept.txt").exists());
	}

	/** MediaStore stand-in: every item's DATA column is the path given to the test. */
	public static class MediaStoreStandIn extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pictureFromTheGalleryIsAddedChecked() {
		BluetoothChat app = launch();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		MediaStoreStandIn.path = "/sdcard/DCIM/photo.jpg";

		menu(app, R.id.picture);
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		MultiLineColList picture = record(app, 0);
		assertEquals("photo.jpg", picture.getText(0));
		assertEquals("/sdcard/DCIM/", picture.getText(1));
		assertEquals(R.drawable.ico_picture_file, (int) picture.getPrefixImageId());
		assertEquals(R.drawable.ico_check, (int) picture.getSuffixImageId());

		// An item without a file path adds nothing
		MediaStoreStandIn.path = null;
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		assertEquals(1, list(app).getCount());
	}

	@Test
	public void favoritesAreSavedAndLoadedBack() {
		BluetoothChat app = launch();
		saveText(app, "one", "1");
		saveText(app, "two", "2");
		menu(app, R.id.favorite_save);
		assertTrue(new File(folder, "FavoriteList.lst").exists());

		click(app, R.id.clear_all);
		menu(app, R.id.favorite_load);
		assertEquals(2, list(app).getCount());
		assertEquals("two", record(app, 1).getText(0));
		assertEquals(R.drawable.ico_my_document, (int) record(app, 1).getPrefixImageId());
	}

	@Test
	public void favoritesWithForeignClassesLoadNothing() throws Exception {
		BluetoothChat app = launch();
		saveText(app, "one", "1");
		List<Object> foreign = new ArrayList<Object>();
		foreign.add(new File("x"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "FavoriteList.lst")))) {
			out.writeObject(foreign);
		}

		menu(app, R.id.favorite_load);
		assertEquals(0, list(app).getCount());
	}

	@Test
	public void backAsksBeforeExiting() {
		BluetoothChat app = launch();
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(app.isFinishing());

		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void recordsSurviveRecreation() {
		launch();
		saveText(controller.get(), "memo", "text");

		controller.recreate();
		idle();
		assertEquals(1, list(controller.get()).getCount());
		assertEquals("memo", record(controller.get(), 0).getText(0));
	}

	@Test
	public void titleMenuButtonOpensTheOptionsMenu() {
		BluetoothChat app = launch();
		click(app, R.id.imagetitle_menuButton);

		// The window's options panel is open and holds the app's menu
		Object panel = ReflectionHelpers.callInstanceMethod(app.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		assertTrue((Boolean) ReflectionHelpers.getField(panel, "isOpen"));
		assertNotNull(((Menu) ReflectionHelpers.getField(panel, "menu")).findItem(R.id.scan));
	}
}
