package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * List fields of class.
 */
public class ReferenceFieldsRequestManager extends RequestManager{
	private int refId;
/**
 * Reference fields request manager constructor.
 * @param	mediator	the request mediator
 */
	public ReferenceFieldsRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Reference fields request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		// refId is internal and zero-based; it is converted back to the wire form with +1 for each
		// field entry.
		this.refId = BitManipulation.getInt(buf, 0, true) - 1;
		int nbFields = EventAndRequestState.getNbFieldsLocally(refId);
		Reply reply = new Reply(bufs, requestID);
		// -1 means the type is unknown, reported as error 21.
		if(nbFields != -1){
			reply.putInt(nbFields);
			for(int i=0;i<nbFields;i++){
				reply.putInt(refId+1);
				// The field id sent is the field's position in the type's local list.
				reply.putInt(i);
				reply.putBytes(EventAndRequestState.getFieldName(refId, i));
				reply.putBytes(EventAndRequestState.getFieldSignature(refId, i));
				reply.putInt(EventAndRequestState.getFieldModBits(refId, i));
			}
		} else {
			reply.setError((short)21);
		}
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for type ").append(refId).toString();
	}
}
