package com.privevel.debug;

import com.privevel.debug.reqMgr.RequestMediator;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.militsa.tools.BitManipulation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Management of Requests and Events
 *
 */
public class EventAndRequestState extends DebugState {

	/**
	 * Max requests allowed on each request manager execution
	 */
	private final static int MAX_REQUEST = 10;

	/**
	 * Index of the header Buffer in reqBufs
	 */
	public static final int HEADER_BUFFER_IDX = 0;

	/**
	 * Index of the data Buffer in reqBufs
	 */
	public static final int DATA_BUFFER_IDX = 1;

	/**
	 * Size of the data Buffer
	 */
	public static final int REQUEST_DATA_MAX_SIZE = 65536;

	/**
	 *  Buffers for sending requests and receiving replies
	 */
	public byte[] reqHeaderBuf = new byte[11];

	/**
	 * Largest packet body this state accepts. manageRequest rejects a longer declared body before
	 * reading it.
	 */
	public byte[] reqDataBuf = new byte[REQUEST_DATA_MAX_SIZE];

	/**
	 * Both buffers are shared with the mediator and reused for every packet. Each request is
	 * handled before the next packet overwrites them.
	 */
	public byte[][] reqBufs = new byte[][]{reqHeaderBuf, reqDataBuf};

	/**
	 * The RequestMediator which will dispatch the requests it reads
	 */
	public RequestMediator reqMediator = new RequestMediator(reqBufs);

	/**
	 * The EventsDispatcher which will produce events to send to the debugger
	 */
	EventDispatcher dispatcher = new EventDispatcher(this);

	/**
	 * The state to return into after a normal socket closing
	 */
	public DebugState connectState;

	/**
	 * The constructor, creating with the constructed objects
	 */
	public EventAndRequestState(DebugThread dt, InitConnectionState initSct) {
		super(dt);
		// Events are released as soon as the state for a new session is built.
		holdEvents(false);
		// Kept so that nextState can go back to waiting for a new debugger connection.
		connectState = initSct;
	}

	/**
	 * Type ids used by these natives are internal ids. Replies send id+1 as the refTypeId, and
	 * incoming refTypeIds are decremented, as AllClassesRequestManager and
	 * ArrayNewInstanceRequestManager do.
	 */
	public static native byte getSuspendPolicy ();
	
	/**
	 * @see com.privevel.debug.reqMgr.AllThreadsRequestManager
	 * @return all threads Ids of the local Virtual Machine
	 */
	public static native int [] allThreadsIds ();
	
	/**
	 * @see com.privevel.debug.reqMgr.AllClassesRequestManager
	 * @return the reference id of all classes an arrays loaded in the virtual machine
	 */

	public static native int [] allClassesIds ();

	/**
	 * @return returns the boot class path of the local Virtual Machine
	 */
	public static native String getBootClasspath ();
	
	/**
	 * @return returns the class path of the local Virtual Machine
	 */
	public static native String getClasspath ();
		
	/**
	 * @see com.privevel.debug.reqMgr.ClassBySignatureRequestManager
	 * Returns an array containing all class id of a class name
	 * @param signature the name of the class to find
	 * @return int[]
	 */
	public static native int[] getTypeIDFromName(char[] signature);
	
	/**
	 * Returns the refTypeID associated to the class-object.
	 * @param classObjectID
	 * @return int refTypeID
	 */
	public static native int getTypeIDFromClassObject(int classObjectID);
	
	/**
	 * Returns the signature of the class asociated to the reference id id
	 * @param ID the reference id of the class/Array
	 * @return byte[] the signature of the class that id indentifies
	 */
	public static native byte[] getTypeSignatureByTypeID(int ID);
	
	/**
	 * @param typeID the typeID of the class to get the corresponding object.
	 * @return int ID of the object asociated to the class
	 */
	public static native int getClassObjectByTypeID(int typeID);
	
	/**
	 * @param typeID the reference type id
	 * @return int the class-loader id of the specified class
	 */
	public static native int getClassLoaderByTypeID(int typeID);
	
	/**
	 * @param typeID the reference id of the class
	 * @return byte tag type that id identifies { TYPE_TAG_CLASS, TYPE_TAG_INTERFACE or TYPE_TAG_ARRAY }
	 */
	public static native byte getTypeTag(int typeID);
	
	/**
	 * @param typeID the reference id of the class/interface/array
	 * @return int the modifier bits of the associated object id
	 */
	public static native int getTypeModBits(int typeID);
	
	/**
	 * @param ID the reference id of the object
	 */
	public static native int getType(int ID);
	
	/**
	 * @see com.privevel.debug.reqMgr.ArrayLengthRequestManager
	 * @param arrayID the reference type id of the array
	 * @return int the length of the array that arrayID identifies, or a negative error code
	 */
	public static native int getArrayLength(int arrayID);
	
