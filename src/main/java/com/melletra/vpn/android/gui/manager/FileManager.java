/*
 * Resolves a file name against an optional directory for the file browser, never returning null.
 */
package com.melletra.vpn.android.gui.manager;

import java.io.File;

/**
 * File lookups for the file browser.
 */
public class FileManager {

	/**
	 * The file name in dir. An empty or null dir gives name as it stands, so an absolute path
	 * passes through unchanged. Never returns null.
	 */
	public static File getFile(String dir, String name) {
		if (dir == null || dir.length() == 0) {
			return new File(name);
		}
		return new File(dir, name);
	}
}
