package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

/**
 * The ExceptionOnly modifier takes up 6 bytes: a 4-byte exception type, then the caught flag and
 * the uncaught flag.
 */
public class ExceptionOnlyEventModifier extends EventModifier {
    private int exceptionID;
    private boolean caught;
    private boolean uncaught;

    public ExceptionOnlyEventModifier(int evReqID, byte[] dataBuf, int offset) {
        super(evReqID, dataBuf, offset);
    }

    /**
     * Reads the 4-byte exception type (0 for any, so -1 once shifted to the VM's numbering), then
     * the caught and uncaught flags, 6 bytes in all, and registers them.
     */
    public int readModifier() {
        // class IDs on the wire are shifted by one
        exceptionID = BitManipulation.getInt(dataBuf, offset, true)-1;
        // Any nonzero byte counts as true.
        caught = dataBuf[offset+4] != 0;
        uncaught = dataBuf[offset+5] != 0;
        short errorCode = EventDispatcher.addExceptionOnlyModifier(evReqID, exceptionID, caught, uncaught);
        // A nonzero code from the VM rejects the whole event request.
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
        // The 6 bytes are 4 for the type and 1 for each flag.
        return offset+6;
    }

    public String toString() {
        return new StringBuffer("ExceptionOnly modifier - exceptionID=").append(exceptionID).append(" caught=")
                .append(caught).append(" uncaught=").append(uncaught).toString();
    }
}
