package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Return the type classloader object.
 */
 public class ReferenceClassLoaderRequestManager extends RequestManager {

	private int refTypeId;
	private int loaderId;

/**
 * Reference class loader request manager constructor.
 * @param	mediator 	the request mediator
 */
	public ReferenceClassLoaderRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Reference class loader request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		// The wire type id is one larger than the internal id, so 1 is subtracted.
		this.refTypeId = BitManipulation.getInt(buf, 0, true) - 1;
		this.loaderId = EventAndRequestState.getClassLoaderByTypeID(refTypeId);
		Reply reply = new Reply(bufs, requestID);
		// -1 means the type is unknown (error 21); otherwise the loader id is written as returned.
		if(loaderId == -1)
			reply.setError((short)21);
		else
			reply.putInt(loaderId);
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for refTypeID: ").append(
				refTypeId).append(" loader:").append(loaderId).toString();
	}
}
