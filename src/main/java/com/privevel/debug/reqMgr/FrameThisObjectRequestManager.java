/*
 * Returns the this object of a stack frame. It reads the thread ID and frame ID and asks
 * getValueByStackFrame for slot 0 with tag -1 and true as the fifth argument. The reply carries
 * the tag byte and the low int of the result, plus an error for a failed lookup.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

public class FrameThisObjectRequestManager extends RequestManager implements  MiscSizes, Misc {

    public FrameThisObjectRequestManager(RequestMediator rm){
	super(rm);
    }

     public void manageRequest(int packetID, int dataLength, byte[][] data) {
        byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX];
		int offset = 0;

		int threadID = BitManipulation.getInt(buffer, offset, true);
		offset += 4;
		// Keeps only the low 32 bits of the 8-byte frame ID.
		long frameID = BitManipulation.getLong(buffer, offset, true) & 0xFFFFFFFFL;

		// Holds the tag, high int and low int, as in FrameGetValuesRequestManager. Only the tag
		// and low int are sent.
		int[] result = new int[3];
		int error = EventAndRequestState.getValueByStackFrame(threadID, frameID, 0, -1, true, result);
        
		Reply reply = new Reply(data, packetID);
		reply.putByte((byte)result[0]); //TAG
		reply.putInt(result[2]); //VALUE
		// The tag and value are written whether or not the lookup failed. Code -1 maps to 10, -2
		// to 30 and -3 to 20.
		switch(error) {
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
		reply.send();
    }
}
