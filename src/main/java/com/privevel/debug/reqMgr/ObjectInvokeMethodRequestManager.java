/*
 * Gives the shared invoke logic the fixed layout of an instance-method invoke request. It reads
 * the object id at byte 0, the thread at 4, the class at 12, the method at 16 and the argument
 * count at 20, and the arguments start at 24. Bytes 8 to 11 are never read. toString then resolves
 * the saved class and method ids into readable names.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.militsa.tools.BitManipulation;

/**
 * Invoke a method in an instance.
 */
public class ObjectInvokeMethodRequestManager extends InvokeMethodRequestManager {
	private static final int OBJECT_ID_OFFSET = 0;
	private static final int THREAD_ID_OFFSET = 4;
	private static final int CLASS_ID_OFFSET = 12;
	private static final int METHOD_ID_OFFSET = 16;
	private static final int NO_ARGUMENTS_OFFSET = 20;
	private static final int ARGUMENTS_OFFSET = 24;

	public ObjectInvokeMethodRequestManager(RequestMediator mediator){
		super(mediator);
	}

	public int getObjectID(byte[] buf){
		return BitManipulation.getInt(buf, OBJECT_ID_OFFSET, true);
	}
	public int getThreadID(byte[] buf){
		return BitManipulation.getInt(buf, THREAD_ID_OFFSET, true);
	}
	public int getClassID(byte[] buf){
		// The class id is lowered by one, matching the +1 other managers add when writing type
		// ids.
		return BitManipulation.getInt(buf, CLASS_ID_OFFSET, true) - 1;
	}
	public int getMethodID(byte[] buf){
		return BitManipulation.getInt(buf, METHOD_ID_OFFSET, true);
	}
	public int getNbArguments(byte[] buf){
		return BitManipulation.getInt(buf, NO_ARGUMENTS_OFFSET, true);
	}
	public int getArgumentsOffset(){
		return ARGUMENTS_OFFSET;
	}
	public String toString(){
		// Uses the classID and methodID stored by the last manageRequest call.
		byte[] buf = EventAndRequestState.getMethodSignature(classID, methodID);
		String sign = new String(buf, 0, buf.length);
		buf = EventAndRequestState.getMethodName(classID, methodID);
		String name = new String(buf, 0, buf.length);
		buf = EventAndRequestState.getTypeSignatureByTypeID(classID);
		// Drops the first byte of the type signature.
		String typeName = new String(buf, 1, buf.length - 1);
		return new StringBuffer(super.toString()).append("on objectID ").append(objectID).append(
			": ").append(typeName).append(name).append(sign).toString();
	}
}
