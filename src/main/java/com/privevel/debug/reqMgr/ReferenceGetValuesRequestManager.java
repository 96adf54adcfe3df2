package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.MiscSizes;
import jdwp.Value;

/**
 * Get the values of fields of a class.
 */
public class ReferenceGetValuesRequestManager extends RequestManager implements MiscSizes {
	private int typeId;

/**
 * Reference get values request manager constructor.
 * @param	mediator	the request mediator
 */
	public ReferenceGetValuesRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Reference get values request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];		//buf[0] is the header.
		int off = 0;
		typeId = BitManipulation.getInt(buf, off, true) - 1;
		off += 4;
		int noFields = BitManipulation.getInt(buf, off, true);
		off += 4;
		int[] result = new int[3];
		Reply reply = new Reply(bufs, requestID);
		// Each entry is 8 bytes, so a count beyond the remaining bytes divided by 8 is rejected
		// with error 103.
		if(noFields < 0 || noFields > (buf.length - off) / 8){
			reply.setError((short)103);
			noFields = 0;
		}
		Value[] values = new Value[noFields];

		for(int i=0;i<noFields;i++){
			int classID = BitManipulation.getInt(buf, off, true) - 1;
			int fieldIndex = BitManipulation.getInt(buf, off+=4, true);
			off += 4;
			// Object id 0 is passed because these are the type's own fields rather than instance
			// fields.
			int errorcode = EventAndRequestState.getFieldValue(0, classID, fieldIndex, result);
			if(errorcode >= 0){
				// The low half is masked so its sign does not spread into the high 32 bits.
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
					default: break;
				}
				// On any error the count is reset so no partial value list is sent.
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
		return new StringBuffer(super.toString()).append("for type ").append(typeId).toString();
	}
}
