/*
 * Answers a source file request for a type. It maps the wire ID to a local index and first rejects
 * type tag 3 with error 101. Otherwise it resolves the type's source file entry to a name through
 * EventAndRequestState and sends that name's bytes. A negative entry gives error 21 instead.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceSourceFileRequestManager extends RequestManager {

    private String sourceFile;
    private int refType;

    public ReferenceSourceFileRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int requestId, int length, byte[][] buffers) {
        byte[] buf = buffers[EventAndRequestState.DATA_BUFFER_IDX];
        refType = BitManipulation.getInt(buf, 0, true) - 1;
        Reply reply = new Reply(buffers, requestId);
        // The tag check comes first, so a type with tag 3 never reaches the sourceFile lookup.
        if (EventAndRequestState.getTypeTag(refType) == 3) {
            reply.setError((short) 101);
        } else {
            // sourceFile returns an index into the internal name table, not the name itself; a
            // negative index means no entry.
            int internalString = EventAndRequestState.sourceFile(refType);
            if (internalString < 0) {
                reply.setError((short) 21);
            } else {
                sourceFile = EventAndRequestState.getInternalName(internalString);
                // A null name is passed to putBytes unchanged rather than becoming an error.
                if (sourceFile == null) {
                    reply.putBytes(null);
                } else {
                    reply.putBytes(sourceFile.getBytes());
                }
            }
        }
        reply.send();
    }

    public String toString() {
        return new StringBuffer(super.toString()).append("for type ").append(refType).append(" => ").append(sourceFile).toString();
    }
}
