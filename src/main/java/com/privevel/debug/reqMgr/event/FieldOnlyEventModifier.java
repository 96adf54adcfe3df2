/*
 * Reads a reference type id and an 8-byte field id and limits request evReqID to that field.
 * readModifier returns the offset after both, 12 bytes on.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class FieldOnlyEventModifier extends EventModifier {
    int declaring;
    int fieldID;
    public FieldOnlyEventModifier(int evReqID, byte[] dataBuf, int offset) {
        super(evReqID, dataBuf, offset);
    }

    public int readModifier() {
        byte[] buf = this.dataBuf;
        int offset = this.offset;
        // The minus one inverts the plus one that EventDispatcher writes into field events.
        declaring = BitManipulation.getInt(buf, offset, true)-1;
        offset += 4;
        // the field index is the low half of the 8-byte field ID
        fieldID = BitManipulation.getInt(buf, offset+4, true);
        // Skips the whole 8-byte field id, so starting from offset 20 the method returns 32.
        offset += 8;
        short errorCode = EventDispatcher.addFieldOnlyModifier(evReqID, declaring, fieldID);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
    	return offset;
    }
    
    public String toString() {
    	return new StringBuffer("FieldOnly modifier - fieldID=").append(fieldID).append(" declared in type ").append(declaring).toString();
    }
}
