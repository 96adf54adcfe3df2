/*
 * Sets static field values of a class from a request made of a class ID, a field count, then for
 * each field an 8-byte field ID and an 8-byte value. Each pair goes to
 * EventAndRequestState.setFieldValue with object 0. The loop stops at the first negative result,
 * and that result picks the reply's error code.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

public class ClassSetValues extends RequestManager implements MiscSizes, Misc {

    private int typeID;

    public ClassSetValues(RequestMediator rm){
        super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {

        byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX]; //Data
        int offset = 0, noFields;
        int error = 0;
        typeID = BitManipulation.getInt(buffer, offset, true) - 1;
        offset += 4;
        noFields = BitManipulation.getInt(buffer, offset, true);
        offset += 4;
        for(int i=0; i<noFields; i++){
            // Only the four bytes at offset + 4 of the 8-byte field ID slot are read; offset then
            // moves past the whole slot.
            int fieldID = BitManipulation.getInt(buffer, offset + 4, true);
            offset += 8;
            // The value is rebuilt from two ints, and the low half is masked to stop sign
            // extension. For example, high 1 and low -1 give 0x1FFFFFFFF rather than -1.
            long value = (long)BitManipulation.getInt(buffer, offset,true) << 32;
            value |= (BitManipulation.getInt(buffer, offset + 4,true) & 0xFFFFFFFFL);
            offset += 8;
            error = EventAndRequestState.setFieldValue(0,typeID,fieldID,value);
            if( error < 0 ) {
                break;
            }
        }
        Reply reply = new Reply(data, packetID);
        // Codes -1, -3 and -4 become error 25, and -2 becomes error 20. A zero or positive last
        // result leaves the reply without an error.
        switch(error){
            case -1:
            case -3:
            case -4:
                reply.setError((short) 25);
                break;
            case -2:
                reply.setError((short) 20);
                break;
            default:break;
        }
        reply.setOffset(offset);
        reply.send();
    }

    public String toString(){
        return super.toString() + "for type " +typeID;
    }

}