	/**
	 * @see com.privevel.debug.reqMgr.ArrayGetValuesRequestManager
	 * @param arrayID the reference type id of the array
	 * @param firstIdx the first value
	 * @param nbItems number of values to get
	 * @param values the array to fill with [tag,id1,id2]
	 * @return int the number of ints filled in values, or a negative error code
	 */
	public static native int getArrayValues(int arrayID, int firstIdx, int nbItems, int[] values);
	
	/**
	 * @see com.privevel.debug.reqMgr.ArraySetValues
	 * @param arrayID the reference type id of the array
	 * @param index index of desired value
	 * @param value the new value to set
	 */
	public static native int setArrayValue(int arrayID, int index, long value);
	
	/**
	 * @param typeID the reference id of the class
	 * @return int the initialization status of the class { INIT_TAG_VERIFIED,
	 *         INIT_TAG_PREPARED or INIT_TAG_INITIALIZED }
	 */
	public static native int getInitializationStatus(int typeID);
	
	/**
	 * @param value the boolean value to hold events of not
	 */
	public static native void holdEvents(boolean value);
	
	/**
	 * @param threadID the reference id of the thread
	 * @return int the status of the thread
	 */
	public static native int getThreadStatus(int threadID);
	
	/**
	 * @see com.privevel.debug.reqMgr.AllThreadsRequestManager
	 * @param threadID the reference id of the thread
	 * @return int the id of the string name or (0=anonymous or -1=invalid)
	 */
	public static native int getThreadNameID(int threadID);
	
	/**
	 * @param threadID the reference id of the thread
	 * @return int the priority of the thread
	 */
	public static native int getThreadPriority(int threadID);
	
	/**
	 * @param threadID the reference id of the thread
	 * @return int the count of suspension request
	 */
	public static native int getSuspendCount(int threadID);
	
	/**
	 * @param threadID the reference id of the thread
	 * @return int the number of stack frames available
	 */
	public static native int getNbStackFrames(int threadID);
	
	/**
	 * @param threadID the reference id of the thread
	 * @param frameID the identifier of the frame of the thread
	 * @param slot the slot number of the local variable
	 * @param type the type of the variable
	 * @param ref the flag specifying for object tag to return is a ref
	 * @param val the buffer where the value is stored
	 */
	public static native int getValueByStackFrame(int threadID, long frameID, int slot, int type, boolean ref, int[] val);
	
	/**
	 * @param threadID the reference id of the thread
	 * @param frameID the identifier of the frame of the thread
	 * @param slot the slot number of the local variable
	 * @param type the type of the variable
	 * @param value its new value
	 */
	public static native int setValueByStackFrame(int threadID, long frameID, int slot, byte type, long value);
	
	/** 
	 * @param threadID the reference id of the thread
	 * @param buffer where to store frames data
	 * @param startFrameIndex first frame
	 * @param maxFrames maximum number of frames to list
	 */
	public static native int getFrames(int threadID, long[] buffer, int startFrameIndex, int maxFrames);
	
	/**
	 * @param threadID the reference id of the thread
	 * @param id the identifier of the frame to pop
	 */
	public static native int popFrames(int threadID, long id);
	
	/**
	 * @param typeID the reference type id of the class
	 * @return int the number of methods owned by the class that typeId identifies (not inherited)
	 */
	public static native int getNbMethodsLocally(int typeID);
	
	/**
	 * @param typeID the reference type id of the class
	 * @param index index of the method in the class (not inherited) that typeId identifies
	 * @return method name as bytes
	 */
	public static native byte[] getMethodName(int typeID, int index);
	
	/**
	 * @param typeID the reference type id of the class
	 * @param index index of the method in the class (not inherited) that typeId identifies
	 * @return method signature as bytes
	 */
	public static native byte[] getMethodSignature(int typeID, int index);
	
	/**
	 * @param threadID the reference id of the thread
	 * @param objID the reference id of the object
	 * @param typeID the reference type id of the class or id of the object
	 * @param methodID the method id of the method to call
	 * @param args the arguments of the method to call
	 * @param values values returned by the method
	 */
	public static native int invokeMethod(int threadID, int objID, int typeID, int methodID, byte[] args, long[] values);
	
	/**
	 * @param objID the reference id of the object to prevent from garbage collection
	 */
	public static native int disableCollection(int objID);
	
	/**
	 * @param objID the reference id of the object to enable garbage collection
	 */
	public static native int enableCollection(int objID);
	
	/**
	 * @param typeID the reference type id of the class or id of the object
	 * @param methodID the method id of variable table to fetch
	 */
	public static native long[] variableTable(int typeID, int methodID);
	
