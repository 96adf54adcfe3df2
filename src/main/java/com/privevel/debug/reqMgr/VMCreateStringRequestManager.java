/*
 * Creates a string from bytes in the request data, after a four-byte length, and replies with the
 * new string's id.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class VMCreateStringRequestManager extends RequestManager {

  public VMCreateStringRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
	
    byte [] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];

    int len = BitManipulation.getInt(buf, 0, true);
    Reply r = new Reply( buffers,requestCode);
    int id = 0;
    // Keeps bytes 4 to 4+len inside the buffer: a 20-byte buffer allows len 0 to 16. An
    // out-of-range len leaves id 0.
    if (len >= 0 && len <= buf.length - 4)
      id = EventAndRequestState.createString(buf, 4, 4+len);
    // Id 0 means failure: error 110 is set and 0 is still written.
    if(id==0)r.setError((short) 110);
    r.putInt(id);
    r.send();
  }

}
