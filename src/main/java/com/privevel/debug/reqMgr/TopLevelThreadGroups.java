/*
 * Answers a request for top-level thread groups by always reporting exactly one group. Its id is
 * looked up for the object registered as ThreadGroupRequestManager.THREAD_GROUP_OBJECT.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class TopLevelThreadGroups extends RequestManager {

  private int threadGroupId;


  public TopLevelThreadGroups(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    Reply r = new Reply(buffers,requestCode);
    try {

      threadGroupId = EventAndRequestState.getID
        (ThreadGroupRequestManager.THREAD_GROUP_OBJECT);

      // The count 1 comes before the single id. If the id lookup throws, nothing is written and
      // error 112 is set instead.
      r.putInt(1);
      r.putInt(threadGroupId);
    }catch(Exception e){
      r.setError((short) 112);
    }
    r.send();
  }

  public String toString(){
    return super.toString()+"for thread group the only thread group \"main\": "
      +threadGroupId;
  }
}
