/*
 * Restricts request evReqID to one thread. The 4-byte thread id is read in the constructor from
 * the offset set by the superclass, so readModifier only registers it and returns the offset 4
 * bytes on.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ThreadOnlyEventModifier extends EventModifier {
    private final int threadID;

    public ThreadOnlyEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
        threadID = BitManipulation.getInt(dataBuf, this.offset, true);
    }

    public int readModifier() {
        short errorCode = EventDispatcher.addThreadOnlyModifier(evReqID, threadID);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
    	return offset+4;
    }
    
    public String toString() {
    	return new StringBuffer("ThreadOnly modifier - threadID=").append(threadID).toString();
    }
}
