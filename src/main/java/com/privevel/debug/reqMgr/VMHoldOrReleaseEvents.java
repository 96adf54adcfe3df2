/*
 * One class serves both holding and releasing events. The flag set at construction is passed to
 * EventAndRequestState.holdEvents on every request, then an empty reply is sent.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class VMHoldOrReleaseEvents extends RequestManager {
  
  private boolean hold;
  
  public VMHoldOrReleaseEvents(RequestMediator mediator, boolean hold){
    super(mediator);
    this.hold = hold;
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    EventAndRequestState.holdEvents(hold);
    Reply r = new Reply(buffers,requestCode);
    r.send();
  }
}
