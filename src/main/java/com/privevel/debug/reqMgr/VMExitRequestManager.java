/*
 * Reads the exit code from the command, acknowledges it, then ends the process.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Handles the JDWP VirtualMachine.Exit command: replies, then the VM exits with the given code.
 */
public class VMExitRequestManager extends RequestManager {

  private int exitCode;

  public VMExitRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    // The code is the first four bytes of the data buffer, big-endian, read before the reply
    // reuses that buffer.
    exitCode = BitManipulation.getInt(buffers[EventAndRequestState.DATA_BUFFER_IDX], 0, true);
    Reply r = new Reply(buffers, requestCode);
    r.send();
    // send flushes the reply first, since System.exit does not return.
    System.exit(exitCode);
  }

  public String toString(){
    return super.toString()+"with exit code "+exitCode;
  }
}
