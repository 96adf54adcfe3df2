/*
 * Answers a signature request for a type. It reads a type ID, looks up that type's signature bytes
 * in EventAndRequestState, and either sends them or sets error 20 when there are none. The
 * signature is also kept as a String for toString.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceSignatureRequestManager extends RequestManager {

    private int typeID;
    private String typeName;

    public ReferenceSignatureRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        // As in the other type handlers, the wire ID is one above the local index.
        typeID = BitManipulation.getInt(buf, 0, true) - 1;
        byte[] buffer = EventAndRequestState.getTypeSignatureByTypeID(typeID);
        // Kept only for logging; it stays null when the lookup fails, so toString omits the "->"
        // part.
        typeName = buffer == null ? null : new String(buffer);
        Reply reply = new Reply(buffers, requestId);
        if (buffer == null) {
            reply.setError((short) 20);
        } else {
            reply.putBytes(buffer);
        }
        reply.send();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("for type ");
        sb.append(typeID);
        if (typeName != null) sb.append("->").append(typeName);
        return sb.toString();
    }
}
