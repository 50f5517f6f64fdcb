/*
 * Reads and writes whole files by path, and closes the stream even when the write or read fails.
 */
package com.brinetec.android.plugin.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The plug-in's own files (its config cache): whole-file reads and writes.
 */
public class CacheFile {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void write(String path, byte[] data) throws IOException {
		// Replaces any existing content; the parent directory must already exist.
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static byte[] read(String path) throws IOException {
		File file = new File(path);
		// The buffer is sized from the file's length before opening, and a missing file throws
		// from FileInputStream.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}
}
