/*
 * Reads a 4-byte class id and restricts request evReqID to that class. A nonzero code from the
 * native call becomes InvalidEventRequestException.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ClassOnlyEventModifier extends EventModifier {
    private int classID;

    public ClassOnlyEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
    }

    public int readModifier() {
        // class IDs on the wire are shifted by one
        classID = BitManipulation.getInt(dataBuf, offset, true)-1;
        // The decremented id is what reaches the native filter: a wire value of 1 registers class
        // 0, the inverse of the plus one EventDispatcher adds to reference type ids it sends.
        short errorCode = EventDispatcher.addClassOnlyModifier(evReqID, classID);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
        return offset+4;
    }

    public String toString() {
        return new StringBuffer("ClassOnly modifier - classID=").append(classID).toString();
    }

}
