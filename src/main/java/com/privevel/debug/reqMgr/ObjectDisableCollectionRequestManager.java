package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Disables an Object(s) being gc'd.
 */
public class ObjectDisableCollectionRequestManager extends RequestManager {

/**
 * Object disable collection request manager constructor.
 * @param mediator	the request mediator
 */
	public ObjectDisableCollectionRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Object disable collection request manager.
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
		switch (EventAndRequestState.disableCollection(objectId)){
			case -1: reply.setError((short)20);
					 break;
			case -2: reply.setError((short)112);
					 break;
		}
		reply.send();
	}
}
