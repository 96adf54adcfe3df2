/*
 * Answers a thread name request. It looks up the ID of the thread's name string in
 * EventAndRequestState, reads that string's length and bytes, and sends the name. A missing thread
 * or an unreadable string is reported as an error code in the same reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadNameRequestManager extends RequestManager {

    private int threadID;
    /**
     * Stays null on the error paths, since each request gets a new handler; that null is what
     * putString and toString receive.
     */
    private String name;

    public ThreadNameRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        threadID = BitManipulation.getInt(buf, 0, true);
        short error = 0;
        int threadNameId = EventAndRequestState.getThreadNameID(threadID);
        // -1 marks an unknown thread and gives error 10. 0 means the thread has no name string, so
        // "anonymous" is sent. Any other value is a string ID to read.
        if (threadNameId == -1) {
            error = 10;
        } else if (threadNameId == 0) {
            name = "anonymous";
        } else {
            int sLength = EventAndRequestState.getStringLength(threadNameId);
            // A negative length or a failed copy gives error 506, the same checks
            // StringValueRequestManager makes.
            if (sLength < 0) {
                error = 506;
            } else {
                byte[] threadName = new byte[sLength];
                if (!EventAndRequestState.getStringChars(threadNameId, threadName, 0)) {
                    error = 506;
                } else {
                    name = new String(threadName);
                }
            }
        }
        // The reply is built only after the lookup, so the name and the error code go out together
        // in one send.
        Reply reply = new Reply(buffers, requestId);
        reply.putString(name);
        reply.setError(error);
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for thread ").append(threadID).append(" => ").append(name).toString();
    }
}
