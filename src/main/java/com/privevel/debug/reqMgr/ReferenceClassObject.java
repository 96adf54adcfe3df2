package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Return the Class Object corresponding to this type.
 */
public class ReferenceClassObject extends RequestManager {
	private int typeId;

/**
 * Reference class object request manager constructor.
 * @param	mediator	the request mediator
 */
	public ReferenceClassObject(RequestMediator mediator){
		super(mediator);
	}

/**
 * Reference class object request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.typeId = BitManipulation.getInt(buf, 0, true) - 1;
		int classId = EventAndRequestState.getClassObjectByTypeID(typeId);
		Reply reply = new Reply(bufs, requestID);
		// -1 is reported as error 21 and other negatives as error 110; a 0 id is still written so
		// the reply keeps its shape.
		if(classId < 0){
			reply.setError(classId == -1 ? (short)21 : (short)110);
			reply.putInt(0);
		}
		else
			reply.putInt(classId);
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for type ").append(typeId).toString();
	}
}
