/*
 * Stand-in for the VM's side of com.privevel.debug.EventAndRequestState: its native methods, bound
 * here by the launcher's class loader, each answered from the launched program through JDI.
 * Negative results are the error codes each caller maps to a JDWP error.
 */
package standin;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

public class EventAndRequestStateNatives {

	/**
	 * The result of invokeMethod when the invoked method throws: the exception is in values[1]
	 */
	private static final int INVOKE_EXCEPTION = -9;

	/**
	 * The JDWP thread status of a thread that has not started or has ended
	 */
	private static final int ZOMBIE = 0;

	/**
	 * The JDWP thread status bit of a suspended thread
	 */
	private static final int SUSPENDED = 8;

	/**
	 * The number of longs of a frame: its id and its location
	 */
	private static final int FRAME_SIZE = 6;

	private static byte[] utf8(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	private static int[] toArray(List<Integer> ids) {
		int[] array = new int[ids.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ids.get(i);
		}
		return array;
	}

	private static String path(List<String> elements) {
		return elements.isEmpty() ? null : String.join(File.pathSeparator, elements);
	}

	// ///////////////////////////////////////////////
	// VIRTUAL MACHINE
	// ///////////////////////////////////////////////

	public static int[] allThreadsIds() {
		List<Integer> ids = new ArrayList<>();
		for (ThreadReference thread : VM.vm.allThreads()) {
			ids.add(VM.objectId(thread));
		}
		return toArray(ids);
	}

	public static int[] allClassesIds() {
		List<Integer> ids = new ArrayList<>();
		for (ReferenceType type : VM.vm.allClasses()) {
			ids.add(VM.typeId(type));
		}
		return toArray(ids);
	}

	/**
	 * @return the boot class path, or null if the program has none
	 */
	public static String getBootClasspath() {
		return path(((PathSearchingVirtualMachine) VM.vm).bootClassPath());
	}

	public static String getClasspath() {
		return path(((PathSearchingVirtualMachine) VM.vm).classPath());
	}

	public static void holdEvents(boolean value) {
		EventDispatcherNatives.held = value;
	}

	public static void suspendVM() {
		VM.vm.suspend();
	}

	/**
	 * Resumes all threads <tt>value</tt> times.
	 */
	public static void resumeVM(int value) {
		for (int i = 0; i < value; i++) {
			VM.vm.resume();
		}
	}

	// ///////////////////////////////////////////////
	// TYPES
	// ///////////////////////////////////////////////

	/**
	 * @param name the name of a class with '/' separators, or the signature of an array type
	 */
	public static int[] getTypeIDFromName(char[] name) {
		String signature = name[0] == '[' ? new String(name) : "L" + new String(name) + ";";
		List<Integer> ids = new ArrayList<>();
		for (ReferenceType type : VM.vm.allClasses()) {
			if (type.signature().equals(signature)) {
				ids.add(VM.typeId(type));
			}
		}
		return toArray(ids);
	}

	/**
	 * @return the type id, or -1 if the object is not a class object
	 */
	public static int getTypeIDFromClassObject(int classObjectID) {
		ObjectReference object = VM.object(classObjectID);
		ReferenceType type = object instanceof ClassObjectReference ? ((ClassObjectReference) object).reflectedType()
				: null;
		return type == null ? -1 : VM.typeId(type);
	}

	public static byte[] getTypeSignatureByTypeID(int ID) {
		ReferenceType type = VM.type(ID);
		return type == null ? null : utf8(type.signature());
	}

	/**
	 * @return the class object id, or -1 for an unknown type
	 */
	public static int getClassObjectByTypeID(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? -1 : VM.objectId(type.classObject());
	}

	/**
	 * @return the class loader id (0 for the boot loader), or -1 for an unknown type
	 */
	public static int getClassLoaderByTypeID(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? -1 : VM.objectId(type.classLoader());
	}

	/**
	 * @return the type tag, 0 for an unknown type
	 */
	public static byte getTypeTag(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? 0 : VM.typeTag(type);
	}

	public static int getTypeModBits(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? 0 : type.modifiers();
	}

	public static int getInitializationStatus(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? 0 : VM.status(type);
	}

	/**
	 * @return the superclass id, -1 if there is none, -2 if the type is not a known class
	 */
	public static int getSuperClass(int refTypeID) {
		ReferenceType type = VM.type(refTypeID);
		if (!(type instanceof ClassType)) {
			return -2;
		}
		ClassType superclass = ((ClassType) type).superclass();
		return superclass == null ? -1 : VM.typeId(superclass);
	}

	/**
	 * @return the ids of the interfaces the type itself declares, or null for an unknown type
	 */
	public static int[] getInterfacesLocally(int refTypeID) {
		ReferenceType type = VM.type(refTypeID);
		if (type == null) {
			return null;
		}
		List<Integer> ids = new ArrayList<>();
		List<InterfaceType> interfaces = type instanceof ClassType ? ((ClassType) type).interfaces()
				: type instanceof InterfaceType ? ((InterfaceType) type).superinterfaces() : List.of();
		for (InterfaceType superinterface : interfaces) {
			ids.add(VM.typeId(superinterface));
		}
		return toArray(ids);
	}

	/**
	 * @return the name id of the source file (0 if unknown), or -1 for an unknown type
	 */
	public static int sourceFile(int refTypeID) {
		ReferenceType type = VM.type(refTypeID);
		if (type == null) {
			return -1;
		}
		try {
			return VM.nameId(type.sourceName());
		} catch (AbsentInformationException e) {
			return 0;
		}
	}

	/**
	 * @return the name with this id
	 */
	public static String getInternalName(int typeID) {
		return VM.name(typeID);
	}

	// ///////////////////////////////////////////////
	// OBJECTS AND ARRAYS
	// ///////////////////////////////////////////////

	/**
	 * @return the type id of the object, or -1 for an unknown object
	 */
	public static int getType(int ID) {
		ObjectReference object = VM.object(ID);
		return object == null ? -1 : VM.typeId(object.referenceType());
	}

	/**
	 * The only object whose id the agent asks for is its thread group object: the program's main
	 * thread group plays it.
	 */
	public static int getID(Object obj) {
		return VM.objectId(VM.threadGroup);
	}

	public static boolean isValidObjectID(int objID) {
		ObjectReference object = VM.object(objID);
		return object != null && !object.isCollected();
	}

	public static void disposeObject(int objID) {
		VM.dispose(objID);
	}

	/**
	 * @return 0, -1 for an unknown object, -2 if the program has ended
	 */
	public static int disableCollection(int objID) {
		ObjectReference object = VM.object(objID);
		if (object == null) {
			return -1;
		}
		try {
			object.disableCollection();
			return 0;
		} catch (RuntimeException e) {
			return -2;
		}
	}

	/**
	 * @return 0, -1 for an unknown object, -2 if the program has ended
	 */
	public static int enableCollection(int objID) {
		ObjectReference object = VM.object(objID);
		if (object == null) {
			return -1;
		}
		try {
			object.enableCollection();
			return 0;
		} catch (RuntimeException e) {
			return -2;
		}
	}

	/**
	 * @return the length, -1 for an unknown object, -2 if it is not an array
	 */
	public static int getArrayLength(int arrayID) {
		ObjectReference object = VM.object(arrayID);
		if (object == null) {
			return -1;
		}
		return object instanceof ArrayReference ? ((ArrayReference) object).length() : -2;
	}

	/**
	 * Fills <tt>values</tt> with the component tag, the count, then {high, low} for each primitive or
	 * {tag, high, low} for each object.
	 * @return the number of ints filled, -1 for a bad range, -2 for an unknown object, -3 if it is
	 *         not an array
	 */
	public static int getArrayValues(int arrayID, int firstIdx, int nbItems, int[] values) {
		ObjectReference object = VM.object(arrayID);
		if (object == null) {
			return -2;
		}
		if (!(object instanceof ArrayReference)) {
			return -3;
		}
		ArrayReference array = (ArrayReference) object;
		if (firstIdx < 0 || nbItems < 0 || firstIdx + nbItems > array.length()) {
			return -1;
		}
		String component = ((ArrayType) array.type()).componentSignature();
		boolean primitive = component.charAt(0) != 'L' && component.charAt(0) != '[';
		values[0] = component.charAt(0);
		values[1] = nbItems;
		int offset = 2;
		for (Value value : array.getValues(firstIdx, nbItems)) {
			if (primitive) {
				long bits = VM.bits(value);
				values[offset++] = (int) (bits >> 32);
				values[offset++] = (int) bits;
			} else {
				VM.put(value, component, values, offset);
				offset += 3;
			}
		}
		return offset;
	}

	/**
	 * @param value the right-aligned bits of the new value
	 * @return 0, or -1 if it cannot be set
	 */
	public static int setArrayValue(int arrayID, int index, long value) {
		try {
			ArrayReference array = (ArrayReference) VM.object(arrayID);
			byte tag = (byte) ((ArrayType) array.type()).componentSignature().charAt(0);
			array.setValue(index, VM.mirror(tag, value));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * @return the new array id, -1 if the type is not an array type, -2 if it cannot be created
	 */
	public static int newArray(int arrayTypeID, int length) {
		ReferenceType type = VM.type(arrayTypeID);
		if (!(type instanceof ArrayType)) {
			return -1;
		}
		try {
			return VM.objectId(((ArrayType) type).newInstance(length));
		} catch (RuntimeException e) {
			return -2;
		}
	}

	// ///////////////////////////////////////////////
	// STRINGS
	// ///////////////////////////////////////////////

	/**
	 * @return the id of a new string made of the UTF-8 bytes from <tt>from</tt> to <tt>to</tt>, 0 on
	 *         error
	 */
	public static int createString(byte[] bytes, int from, int to) {
		try {
			return VM.objectId(VM.vm.mirrorOf(new String(bytes, from, to - from, StandardCharsets.UTF_8)));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * @return the number of UTF-8 bytes of the string, -1 if it is not a string
	 */
	public static int getStringLength(int stringID) {
		ObjectReference object = VM.object(stringID);
		return object instanceof StringReference ? utf8(((StringReference) object).value()).length : -1;
	}

	/**
	 * Copies the UTF-8 bytes of the string to <tt>srcArray</tt> from <tt>argCount</tt>.
	 */
	public static boolean getStringChars(int typeID, byte[] srcArray, int argCount) {
		ObjectReference object = VM.object(typeID);
		if (!(object instanceof StringReference)) {
			return false;
		}
		byte[] bytes = utf8(((StringReference) object).value());
		System.arraycopy(bytes, 0, srcArray, argCount, bytes.length);
		return true;
	}

	// ///////////////////////////////////////////////
	// THREADS AND FRAMES
	// ///////////////////////////////////////////////

	/**
	 * @return the JDWP thread status, with bit 3 set if suspended, or -1 for an unknown thread
	 */
	public static int getThreadStatus(int threadID) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		int status = thread.status();
		if (status < ThreadReference.THREAD_STATUS_ZOMBIE || status > ThreadReference.THREAD_STATUS_WAIT) {
			status = ZOMBIE;
		}
		return status | (thread.isSuspended() ? SUSPENDED : 0);
	}

	/**
	 * @return the id of the thread's name string, 0 if it has none, -1 for an unknown thread
	 */
	public static int getThreadNameID(int threadID) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		return VM.objectId((ObjectReference) thread.getValue(thread.referenceType().fieldByName("name")));
	}

	/**
	 * @return the priority, -1 for an unknown thread
	 */
	public static int getThreadPriority(int threadID) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		return ((IntegerValue) thread.getValue(thread.referenceType().fieldByName("priority"))).value();
	}

	/**
	 * @return the suspend count, -1 for an unknown thread
	 */
	public static int getSuspendCount(int threadID) {
		ThreadReference thread = VM.thread(threadID);
		return thread == null ? -1 : thread.suspendCount();
	}

	/**
	 * @return 0, -1 for an unknown object, -2 if it is not a thread
	 */
	public static int suspendThread(int threadID) {
		if (VM.object(threadID) == null) {
			return -1;
		}
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -2;
		}
		thread.suspend();
		return 0;
	}

	/**
	 * Resumes the thread <tt>nbTrials</tt> times.
	 * @return 0, -1 for an unknown object, -2 if it is not a thread
	 */
	public static int resumeThread(int threadID, int nbTrials) {
		if (VM.object(threadID) == null) {
			return -1;
		}
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -2;
		}
		for (int i = 0; i < nbTrials; i++) {
			thread.resume();
		}
		return 0;
	}

