/*
 * Checks the app's first screen after a launch with Bluetooth on: both title texts, an empty
 * record list and the send button's listener. It also checks that starting the app creates
 * ExtIOMethod/ReceivedData and ExtIOMethod/Document under external storage.
 */
package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does: the manifest's launcher activity, created, started and
 * resumed. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends AppTestBase {

	@Test
	public void launcherStartsTheAppWithTitleListAndFolders() {
		BluetoothChat app = launch();

		assertEquals("ExtIOMethod (Android)", text(app, R.id.title_left_text));
		assertEquals("not connected", text(app, R.id.title_right_text));
		assertEquals(0, list(app).getCount());
		// These folders are looked up under Environment's external storage directory, not under
		// PICKER_ROOT.
		File root = new File(Environment.getExternalStorageDirectory(), "ExtIOMethod");
		assertTrue(new File(root, "ReceivedData").isDirectory());
		assertTrue(new File(root, "Document").isDirectory());
		assertTrue(((TextView) app.findViewById(R.id.button_send)).hasOnClickListeners());
	}
}
