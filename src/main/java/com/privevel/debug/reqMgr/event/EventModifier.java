package com.privevel.debug.reqMgr.event;

/**
 * One modifier of an EventRequest.Set command: it reads its arguments from the packet data and
 * hands them to the VM for the event request being built.
 */
public abstract class EventModifier {
	/**
	 * The id of the event request this modifier belongs to
	 */
	public final int evReqID;
	/**
	 * The packet data
	 */
	public final byte[] dataBuf;
	/**
	 * The offset of the modifier's arguments, just after its kind byte
	 */
	public final int offset;

	/**
	 * This keeps a reference to the packet buffer, not a copy. readModifier must run before the
	 * reply is written into that buffer.
	 */
	public EventModifier(int evReqID, byte[] dataBuf, int offset) {
		this.evReqID = evReqID;
		this.dataBuf = dataBuf;
		this.offset = offset;
	}

	/**
	 * Reads the modifier and registers it on the event request; throws an
	 * <tt>InvalidEventRequestException</tt> if the VM refuses it.
	 * @return the offset just after the modifier
	 */
	public abstract int readModifier();
}
