package com.dorsavik.s680;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The recordings downloaded from one camera's SD card, one row a day (newest first), from
 * "S680/download/<did>/video/<yyyyMM>/<dd>/" in the app's files. A row opens the day in
 * DownloadedVideoGridActivity, where an unfinished download (a ".dln" file beside it) can go on.
 */
public class DownloadedLocalPicAndVideoActivity extends LocalPictureAndVideoActivity {

	public DownloadedLocalPicAndVideoActivity() {
		mVideoGrid = DownloadedVideoGridActivity.class;
	}

	@Override
	protected void loadItems() {
		File root = new File(getExternalFilesDir("/S680/download").getAbsolutePath(), strDID + "/video");
		for (File month : sorted(root)) {
			for (File day : sorted(month)) {
				ArrayList<String> paths = new ArrayList<String>();
				for (File file : sorted(day)) {
					if (file.isFile() && !file.getName().endsWith(".dln")) {
						paths.add(file.getAbsolutePath());
						mTimes.put(file.getAbsolutePath(), file.getName());
					}
				}
				String m = month.getName();
				if (!paths.isEmpty() && m.length() == 6) {
					addItem(2, m.substring(0, 4) + "/" + m.substring(4) + "/" + day.getName(), paths);
				}
			}
		}
	}

	/** The folder's entries, newest name first. */
	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files, Collections.reverseOrder());
		return files;
	}
}
