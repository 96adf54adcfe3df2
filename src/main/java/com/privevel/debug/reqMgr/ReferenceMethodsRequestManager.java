/*
 * Answers a request for the methods of a type. It reads a type ID from the data buffer and asks
 * EventAndRequestState how many methods that type has. It then writes either one record per method
 * or an error reply through Reply. The decoded index stays in refId so toString can report it.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceMethodsRequestManager extends RequestManager {

    /**
     * Local index of the type from the most recent request, read back by toString.
     */
    private int refId;

    public ReferenceMethodsRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        // Wire IDs are one above the local index, so ID 5 selects entry 4; the loop writes refId +
        // 1 to send the original ID back.
        refId = BitManipulation.getInt(buf, 0, true) - 1;
        int nbMethods = EventAndRequestState.getNbMethodsLocally(refId);
        Reply reply = new Reply(buffers, requestId);
        boolean error = false;
        // A negative count marks an error: -2 maps to error 22 and -1 to error 21. Any other
        // value, including 0, is used as the method count, so 0 gives an empty list.
        switch (nbMethods) {
            case -2 :
                reply.setError((short) 22);
                error = true;
                break;
            case -1 :
                reply.setError((short) 21);
                error = true;
                break;
            default : break;
        }
        if (!error) {
            reply.putInt(nbMethods);
            // Each record is the wire type ID, the method's index, its name bytes, its signature
            // bytes and its modifier bits.
            for (int i = 0; i < nbMethods; i++) {
                reply.putInt(refId + 1);
                reply.putInt(i);
                reply.putBytes(EventAndRequestState.getMethodName(refId, i));
                reply.putBytes(EventAndRequestState.getMethodSignature(refId, i));
                reply.putInt(EventAndRequestState.getMethodModBits(refId, i));
            }
        } else {
            // On error the reply still carries a count of zero after the error code.
            reply.putInt(0);
        }
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for type ").append(refId).toString();
    }
}
