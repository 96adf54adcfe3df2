package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Is collected request manager.
 */
public class IsCollectedRequestManager extends RequestManager {
	private int objectID;

/**
 * Is collected request manager constructor.
 * @param	mediator	the request mediator
 */
	public IsCollectedRequestManager(RequestMediator mediator){
		super(mediator);
	}
/**
 * Is collected request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];		//first buffer is the header.
		// The object id is the first int of the command data.
		objectID = BitManipulation.getInt(buf, 0, true);

		Reply reply = new Reply(bufs, requestID);
		// A valid object id means the object has not been collected, so the reply byte is 0;
		// otherwise it is 1.
		if (EventAndRequestState.isValidObjectID(objectID)) {
			reply.putByte((byte)0);
		}
		else{
			reply.putByte((byte)1);
		}
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for object ").append(objectID).toString();
	}
}
