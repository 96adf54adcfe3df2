/*
 * Reads a 4-byte expression id into exprID and skips past it. No native filter is registered, so
 * this modifier does not restrict the request and raises no error.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ConditionalEventModifier extends EventModifier {
    private int exprID;

    public ConditionalEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
    }

    public int readModifier() {
        exprID = BitManipulation.getInt(dataBuf, offset, true);
        return offset+4;
    }

    public String toString() {
        return new StringBuffer("Conditional modifier (unsupported) - exprID=").append(exprID).toString();
    }
}
