/*
 * Defines the base for all request handlers. Each one is built around the mediator that created it
 * and must implement manageRequest, which decodes the request from the shared buffers and sends
 * the reply. A helper also writes an 11-byte packet header.
 */
package com.privevel.debug.reqMgr;

import com.militsa.tools.BitManipulation;

import jdwp.Misc;

public abstract class RequestManager implements Misc {

    public RequestMediator mediator;
    /**
     * A single static lock shared by every handler; RequestMediator holds it while a handler runs,
     * so handlers never run at the same time, even across mediators.
     */
    public static Object lock = new Object();

    public RequestManager(RequestMediator mediator) {
        this.mediator = mediator;
    }

    public abstract void manageRequest(int requestId, int length, byte[][] buffers);

    public String toString() {
        return new StringBuffer(getClass().getName()).append(" request ").toString();
    }

    /**
     * Layout: length as an int at offset 0, request ID as an int at 4, a zero byte at 8, then
     * command set at 9 and command at 10. The buffer must hold at least 11 bytes.
     */
    public static final void writeRequestHeader(byte[] buf, int length, int reqID, byte cmdSet, byte cmd) {
        BitManipulation.putInt(buf, 0, true, length);
        BitManipulation.putInt(buf, 4, true, reqID);
        buf[8] = 0;
        buf[9] = cmdSet;
        buf[10] = cmd;
    }
}
