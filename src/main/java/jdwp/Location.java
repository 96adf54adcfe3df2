package jdwp;

import com.militsa.tools.BitManipulation;
import com.privevel.debug.support.Reply;

/**
 * A JDWP location, 21 bytes: type tag, class id, method id (the id of the method's declaring class
 * then the method's index in it) and code index. Class ids are the VM's, sent one higher on the
 * wire.
 */
public class Location {

	/**
	 * The size of a location in a packet
	 */
	public static final int SIZE = 21;

	public byte typeTag;
	public int classID;
	public int realMethodClassID;
	public int methodID;
	public long index;

	/**
	 * This makes an empty location that init can fill and refill.
	 */
	public Location() {
	}

	public Location(byte typeTag, int classID, int realMethodClassID, int methodID, long index) {
		init(typeTag, classID, realMethodClassID, methodID, index);
	}

	/**
	 * Reads the location at <tt>offset</tt> in <tt>buf</tt>.
	 */
	public Location(byte[] buf, int offset) {
		// Both class ids drop by one and the method id stays as it is. On the wire, 5 becomes
		// class 4.
		init(buf[offset], BitManipulation.getInt(buf, offset + 1, true) - 1,
				BitManipulation.getInt(buf, offset + 5, true) - 1, BitManipulation.getInt(buf, offset + 9, true),
				BitManipulation.getLong(buf, offset + 13, true));
	}

	public Location init(byte typeTag, int classID, int realMethodClassID, int methodID, long index) {
		this.typeTag = typeTag;
		this.classID = classID;
		this.realMethodClassID = realMethodClassID;
		this.methodID = methodID;
		this.index = index;
		return this;
	}

	/**
	 * Writes this location at <tt>offset</tt> in <tt>buf</tt>.
	 * @return the offset just after it
	 */
	public int put(byte[] buf, int offset) {
		buf[offset] = typeTag;
		// This adds back the one the reading constructor removed, so reading and writing undo each
		// other.
		BitManipulation.putInt(buf, offset + 1, true, classID + 1);
		BitManipulation.putInt(buf, offset + 5, true, realMethodClassID + 1);
		BitManipulation.putInt(buf, offset + 9, true, methodID);
		// The index is 8 bytes, high word first, which matches getLong in the constructor.
		BitManipulation.putInt(buf, offset + 13, true, (int) (index >> 32));
		BitManipulation.putInt(buf, offset + 17, true, (int) index);
		// The 21 bytes are 1 for the tag, 4 for each of the three ids, and 8 for the index.
		return offset + SIZE;
	}

	/**
	 * Writes this location in the reply.
	 */
	public void put(Reply reply) {
		reply.putByte(typeTag);
		// The layout must stay the same as put(byte[], int): the same shift and the same order.
		reply.putInt(classID + 1);
		reply.putInt(realMethodClassID + 1);
		reply.putInt(methodID);
		reply.putLong(index);
	}

	public String toString() {
		// This shows the VM's ids, not the ids shifted for the wire.
		return new StringBuffer("class ").append(classID).append(" method ").append(realMethodClassID).append('.')
				.append(methodID).append(" index ").append(index).toString();
	}
}
