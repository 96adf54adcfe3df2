package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class AllClassesRequestManager extends RequestManager {

	/**
	 * Created only in verbose mode and read by toString. It holds the listing of the most recent
	 * request.
	 */
	private StringBuilder sb;

	/**
	 * Constructor takes the RequestMediator as an argument to send back the reply
	 * @param mediator A reference to fond the buffers attribute
	 */
	public AllClassesRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * Replies with all loaded types, with their tag, signature and status.
	 */
	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		int[] classIDs = EventAndRequestState.allClassesIds();
		int nbClasses = classIDs.length;

		Reply reply = new Reply(buffers, idRequest);

		if(DebugThread.VERBOSE) {
			sb=new StringBuilder();
			sb.append('(').append(classIDs.length).append(") ");
		}

		// Reply layout: class count, then for each class its tag, refTypeId, signature and
		// initialization status.
		reply.putInt(nbClasses);

		for(int i=0 ; i<nbClasses ; i++) {
			int classID = classIDs[i];
			reply.putByte(EventAndRequestState.getTypeTag(classID));
			// The debugger sees internal class ids shifted by one. Requests carrying a refTypeId
			// subtract 1 before calling the natives.
			reply.putInt(classID+1); // refTypeId
			byte[] sBuf=EventAndRequestState.getTypeSignatureByTypeID(classID);
			reply.putBytes(sBuf);
			int status = EventAndRequestState.getInitializationStatus(classID);
			reply.putInt(status);

			if (sb!=null) {
				sb.append(' ').append(classID).append("->").append(new String(sBuf));
			}
		}
		reply.send();
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(super.toString());
		sb.append(mediator.cmdSet).append('.').append(mediator.cmd).append(')');
		if(this.sb!=null) {
			sb.append("\n\t");
			sb.append(this.sb.toString());
		}
		return sb.toString();
	}
}
