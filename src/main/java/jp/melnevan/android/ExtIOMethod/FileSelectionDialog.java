package jp.melnevan.android.ExtIOMethod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses folders. The first entry hands the shown folder to the folder listener,
 * the parent entry and the subfolders list another folder, and a file goes to the file listener.
 */
public class FileSelectionDialog implements DialogInterface.OnClickListener {

	public interface OnFileSelectListener {
		void onFileSelect(File file);
	}

	public interface OnDirSelectListener {
		void onDirSelect(File file);
	}

	private final Context mContext;
	private final OnFileSelectListener mFileListener;
	private final OnDirSelectListener mDirListener;
	// Extension of the files to list, without the dot; "" lists every file
	private final String mExtension;

	// The folder shown, and the file behind each entry (null for the empty note)
	private File mDir;
	private final List<File> mEntries = new ArrayList<File>();

	public FileSelectionDialog(Context context, OnFileSelectListener fileListener, OnDirSelectListener dirListener, String extension) {
		mContext = context;
		mFileListener = fileListener;
		mDirListener = dirListener;
		mExtension = extension;
	}

	public void show(File dir) {
		mDir = dir;
		mEntries.clear();
		List<String> names = new ArrayList<String>();

		names.add(mContext.getString(R.string.file_list_select_here));
		mEntries.add(dir);
		if (dir.getParentFile() != null) {
			names.add("..");
			mEntries.add(dir.getParentFile());
		}

		File[] children = dir.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children);
		int listed = mEntries.size();
		for (File child : children) {
			if (child.isDirectory()) {
				names.add(child.getName() + "/");
				mEntries.add(child);
			}
		}
		for (File child : children) {
			if (child.isFile() && (mExtension.length() == 0 || child.getName().toLowerCase().endsWith("." + mExtension.toLowerCase()))) {
				names.add(child.getName());
				mEntries.add(child);
			}
		}
		if (mEntries.size() == listed) {
			names.add(mContext.getString(R.string.file_list_empty));
			mEntries.add(null);
		}

		new AlertDialog.Builder(mContext)
				.setTitle(dir.getPath())
				.setItems(names.toArray(new String[0]), this)
				.show();
	}

	public void onClick(DialogInterface dialog, int which) {
		File entry = mEntries.get(which);
		if (which == 0) {
			mDirListener.onDirSelect(mDir);
		} else if (entry == null) {
			show(mDir);
		} else if (entry.isDirectory()) {
			show(entry);
		} else {
			mFileListener.onFileSelect(entry);
		}
	}
}
