package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Value;

/**
 * Get the values of fields of an object.
 */
public class ObjectGetValuesRequestManager extends RequestManager {
	private int objectId;

/**
 * Object get values request manager constructor.
 * @param	mediator	the request mediator
 */
	public ObjectGetValuesRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Object get values request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];		//buf[0] is the header.
		int off = 0;
		objectId = BitManipulation.getInt(buf, off, true);
		off += 4;
		int noFields = BitManipulation.getInt(buf, off, true);
		off += 4;
		int[] result = new int[3];
		Reply reply = new Reply(bufs, requestID);
		// Each field entry is 8 bytes (type id, field index), so a count beyond the remaining
		// bytes divided by 8 is rejected with error 103 and no field is read.
		if(noFields < 0 || noFields > (buf.length - off) / 8){
			reply.setError((short)103);
			noFields = 0;
		}
		Value[] values = new Value[noFields];

		for(int i=0;i<noFields;i++){
			int classID = BitManipulation.getInt(buf, off, true) - 1;
			int fieldIndex = BitManipulation.getInt(buf, off+=4, true);
			off += 4;
			int errorcode = EventAndRequestState.getFieldValue(objectId, classID, fieldIndex, result);
			if(errorcode >= 0){
				// The value arrives split into a high and a low int; the low half is masked so its
				// sign does not spread into the high bits.
				long value = ((long)result[1] << 32) | result[2] & 0xFFFFFFFFL;
				values[i] = new Value((byte)result[0], value);
			}
			else {
				switch(errorcode){
					case -1: reply.setError((short)25);
							 break;
					case -2: reply.setError((short)20);
							 break;
					// Case -3 falls through to -4, so both are reported as error 20.
					case -3: System.out.println("Internal error in request manager 9.2: errorcode = -3 (field "+i+")");
					case -4: reply.setError((short)20);
							 break;
				}
				// On any field error the count is reset, so the reply carries zero values, never a
				// partial list.
				noFields = 0;
				break;
			}
		}
		reply.putInt(noFields);
		for(int i=0;i<noFields;i++){
			values[i].put(reply, true);
		}
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for objectID ")
		.append(objectId).toString();
	}
}
