/*
 * Answers a thread group name request by always sending "main", whatever group ID was given.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadGroupNameRequestManager extends RequestManager {

    private int threadGroupID;

    public ThreadGroupNameRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        // The group ID is read only so toString can report it; it has no effect on the reply.
        threadGroupID = BitManipulation.getInt(buf, 0, true);
        Reply reply = new Reply(buffers, requestId);
        reply.putString("main");
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for thread group ").append(threadGroupID).append(" (always returns \"main\")").toString();
    }
}
