/*
 * Answers a lookup of loaded types by signature. An array signature starting with '[' is passed as
 * is. Any other signature has its first and last characters stripped before the native name
 * lookup. The reply gives the match count, then each type's tag, its ID plus one, and its
 * initialization status.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class ClassBySignatureRequestManager extends RequestManager {

	/**
	 * Starts empty so that toString works before any request is handled.
	 */
	private String signature="";
	private int[] ids;
	/**
	 * Constructor taking the RequestMediator to read the request and send the reply
	 * @param mediator The RequestMediator containing buffers
	 */
	public ClassBySignatureRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void manageRequest(int idRequest, int nbBytesData, byte[][] buffers) {
		byte[] buf=buffers[EventAndRequestState.DATA_BUFFER_IDX];
		String signature = EventAndRequestProductionTools.readString(buf, 0);
		String name;
		if(signature.charAt(0)=='[') {
			name=signature;
		} else {
			// For example, "Ljava/lang/String;" becomes "java/lang/String".
			name=signature.substring(1,signature.length()-1);
		}
		this.signature=signature;
		ids = EventAndRequestState.getTypeIDFromName(name.toCharArray());
		Reply reply = new Reply(buffers, idRequest);
		// A null result from the native lookup is answered with error 110.
		if(ids==null) {
			System.out.println("OutOfMemoryError in JDWP request: grow Java Heap size ");
			reply.setError((short)110);
			reply.send();
			return;
		}

		int size = ids.length; // nb classes
		reply.putInt(size); 
		for (int i=0;i<size;i++) {
			int id=ids[i];
			reply.putByte(EventAndRequestState.getTypeTag(id)); // refTypeTag
			// The ID sent is the native ID plus one, the same as in AllClassesRequestManager.
			reply.putInt(id+1); // refTypeId
			reply.putInt(EventAndRequestState.getInitializationStatus(id));
		}

		reply.send();
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(super.toString());
		sb.append("for class ").append(signature);
		if(ids!=null) {
			sb.append(ids.length).append(" typeRefIds [");
			for(int i=0 ; i<ids.length ; i++) {
				sb.append(ids[i]).append(' ');
			}
			sb.append(']');
		}
		return sb.toString();
	}

}
