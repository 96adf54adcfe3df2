/*
 * Lists the classes visible to a given class loader. It walks every known class id and keeps those
 * whose loader is the requested one or 0. It then sends a count, followed by a type tag and
 * reference type id for each kept class.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class VisibleClassesForLoaderRequestManager extends RequestManager {

  /**
   * Kept so toString can name the loader.
   */
  private int loaderId;

  public VisibleClassesForLoaderRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int reqID, int dataLength, byte[][] bufs){
    loaderId = BitManipulation.getInt(bufs[EventAndRequestState.DATA_BUFFER_IDX], 0, true);
    int[] classIDs = EventAndRequestState.allClassesIds();
    Reply r = new Reply(bufs, reqID);

    // we don't know yet the number, but we leave room for it
    int nbClassesOffset = r.getOffset();
    r.skip(4);
    int nb = 0;
    for (int i = 0; i < classIDs.length; i++) {
      int loader = EventAndRequestState.getClassLoaderByTypeID(classIDs[i]);
      // every loader sees the classes of the boot loader, 0
      if (loader == loaderId || loader == 0) {
        r.putByte(EventAndRequestState.getTypeTag(classIDs[i]));
        // Sent ids are class ids plus one. With loaderId 3, class 0 of loader 0 is sent as 1 and
        // class 5 of loader 3 as 6. Class 7 of loader 2 is left out, so nb is 2.
        r.putInt(classIDs[i] + 1); // refTypeId
        nb++;
      }
    }
    r.setInt(nb, nbClassesOffset);
    r.send();
  }

  public String toString(){
    return super.toString()+"in loader "+loaderId;
  }
}
