/*
 * Answers a resume request for one thread. It reads the thread ID as sent, asks
 * EventAndRequestState to resume it and maps failure results to error codes.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadResumeRequestManager extends RequestManager {

    private int threadID;

    public ThreadResumeRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        threadID = BitManipulation.getInt(buffers[EventAndRequestState.DATA_BUFFER_IDX], 0, true);
        Reply reply = new Reply(buffers, requestId);
        int result = EventAndRequestState.resumeThread(threadID, 1);
        // -1 gives error 20 and -2 gives error 10; any other result sends a reply with no error
        // and no body.
        if (result == -1) {
            reply.setError((short) 20);
        } else if (result == -2) {
            reply.setError((short) 10);
        }
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for thread ").append(threadID).toString();
    }
}
