/*
 * Resumes the VM through EventAndRequestState.resumeVM with argument 1, ignoring request data, and
 * replies with no payload.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class VMResumeRequestManager extends RequestManager {

  public VMResumeRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    EventAndRequestState.resumeVM(1);
    Reply r = new Reply( buffers,requestCode);
    r.send();
  }
}
