/*
 * Decodes an invoke-method request, packs its arguments into one byte array and runs the call on a
 * new debug thread named "invoker", whose priority matches the target thread. Subclasses say where
 * each id, the argument count and the arguments sit in the data buffer, through the abstract
 * getters. manageRequest fills the id fields and args before starting the thread, then waits on
 * lock. run reads those fields, writes the result into the shared reply, sends it and notifies
 * lock.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

import jdwp.Value;

/**
 * Base of the request managers that invoke a method in a separate invoker thread.
 */
public abstract class InvokeMethodRequestManager extends RequestManager implements Runnable {
	/**
	 * Milliseconds, since it is passed to Object.wait.
	 */
	public static final int INVOKE_METHOD_TIMEOUT = 3000;
	public int objectID;
	public int threadID;
	public int classID;
	public int methodID;
	public byte[] args;
	public int reqID;
	public byte[][] bufs;
	protected Reply reply;

	public abstract int getObjectID(byte[] buf);
	public abstract int getThreadID(byte[] buf);
	public abstract int getClassID(byte[] buf);
	public abstract int getMethodID(byte[] buf);
	public abstract int getNbArguments(byte[] buf);
	public abstract int getArgumentsOffset();

/**
 * InvokeMethod request manager constructor.
 * @param	mediator	the request mediator
 */
	public InvokeMethodRequestManager(RequestMediator mediator) {
		super(mediator);
	}

/**
 * InvokeMethod request manager.
 * @param	requestID	the id of the request
 * @param	length		the packet length
 * @param	bufs		byte array array, first array contains header.
 */
	public final void manageRequest(int requestID, int length, byte[][] bufs) {
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.reqID = requestID;
		this.objectID = getObjectID(buf);
		this.threadID = getThreadID(buf);
		this.classID = getClassID(buf);
		this.methodID = getMethodID(buf);
		this.reply = new Reply(bufs, requestID);
		int noArguments = getNbArguments(buf);
		int off = getArgumentsOffset();
		// The argument count cannot exceed the bytes left after the arguments offset, and negative
		// counts are rejected too. Such requests get error 103 and no invoker thread is started.
		if(noArguments < 0 || noArguments > buf.length - off){
			reply.setError((short)103);
			reply.send();
			return;
		}
		Value[] arguments = new Value[noArguments];
		int argsSize = 0;
		for(int i=0;i<noArguments;i++){
			Value arg = arguments[i] = new Value();
			off = Value.get(arg, buf, off);
			argsSize += arg.size();
		}

		// The first pass summed every argument's size, so this array holds exactly the arguments
		// written back to back by the second pass.
		byte[] args = new byte[argsSize];
		off = 0;
		for(int i=0;i<noArguments;i++){
			arguments[i].put(args, off, true);
			off += arguments[i].size();
		}
		this.args = args;
		Thread invoker = new Thread(this, "invoker");
		DebugThread.setDebugThread(invoker, DebugThread.DEBUG_THREAD_FLAGS);
		// the invoker runs at the priority of the thread the method is invoked in
		int threadPriority = EventAndRequestState.getThreadPriority(threadID);
		// -1 means the thread's priority could not be found; the request fails with error 10
		// before the invoker starts.
		if(threadPriority == -1){
			reply.setError((short)10);
			reply.send();
			return;
		}
		invoker.setPriority(threadPriority);
		invoker.start();
		try{
			// Returns when run calls notifyAll, or after the timeout; an interrupt is ignored.
			lock.wait(INVOKE_METHOD_TIMEOUT);		// wait for invoke reply.
		} catch (InterruptedException e){
		}
	}

	public void run(){
		long[] ret = new long[2];
		short error = 0;
		int retErrCode = EventAndRequestState.invokeMethod(objectID, threadID, classID, methodID, args, ret);
		// Only the low byte of the return code is kept as the value tag. The negative tags -1 to
		// -8 map to reply errors and clear the value; any other negative tag leaves the error at
		// 0.
		byte retTag = (byte)retErrCode;
		if (retTag < 0) {
			ret[0] = 0;
			switch (retTag){
				case -1: error = 20;
						break;
				case -2: error = 21;
						break;
				case -3: error = 23;
						break;
				case -4: error = 10;
						break;
				case -5: error = 13;
						break;
				case -6: error = 65;
						break;
				case -7: error = 110;
						break;
				case -8: error = 103;
						break;
			}
		}
		long value = ret[0];
		int exception = (int)ret[1];

		// The reply is built and sent under lock, pairing with the wait in manageRequest.
		synchronized (lock){
			// On success the reply holds the tag, the value, then an 'L' object entry with id 0.
			if(retTag >= 0){
				reply.putByte(retTag);
				new Value(retTag, value).put(reply, false);
				reply.putByte((byte)'L');
				reply.putInt(0);
			}
			else{
				// On failure the reply holds a zero-tag value, then the exception id, but only
				// when one was returned.
				if(exception != 0){
					reply.putByte((byte)0);
					new Value((byte)0, 0).put(reply, false);
					reply.putByte((byte)'L');
					reply.putInt(exception);
				}
			}
			reply.setError(error);
			reply.send();
			lock.notifyAll();
		}
	}
}
