package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

/**
 * Replies with the ids of all the threads of the virtual machine.
 */

public class AllThreadsRequestManager extends RequestManager {

	/**
	 * Kept for toString, which resolves each thread name when the request is logged.
	 */
	private int [] thrIDs;
	/**
	 * Constructor takes the RequestMediator as an argument to send back the
	 * reply
	 * 
	 * @param mediator
	 *            A reference to fond the buffers attribute
	 */
	public AllThreadsRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		thrIDs = EventAndRequestState.allThreadsIds();
		int nbThreads=thrIDs.length;
		Reply reply = new Reply(buffers, idRequest);
		
		reply.putInt(nbThreads); // nbthreads
		// i runs from 0 to nbThreads-1. Thread ids are sent as is, without the +1 applied to type
		// ids.
		for (int i=-1; ++i<nbThreads;) {
			reply.putInt(thrIDs[i]);
		}
		reply.send();
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer(super.toString());
		for(int i=thrIDs.length ; --i >=0 ; ){
			try {
				int threadNameId=EventAndRequestState.getThreadNameID(thrIDs[i]);
				String threadName;
				// getThreadNameID returns -1 for an invalid thread and 0 for an unnamed one. Any
				// other value is a string id.
				if(threadNameId==-1) {
					threadName="invalid";
				} else if(threadNameId==0) {
					threadName="anonymous";
				} else {
					int length=EventAndRequestState.getStringLength(threadNameId);
					if(length < 0) {
						threadName="invalid";
					} else {
						byte[] buffer=new byte[length];
						if(!EventAndRequestState.getStringChars(threadNameId, buffer, 0)) {
							threadName="invalid";
						} else {
							threadName=new String(buffer);
						}
					}
				}
				sb.append("\n\t-> ").append(threadName).append('@').append(thrIDs[i]);
			} catch(Throwable t) {
				t.printStackTrace();
				// A failure while resolving a name stops the whole process.
				System.exit(-1);
			}
		}
		return sb.toString();
	}
}
