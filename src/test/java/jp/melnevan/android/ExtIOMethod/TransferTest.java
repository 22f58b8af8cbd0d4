/*
 * Tests the app's frame protocol with the test as the peer: it feeds frames into the app's input
 * stream and reads the app's output from the sink. Each frame is SEND_DATA_BYTES long. A 7-byte
 * header holds the type, a 16-bit series and a 32-bit length, both little-endian, followed by up
 * to PAYLOAD bytes and zero padding. Type 1 carries text; type 2 carries a file as a name frame at
 * series 1, then content frames from series 2. The length field holds what is left of the message
 * from that frame on. Connection tests check the title and toasts, and that the app listens again
 * after a failure.
 */
package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/**
 * Connections and the frame protocol both ways, with the test as the peer on the socket's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppTestBase {

	/**
	 * Payload bytes per frame: 512 minus the 7-byte header.
	 */
	private static final int PAYLOAD = 505;

	/** A frame as a peer writes it: type, series and length, then payload taken from data. */
	private static byte[] frame(int type, int series, int length, byte[] data, int from) {
		byte[] frame = new byte[BluetoothChat.SEND_DATA_BYTES];
		frame[0] = (byte) type;
		frame[1] = (byte) series;
		// The series is 16-bit little-endian: series 258 becomes bytes 2 and 1.
		frame[2] = (byte) (series >> 8);
		for (int i = 0; i < 4; i++) {
			// The length goes little-endian into bytes 3 to 6.
			frame[3 + i] = (byte) (length >> (8 * i));
		}
		// Copies at most PAYLOAD bytes starting at from and leaves the rest zero, the padding the
		// app's frames must match. For 600 bytes from 505, 95 are copied.
		System.arraycopy(data, from, frame, 7, Math.min(PAYLOAD, data.length - from));
		return frame;
	}

	/** Checks the header of frame number index in frames, and its payload against data[from..]. */
	private static void assertFrame(byte[] frames, int index, int type, int series, int length, byte[] data, int from) {
		// Slices at 512, so this matches frame() only while SEND_DATA_BYTES is 512.
		byte[] frame = Arrays.copyOfRange(frames, index * 512, index * 512 + 512);
		assertArrayEquals(frame(type, series, length, data, from), frame);
	}

	private static byte[] digits(int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Repeating ASCII digits 0 to 9, so every byte of a long message can be checked.
			bytes[i] = (byte) ('0' + i % 10);
		}
		return bytes;
	}

	private static void feed(ShadowBluetoothSocket peer, byte[]... frames) throws IOException {
		for (byte[] frame : frames) {
			peer.getInputStreamFeeder().write(frame);
		}
		// Flushed once after all frames, so the app may read them in one go or in pieces.
		peer.getInputStreamFeeder().flush();
	}

	private static void waitForRecords(Activity activity, int count) {
		// Records appear from the app's reading thread, so this waits rather than asserting at
		// once.
		waitFor(() -> list(activity).getCount() == count);
	}

	@Test
	public void peerThatConnectsToTheListeningAppIsConnected() {
		BluetoothChat app = launch();
		peerConnects(app);

		// Both the title and the toast use the device name PC that peerConnects set.
		assertEquals("connected to PC", text(app, R.id.title_right_text));
		assertEquals("Connected to PC", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sentTextGoesOutInFramesAndIsListedWhole() throws Exception {
		BluetoothChat app = launch();
		ShadowBluetoothSocket peer = peerConnects(app);

		// Both sizes exceed one payload. 600 gives lengths 600 and 95, and 510 gives 510 and 5, so
		// the second frame is mostly padding.
		for (int size : new int[] {600, 510}) {
			byte[] message = digits(size);
			int records = list(app).getCount();
			type(app, R.id.edit_text_out, new String(message, StandardCharsets.US_ASCII));
			click(app, R.id.button_send);

			byte[] frames = peerReads(peer, 2);
			assertFrame(frames, 0, 1, 1, size, message, 0);
			assertFrame(frames, 1, 1, 2, size - PAYLOAD, message, PAYLOAD);
			// The field is cleared once the text is sent.
			assertEquals("", text(app, R.id.edit_text_out));
			// Listed once, from the echo of its frames, without their padding
			assertEquals(records + 1, list(app).getCount());
			assertEquals(app.getString(R.string.sent_text), record(app, records).getText(0));
			assertEquals(new String(message, StandardCharsets.US_ASCII), record(app, records).getText(1));
		}

		type(app, R.id.edit_text_out, "hi");
		click(app, R.id.button_send);
		// Two bytes fit one frame with length 2; the list now holds 3 records.
		assertFrame(peerReads(peer, 1), 0, 1, 1, 2, "hi".getBytes(), 0);
		assertEquals(3, list(app).getCount());
		assertEquals("hi", record(app, 2).getText(1));
	}

	@Test
	public void sendingWhileNotConnectedSaysSo() {
		BluetoothChat app = launch();
		type(app, R.id.edit_text_out, "hello");
		click(app, R.id.button_send);
		assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		// The typed text stays in the field when nothing could be sent.
		assertEquals("hello", text(app, R.id.edit_text_out));

		ShadowToast.reset();
		// Send all checks the connection too and shows the same toast. The reset clears the
		// earlier toast, so this assertion cannot pass on it.
		click(app, R.id.send_all);
		assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void peerTextAndLinksAreListedAndActedOn() throws Exception {
		BluetoothChat app = launch();
		ShadowBluetoothSocket peer = peerConnects(app);

		// Type 1, series 1, length 5: a whole message in one frame.
		feed(peer, frame(1, 1, 5, "hello".getBytes(), 0));
		waitForRecords(app, 1);
		assertEquals(app.getString(R.string.recieved_text), record(app, 0).getText(0));
		assertEquals("hello", record(app, 0).getText(1));
		assertEquals(R.drawable.ico_text_data, (int) record(app, 0).getPrefixImageId());
		assertEquals(app.getString(R.string.text_receiving_finished), ShadowToast.getTextOfLatestToast());

		// Two frames, arriving in pieces that split a frame
		byte[] text = digits(600);
		byte[] frames = new byte[1024];
		System.arraycopy(frame(1, 1, 600, text, 0), 0, frames, 0, 512);
		System.arraycopy(frame(1, 2, 95, text, PAYLOAD), 0, frames, 512, 512);
		// The first piece ends at byte 300, inside frame one, so the app must join the pieces
		// before decoding.
		feed(peer, Arrays.copyOf(frames, 300));
		feed(peer, Arrays.copyOfRange(frames, 300, 1024));
		waitForRecords(app, 2);
		assertEquals(new String(text, StandardCharsets.US_ASCII), record(app, 1).getText(1));

		byte[] link = "https://example.com/a".getBytes();
		// Text that is a link gets its own label and the web-link icon.
		feed(peer, frame(1, 1, link.length, link, 0));
		waitForRecords(app, 3);
		assertEquals(app.getString(R.string.recieved_url_text), record(app, 2).getText(0));
		assertEquals(R.drawable.ico_weblink, (int) record(app, 2).getPrefixImageId());

		// Record 0 is copied to the clipboard and then to the edit field; record 2's open action
		// starts a view intent on the link.
		recordAction(app, 0, R.string.cnt_copy_to);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		recordAction(app, 0, R.string.cnt_copy_to_editor);
		assertEquals("hello", text(app, R.id.edit_text_out));
		recordAction(app, 2, R.string.cnt_open_link);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("https://example.com/a"), open.getData());
	}

	@Test
	public void peerFileLandsInReceivedData() throws Exception {
		BluetoothChat app = launch();
		ShadowBluetoothSocket peer = peerConnects(app);
		byte[] content = new byte[600];
		for (int i = 0; i < content.length; i++) {
			// i * 7 wraps within a byte, which gives varied content.
			content[i] = (byte) (i * 7);
		}

		// A name frame of 8 bytes, then the content in frames with 600 and 95 bytes remaining.
		feed(peer, frame(2, 1, 8, "data.bin".getBytes(), 0), frame(2, 2, 600, content, 0), frame(2, 3, 95, content, PAYLOAD));
		waitForRecords(app, 1);

		File folder = new File(Environment.getExternalStorageDirectory(), "ExtIOMethod/ReceivedData");
		assertArrayEquals(content, Files.readAllBytes(new File(folder, "data.bin").toPath()));
		assertEquals("data.bin", record(app, 0).getText(0));
		// The record shows the file name and the folder's absolute path with a trailing slash.
		assertEquals(folder.getAbsolutePath() + "/", record(app, 0).getText(1));
		assertEquals(R.drawable.ico_receive_file, (int) record(app, 0).getPrefixImageId());
		// One toast shows when the file starts to arrive, and the latest one when it is complete.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.getting_file)));
		assertEquals(app.getString(R.string.file_received), ShadowToast.getTextOfLatestToast());

		recordAction(app, 0, R.string.cnt_delete_selected_file);
		// Confirming the deletion removes both the file and its record.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(folder, "data.bin").exists());
		assertEquals(0, list(app).getCount());
	}

	@Test
	public void numberedDocumentIsZippedAndSentUnderItsOwnName() throws Exception {
		BluetoothChat app = launch();
		ShadowBluetoothSocket peer = peerConnects(app);
		saveText(app, "memo", "first");
		// A second document with the same title is saved as memo(1).txt; record 1 is that second
		// document.
		saveText(app, "memo", "second");
		File document = new File(record(app, 1).getText(1));
		assertEquals("memo(1).txt", document.getName());

		recordAction(app, 1, R.string.cnt_file_to_zip);
		assertEquals("memo(1).txt.zip", record(app, 2).getText(0));
		// Sending record 1 sends the text file itself, not its zip: the name memo(1).txt of 11
		// bytes, then its short content in one frame.
		recordAction(app, 1, R.string.cnt_send_selected_record);
		byte[] frames = peerReads(peer, 2);
		byte[] content = Files.readAllBytes(document.toPath());
		assertFrame(frames, 0, 2, 1, 11, "memo(1).txt".getBytes(), 0);
		assertFrame(frames, 1, 2, 2, content.length, content, 0);
	}

	@Test
	public void oneFileIsSentFromItsRecord() throws Exception {
		BluetoothChat app = launch();
		ShadowBluetoothSocket peer = peerConnects(app);
		byte[] content = digits(600);
		makeFile(PICKER_ROOT, "data.bin", content);
		pick(app, "data.bin");

		recordAction(app, 0, R.string.cnt_send_selected_record);
		// Three frames: the name, then 600 and 95 bytes of content. Afterwards the sent record is
		// gone from the list.
		byte[] frames = peerReads(peer, 3);
		assertFrame(frames, 0, 2, 1, 8, "data.bin".getBytes(), 0);
		assertFrame(frames, 1, 2, 2, 600, content, 0);
		assertFrame(frames, 2, 2, 3, 95, content, PAYLOAD);
		assertEquals(0, list(app).getCount());

		// A file that is gone is not sent, and its record stays
		File gone = makeFile(PICKER_ROOT, "gone.bin", content);
		pick(app, "gone.bin");
		gone.delete();
		recordAction(app, 0, R.string.cnt_send_selected_record);
		// The toast names the missing path, and nothing is sent for that file.
		assertEquals(app.getString(R.string.file_not_exist) + " " + gone.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(app).getCount());
	}

	@Test
	public void sendAllSendsEveryCheckedRecord() throws Exception {
		BluetoothChat app = launch();
		ShadowBluetoothSocket peer = peerConnects(app);
		// No pause between files
		makeFile(new File(Environment.getExternalStorageDirectory(), "ExtIOMethod"), "ExtIOMethod.ini", "SeriesWaitTime=0".getBytes());
		byte[] a = digits(10);
		byte[] b = "text b".getBytes();
		makeFile(PICKER_ROOT, "a.bin", a);
		makeFile(PICKER_ROOT, "b.txt", b);
		File gone = makeFile(PICKER_ROOT, "gone.bin", a);
		pick(app, "a.bin");
		pick(app, "b.txt");
		pick(app, "gone.bin");
		gone.delete();
		// The saved text document is not checked, so send all skips it.
		saveText(app, "", "not checked");

		click(app, R.id.send_all);
		// The file that is gone goes first, as its name only; the others still follow
		byte[] frames = peerReads(peer, 5);
		assertFrame(frames, 1, 2, 1, 5, "b.txt".getBytes(), 0);
		assertFrame(frames, 2, 2, 2, b.length, b, 0);
		assertFrame(frames, 3, 2, 1, 5, "a.bin".getBytes(), 0);
		assertFrame(frames, 4, 2, 2, a.length, a, 0);
		// Sent records leave the list; only the unchecked text document stays.
		assertEquals(1, list(app).getCount());
		assertEquals(R.drawable.ico_my_document, (int) record(app, 0).getPrefixImageId());
	}

	@Test
	public void failedConnectSaysSoAndListensAgain() throws Exception {
		BluetoothChat app = launch();
		// The host hands every client the same socket: closed, it cannot connect
		peerClientSocket().close();
		menu(app, R.id.scan);
		Intent scan = shadowOf(app).getNextStartedActivity();
		// The scan result is delivered with the address directly, without going through the
		// picker.
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PEER_ADDRESS));

		waitFor(() -> app.getString(R.string.bluetooth_unable_to_connect).equals(ShadowToast.getTextOfLatestToast()));
		// The title goes back to not connected, and peerConnects succeeding below shows that the
		// app is listening again.
		waitFor(() -> text(app, R.id.title_right_text).equals(app.getString(R.string.title_not_connected)));
		peerConnects(app);
	}

	@Test
	public void lostConnectionSaysSoAndListensAgain() throws Exception {
		BluetoothChat app = launch();
		// Closing the feeder ends the app's input stream, which the app reports as a lost
		// connection.
		peerConnects(app).getInputStreamFeeder().close();

		waitFor(() -> app.getString(R.string.bluetooth_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> text(app, R.id.title_right_text).equals(app.getString(R.string.title_not_connected)));
		peerConnects(app);
	}
}
