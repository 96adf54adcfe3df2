package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

/**
 * Returns the reference type id of the object.
 * if error of getting ref type is occurred, return a default type and InvalidObject-error (Object is collected).
 */
public class ObjectRefTypeRequestManager extends RequestManager implements Misc, MiscSizes {
	private int objectId;

/**
 * Object ref type request manager constructor.
 * @param	mediator	the request mediator
 */
	public ObjectRefTypeRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Object ref type request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.objectId = BitManipulation.getInt(buf, 0, true);
		int typeID = EventAndRequestState.getType(objectId);
		// The default tag 1 is still sent when the lookup fails, so the reply always has the same
		// shape.
		int refTypeTag = 1;		// in case of error
		Reply reply = new Reply(bufs, requestID);
		if(typeID != -1){
			refTypeTag = EventAndRequestState.getTypeTag(typeID);
		}
		else {
			reply.setError((short)20);
		}
		reply.putByte((byte)refTypeTag);
		// Internal type ids are zero-based and the wire adds 1; on failure -1 becomes 0.
		reply.putInt(typeID+1);
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for objectID ").append(objectId).toString();
	}
}
