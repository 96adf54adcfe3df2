/*
 * Unchecked error for a rejected event request. The short constructor keeps the JDWP code and
 * names it in the message; the string constructor leaves errorCode 0.
 */
package com.privevel.debug.reqMgr.event;

import com.privevel.debug.DebugThreadException;

import jdwp.Utilities;

public class InvalidEventRequestException extends DebugThreadException {
    public short errorCode;
    public InvalidEventRequestException(short errorCode) {
        super(new StringBuffer("JDWP error:").append(Utilities.errorName(errorCode)).toString());
        this.errorCode = errorCode;
    }

    public InvalidEventRequestException(String s) {
        super(s);
    }
}
