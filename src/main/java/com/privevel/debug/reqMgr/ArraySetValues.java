/*
 * Handles a request to write values into an array. The data holds the array ID, a start index and
 * a count, followed by the values. The size of each value is derived from the bytes left after the
 * 12-byte header. Each value is decoded and passed to the native setter at its index, and an empty
 * reply is sent. The decoded fields are kept for toString.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

public class ArraySetValues extends RequestManager implements Misc, MiscSizes {

	public int arrayID;
	public int fromIndex;
	public int length;
	public long[] values;
	/**
	 * Constructor taking a RequestMediator as parameter
	 * @param mediator The RequestMediator containing data and which will give the reply to make
	 */
	public ArraySetValues(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
		int idx = 0;
		
		arrayID = BitManipulation.getInt(buf, idx, true);
		idx += 4;
		
		fromIndex = BitManipulation.getInt(buf, idx, true);
		idx += 4;
		
		length = BitManipulation.getInt(buf, idx, true);
		idx += 4;

		// The count can never exceed the bytes left after the 12 header bytes. An empty values
		// array is kept so that toString still works after this error.
		if (length < 0 || length > nbBytesData-4*3) {
			values = new long[0];
			Reply errReply = new Reply(buffers, idRequest);
			errReply.setError((short) 503);
			errReply.send();
			return;
		}
		
		values = new long[length];
		// size in bytes of each value, deduced from the remaining data
		int unit=length > 0 ? (nbBytesData-4*3)/length : 0;
		for(int i=0 ; i<length ; i++) {
			long value=0;
			switch(unit) {
			case 1 : value=buf[idx++]; break;
			case 2 : value=BitManipulation.getShort(buf, idx, true); idx+=2; break;
			case 4 : value=BitManipulation.getInt(buf, idx, true); idx+=4; break;
			case 8 : value=BitManipulation.getLong(buf, idx, true); idx+=8; break;
			}
			values[i]=value;
			// Element i is written at fromIndex+i, so a start index of 5 fills 5, 6 and onward.
			EventAndRequestState.setArrayValue(arrayID, i+fromIndex, value);
		}

		Reply reply = new Reply(buffers, idRequest);
		
		reply.send();

	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer(super.toString());
		sb.append(arrayID).append("[").append(fromIndex).append("..").append(fromIndex+length-1).append("]");
		sb.append(" values: [");
		for(int i=0 ; i<values.length-1 ; i++) {
			sb.append(values[i]).append(',');
		}
		if(values.length>0) {
			sb.append(values[values.length-1]);
		}
		sb.append(']');
		return sb.toString();
	}

}
