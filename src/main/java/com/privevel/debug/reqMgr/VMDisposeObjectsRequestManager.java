/*
 * Releases the objects listed in the request. The data is a count followed by one eight-byte entry
 * per object holding its id and a reference count. Each id goes to
 * EventAndRequestState.disposeObject before an empty reply is sent.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class VMDisposeObjectsRequestManager extends RequestManager {

  public VMDisposeObjectsRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){

    byte [] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];

    int requests = BitManipulation.getInt(buf,0,true);

    int offset=4;

    int id;
    // Runs count times, so a count of zero or less disposes nothing. With count 2, ids are read at
    // offsets 4 and 12.
    for(;--requests >=0;){
      id = BitManipulation.getInt(buf,offset,true);
      offset+=4;
      // the reference count is skipped
      offset+=4;
			EventAndRequestState.disposeObject(id);
    }

    Reply r = new Reply( buffers,requestCode);
    r.send();
  }
}