	/**
	 * Returns the class internal name
	 * @param typeID the class reference type id
	 * @return String the class internal name
	 */
	public static native String getInternalName(int typeID);
	
	/**
	 * @param bytes the bytes to put inside String
	 * @param argCount the length of bytes array
	 */
	public static native int createString(byte[] bytes, int argCount, int tag);
	
	/**
	 * @see com.privevel.debug.reqMgr.AllThreadsRequestManager
	 * @param stringID the id of the string to get the length
	 * @return int the length of the string, negative if invalid
	 */
	public static native int getStringLength(int stringID);
	
	/**
	 * @see com.privevel.debug.reqMgr.AllThreadsRequestManager
	 * @param typeID the id of the string
	 * @param srcArray the array to put the chars into
	 * @param argCount offset in srcArray
	 * @return boolean true of OK
	 */
	public static native boolean getStringChars(int typeID, byte[] srcArray, int argCount);
	
	/**
	 * @param obj
	 * @return int The id associated to that object
	 */
	public static native int getID(Object obj);
	
	/**
	 * @param objID the reference id of the object to ckeck
	 * @return boolean true if the id is valid
	 */
	public static native boolean isValidObjectID(int objID);
	
	/**
	 * @param objID the reference id of the object to dispose
	 */
	public static native void disposeObject(int objID);
	
	/**
	 * @param typeID the class reference type id
	 * @param methodIndex index of the method in the class
	 * @return int the modifier bits of the method
	 */
	public static native int getMethodModBits(int typeID, int methodIndex);

	/**
	 * @param typeID the class reference type id
	 * @param methodIndex index of the method in the class
	 * @return int[] slots and arguments infos of the method
	 */
	public static native int[] getSlotsAndArgsInfosByMethod(int typeID, int methodIndex);

	/**
	 * @param typeID the class reference type id
	 * @return int the number of fields owned by the class (not inherited)
	 */
	public static native int getNbFieldsLocally(int typeID);
	
	/**
	 * @param typeID the reference type id of the class
	 * @param fieldIndex index of the field in the class (not inherited) that typeId identifies
	 * @return field name as bytes
	 */
	public static native byte[] getFieldName(int typeID, int fieldIndex);
	
	/**
	 * @param typeID the reference type id of the class
	 * @param fieldIndex index of the field in the class (not inherited) that typeId identifies
	 * @return field signature as bytes
	 */
	public static native byte[] getFieldSignature(int typeID, int fieldIndex);
	
	/**
	 * @param typeID the reference type id of the class
	 * @param fieldIndex index of the field in the class (not inherited) that typeId identifies
	 * @return int modifier of the field that typeId and fieldIndex identify
	 */
	public static native int getFieldModBits(int typeID, int fieldIndex);

	/**
	 * @param objID the reference id of the object
	 * @param fieldID the field id
	 * @param fieldIndex index of the field
	 * @param values receives the value&type of the associated field
	 */
	public static native int getFieldValue(int objID, int fieldID, int fieldIndex, int[] values);

	/**
	 * @param objID the reference id of the object
	 * @param fieldID the field id
	 * @param fieldIndex index of the field
	 * @param value the new value of the associated field
	 */
	public static native int setFieldValue(int objID, int fieldID, int fieldIndex, long value);

	/**
	 * Suspends the virtual machine by halting the running threads.
	 */
	public static native void suspendVM();

	/**
	 * Suspends the thread refered by threadID.
	 * @param threadID the id of the thread to susend
	 */
	public static native int suspendThread(int threadID);

	/**
	 * Resumes the virtual machine.
	 */
	public static native void resumeVM(int value);

	/**
	 * Resumes the specified thread.
	 */
	public static native int resumeThread(int threadID, int nbTrials);


	/**
	 * Returns the number of lines of the method under a refTypeID and refMethodID.
	 * @param refTypeID
	 * @param refMethodID
	 */
	public static native int nbLines(int refTypeID,int refMethodID);

	/**
	 * Fills the table of Line Numbers in bytecode offsets under a refTypeID and refMethodID.
	 * @param refTypeID
	 * @param refMethodID
	 */
	public static native int lineTable(int refTypeID,int refMethodID, long [] linestable);
	
	/**
	 * Returns the source file of a refTypeID.
	 * @param refTypeID
	 */
	public static native int sourceFile(int refTypeID);
	
	/**
	 * Returns the interfaces that the reference type implements.
	 * @param refTypeID the reference of the type 
	 */
	public static native int[] getInterfacesLocally(int refTypeID);
	
	/**
	 * Returns the superclass refId of the class reference.
	 * @param refTypeID
	 */
	public static native int getSuperClass(int refTypeID);
	