	/**
	 * Throws the exception object in the thread.
	 * @return 0, -1 for an unknown thread, -2 if it cannot be thrown
	 */
	public static int throwException(int threadID, int exceptionID) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		try {
			thread.stop(VM.object(exceptionID));
			return 0;
		} catch (InvalidTypeException | RuntimeException e) {
			return -2;
		}
	}

	/**
	 * @return the number of frames, -1 for an unknown or running thread
	 */
	public static int getNbStackFrames(int threadID) {
		ThreadReference thread = VM.thread(threadID);
		try {
			return thread == null ? -1 : thread.frameCount();
		} catch (IncompatibleThreadStateException e) {
			return -1;
		}
	}

	/**
	 * Fills <tt>buffer</tt> with 6 longs per frame: its id (its depth), then its location's type tag,
	 * class id, method's class id, method index and code index.
	 * @return the number of frames filled, -1 for an unknown or running thread
	 */
	public static int getFrames(int threadID, long[] buffer, int startFrameIndex, int maxFrames) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		try {
			List<StackFrame> frames = thread.frames(startFrameIndex,
					Math.min(maxFrames, thread.frameCount() - startFrameIndex));
			for (int i = 0; i < frames.size(); i++) {
				buffer[FRAME_SIZE * i] = startFrameIndex + i;
				Object[] location = VM.location(frames.get(i).location());
				for (int j = 0; j < location.length; j++) {
					buffer[FRAME_SIZE * i + 1 + j] = ((Number) location[j]).longValue();
				}
			}
			return frames.size();
		} catch (IncompatibleThreadStateException | RuntimeException e) {
			return -1;
		}
	}

	/**
	 * @return the frame at this depth, or null
	 */
	private static StackFrame frame(ThreadReference thread, long frameID) {
		try {
			return thread.frame((int) frameID);
		} catch (IncompatibleThreadStateException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * @return the local variable of the frame in this slot at the frame's code index, or null
	 */
	private static LocalVariable variable(StackFrame frame, int slot) throws AbsentInformationException {
		Location location = frame.location();
		List<VM.Variable> table = VM.variables(location.method());
		if (table != null) {
			for (VM.Variable variable : table) {
				if (variable.slot == slot && variable.start <= location.codeIndex()
						&& location.codeIndex() < variable.start + variable.length) {
					return frame.visibleVariableByName(variable.name);
				}
			}
		}
		return null;
	}

	/**
	 * Reads a local variable, or the frame's this object if <tt>ref</tt>, as {tag, high, low}.
	 * @return 0, -1 for an unknown thread, -2 for a bad frame, -3 for a bad slot
	 */
	public static int getValueByStackFrame(int threadID, long frameID, int slot, int type, boolean ref, int[] val) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		StackFrame frame = frame(thread, frameID);
		if (frame == null) {
			return -2;
		}
		try {
			if (ref) {
				VM.put(frame.thisObject(), "L", val, 0);
				return 0;
			}
			LocalVariable variable = variable(frame, slot);
			if (variable == null) {
				return -3;
			}
			VM.put(frame.getValue(variable), variable.signature(), val, 0);
			return 0;
		} catch (AbsentInformationException | RuntimeException e) {
			return -3;
		}
	}

	/**
	 * Sets a local variable to the value with this tag and these right-aligned bits.
	 * @return 0, -1 for an unknown thread, -2 for a bad frame, -3 for a bad slot or value
	 */
	public static int setValueByStackFrame(int threadID, long frameID, int slot, byte type, long value) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		StackFrame frame = frame(thread, frameID);
		if (frame == null) {
			return -2;
		}
		try {
			LocalVariable variable = variable(frame, slot);
			if (variable == null) {
				return -3;
			}
			frame.setValue(variable, VM.mirror(type, value));
			return 0;
		} catch (AbsentInformationException | InvalidTypeException | ClassNotLoadedException | RuntimeException e) {
			return -3;
		}
	}

	/**
	 * Pops the frame and all the frames above it.
	 * @return 0, -1 for an unknown thread, -2 for a frame that cannot be popped
	 */
	public static int popFrames(int threadID, long id) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -1;
		}
		StackFrame frame = frame(thread, id);
		try {
			thread.popFrames(frame);
			return 0;
		} catch (IncompatibleThreadStateException | RuntimeException e) {
			return -2;
		}
	}

	// ///////////////////////////////////////////////
	// METHODS
	// ///////////////////////////////////////////////

	/**
	 * @return the number of methods the type declares, -1 for an unknown type
	 */
	public static int getNbMethodsLocally(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? -1 : type.methods().size();
	}

	public static byte[] getMethodName(int typeID, int index) {
		return utf8(VM.method(typeID, index).name());
	}

	public static byte[] getMethodSignature(int typeID, int index) {
		return utf8(VM.method(typeID, index).signature());
	}

	public static int getMethodModBits(int typeID, int methodIndex) {
		return VM.method(typeID, methodIndex).modifiers();
	}

	/**
	 * @return the number of lines (0 for code with no line numbers), -1 for an unknown method, -2 for
	 *         a native or abstract method, which has no code
	 */
	public static int nbLines(int refTypeID, int refMethodID) {
		Method method = VM.method(refTypeID, refMethodID);
		if (method == null) {
			return -1;
		}
		return method.isNative() || method.isAbstract() ? -2 : lines(method).size();
	}

	/**
	 * Fills <tt>linestable</tt> with the first and last code indices of the method, then a code index
	 * and a line number for each line.
	 * @return 0
	 */
	public static int lineTable(int refTypeID, int refMethodID, long[] linestable) {
		Method method = VM.method(refTypeID, refMethodID);
		linestable[0] = 0;
		linestable[1] = method.bytecodes().length - 1;
		int i = 2;
		for (Location line : lines(method)) {
			linestable[i++] = line.codeIndex();
			linestable[i++] = line.lineNumber();
		}
		return 0;
	}

	/**
	 * @return the line locations of the method, none if it has no line numbers
	 */
	private static List<Location> lines(Method method) {
		try {
			return method.allLineLocations();
		} catch (AbsentInformationException e) {
			return List.of();
		}
	}

	/**
	 * @return {the number of argument slots, the number of local variables}
	 */
	public static int[] getSlotsAndArgsInfosByMethod(int typeID, int methodIndex) {
		Method method = VM.method(typeID, methodIndex);
		if (method == null) {
			return new int[2];
		}
		List<VM.Variable> table = VM.variables(method);
		int argCount = (Type.getArgumentsAndReturnSizes(method.signature()) >> 2) - (method.isStatic() ? 1 : 0);
		return new int[] { argCount, table == null ? 0 : table.size() };
	}

	/**
	 * @return 5 longs per local variable: first code index, name id, descriptor id, length in code
	 *         indices and slot; null if the method has no local variable table
	 */
	public static long[] variableTable(int typeID, int methodID) {
		Method method = VM.method(typeID, methodID);
		List<VM.Variable> table = method == null ? null : VM.variables(method);
		if (table == null) {
			return null;
		}
		long[] variables = new long[5 * table.size()];
		int i = 0;
		for (VM.Variable variable : table) {
			variables[i++] = variable.start;
			variables[i++] = VM.nameId(variable.name);
			variables[i++] = VM.nameId(variable.descriptor);
			variables[i++] = variable.length;
			variables[i++] = variable.slot;
		}
		return variables;
	}

	/**
	 * Invokes the method in the thread (the agent passes the object first): on the object if
	 * <tt>objID</tt> is not 0, else the static method, or the constructor of a new instance, of the
	 * type. <tt>args</tt> holds the tagged arguments one after the other.
	 * @return the tag of the result, whose bits go to values[0]; -1 unknown object, -2 unknown type,
	 *         -3 unknown method, -4 unknown thread, -5 thread not suspended by an event, -8 bad
	 *         arguments, -9 the method threw the exception in values[1]
	 */
	public static int invokeMethod(int objID, int threadID, int typeID, int methodID, byte[] args, long[] values) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return -4;
		}
		ReferenceType type = VM.type(typeID);
		if (type == null) {
			return -2;
		}
		Method method = VM.method(typeID, methodID);
		if (method == null) {
			return -3;
		}
		ObjectReference object = VM.object(objID);
		if (objID != 0 && object == null) {
			return -1;
		}
		try {
			List<Value> arguments = new ArrayList<>();
			for (int offset = 0; offset < args.length;) {
				byte tag = args[offset++];
				long bits = 0;
				for (int i = VM.size(tag); --i >= 0;) {
					bits = (bits << 8) | (args[offset++] & 0xFF);
				}
				arguments.add(VM.mirror(tag, bits));
			}
			Value result;
			if (object != null) {
				result = object.invokeMethod(thread, method, arguments, 0);
			} else if (method.isConstructor()) {
				result = ((ClassType) type).newInstance(thread, method, arguments, 0);
			} else if (type instanceof ClassType) {
				result = ((ClassType) type).invokeMethod(thread, method, arguments, 0);
			} else {
				result = ((InterfaceType) type).invokeMethod(thread, method, arguments, 0);
			}
			values[0] = VM.bits(result);
			return VM.tag(result, method.signature().substring(method.signature().indexOf(')') + 1));
		} catch (InvocationException e) {
			values[1] = VM.objectId(e.exception());
			return INVOKE_EXCEPTION;
		} catch (IncompatibleThreadStateException e) {
			return -5;
		} catch (ObjectCollectedException e) {
			return -1;
		} catch (InvalidTypeException | ClassNotLoadedException | RuntimeException e) {
			return -8;
		}
	}

	// ///////////////////////////////////////////////
	// FIELDS
	// ///////////////////////////////////////////////

	/**
	 * @return the number of fields the type declares, -1 for an unknown type
	 */
	public static int getNbFieldsLocally(int typeID) {
		ReferenceType type = VM.type(typeID);
		return type == null ? -1 : type.fields().size();
	}

	public static byte[] getFieldName(int typeID, int fieldIndex) {
		return utf8(VM.field(typeID, fieldIndex).name());
	}

	public static byte[] getFieldSignature(int typeID, int fieldIndex) {
		return utf8(VM.field(typeID, fieldIndex).signature());
	}

	public static int getFieldModBits(int typeID, int fieldIndex) {
		return VM.field(typeID, fieldIndex).modifiers();
	}

	/**
	 * Reads the field of the object, or the static field if <tt>objID</tt> is 0, as {tag, high, low}.
	 * @return 0, -1 for an unknown field, -2 for an unknown object
	 */
	public static int getFieldValue(int objID, int fieldID, int fieldIndex, int[] values) {
		Field field = VM.field(fieldID, fieldIndex);
		if (field == null) {
			return -1;
		}
		ObjectReference object = VM.object(objID);
		if (objID != 0 && object == null) {
			return -2;
		}
		try {
			Value value = object == null ? field.declaringType().getValue(field) : object.getValue(field);
			VM.put(value, field.signature(), values, 0);
			return 0;
		} catch (ObjectCollectedException e) {
			return -2;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Sets the field of the object, or the static field if <tt>objID</tt> is 0.
	 * @param value the new value's bits, left-aligned: an int is the top 4 bytes
	 * @return 0, -1 for an unknown field, -2 for an unknown object, -3 if it cannot be set
	 */
	public static int setFieldValue(int objID, int fieldID, int fieldIndex, long value) {
		Field field = VM.field(fieldID, fieldIndex);
		if (field == null) {
			return -1;
		}
		ObjectReference object = VM.object(objID);
		if (objID != 0 && object == null) {
			return -2;
		}
		byte tag = (byte) field.signature().charAt(0);
		try {
			Value mirror = VM.mirror(tag, value >> (64 - 8 * VM.size(tag)));
			if (object == null) {
				((ClassType) field.declaringType()).setValue(field, mirror);
			} else {
				object.setValue(field, mirror);
			}
			return 0;
		} catch (InvalidTypeException | ClassNotLoadedException | RuntimeException e) {
			return -3;
		}
	}
}
