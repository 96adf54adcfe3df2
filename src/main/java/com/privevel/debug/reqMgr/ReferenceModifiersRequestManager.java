/*
 * Answers a modifiers request for a type. It reads a type ID, turns it into a local index by
 * subtracting one, and sends that type's modifier bits from EventAndRequestState as one int.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceModifiersRequestManager extends RequestManager {

    private int typeID;

    public ReferenceModifiersRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        typeID = BitManipulation.getInt(buf, 0, true) - 1;
        // There is no error branch, so whatever getTypeModBits returns for an unknown index is
        // sent as the result.
        int modBits = EventAndRequestState.getTypeModBits(typeID);
        Reply reply = new Reply(buffers, requestId);
        reply.putInt(modBits);
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for type ").append(typeID).toString();
    }
}
