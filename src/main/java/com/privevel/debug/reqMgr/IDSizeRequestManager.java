/*
 * Replies with the byte sizes of the protocol's ID kinds: 8 for field, method and frame IDs, and 4
 * for object and reference type IDs.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class IDSizeRequestManager extends RequestManager {
    public IDSizeRequestManager(RequestMediator rm) {
        super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {
        Reply reply = new Reply(data, packetID);

        // JDWP reads these five sizes in this order, so the lines cannot be reordered.
        reply.putInt(8);//fieldID;
        reply.putInt(8);//methodID;
        reply.putInt(4);//objectID;
        reply.putInt(4);//referenceTypeID;
        reply.putInt(8);//frameID;

        reply.send();
    }
}
