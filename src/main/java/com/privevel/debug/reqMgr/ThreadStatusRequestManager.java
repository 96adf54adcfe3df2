/*
 * Answers a thread-status query. It reads a thread id from the request data and gets a packed
 * status word from EventAndRequestState. It splits that word into a state code and a suspend flag,
 * and sends both back. The last decoded values stay in fields so toString can describe the
 * request.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadStatusRequestManager extends RequestManager {

  private static final String [] thStatStr = {"ZOMBIE", "RUNNING", "SLEEP", "MONITOR", "WAIT"};

  private int threadID;
  private int threadStatus = -1;
  /**
   * Keeps -1 until a lookup succeeds, which makes toString print "(invalid thread)".
   */
  private int suspendStatus = -1;


  public ThreadStatusRequestManager(RequestMediator mediator) {
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers) {
    byte buf[] = buffers[EventAndRequestState.DATA_BUFFER_IDX];
    threadID = BitManipulation.getInt(buf, 0, true);
    Reply r = new Reply(buffers, requestCode);
    int s = EventAndRequestState.getThreadStatus(threadID);
    // A negative word means the lookup failed. Otherwise bits 0-2 hold the state and bit 3 the
    // suspend flag: 10 (binary 1010) gives state 2, SLEEP, and suspended 1.
    if (s >= 0) {
      threadStatus = s & 0x7;
      suspendStatus = (s >> 3) & 0x1;
      r.putInt(threadStatus);
      r.putInt(suspendStatus);
    }
    else {
      r.setError((short) 10);
    }
    r.send();
  }

  public String toString() {
    String s = super.toString();
    if (suspendStatus == -1)
      return s + "for thread " + threadID + " (invalid thread)";
    else
      return s + "for thread " + threadID + " => " +
        thStatStr[threadStatus] + (suspendStatus==0?"":" and suspended");
  }
}
