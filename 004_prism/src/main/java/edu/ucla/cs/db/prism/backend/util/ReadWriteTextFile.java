package edu.ucla.cs.db.prism.backend.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a whole text file.
 */
public class ReadWriteTextFile {

	/**
	 * Returns the file's lines, each followed by the line separator; on a read error, what was read
	 * so far.
	 */
	public static String getContents(File file) {
		StringBuilder contents = new StringBuilder();
		try {
			BufferedReader input = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = input.readLine()) != null) {
					contents.append(line);
					// readLine strips the terminator, whether it is \n, \r or \r\n. The platform
					// separator is appended instead, so the last line always gains one.
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				// In finally, so the file is closed even when a read fails partway through.
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contents.toString();
	}
}
