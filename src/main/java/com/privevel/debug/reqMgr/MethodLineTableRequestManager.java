package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * Line table of class method is requested.
 */
public class MethodLineTableRequestManager extends RequestManager {
	private int refTypeId;
	private int methodId;

/**
 * Method line table request manager constructor.
 * @param mediator	the request mediator
 */
	public MethodLineTableRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Method line table request manager.
 * @param requestID		requestID
 * @param length	 	packetLength
 * @param bufs 			byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		int off = 4;
		// The wire type id is one larger than the internal id, so 1 is subtracted; the method id
		// follows at offset 8.
		this.refTypeId = BitManipulation.getInt(buf, off, true) - 1;
		this.methodId = BitManipulation.getInt(buf, off+=4, true);
		off += 4;
		Reply reply = new Reply(bufs, requestID);
		int nbLines = EventAndRequestState.nbLines(refTypeId, methodId);
		// -1 means the method cannot be found (error 23); -2 means it has no line information.
		if(nbLines == -1){
			reply.setError((short)23);
		}
		else if(nbLines != -2){
			// The table holds the start and end locations followed by one pair per line; for
			// example 3 lines need 3*2+2 = 8 longs.
			int tabLen = (nbLines * 2) + 2;
			long[] lines = new long[tabLen];
			EventAndRequestState.lineTable(refTypeId, methodId, lines);
			reply.putLong(lines[0]);
			reply.putLong(lines[1]);
			reply.putInt(nbLines);
			off = 20;
			// i starts at 1 and is pre-incremented, so pairs are read from index 2: a code index
			// as a long, then a line number as an int.
			for(int i=1;++i<tabLen;){
				reply.putLong(lines[i++]);
				reply.putInt((int)lines[i]);
			}
		}
		else {
			// With no line information the start and end are sent as -1 with an empty list.
			reply.putLong(-1);
			reply.putLong(-1);
			reply.putInt(0);
		}
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for method ").append(methodId)
		.append(" declared in class ").append(EventAndRequestProductionTools.typeSignature(refTypeId)).toString();
	}
}
