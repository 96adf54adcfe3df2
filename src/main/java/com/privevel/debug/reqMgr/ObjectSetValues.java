/*
 * Sets field values on one object. The request holds an object id, an entry count, then 16-byte
 * entries: class id (lowered by one), field id and a 64-bit value. Each entry goes to
 * setFieldValue in order, and the loop stops at the first negative code. That last code selects
 * the reply error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

/**
 * Set values of fields.
 */
public class ObjectSetValues extends RequestManager implements Misc, MiscSizes {
	private int objectId;

	public ObjectSetValues(RequestMediator mediator){
		super(mediator);
	}

	public void manageRequest(int requestID, int packetLength, byte[][] bufs){
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		int off = 0;
		objectId = BitManipulation.getInt(buf, off, true);
		off += 4;
		int values = BitManipulation.getInt(buf, off, true);
		off += 4;
		int errcode = 0;
		// Each entry takes 16 bytes. With a 40-byte buffer, (40 - 8) / 16 = 2 entries at most. A
		// larger or negative count skips the loop and reports error 103 through code -5.
		if(values < 0 || values > (buf.length - off) / 16){
			values = 0;
			errcode = -5;
		}
		for(int i=0;i<values;i++){
			int classId = BitManipulation.getInt(buf, off, true) - 1;
			int fieldId = BitManipulation.getInt(buf, off+=4, true);
			off += 4;
			// The low int is masked so its sign bit does not spread into the high 32 bits.
			long value = ((long)BitManipulation.getInt(buf, off, true) << 32) |
					(BitManipulation.getInt(buf, off+=4, true) & 0xFFFFFFFFL);
			off += 4;
			errcode = EventAndRequestState.setFieldValue(objectId, classId, fieldId, value);
			if(errcode < 0) break;
		}
		Reply reply = new Reply(bufs, requestID);
		// Entries before a failing one have already been set; codes not listed here send no error.
		switch(errcode){
			case 0: break;
			case -1:
			case -3:
			case -4: reply.setError((short)25); break;
			case -2: reply.setError((short)20); break;
			case -5: reply.setError((short)103); break;
		}
		reply.setOffset(off);
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for object ").append(objectId).toString();
	}

}
