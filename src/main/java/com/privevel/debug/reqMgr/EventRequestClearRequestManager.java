/*
 * Clears one event request. It reads a one-byte event kind, then the four-byte request ID right
 * after it, passes both to EventDispatcher.clearRequest and sends an empty reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;

  public class EventRequestClearRequestManager extends RequestManager implements Misc {

    private byte  eventKind;
    private int   eventReqID;

    public EventRequestClearRequestManager(RequestMediator rm){
      super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {

        byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX];
        int offset = 0;
        eventKind = buffer[offset];
        offset += 1;
        eventReqID = BitManipulation.getInt(buffer, offset, true);
        EventDispatcher.clearRequest(eventReqID,eventKind);
        Reply reply = new Reply(data, packetID);
        reply.send();
    }

    public String toString() {
      // eventKind is a byte and is sign-extended before >>>28. Non-negative kinds therefore print
      // 0 and negative kinds print 15.
      return super.toString() + eventReqID + " (kind="+eventKind+" =>istKind-"+(eventKind>>>28)+")";
    }
  }
