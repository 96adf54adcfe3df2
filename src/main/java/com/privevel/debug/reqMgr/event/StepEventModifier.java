/*
 * Reads thread id, step size and step depth as three consecutive 4-byte ints and registers them as
 * a step filter on request evReqID. readModifier returns the offset 12 bytes on, or throws
 * InvalidEventRequestException on a nonzero native code.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class StepEventModifier extends EventModifier {
    int threadID;
    int size;
    int depth;

    public StepEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
    }

    public int readModifier() {
        byte[] buf = this.dataBuf;
        int offset = this.offset;

        // The thread id is passed unchanged; size and depth keep the numeric values from the
        // request.
        threadID = BitManipulation.getInt(buf, offset, true);
        offset+= 4;
        size = BitManipulation.getInt(buf, offset, true);
        offset+= 4;
        depth = BitManipulation.getInt(buf, offset, true);
        offset+= 4;

        short errorCode = EventDispatcher.addStepModifier(evReqID, threadID, size, depth);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
    	return offset;
    }
    
    public String toString() {
    	return new StringBuffer("Step modifier - threadID=").append(threadID).append(" size=").append(size).append(" depth=").append(depth).toString();
    }
}
