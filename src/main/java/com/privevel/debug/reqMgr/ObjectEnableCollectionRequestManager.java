package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Enables an Object(s) being gc'd.
 */
public class ObjectEnableCollectionRequestManager extends RequestManager {

/**
 * Object enable collection request manager constructor.
 * @param mediator	the request mediator
 */
	public ObjectEnableCollectionRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Object enable collection request manager.
 * @param requestID		requestID
 * @param length	 	packetLength
 * @param bufs 			byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		// The object id is the first int of the command data.
		int objectId = BitManipulation.getInt(bufs[EventAndRequestState.DATA_BUFFER_IDX], 0, true);
		Reply reply = new Reply(bufs, requestID);
		// -1 is reported as error 20 and -2 as error 112; any other result gives an empty reply
		// with no error.
		switch (EventAndRequestState.enableCollection(objectId)){
			case -1: reply.setError((short)20);
					 break;
			case -2: reply.setError((short)112);
					 break;
		}
		reply.send();
	}
}
