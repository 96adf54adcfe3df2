/*
 * Answers a thread group parent request by sending 0, without reading the request data.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class ThreadGroupParentRequestManager extends RequestManager {

    public ThreadGroupParentRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        Reply reply = new Reply(buffers, requestId);
        reply.putInt(0);
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("(always returns 0)").toString();
    }
}
