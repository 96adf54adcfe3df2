/*
 * Suspends the whole VM through EventAndRequestState.suspendVM, ignoring any request data, and
 * acknowledges with an empty reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class VMSuspendRequestManager extends RequestManager {

  public VMSuspendRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    EventAndRequestState.suspendVM();
    Reply r = new Reply( buffers,requestCode);
    r.send();
  }
}
