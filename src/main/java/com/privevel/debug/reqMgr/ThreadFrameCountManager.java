/*
 * Answers a frame count request for a thread. It reads the thread ID, gets the number of stack
 * frames from EventAndRequestState and sends it, setting error 10 when the count is -1.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadFrameCountManager extends RequestManager {

    private int threadId;
    /**
     * Last count returned for the thread, kept for toString.
     */
    private int nbFrames;

    public ThreadFrameCountManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        threadId = BitManipulation.getInt(buf, 0, true);
        Reply reply = new Reply(buffers, requestId);
        nbFrames = EventAndRequestState.getNbStackFrames(threadId);
        if (nbFrames == -1) {
            reply.setError((short) 10);
        }
        // The count is written on both paths, so on error the reply carries -1 after error 10.
        reply.putInt(nbFrames);
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for thread ").append(threadId).append(" nb of frames=").append(nbFrames).toString();
    }
}
