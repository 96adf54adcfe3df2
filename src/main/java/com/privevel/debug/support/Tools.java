package com.privevel.debug.support;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers used by the debug states.
 */
public class Tools {

	/**
	 * Closes the given stream or connection, if any, ignoring any error.
	 */
	public static void closeSilently(Closeable closeable) {
		// Null is accepted, so callers can close whatever they managed to open.
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing more can be done with it
		}
	}

	/**
	 * @return true if the <tt>length</tt> bytes of <tt>a</tt> from <tt>aOffset</tt> equal those of
	 *         <tt>b</tt> from <tt>bOffset</tt>
	 */
	public static boolean arrayCompare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		// A length of 0 gives true. The caller keeps both ranges inside the arrays, or an index
		// exception is thrown.
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}
}
