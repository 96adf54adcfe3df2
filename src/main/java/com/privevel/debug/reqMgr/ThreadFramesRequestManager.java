/*
 * Answers a request for a thread's stack frames. It reads the thread ID, start frame and requested
 * count, and works out how many frames to fetch. It asks EventAndRequestState to fill a long array
 * with six values per frame, then writes each frame as the thread ID, the frame ID and a Location.
 * Error 10 covers an unknown thread and a failed fetch.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Location;

public class ThreadFramesRequestManager extends RequestManager {

    private int threadID;
    private int nbFrames;
    /**
     * Index of the first frame wanted, taken from the second int of the request.
     */
    private int startFrame;

    public ThreadFramesRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        int offset = 0;
        threadID = BitManipulation.getInt(buf, offset, true);
        offset += 4;
        startFrame = BitManipulation.getInt(buf, offset, true);
        offset += 4;
        short error = 0;
        // The field keeps the count as requested, so toString shows -1 for a request for all
        // frames; the local copy is the one adjusted below.
        int nbFrames = this.nbFrames = BitManipulation.getInt(buf, offset, true);
        if (nbFrames == -1) {
            nbFrames = EventAndRequestState.getNbStackFrames(threadID);
            if (nbFrames == -1) {
                error = 10;
            } else {
                // A count of -1 means all frames from startFrame on: with 12 frames and startFrame
                // 2, 10 frames are fetched.
                nbFrames -= startFrame;
            }
        }
        // The fetch is capped at 1000 frames, so the array never exceeds 6000 longs.
        if (nbFrames > 1000) nbFrames = 1000;
        Reply reply = new Reply(buffers, requestId);
        if (error == 0) {
            // six longs per frame: frame id followed by the five location values
            int framesLength = 6 * nbFrames;
            long[] frames = new long[framesLength];
            int noRetrievedFrames = EventAndRequestState.getFrames(threadID, frames, startFrame, nbFrames);
            // getFrames may return fewer frames than asked for; only the returned number is
            // written, and the shortfall is logged.
            if (noRetrievedFrames >= 0) {
                if (noRetrievedFrames < nbFrames) DebugThread.debug("Retrieved " + (nbFrames - noRetrievedFrames) + " less frames than requested");
                reply.putInt(noRetrievedFrames);
                // Each pass reads six slots. i starts at the frame ID, the five ++i step through
                // the location values, and the loop's i++ moves to the next frame. With two
                // frames, passes start at i = 0 and i = 6.
                for (int i = 0; i < 6 * noRetrievedFrames; i++) {
                    reply.putInt(threadID);
                    reply.putInt((int) frames[i]);
                    new Location(
                        (byte) frames[++i],
                        (int) frames[++i],
                        (int) frames[++i],
                        (int) frames[++i],
                        frames[++i]).put(reply);
                }
            } else {
                // A negative result from getFrames sends an empty list with error 10.
                reply.putInt(0);
                error = 10;
            }
        }
        reply.setError(error);
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for thread ").
                append(threadID).append(" : startFrame=").append(startFrame).append(" nbFrame=").append(nbFrames).toString();
    }
}
