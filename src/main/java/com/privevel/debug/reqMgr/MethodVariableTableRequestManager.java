package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

/**
 * Information about all declared variables, visible by a method is requested.
 */
public class MethodVariableTableRequestManager extends RequestManager implements Misc, MiscSizes {
	private int refTypeId;
	private int methodId;

/**
 * Method variable table request manager constructor.
 * @param	mediator	the request mediator
 */
	public MethodVariableTableRequestManager(RequestMediator mediator){
		super(mediator);
	}

/**
 * Method variable table request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		// Reads the type id at offset 4, converted from the wire value by subtracting 1, and the
		// method id at offset 8.
		this.refTypeId = BitManipulation.getInt(buf, 4, true) - 1;
		this.methodId = BitManipulation.getInt(buf, 8, true);
		int[] slotsAndArgs = EventAndRequestState.getSlotsAndArgsInfosByMethod(refTypeId, methodId);
		Reply reply = new Reply(bufs, requestID);
		// The two leading ints come from slotsAndArgs[0] and slotsAndArgs[1], written before the
		// variable list.
		reply.putInt(slotsAndArgs[0]);
		reply.putInt(slotsAndArgs[1]);
		long[] vars = EventAndRequestState.variableTable(refTypeId, methodId);
		if(vars != null){
			// Each variable takes 5 longs: code index, name id, descriptor id, and two ints
			// written as they are.
			for(int i=0;i<vars.length;i+=5){
				reply.putLong(vars[i]);
				String name = EventAndRequestState.getInternalName((int)vars[i+1]);
				reply.putString(name);
				String descriptor = EventAndRequestState.getInternalName((int)vars[i+2]);
				reply.putString(descriptor);
				reply.putInt((int)vars[i+3]);
				reply.putInt((int)vars[i+4]);
			}
		}
		else {
			// A null table is reported as error 23 after the two leading ints have been written.
			reply.setError((short)23);
		}
		reply.send();
	}

	public String toString(){
		return new StringBuffer(super.toString()).append(" for method ")
			.append(methodId).append(" in type ").append(refTypeId).toString();
	}
}