	/**
	 * Throws the a exceptionID to the currentFrame of threadID.
	 * @param threadID
	 * @param exceptionID
	 */
	public static native int throwException(int threadID, int exceptionID);

	/**
	 * Creates a new array of the given array type and length.
	 * @see com.privevel.debug.reqMgr.ArrayNewInstanceRequestManager
	 * @return the array ID, or a negative value on error
	 */
	public static native int newArray(int arrayTypeID, int length);
	
	/**
	 * Reads one JDWP packet if its header is available and dispatches it as a request or a reply.
	 * @return true if a packet has been handled
	 */
	// Management of transport&session
	public boolean manageRequest() throws IOException {
		InputStream is = dt.inputStream;

		// Nothing is read until the whole 11-byte header is available. An idle debugger therefore
		// never stops the thread from producing events, and the method returns false.
		if(is.available()<11) {
			return false;
		}
		try {
			// Header layout: length (4 bytes), id (4), flags (1), then either command set and
			// command, or a 2-byte error code for a reply.
			dt.readAll(reqHeaderBuf, 11);

			int length;
			int reqID;
			byte cmdSet;
			byte cmd;

			// Reads packet length: 4 bytes, ie., a 32 bits integer
			length = BitManipulation.getInt(reqHeaderBuf, 0, true);

			// Reads request identifier: 4 bytes, ie., a 32 bits integer
			reqID = BitManipulation.getInt(reqHeaderBuf, 4, true);

			// 0x80 -> bit 7 of the flags tells a reply from a request
			boolean isReply=(reqHeaderBuf[8]&0x80)!=0;
			// errCode stays 0 for requests, and cmdSet and cmd stay 0 for replies, because bytes 9
			// and 10 mean different things in each kind of packet.
			short errCode=0;
			cmdSet=cmd=0;

			if(isReply) {
				errCode=BitManipulation.getShort(reqHeaderBuf, 9, true);
			} else {
				// Reads command set: 1 byte
				cmdSet = reqHeaderBuf[9];

				// Reads command: 1 byte
				cmd = reqHeaderBuf[10];
			}
			// The length field counts the 11 header bytes too. For example, a packet of length 19
			// carries an 8-byte body.
			length -= 11;
			// A declared length under 11, or a body over 65536 bytes, ends the session through
			// DebugThreadException instead of reading past the buffer.
			if (length < 0 || length > reqDataBuf.length) {
				throw new DebugThreadException("Invalid packet length");
			}

			// Unlike the header, the body is not checked with available(). readAll keeps reading
			// until it has the whole body and throws if the stream ends early.
			this.dt.readAll(reqDataBuf, length);

			if (DebugThread.VERBOSE) {
				DebugThread.debug(isReply?"REPLY":"REQUEST");
				EventAndRequestProductionTools.debugBuffer("HEADER", reqHeaderBuf, 11);
				EventAndRequestProductionTools.debugBuffer("DATA", reqDataBuf, length);
			}
			if(isReply) {
				reqMediator.dispatchReply(length, reqID, errCode);			
			} else {
				reqMediator.dispatchRequest(length, reqID, cmdSet, cmd);
			}
		} catch (UnsupportedOperationException e) {
			// An UnsupportedOperationException raised while handling the packet stops the current
			// batch but keeps the session. The packet has already been consumed from the stream.
			return false;
		}
		return true;
	}
	/**
	 * Handles up to MAX_REQUEST pending packets, then produces the pending events
	 */
	public void execute() {
		// At most MAX_REQUEST packets are handled per call, so events are still produced while the
		// debugger keeps sending requests.
		int remaining = EventAndRequestState.MAX_REQUEST;
		try {
			// Pre-decrement: remaining takes the values 9 down to 0, so the body runs at most
			// MAX_REQUEST times and stops early when no full header is waiting.
			while (--remaining>=0) {
				if(!manageRequest()) {
					break;
				}
				if (DebugThread.VERBOSE) {
					DebugThread.debug("REQUEST -- remaining="+remaining);
				}
			}
		} catch (IOException e) {
			// error always throws, so an IOException ends the session and produceEvents is skipped
			// for this period.
			DebugThread.error("Error during reception of request", e);
		}
		
		dispatcher.produceEvents();

		// Reaching zero active threads ends debugging. The exception makes run exit with code 0.
		if(Thread.activeCount()==0) {
			// Thread.activeCount()==0 <=> no more thread,no
			// events: stop debugging
			throw new NormalTerminationException();
		}
	}

	/**
	 * Allows moving to the next phase of the execution
	 */
	@Override
	public void nextState() {
		// Returns to the InitConnectionState that built this state. Its retry counter and socket
		// fields are kept.
		dt.state=connectState;
	}
}
