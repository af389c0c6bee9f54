/*
 * Copies bundled asset files and whole directory trees onto the file system, and empties
 * directories, all through one private stream copier that closes both streams when it is done. I/O
 * failures in the public methods are printed and swallowed, so a caller gets no sign that a copy
 * failed.
 */
package com.lansavo.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static void copyAssetFile(Context context, String asset, String dir, String name) {
		try {
			// mkdirs creates any missing parents, and its false result when dir already exists is
			// ignored.
			new File(dir).mkdirs();
			copy(context.getAssets().open(asset), new FileOutputStream(new File(dir, name)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** deletes everything inside dir, and keeps dir */
	public static void clearDirContent(File dir) {
		// listFiles gives null for a plain file or an unreadable path, so the recursion stops at
		// files.
		File[] childs = dir.listFiles();
		if (childs == null) {
			return;
		}
		for (File child : childs) {
			// Children are emptied first because File.delete removes a directory only when it is
			// empty.
			clearDirContent(child);
			child.delete();
		}
	}

	/** copies from into to, replacing the files that are there */
	public static void copyOrCoverDirectory(File from, File to) {
		to.mkdirs();
		for (File child : from.listFiles()) {
			File target = new File(to, child.getName());
			if (child.isDirectory()) {
				// Subdirectories recurse, and a file with the same name in to is overwritten,
				// while files found only in to stay.
				copyOrCoverDirectory(child, target);
			} else {
				try {
					copy(new FileInputStream(child), new FileOutputStream(target));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The finally closes both streams even when a read or write fails, so callers pass fresh
	 * streams and keep no handle.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
