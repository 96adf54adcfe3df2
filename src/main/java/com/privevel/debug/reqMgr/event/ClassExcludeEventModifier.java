/*
 * Reads a class-pattern exclusion filter from a request buffer and registers it on the native
 * event request evReqID through EventDispatcher. A nonzero code from the native call becomes
 * InvalidEventRequestException.
 */
package com.privevel.debug.reqMgr.event;

import com.privevel.debug.EventAndRequestProductionTools;

public class ClassExcludeEventModifier extends EventModifier {
    private String classPattern;

    public ClassExcludeEventModifier(int evReqID, byte[] dataBuf, int offset) {
        super(evReqID, dataBuf, offset);
    }

    public int readModifier() {
        classPattern = EventAndRequestProductionTools.readString(dataBuf, offset);
        short errorCode = EventDispatcher.addClassExcludeModifier(evReqID, classPattern);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
        // The next offset assumes a 4-byte length followed by one byte per character, so "java.*"
        // at offset 10 gives 10+4+6=20.
        return offset + 4 + classPattern.length();
    }
    
    public String toString() {
        return new StringBuffer("ClassExclude modifier - classPattern=").append(classPattern).toString();
    }
}
