/*
 * Handles a request for a range of values from an array. It reads the array ID, first index and
 * count from the data buffer, and asks the native layer to fill an int buffer. It then writes the
 * element tag, the length and each element into a reply. Primitive elements come back as two ints
 * each and are written without a tag. Other elements come back as three ints, with a tag first,
 * and are written with their tag. The array ID is kept for toString.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

public class ArrayGetValuesRequestManager extends RequestManager implements Misc, MiscSizes {

	public int arrayID;
	/**
	 * Constructor taking a RequestMediator as parameter
	 * @param mediator The RequestMediator containing data and which will give the reply to make
	 */
	public ArrayGetValuesRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
		int idx = 0;

		int arrayID = BitManipulation.getInt(buf, idx, true);
		idx += 4;

		int firstIndex = BitManipulation.getInt(buf, idx, true);
		idx += 4;

		int length = BitManipulation.getInt(buf, idx, true);

		// A negative count, or one above the data buffer size, is refused with error 503 before
		// any buffer is allocated.
		if (length < 0 || length > EventAndRequestState.REQUEST_DATA_MAX_SIZE) {
			this.arrayID = arrayID;
			Reply errReply = new Reply(buffers, idRequest);
			errReply.setError((short) 503);
			errReply.send();
			return;
		}
		
		// For example, a count of 4 gives 2+4*3 = 14 ints.
		int[] values = new int[2+length*3]; // tag and length, then up to 3 ints per element

		int resLength = EventAndRequestState.getArrayValues(arrayID, firstIndex, length, values);
		// Map native error codes to JDWP errors
		Reply reply = new Reply(buffers, idRequest);
		// The native call returns -3, -2 or -1 on error; any other value is the number of ints it
		// filled.
		switch(resLength) {
		case -3 : reply.setError((short) 508); break;
		case -2 : reply.setError((short) 20); break;
		case -1 : reply.setError((short) 504); break;
		}
		
		byte tagByte = (byte) values[0];

		reply.putByte(tagByte);
		reply.putInt(values[1]);
		Value val = new Value();
		switch(tagByte) {
		case 'B':
		case 'C':
		case 'F':
		case 'Z':
		case 'I':
		case 'S':
		case 'J':
		case 'D':
			// Each primitive element is a pair of ints starting at index 2. For example, resLength
			// 6 gives pairs at 2 and 4.
			for	(int valuesIdx = 2; valuesIdx < resLength-1; valuesIdx+=2) {
				// The first int is the high word and the second the low word, masked so that it is
				// not sign-extended. For example, 1 and -1 give 0x00000001FFFFFFFF.
				long data = ((long)values[valuesIdx])<<32 | (values[valuesIdx+1]&0xFFFFFFFFL);
				val.init(tagByte, data);
				val.put(reply, false);
			}
			break;
		default:
			// Each element here is a triplet of tag, high word and low word. For example,
			// resLength 8 gives one triplet at index 2 and another at 5.
			for	(int valuesIdx = 2; valuesIdx < resLength-2; valuesIdx+=3) {
				tagByte = (byte) values[valuesIdx];
				long data = ((long)values[valuesIdx+1])<<32 | (values[valuesIdx+2]&0xFFFFFFFFL);
				val.init(tagByte, data);
				val.put(reply, true);
			}
			break;
		}
		this.arrayID = arrayID;

		reply.send();
	}
	
	@Override
	public String toString() {
		return new StringBuffer(super.toString()).append(" for arrayID ").append(arrayID).toString();
	}

}
