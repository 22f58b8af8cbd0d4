/*
 * Checks how picked files and folders become records: the name and folder shown, the type icon and
 * the check icon. It then checks the zip actions on a folder record and on a file record. Dialog
 * entries are read and clicked by their labels. Zips are unpacked into a map from entry name to
 * bytes for comparison.
 */
package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Picking files and folders through menu "file", and zipping them from their records.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectionTest extends AppTestBase {

	/**
	 * Text 0 is the name and text 1 the folder, ending in a slash. check is null for an unchecked
	 * record, which is why it is an Integer.
	 */
	private static void assertRecord(MultiLineColList record, String name, String folder, int type, Integer check) {
		assertEquals(name, record.getText(0));
		assertEquals(folder, record.getText(1));
		assertEquals(type, (int) record.getPrefixImageId());
		assertEquals(check, record.getSuffixImageId());
	}

	private static String[] entries() {
		return Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(Object::toString).toArray(String[]::new);
	}

	private static Map<String, byte[]> unzip(File zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				// Keyed by entry name, so a repeated name would keep only its last content.
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	@Test
	public void pickedFilesAreListedCheckedByType() throws Exception {
		BluetoothChat app = launch();
		// Each file holds its own name as bytes; records follow the order of picking.
		for (String name : new String[] {"notes.txt", "photo.png", "pack.zip", "README"}) {
			makeFile(PICKER_ROOT, name, name.getBytes());
			pick(app, name);
		}

		String folder = PICKER_ROOT.getPath() + "/";
		// Only the .txt name is shown without its extension; a name with no extension gets the
		// sending-files icon.
		assertRecord(record(app, 0), "notes", folder, R.drawable.ico_txt_file, R.drawable.ico_check);
		assertRecord(record(app, 1), "photo.png", folder, R.drawable.ico_picture_file, R.drawable.ico_check);
		assertRecord(record(app, 2), "pack.zip", folder, R.drawable.ico_zip, R.drawable.ico_check);
		assertRecord(record(app, 3), "README", folder, R.drawable.ico_sending_files, R.drawable.ico_check);
	}

	@Test
	public void browsingWalksFoldersAndSelectsOne() throws Exception {
		BluetoothChat app = launch();
		makeFile(new File(PICKER_ROOT, "sub"), "inner.txt", new byte[1]);
		new File(PICKER_ROOT, "empty").mkdirs();
		String here = app.getString(R.string.file_list_select_here);

		menu(app, R.id.file);
		// The picker lists the select-here entry first, then "..", then folders, each with a
		// trailing slash.
		assertArrayEquals(new String[] {here, "..", "empty/", "sub/"}, entries());
		entry("empty/");
		// An empty folder shows the file_list_empty placeholder after the two fixed entries.
		assertArrayEquals(new String[] {here, "..", app.getString(R.string.file_list_empty)}, entries());
		entry("..");
		entry("sub/");
		assertArrayEquals(new String[] {here, "..", "inner.txt"}, entries());
		entry(here);

		File sub = new File(PICKER_ROOT, "sub");
		// A selected folder's record has no check icon, so its suffix is null.
		assertRecord(record(app, 0), "sub", sub.getPath() + "/", R.drawable.ico_folder, null);
	}

	@Test
	public void zipActionsArchiveAFolderAndAFile() throws Exception {
		BluetoothChat app = launch();
		File sub = new File(PICKER_ROOT, "sub");
		makeFile(sub, "inner.txt", "inner".getBytes());
		makeFile(new File(sub, "deeper"), "x.bin", new byte[] {1, 2, 3});
		makeFile(PICKER_ROOT, "photo.png", new byte[] {9, 8, 7});
		menu(app, R.id.file);
		entry("sub/");
		entry(app.getString(R.string.file_list_select_here));

		recordAction(app, 0, R.string.cnt_zip_folder);
		// The zip lands beside the folder as a new, checked record after it. Its entry names are
		// relative to the folder, such as deeper/x.bin.
		assertRecord(record(app, 1), "sub.zip", PICKER_ROOT.getPath() + "/", R.drawable.ico_zip, R.drawable.ico_check);
		Map<String, byte[]> folderZip = unzip(new File(PICKER_ROOT, "sub.zip"));
		assertEquals(2, folderZip.size());
		assertArrayEquals("inner".getBytes(), folderZip.get("inner.txt"));
		assertArrayEquals(new byte[] {1, 2, 3}, folderZip.get("deeper/x.bin"));

		pick(app, "photo.png");
		recordAction(app, 2, R.string.cnt_file_to_zip);
		// Zipping a file appends photo.png.zip, which holds just that one entry.
		assertRecord(record(app, 3), "photo.png.zip", PICKER_ROOT.getPath() + "/", R.drawable.ico_zip, R.drawable.ico_check);
		Map<String, byte[]> fileZip = unzip(new File(PICKER_ROOT, "photo.png.zip"));
		assertEquals(1, fileZip.size());
		assertArrayEquals(new byte[] {9, 8, 7}, fileZip.get("photo.png"));
	}
}
