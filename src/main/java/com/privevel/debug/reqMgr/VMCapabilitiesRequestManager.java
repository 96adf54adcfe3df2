/*
 * Reports a fixed set of seven debugger capability flags. Only watching field modification and
 * field access are marked as supported.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class VMCapabilitiesRequestManager extends RequestManager {

    private static final boolean CanWatchFieldModification = true;
    private static final boolean CanWatchFieldAccess = true;
    private static final boolean CanGetBytecodes = false;
    private static final boolean CanGetSyntheticAttributes =  false;
    private static final boolean CanGetOwnedMonitorInfo =  false;
    private static final boolean CanGetCurrentContendedMonitor = false;
    private static final boolean CanGetMonitorInfo  = false;
    		
    public VMCapabilitiesRequestManager(RequestMediator mediator) {
	    super(mediator);
    }

    public void manageRequest(int requestID, int dataLength, byte[][] buffers) {
			Reply r = createReply(requestID, buffers);
			r.send();
    }
    
    /**
     * Builds the reply without sending it, and manageRequest sends whatever this returns. An
     * override therefore changes what is sent. The order of the putBoolean calls fixes each flag's
     * position in the reply.
     */
    protected Reply createReply(int requestID, byte[][] buffers){
	    Reply r = new Reply(buffers, requestID);
			r.putBoolean(CanWatchFieldModification);
			r.putBoolean(CanWatchFieldAccess);
			r.putBoolean(CanGetBytecodes);
			r.putBoolean(CanGetSyntheticAttributes);
			r.putBoolean(CanGetOwnedMonitorInfo);
			r.putBoolean(CanGetCurrentContendedMonitor);
			r.putBoolean(CanGetMonitorInfo);
			return r;
    }
}
