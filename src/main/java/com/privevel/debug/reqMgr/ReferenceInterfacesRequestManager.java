package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * List of direct super interfaces are regarded.
 */
public class ReferenceInterfacesRequestManager extends RequestManager {
	private int refType;

/**
 * Reference interface request manager constructor.
 * @param	mediator	the request mediator
 */
	public ReferenceInterfacesRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Reference interface request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.refType = BitManipulation.getInt(buf, 0, true) - 1;
		// A null result means the type is unknown, reported as error 21.
		int[] interfaces = EventAndRequestState.getInterfacesLocally(refType);
		Reply reply = new Reply(bufs, requestID);
		if(interfaces != null){
			int nbInterfaces = interfaces.length;
			reply.putInt(nbInterfaces);
			for(int i=0;i<nbInterfaces;i++){
				// Interface ids are internal and zero-based; 1 is added to form the wire id.
				reply.putInt(interfaces[i] + 1);
			}
		} else {
			reply.setError((short)21);
		}
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append("for type ").append(
			refType).append("(").append(EventAndRequestProductionTools.typeSignature(refType)).append(")").toString();
	}
}
