package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ArrayLengthRequestManager extends RequestManager {

	private int arrayID;
	/**
	 * Constructor taking a RequestMediator as parameter
	 * @param mediator The RequestMediator containing data and which will give the reply to make
	 */
	public ArrayLengthRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
		int idx = 0;
		// The array id is passed to the native as received, without the -1 applied to refTypeIds.
		int arrayID = BitManipulation.getInt(buf, idx, true);
		// Negative results are error codes: -2 maps to 508 and -1 maps to 20.
		int length = EventAndRequestState.getArrayLength(arrayID);
		
		Reply reply = new Reply(buffers, idRequest);

		// Map native error codes to JDWP errors
		switch(length) {
		case -2 : reply.setError((short) 508); break;
		case -1 : reply.setError((short) 20); break;
		}

		reply.putInt(length);
		
		// Stored only for toString.
		this.arrayID = arrayID; //capture information on the request

		reply.send();
	}
	
	@Override
	public String toString() {
		return new StringBuffer(super.toString()).append(" for arrayID ").append(arrayID).toString();
	}

}
