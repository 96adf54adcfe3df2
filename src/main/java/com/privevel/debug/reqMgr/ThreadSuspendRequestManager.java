/*
 * Suspends one thread whose id is taken from the first four request bytes, then sends an empty
 * reply or an error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadSuspendRequestManager extends RequestManager {

  private int threadID;

  public ThreadSuspendRequestManager(RequestMediator mediator) {
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers) {
    byte buf[] = buffers[EventAndRequestState.DATA_BUFFER_IDX];
    threadID = BitManipulation.getInt(buf, 0, true);
    Reply r = new Reply(buffers, requestCode);
    int s = EventAndRequestState.suspendThread(threadID);
    // The two failure results map to different errors: -1 gives 20 and -2 gives 10. Any other
    // result counts as success.
    if (s == -1)
      r.setError((short) 20);
    else if (s == -2)
      r.setError((short) 10);
    r.send();
  }

  public String toString() {
    return super.toString() + "for thread " + threadID;
  }
}
