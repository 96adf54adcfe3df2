/*
 * Writes local variable values into a stack frame. After the thread ID, frame ID and slot count
 * come records of a slot number followed by a tagged value decoded by Value.get. Each record is
 * stored with setValueByStackFrame. The result of the last slot processed decides the error code,
 * and the reply is given the offset reached.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

public class FrameSetValues extends RequestManager implements Misc, MiscSizes {

    private int threadID;
    private long frameID;

    public FrameSetValues(RequestMediator rm){
        super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {

        byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX]; //Data
        int offset = 0, requestedSlot, noSlots;
        threadID = BitManipulation.getInt(buffer, offset, true);
        offset += 4;
        // Keeps only the low 32 bits of the 8-byte frame ID.
        frameID = BitManipulation.getLong(buffer, offset, true) & 0xFFFFFFFFL;
        offset += 8;
        noSlots = BitManipulation.getInt(buffer, offset, true);
        offset += 4;
        int error = 0;
        // A single Value is reused: Value.get refills it and returns the offset just past the
        // value.
        Value value = new Value();
        for(int i=0; i<noSlots; i++){
            requestedSlot = BitManipulation.getInt(buffer, offset, true);
            offset += 4;
            offset = Value.get(value, buffer, offset);
            error = EventAndRequestState.setValueByStackFrame(threadID, frameID, requestedSlot, value.tag, value.data);
            // Setting noSlots to i ends the loop after this slot, since i++ then exceeds noSlots.
            // The failing code is therefore the one kept in error.
            if(error < 0 )
                noSlots = i;
        }

        Reply reply = new Reply(data, packetID);

        // Code -1 maps to 10, -2 to 30 and -3 to 20. Any other result sends no error.
        switch(error){
            case -1:
                reply.setError((short) 10);
                break;
            case -2:
                reply.setError((short) 30);
                break;
            case -3:
                reply.setError((short) 20);
                break;
            default:break;
        }

        reply.setOffset(offset);
        reply.send();
    }

    public String toString(){
        return super.toString() + "for thread " + threadID +", frame "+ frameID;
    }

}
