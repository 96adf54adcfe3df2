/*
 * Handles disposal of the debug session. It clears every event request and advances the debug
 * thread's state. It then brings each thread's suspend count down to 1, makes a single resumeVM(1)
 * call and acknowledges the request.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.support.Reply;

public class DisposeRequestManager extends RequestManager {
    public DisposeRequestManager(RequestMediator rm) {
        super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {
	    //clear all event requests
	    EventDispatcher.clearAllRequests(-1);
        DebugThread.INSTANCE.state.nextState();
        
	    //resume all threads
	    Reply reply = new Reply(data, packetID);
        int[] threads = EventAndRequestState.allThreadsIds();
        // For a suspend count of 3, the inner loop calls resumeThread twice, leaving a count of 1.
        // Counts of 0 or 1 need no calls.
        for(int i=0; i<threads.length; i++) {
            int threadID = threads[i];
            int count = EventAndRequestState.getSuspendCount(threadID);
            // A negative count stops the thread loop with error 10, but resumeVM and send still
            // run afterwards.
            if(count < 0){
                reply.setError((short) 10);
                break;
            }
            // resume each thread down to a suspend count of 1
            for(int x = count; x > 1; x--)
                EventAndRequestState.resumeThread(threads[i],1);
        }
        //resume the entire VM
        EventAndRequestState.resumeVM(1);
        reply.send();
    }
}
