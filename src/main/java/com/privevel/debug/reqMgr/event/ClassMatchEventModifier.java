/*
 * Reads a class-name pattern from a request buffer and registers it as a match filter on request
 * evReqID. readModifier returns the offset just past the pattern, where the next modifier starts.
 */
package com.privevel.debug.reqMgr.event;

import com.privevel.debug.EventAndRequestProductionTools;

public class ClassMatchEventModifier extends EventModifier {
    private String classPattern;

    public ClassMatchEventModifier(int evReqID, byte[] dataBuf, int offset) {
        super(evReqID, dataBuf, offset);
    }

    public int readModifier() {
        classPattern = EventAndRequestProductionTools.readString(dataBuf, offset);
        short errorCode = EventDispatcher.addClassMatchModifier(evReqID, classPattern);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
        // Skips the 4-byte length plus classPattern.length() bytes, so a 5-character pattern at
        // offset 0 yields 9.
        return offset + 4 + classPattern.length();
    }

    public String toString() {
        return new StringBuffer("ClassMatch modifier - classPattern=").append(classPattern).toString();
    }
}
