package jdwp;

import com.privevel.debug.support.Reply;

/**
 * A JDWP value: its tag, then its raw bits, right-aligned in a long (a float or a double as its
 * bits, an object as its id).
 */
public class Value {

	/**
	 * The size of an object id
	 */
	private static final int OBJECT_ID_SIZE = 4;

	public byte tag;
	public long data;

	public Value() {
	}

	public Value(byte tag, long data) {
		init(tag, data);
	}

	public Value init(byte tag, long data) {
		this.tag = tag;
		this.data = data;
		return this;
	}

	/**
	 * @return the number of bytes of a value with this tag, the tag left out; 0 for void and
	 *         unknown tags
	 */
	private static int dataSize(byte tag) {
		switch (tag) {
		case 'B':
		case 'Z':
			// A boolean takes a whole byte.
			return 1;
		case 'C':
		case 'S':
			return 2;
		case 'I':
		case 'F':
			return 4;
		case 'J':
		case 'D':
			return 8;
		case 'L':
		case '[':
		case 's':
		case 't':
		case 'g':
		case 'l':
		case 'c':
			// Every object-like tag uses the same id size. It must match the id size used
			// elsewhere in the packets.
			return OBJECT_ID_SIZE;
		default:
			// A void or unknown tag has no data, so size() returns 1 and get reads the tag alone.
			return 0;
		}
	}

	/**
	 * @return the number of bytes of this value with its tag
	 */
	public int size() {
		return 1 + dataSize(tag);
	}

	/**
	 * Writes this value, with its tag first if <tt>withTag</tt>, at <tt>offset</tt>.
	 * @return the offset just after the value
	 */
	public int put(byte[] buf, int offset, boolean withTag) {
		if (withTag) {
			buf[offset++] = tag;
		}
		// The most significant byte goes first. Bits above the tag's size are dropped: 'S' with
		// 0x12345 writes 23 45.
		for (int i = dataSize(tag); --i >= 0;) {
			buf[offset++] = (byte) (data >> (8 * i));
		}
		return offset;
	}

	/**
	 * Writes this value, with its tag first if <tt>withTag</tt>, in the reply.
	 */
	public void put(Reply reply, boolean withTag) {
		if (withTag) {
			reply.putByte(tag);
		}
		for (int i = dataSize(tag); --i >= 0;) {
			reply.putByte((byte) (data >> (8 * i)));
		}
	}

	/**
	 * Reads a tagged value at <tt>offset</tt> into <tt>value</tt>.
	 * @return the offset just after the value
	 */
	public static int get(Value value, byte[] buf, int offset) {
		byte tag = buf[offset++];
		long data = 0;
		for (int i = dataSize(tag); --i >= 0;) {
			// Nothing is sign-extended, so an 'I' value of -1 reads as 0xFFFFFFFF, not -1L.
			data = (data << 8) | (buf[offset++] & 0xFF);
		}
		value.init(tag, data);
		return offset;
	}
}
