/*
 * Reads local variable values from a stack frame. After decoding the thread ID, frame ID and slot
 * count, it looks up each (slot, tag) pair through getValueByStackFrame. The collected tagged
 * values are written after the count. A failed lookup truncates the reply to the slots read before
 * it and maps its code to an error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

public class FrameGetValuesRequestManager extends RequestManager implements Misc,  MiscSizes {
	public int threadID;
    public long frameID;

    public FrameGetValuesRequestManager(RequestMediator rm){
	super(rm);
    }

     public void manageRequest(int packetID, int dataLength, byte[][] data) {

		byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX];
		int offset = 0, noSlots, requestedSlot;

		threadID = BitManipulation.getInt(buffer, offset, true);
		offset += 4;
		// Only the low 32 bits of the 8-byte frame ID are kept, so 0x0000000100000005 becomes 5.
		frameID = BitManipulation.getLong(buffer, offset, true) & 0xFFFFFFFFL;
		offset += 8;
		noSlots = BitManipulation.getInt(buffer, offset, true);
		offset += 4;
		// each requested slot takes 4 bytes for the slot and 1 byte for the tag
		if (noSlots < 0 || noSlots > (buffer.length - offset) / 5) {
			// For example, with 20 bytes after the 16-byte header, counts up to 4 pass. A count of
			// 5 ends here with error 103 and no values.
			Reply reply = new Reply(data, packetID);
			reply.setError((short) 103);
			reply.send();
			return;
		}
		// Receives the tag, high int and low int of each lookup. It is reused across slots, so
		// each Value is built before the next lookup overwrites it.
		int[] value = new int[3];
		int error = 0;
        int tagByte;
        Value[] values = new Value[noSlots];
		for(int i=0; i<noSlots; i++) {
		    requestedSlot = BitManipulation.getInt(buffer, offset, true);
		    offset += 4;
		    tagByte = buffer[offset];
		    offset += 1;
		    error = EventAndRequestState.getValueByStackFrame(threadID, frameID, requestedSlot, tagByte, false, value);
		    if( error < 0 ) {
                // only the values read so far are sent back
                noSlots = i;
                break;
            }
            // The low int is masked so that a negative low half does not set the upper 32 bits.
            values[i] = new Value((byte)value[0],(long)value[1]<<32|(value[2] & 0xFFFFFFFFL));
		}
	    	Reply reply = new Reply(data, packetID);

	    	// Code -1 maps to 10, -2 to 30 and -3 to 20. Other negative codes still truncate the
	    	// values but set no error.
	    	switch( error ) {
	    	case -1:
				reply.setError((short) 10);
				break;
			case -2:
				reply.setError((short) 30);
				break;
			case -3:
				reply.setError((short) 20);
				break;
			default:break;
	    	}

		reply.putInt(noSlots);
	    	for(int i=0; i<noSlots; i++)
            values[i].put(reply,true);

		reply.send();
    }

    public String toString(){
		return super.toString() + "for frame " + frameID + " of thread "+threadID;
    }
}
