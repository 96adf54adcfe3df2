/*
 * Handles a request to make a thread throw an exception. The request data holds a thread id at
 * offset 0 and an exception id at offset 4, and both go to EventAndRequestState.throwException.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadStop extends RequestManager {

  private int threadId;

  private int exceptionId;

  public ThreadStop(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    byte [] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
    threadId = BitManipulation.getInt(buf, 0, true);
    exceptionId = BitManipulation.getInt(buf, 4, true);

    Reply r = new Reply( buffers,requestCode);
	  int res = EventAndRequestState.throwException(threadId,exceptionId);
	  // Only -1 counts as failure and sets error 10; any other result sends an empty reply.
	  if (res == -1){
      r.setError((short) 10);
	  }
    r.send();
  }

  public String toString(){
    return super.toString()+"for thread "+threadId;
  }
}
