/*
 * Pops a thread's frames down to a given frame. It reads the thread ID at byte 0 and the frame ID
 * at byte 8, calls popFrames, and maps its result to the reply's error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class FramePopFramesRequestManager extends RequestManager {

    private int threadID;
    private long frameID;

    public FramePopFramesRequestManager(RequestMediator rm){
        super(rm);
    }

    public void manageRequest(int packetID, int dataLength, byte[][] data) {
        byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX]; //Data
        int offset = 0;

        threadID = BitManipulation.getInt(buffer, offset, true);
        offset += 8;
        // A four-byte int is read here and zero-extended by the mask, so -1 becomes 4294967295.
        frameID = BitManipulation.getInt(buffer, offset, true) & 0xFFFFFFFFL;
        Reply reply = new Reply(data, packetID);
        // The result is narrowed to short before the checks. Only -1 (error 10) and -2 (error 30)
        // produce errors.
        short error = (short)EventAndRequestState.popFrames(threadID, frameID);
        if(error == -1){
            reply.setError((short) 10);
        }else if(error == -2){
            reply.setError((short) 30);
        }

        reply.send();
    }

    public String toString(){
        return super.toString() + "for thread " + threadID +" => pop to frame "+frameID;
    }
}
