/*
 * Answers the debugger's CapabilitiesNew query by appending one boolean byte per capability to the
 * reply built by the inherited createReply, then sending it. The debugger reads these flags by
 * position. The fourteen named flags must therefore stay in the JDWP order for this command,
 * followed by exactly eleven false reserved bytes. The command carries no arguments, so dataLength
 * is not read.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

/**
 * Handles the JDWP VirtualMachine.CapabilitiesNew command: the answers of Capabilities, then the
 * newer capabilities, each true only where the agent handles it.
 */
public class CapabilitiesNewRequestManager extends VMCapabilitiesRequestManager {

    private static final boolean CanRedefineClasses = false;
    private static final boolean CanAddMethod = false;
    private static final boolean CanUnrestrictedlyRedefineClasses = false;
    /**
     * Must stay true while popFrames is used, as EventsTest does; JDI refuses that call when the
     * VM reports false.
     */
    private static final boolean CanPopFrames = true;
    private static final boolean CanUseInstanceFilters = true;
    private static final boolean CanGetSourceDebugExtension = false;
    private static final boolean CanRequestVMDeathEvent = true;
    private static final boolean CanSetDefaultStratum = false;
    private static final boolean CanGetInstanceInfo = false;
    private static final boolean CanRequestMonitorEvents = false;
    private static final boolean CanGetMonitorFrameInfo = false;
    private static final boolean CanUseSourceNameFilters = false;
    private static final boolean CanGetConstantPool = false;
    private static final boolean CanForceEarlyReturn = false;
    /**
     * The capabilities 22 to 32 are reserved
     */
    private static final int NB_RESERVED = 11;

    public CapabilitiesNewRequestManager(RequestMediator mediator) {
	    super(mediator);
    }

    public void manageRequest(int requestID, int dataLength, byte[][] buffers) {
			Reply r = createReply(requestID, buffers);
			r.putBoolean(CanRedefineClasses);
			r.putBoolean(CanAddMethod);
			r.putBoolean(CanUnrestrictedlyRedefineClasses);
			r.putBoolean(CanPopFrames);
			r.putBoolean(CanUseInstanceFilters);
			r.putBoolean(CanGetSourceDebugExtension);
			r.putBoolean(CanRequestVMDeathEvent);
			r.putBoolean(CanSetDefaultStratum);
			r.putBoolean(CanGetInstanceInfo);
			r.putBoolean(CanRequestMonitorEvents);
			r.putBoolean(CanGetMonitorFrameInfo);
			r.putBoolean(CanUseSourceNameFilters);
			r.putBoolean(CanGetConstantPool);
			r.putBoolean(CanForceEarlyReturn);
			// Eleven reserved slots complete the reply; any other count makes it shorter or longer
			// than what the debugger reads.
			for (int i = 0; i < NB_RESERVED; i++) {
				r.putBoolean(false);
			}
			r.send();
    }
}
