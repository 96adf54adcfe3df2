package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ArrayNewInstanceRequestManager extends RequestManager {
	
	public int arrayTypeID;
	public int arrayLength;
	
	/**
	 * Constructor taking a RequestMediator as parameter
	 * @param mediator The RequestMediator containing data and which will give the reply to make
	 */
	public ArrayNewInstanceRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * @see com.privevel.debug.reqMgr.RequestManager#manageRequest(int, int, byte[][])
	 */
	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
		int idx = 0;
		// The debugger's refTypeId is one above the internal type id, hence the -1.
		arrayTypeID = BitManipulation.getInt(buf, idx, true)-1;
		idx += 4;

		arrayLength = BitManipulation.getInt(buf, idx, true);
		

		Reply reply = new Reply(buffers, idRequest);
		// Both native error codes, -1 and -2, map to error 508.
		int result=EventAndRequestState.newArray(arrayTypeID, arrayLength); // negative on error else ArrayID
		switch(result) {
		case -1 : reply.setError((short) 508); break;
		case -2 : reply.setError((short) 508); break;
		}
		// The reply is a tagged object id: the '[' tag marks an array, followed by the new array
		// id.
		reply.putByte((byte)'[');
		reply.putInt(result);
		reply.send();
	}
	

	@Override
	public String toString() {
		return new StringBuffer(super.toString()).append(EventAndRequestProductionTools.typeSignature(arrayTypeID)).append(" length=").append(arrayLength).toString();
	}

}
