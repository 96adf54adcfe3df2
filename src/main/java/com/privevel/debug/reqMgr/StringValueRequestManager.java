/*
 * Answers a string value request. It reads a string ID, asks EventAndRequestState for the string's
 * length, copies its bytes into a new array and sends them. Error 506 is set when the length is
 * negative or the copy reports failure.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class StringValueRequestManager extends RequestManager {

    private int stringId;

    public StringValueRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        // The ID is used as sent; unlike the type handlers, nothing is subtracted.
        stringId = BitManipulation.getInt(buf, 0, true);
        Reply reply = new Reply(buffers, requestId);
        int sLength = EventAndRequestState.getStringLength(stringId);
        if (sLength < 0) {
            reply.setError((short) 506);
        } else {
            // The array is sized from the reported length, so a length of 0 sends an empty value
            // rather than an error.
            byte[] value = new byte[sLength];
            if (!EventAndRequestState.getStringChars(stringId, value, 0)) {
                reply.setError((short) 506);
            } else {
                reply.putBytes(value);
            }
        }
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for string ").append(stringId).toString();
    }
}
