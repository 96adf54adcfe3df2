/*
 * Reads a 4-byte count from the request buffer and registers it on request evReqID through the
 * native addCountModifier. readModifier returns the offset 4 bytes on, and a nonzero code becomes
 * InvalidEventRequestException.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class CountEventModifier extends EventModifier {
    private int count;

    public CountEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
    }

    public int readModifier() {
        count = BitManipulation.getInt(dataBuf, offset, true);
        short errorCode = EventDispatcher.addCountModifier(evReqID, count);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
        return offset+4;
    }

    public String toString() {
        return new StringBuffer("Count modifier - count=").append(count).toString();
    }
}
