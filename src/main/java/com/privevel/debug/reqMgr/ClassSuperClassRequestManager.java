/*
 * Replies with the superclass of a reference type. The wire ID is lowered by one to an internal
 * type ID, EventAndRequestState.getSuperClass is queried, and the result goes back raised by one.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ClassSuperClassRequestManager extends RequestManager {

    private int refType;
    private int superclass;

    public ClassSuperClassRequestManager(RequestMediator rm){
        super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {

        byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX]; //Data
        int offset = 0;
        refType = BitManipulation.getInt(buffer, offset, true) - 1;

        superclass = EventAndRequestState.getSuperClass(refType);
        Reply reply = new Reply(data, packetID);

        // Only -2 is treated as failure and gets error 21. Any other value is sent, so a result of
        // -1 goes out as 0.
        if ( superclass != -2 ) {
            reply.putInt(superclass + 1 );
        } else {
            reply.setError((short) 21);
        }

        reply.send();
    }

    public String toString(){
        return super.toString() + "for class " +refType+" => "+superclass;
    }
}
