package edu.ucla.cs.db.prism.backend.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Copies an object graph by serializing it and reading it back; every object in it must be
 * Serializable.
 */
public class DeepCopyMaker {

	/**
	 * Throws NotSerializableException, which is an IOException, when any object reached from o is
	 * not Serializable.
	 */
	public static Object makeDeepCopy(Object o) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		// Closing flushes the stream's buffered bytes into bytes; calling toByteArray first would
		// lose the tail.
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Object copy = in.readObject();
		in.close();
		return copy;
	}
}
