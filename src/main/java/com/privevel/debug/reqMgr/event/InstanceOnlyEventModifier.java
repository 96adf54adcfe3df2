/*
 * Reads a 4-byte object id and restricts request evReqID to events on that instance. It returns
 * the offset 4 bytes on, or throws InvalidEventRequestException on a nonzero native code.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class InstanceOnlyEventModifier extends EventModifier {
    int objectID;

    public InstanceOnlyEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
    }

    public int readModifier() {
        byte[] buf = this.dataBuf;
        int offset = this.offset;
        // Unlike class and type ids, the object id is passed on without subtracting one.
        objectID = BitManipulation.getInt(buf, offset, true);
        offset+=4;
        short errorCode = EventDispatcher.addInstanceOnlyModifier(evReqID, objectID);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
    	return offset;
    }
    
    public String toString() {
    	return new StringBuffer("InstanceOnly modifier - objectID=").append(objectID).toString();
    }
}
