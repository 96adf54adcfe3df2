/*
 * Answers a request for a thread's group. Every thread gets the same group: the ID
 * EventAndRequestState assigns to one shared object. The thread ID is read only for toString.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadGroupRequestManager extends RequestManager {

    private int threadID;

    public ThreadGroupRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    /**
     * The single object standing for the thread group; its ID is the answer for every thread.
     */
    public static final Object THREAD_GROUP_OBJECT = new Object();

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        threadID = BitManipulation.getInt(buf, 0, true); 
        Reply reply = new Reply(buffers, requestId);
        // Exceptions from the ID lookup become error replies: ClassCastException gives error 10
        // and NullPointerException gives error 20.
        try {
            reply.putInt(EventAndRequestState.getID(THREAD_GROUP_OBJECT));
        } catch (ClassCastException e) {
            reply.setError((short) 10);
        } catch (NullPointerException e) {
            reply.setError((short) 20);
        }   
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for thread ").append(threadID).toString();
    }
}
