/*
 * Routes each incoming command packet to a handler. dispatchRequest stores the header values and
 * picks a RequestManager subclass from the command set and command numbers. It then runs that
 * handler's manageRequest on the shared buffers while holding RequestManager.lock, and logs the
 * handler's description. A packet that carries a reply only has its header recorded and logged.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;

import java.io.IOException;

import jdwp.Misc;

public class RequestMediator implements Misc {

    /**
     * length, reqId, isReply, cmdSet, cmd and errorCode describe the last packet passed to either
     * dispatch method. Each call overwrites them, and errorCode is set only by dispatchReply.
     */
    public int		length;
    public int		reqId;
    public boolean	isReply;
    public int		cmdSet;
    public int		cmd;
    public short	errorCode;
    /**
     * The same buffer set is handed to every handler this mediator creates. Handlers read request
     * data from it, and Reply is built on it.
     */
    public byte[][]	bufs;

    public RequestMediator(byte[][] bufs) {
        this.bufs = bufs;
    }

    /**
     * Creates a new handler for each request, so per-request fields such as the IDs in the
     * handlers start empty each time. The switch only chooses a handler; the request body is
     * decoded by the handler itself from the buffers.
     */
    public final void dispatchRequest(int length, int reqId, int cmdSet, int cmd) throws IOException {
        this.length = length;
        this.reqId = reqId;
        isReply  = false;
        this.cmdSet = cmdSet;
        this.cmd = cmd;

        RequestManager reqMgr = null;

        // pick the handler for the JDWP command set / command pair
        switch (cmdSet) {
            // Command set 1 holds the VM-wide commands: version, class and thread listings, ID
            // sizes, suspend/resume/exit, capabilities and the like. Its commands run from 1 to
            // 17.
            case 1 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new VersionRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ClassBySignatureRequestManager(this);
                        break;
                    case 3 :
                        reqMgr = new AllClassesRequestManager(this);
                        break;
                    case 4 :
                        reqMgr = new AllThreadsRequestManager(this);
                        break;
                    case 5 :
                        reqMgr = new TopLevelThreadGroups(this);
                        break;
                    case 6 :
                        reqMgr = new DisposeRequestManager(this);
                        break;
                    case 7 :
                        reqMgr = new IDSizeRequestManager(this);
                        break;
                    case 8 :
                        reqMgr = new VMSuspendRequestManager(this);
                        break;
                    case 9 :
                        reqMgr = new VMResumeRequestManager(this);
                        break;
                    case 10 :
                        reqMgr = new VMExitRequestManager(this);
                        break;
                    case 11 :
                        reqMgr = new VMCreateStringRequestManager(this);
                        break;
                    case 12 :
                        reqMgr = new VMCapabilitiesRequestManager(this);
                        break;
                    case 13 :
                        reqMgr = new VMClasspathsRequestManager(this);
                        break;
                    case 14 :
                        reqMgr = new VMDisposeObjectsRequestManager(this);
                        break;
                    // Commands 15 and 16 share one class; the boolean passed in, true for 15 and
                    // false for 16, tells the instance which command it is serving.
                    case 15 :
                        reqMgr = new VMHoldOrReleaseEvents(this, true);
                        break;
                    case 16 :
                        reqMgr = new VMHoldOrReleaseEvents(this, false);
                        break;
                    case 17 :
                        reqMgr = new CapabilitiesNewRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Command set 2 is handled by the Reference* handlers. The signature, modifiers,
            // methods and source file handlers read a type ID and subtract one to get a local
            // index.
            case 2 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ReferenceSignatureRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ReferenceClassLoaderRequestManager(this);
                        break;
                    case 3 :
                        reqMgr = new ReferenceModifiersRequestManager(this);
                        break;
                    case 4 :
                        reqMgr = new ReferenceFieldsRequestManager(this);
                        break;
                    case 5 :
                        reqMgr = new ReferenceMethodsRequestManager(this);
                        break;
                    case 6 :
                        reqMgr = new ReferenceGetValuesRequestManager(this);
                        break;
                    case 7 :
                        reqMgr = new ReferenceSourceFileRequestManager(this);
                        break;
                    case 10 :
                        reqMgr = new ReferenceInterfacesRequestManager(this);
                        break;
                    case 11 :
                        reqMgr = new ReferenceClassObject(this);
                        break;
                    default : break;
                }
                break;
            case 3 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ClassSuperClassRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ClassSetValues(this);
                        break;
                    // Commands 3 and 4 of this set are both given to
                    // ClassInvokeMethodRequestManager, so they reach the same handler code.
                    case 3 :
                        reqMgr = new ClassInvokeMethodRequestManager(this);
                        break;
                    case 4 :
                        reqMgr = new ClassInvokeMethodRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Only command 1 of this set has a handler.
            case 4 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ArrayNewInstanceRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Command set 6 covers method tables and the obsolete check; any other command here is
            // left unmatched.
            case 6 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new MethodLineTableRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new MethodVariableTableRequestManager(this);
                        break;
                    case 4 :
                        reqMgr = new MethodIsObsolete(this);
                        break;
                    default : break;
                }
                break;
            // Command set 9 takes object-level commands; they include the collection
            // enable/disable commands 7 and 8 and the collected check at 9.
            case 9 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ObjectRefTypeRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ObjectGetValuesRequestManager(this);
                        break;
                    case 3 :
                        reqMgr = new ObjectSetValues(this);
                        break;
                    case 6 :
                        reqMgr = new ObjectInvokeMethodRequestManager(this);
                        break;
                    case 7 :
                        reqMgr = new ObjectDisableCollectionRequestManager(this);
                        break;
                    case 8 :
                        reqMgr = new ObjectEnableCollectionRequestManager(this);
                        break;
                    case 9 :
                        reqMgr = new IsCollectedRequestManager(this);
                        break;
                    default : break; 
                }
                break;
            // Command set 10 has one handler, which reads a string ID without the minus-one
            // adjustment used for types.
            case 10 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new StringValueRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Command set 11 holds the per-thread commands. Its handlers read the thread ID as
            // sent, without subtracting one.
            case 11 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ThreadNameRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ThreadSuspendRequestManager(this);
                        break;
                    case 3 :
                        reqMgr = new ThreadResumeRequestManager(this);
                        break;
                    case 4 :
                        reqMgr = new ThreadStatusRequestManager(this);
                        break;
                    case 5 :
                        reqMgr = new ThreadGroupRequestManager(this);
                        break;
                    case 6 :
                        reqMgr = new ThreadFramesRequestManager(this);
                        break;
                    case 7 :
                        reqMgr = new ThreadFrameCountManager(this);
                        break;
                    case 10 :
                        reqMgr = new ThreadStop(this);
                        break;
                    case 12 :
                        reqMgr = new ThreadSuspendCountRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // The group handlers answer with fixed values: the name is always "main" and the
            // parent is always 0.
            case 12 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ThreadGroupNameRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ThreadGroupParentRequestManager(this);
                        break;
                    default : break;
                }
                break;
            case 13 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ArrayLengthRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new ArrayGetValuesRequestManager(this);
                        break;
                    case 3 :
                        reqMgr = new ArraySetValues(this);
                        break;
                    default : break;
                }
                break;
            // Command set 14 is ClassLoaderReference.
            case 14 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new VisibleClassesForLoaderRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Command set 15 sets and clears event requests, including clearing all breakpoints at
            // command 3.
            case 15 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new EventRequestSetRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new EventRequestClearRequestManager(this);
                        break;
                    case 3 :
                        reqMgr = new EventRequestClearAllBreakpointsRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Command set 16 works on stack frames: values, this-object and popping frames.
            case 16 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new FrameGetValuesRequestManager(this);
                        break;
                    case 2 :
                        reqMgr = new FrameSetValues(this);
                        break;
                    case 3 :
                        reqMgr = new FrameThisObjectRequestManager(this);
                        break;
                    case 4 :
                        reqMgr = new FramePopFramesRequestManager(this);
                        break;
                    default : break;
                }
                break;
            // Any command set not listed leaves reqMgr null and falls through to the unsupported
            // path below.
            case 17 :
                switch (cmd) {
                    case 1 :
                        reqMgr = new ClassObjectReflectedType(this);
                        break;
                    default : break;
                }
                break;
        }
        // An unmatched pair is logged and raised as UnsupportedOperationException. No reply is
        // sent from here, so the caller must handle the exception.
        if (reqMgr == null) {
            DebugThread.debug("Unsupported request in header: " + cmdSet + '.' + cmd);
            throw new UnsupportedOperationException();
        } else {
            // Holding the shared static lock keeps one handler at a time working on the state it
            // reads and changes. The debug line comes after manageRequest, so the handler's
            // toString can report the values it parsed.
            synchronized (RequestManager.lock) {
                reqMgr.manageRequest(reqId, length, bufs);
                DebugThread.debug("Request " + cmdSet + '.' + cmd + " is: " + reqMgr);
            }
        }
    }

    /**
     * Only records the header of a packet that carries a reply and logs it. No handler is chosen
     * and nothing is sent back.
     */
    public final void dispatchReply(int length, int reqId, short errorCode) throws IOException {
        this.length = length;
        this.reqId = reqId;
        isReply  = true;
        this.errorCode = errorCode;
        DebugThread.debug("The debugger is replying a JVM event (strange)...");
    }
}
