package com.privevel.debug;

import com.militsa.tools.BitManipulation;

import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the request managers and the event producers: JDWP strings in packet buffers
 * and dumps of packets in verbose mode.
 */
public class EventAndRequestProductionTools {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Number of bytes shown on one line of a dump
	 */
	private static final int BYTES_PER_LINE = 16;

	/**
	 * Reads a JDWP string: a 4-byte length, then that many UTF-8 bytes.
	 * @param buf the packet buffer
	 * @param offset the offset of the length
	 * @return the string read
	 */
	public static String readString(byte[] buf, int offset) {
		// The length is a count of bytes, not of chars, and the packet gives it big-endian.
		int length = BitManipulation.getInt(buf, offset, true);
		// Only those bytes are decoded. A length that runs past the buffer throws
		// IndexOutOfBoundsException.
		return new String(buf, offset + 4, length, StandardCharsets.UTF_8);
	}

	/**
	 * Writes a JDWP string: a 4-byte length, then the UTF-8 bytes of <tt>string</tt>.
	 * @param buf the packet buffer
	 * @param offset the offset where to write the length
	 * @param string the string to write
	 * @return the offset just after the string
	 */
	public static int writeString(byte[] buf, int offset, String string) {
		// The UTF-8 byte count can exceed the char count: "é" is one char but two bytes.
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		BitManipulation.putInt(buf, offset, true, bytes.length);
		// The caller must leave 4 + bytes.length free bytes from offset.
		System.arraycopy(bytes, 0, buf, offset + 4, bytes.length);
		return offset + 4 + bytes.length;
	}

	/**
	 * @return the signature of the type, or null for a type the VM does not know
	 */
	public static String typeSignature(int typeID) {
		byte[] signature = EventAndRequestState.getTypeSignatureByTypeID(typeID);
		// A type the VM does not know gives null rather than an empty string.
		return signature == null ? null : new String(signature, StandardCharsets.UTF_8);
	}

	/**
	 * Prints the first <tt>length</tt> bytes of <tt>buf</tt> in hexadecimal, 16 per line, through
	 * DebugThread.debug.
	 */
	public static void debugBuffer(String title, byte[] buf, int length) {
		StringBuffer sb = new StringBuffer(title).append(" (").append(length).append(" bytes)");
		for (int i = 0; i < length; i++) {
			// A new line starts before bytes 0, 16, 32 and so on, which keeps the title on its own
			// line.
			if (i % BYTES_PER_LINE == 0) {
				sb.append("\n\t");
			}
			// The masks keep a negative byte's sign from reaching the digit index, so (byte) 0xA5
			// prints "A5 ".
			sb.append(HEX_DIGITS[(buf[i] >> 4) & 0xF]).append(HEX_DIGITS[buf[i] & 0xF]).append(' ');
		}
		DebugThread.debug(sb.toString());
	}
}
