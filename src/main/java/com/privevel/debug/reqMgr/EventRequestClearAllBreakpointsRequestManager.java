/*
 * Drops every breakpoint event request from the dispatcher, then answers with an empty reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.support.Reply;

/**
 * Handles the JDWP EventRequest.ClearAllBreakpoints command.
 */
public class EventRequestClearAllBreakpointsRequestManager extends RequestManager {

    /**
     * The JDWP event kind of breakpoints
     */
    private static final int BREAKPOINT = 2;

    public EventRequestClearAllBreakpointsRequestManager(RequestMediator rm){
      super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {
        EventDispatcher.clearAllRequests(BREAKPOINT);
        // Nothing is put in the reply, so its offset stays 0 and send writes only the 11-byte
        // header.
        Reply reply = new Reply(data, packetID);
        reply.send();
    }
}
