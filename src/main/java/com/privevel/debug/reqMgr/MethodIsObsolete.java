package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

/**
 * Method is obsolete returns always false.
 */
public class MethodIsObsolete extends RequestManager {
	/**
	 * Only used by toString; the reply below always writes 0 on its own.
	 */
	private static final boolean IS_OBSOLETE = false;

/**
 * Method is obsolete request manager constructor.
 * @param mediator	the request mediator
 */
	public MethodIsObsolete(RequestMediator mediator){
		super(mediator);
	}

/**
 * Method is obsolete request manager.
 * @param requestID		requestID
 * @param length	 	packetLength
 * @param bufs 			byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		Reply reply = new Reply(bufs, requestID);

		// The byte 0 is false: every method is reported as not obsolete.
		reply.putByte((byte)0);
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append(IS_OBSOLETE).toString();
	}
}
