package com.militsa.tools;

/**
 * Reads and writes integers of 2, 4 and 8 bytes in a byte array, in big-endian (network) or
 * little-endian order.
 */
public class BitManipulation {

	/**
	 * Reads the <tt>size</tt> bytes at <tt>offset</tt> as an integer.
	 */
	private static long get(byte[] buffer, int offset, boolean bigEndian, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			// Big-endian takes the lowest address first. The bytes 0x12 0x34 read as 0x1234
			// big-endian and as 0x3412 little-endian.
			int index = bigEndian ? offset + i : offset + size - 1 - i;
			// The mask stops a negative byte from sign-extending over the bits already gathered.
			value = (value << 8) | (buffer[index] & 0xFF);
		}
		return value;
	}

	/**
	 * @return the 2 bytes at <tt>offset</tt> as a short
	 */
	public static short getShort(byte[] buffer, int offset, boolean bigEndian) {
		// The cast keeps the low 16 bits, so the bytes 0xFF 0xFF read as -1.
		return (short) get(buffer, offset, bigEndian, 2);
	}

	/**
	 * @return the 4 bytes at <tt>offset</tt> as an int
	 */
	public static int getInt(byte[] buffer, int offset, boolean bigEndian) {
		return (int) get(buffer, offset, bigEndian, 4);
	}

	/**
	 * @return the 8 bytes at <tt>offset</tt> as a long
	 */
	public static long getLong(byte[] buffer, int offset, boolean bigEndian) {
		return get(buffer, offset, bigEndian, 8);
	}

	/**
	 * Writes <tt>value</tt> as 4 bytes at <tt>offset</tt>.
	 */
	public static void putInt(byte[] buffer, int offset, boolean bigEndian, int value) {
		for (int i = 0; i < 4; i++) {
			// i counts from the least significant byte. Big-endian puts that byte last, so
			// 0x7F000001 becomes 7F 00 00 01.
			int index = bigEndian ? offset + 3 - i : offset + i;
			buffer[index] = (byte) (value >> (8 * i));
		}
	}
}
