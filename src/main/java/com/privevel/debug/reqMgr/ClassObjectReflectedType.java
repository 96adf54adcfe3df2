/*
 * Answers a request that maps a class object to the reference type it reflects. It reads the class
 * object ID from the first four bytes and looks up its type ID. It replies with the type tag and
 * the type ID plus one, or with error 20 when the lookup returns -1. The resolved signature is
 * kept only for toString.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ClassObjectReflectedType extends RequestManager {
	
	private int reflectedType;
        private int classObject;
	private String classname;

	public ClassObjectReflectedType(RequestMediator rm){
		super(rm);
	}
	
     	public void manageRequest(int packetID, int dataLength, byte[][] data) {

		byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX];
		int offset = 0;
		classObject = BitManipulation.getInt(buffer, offset, true);
		Reply reply = new Reply(data, packetID);
		

		reflectedType = EventAndRequestState.getTypeIDFromClassObject(classObject);
		
		if ( reflectedType == -1 ) {
			reply.setError((short) 20);
		} else {
		    reply.putByte(EventAndRequestState.getTypeTag(reflectedType));
		    // Internal type IDs are zero-based and the wire form is one higher, so type 0 goes out
		    // as 1.
		    reply.putInt(reflectedType + 1);
		    classname = EventAndRequestProductionTools.typeSignature(reflectedType);
		}
	        // Sent on both branches, so a failed lookup still produces a reply carrying the error.
	        reply.send();
	}

	public String toString(){
		return super.toString() + "for class object " + classObject + "("+classname+") => "+ reflectedType;
	}

}
