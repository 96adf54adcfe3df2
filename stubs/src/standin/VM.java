/*
 * Stand-in for the VM that hosts the agent. No such VM can be had here: this plain stand-in plays
 * it for the agent's unchanged classes. The VM's data comes from a real program that the launcher
 * starts in a second JVM and drives through JDI; this class holds that connection, the ids the VM
 * gives to the program's types, objects and names, and the conversions the natives share. It also
 * receives what the VM binds in the agent's code besides the natives: the writes of
 * Thread.systemThread and Thread.priority, Thread.activeCount() and System.exit().
 */
package standin;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class VM {

	/**
	 * The program, through JDI
	 */
	static VirtualMachine vm;
	/**
	 * The port and IPv4 address (as an int) the agent listens on
	 */
	static int port;
	static int address;
	/**
	 * Finds the class files of the program and of the JDK, whose local variable tables JDI does not
	 * give
	 */
	static URLClassLoader classFiles;
	/**
	 * The pumps of the program's output, emptied before the VM exits
	 */
	static final List<Thread> pumps = new ArrayList<>();
	/**
	 * How long the pumps may take to copy the program's last output, in ms
	 */
	private static final int PUMP_TIMEOUT = 1000;
	/**
	 * Set once the program has ended and all its events have been taken
	 */
	static volatile boolean ended;
	/**
	 * The program's main thread group, which plays the agent's only thread group
	 */
	static ThreadGroupReference threadGroup;

	private static int lastThreadCount;

	/**
	 * Type ids start at 0; object and name ids at 1, 0 being null
	 */
	private static final Ids<ReferenceType> types = new Ids<>(false);
	private static final Ids<ObjectReference> objects = new Ids<>(true);
	private static final Ids<String> names = new Ids<>(true);
	private static final Map<Method, List<Variable>> variables = new HashMap<>();

	/**
	 * One entry of a method's local variable table
	 */
	static final class Variable {
		final int start;
		final int length;
		final String name;
		final String descriptor;
		final int slot;

		Variable(int start, int length, String name, String descriptor, int slot) {
			this.start = start;
			this.length = length;
			this.name = name;
			this.descriptor = descriptor;
			this.slot = slot;
		}
	}

	/**
	 * The ids the VM gives to values of one kind: their indices in a list
	 */
	private static final class Ids<T> {
		private final List<T> values = new ArrayList<>();
		private final Map<T, Integer> ids = new HashMap<>();

		Ids(boolean zeroIsNull) {
			if (zeroIsNull) {
				values.add(null);
			}
		}

		synchronized int id(T value) {
			Integer id = ids.get(value);
			if (id == null) {
				id = values.size();
				values.add(value);
				ids.put(value, id);
			}
			return id;
		}

		/**
		 * @return the value with this id, or null
		 */
		synchronized T get(int id) {
			return id >= 0 && id < values.size() ? values.get(id) : null;
		}

		synchronized void forget(int id) {
			T value = get(id);
			if (value != null) {
				values.set(id, null);
				ids.remove(value);
			}
		}
	}

	/**
	 * A label that knows its code index, as the class reader creates it
	 */
	private static final class OffsetLabel extends Label {
		final int offset;

		OffsetLabel(int offset) {
			this.offset = offset;
		}
	}

	// ///////////////////////////////////////////////
	// WHAT THE VM BINDS IN THE AGENT'S CODE
	// ///////////////////////////////////////////////

	/**
	 * Thread.systemThread: a system thread does not keep the VM alive.
	 */
	public static void systemThread(Thread thread, boolean value) {
		thread.setDaemon(value);
	}

	/**
	 * Thread.priority
	 */
	public static void priority(Thread thread, int value) {
		thread.setPriority(value);
	}

	/**
	 * Thread.activeCount(): the number of the program's live threads, 0 once it has ended and its
	 * last events have been produced.
	 */
	public static int activeCount() {
		// Unlike Thread.activeCount() in the JDK, which estimates the live threads of the caller's
		// thread group and its subgroups, this counts every thread of the program in the other
		// JVM, whatever its group. It gives 0 once ended is set, and after the program disconnects
		// it repeats the last count it read.
		if (ended) {
			return 0;
		}
		try {
			lastThreadCount = vm.allThreads().size();
		} catch (VMDisconnectedException e) {
			// the program is gone but its last events are still to be produced
		}
		return lastThreadCount;
	}

	/**
	 * System.exit(): the VM exits, so the program ends, with this code unless it has already ended
	 * with its own.
	 */
	public static void exit(int code) {
		Process program = vm.process();
		try {
			vm.exit(code);
		} catch (VMDisconnectedException e) {
			// the program has already ended
		}
		try {
			program.waitFor();
			for (Thread pump : pumps) {
				pump.join(PUMP_TIMEOUT);
			}
		} catch (InterruptedException e) {
			// exit now
		}
		// Unlike System.exit(), which ends the JVM with the code it is given, this first waits for
		// the program and for up to PUMP_TIMEOUT per output pump. It then ends with the program's
		// exit value, which is code only if the program had not already ended with its own.
		System.exit(program.exitValue());
	}

	// ///////////////////////////////////////////////
	// IDS
	// ///////////////////////////////////////////////

	static int typeId(ReferenceType type) {
		return types.id(type);
	}

	/**
	 * @return the type with this id, or null
	 */
	static ReferenceType type(int id) {
		return types.get(id);
	}

	/**
	 * @return the id of the object, 0 for null
	 */
	static int objectId(ObjectReference object) {
		return object == null ? 0 : objects.id(object);
	}

	/**
	 * @return the object with this id, or null for 0 and unknown or disposed ids
	 */
	static ObjectReference object(int id) {
		return objects.get(id);
	}

	/**
	 * @return the thread with this id, or null
	 */
	static ThreadReference thread(int id) {
		ObjectReference object = object(id);
		return object instanceof ThreadReference ? (ThreadReference) object : null;
	}

	/**
	 * Forgets the id: the object can be collected.
	 */
	static void dispose(int id) {
		objects.forget(id);
	}

	/**
	 * @return the id of the name, 0 for null
	 */
	static int nameId(String name) {
		return name == null ? 0 : names.id(name);
	}

	/**
	 * @return the name with this id, or null
	 */
	static String name(int id) {
		return names.get(id);
	}

	/**
	 * @return the method at this index of the type's own methods, or null
	 */
	static Method method(int typeId, int index) {
		ReferenceType type = type(typeId);
		List<Method> methods = type == null ? null : type.methods();
		return methods != null && index >= 0 && index < methods.size() ? methods.get(index) : null;
	}

	/**
	 * @return the field at this index of the type's own fields, or null
	 */
	static Field field(int typeId, int index) {
		ReferenceType type = type(typeId);
		List<Field> fields = type == null ? null : type.fields();
		return fields != null && index >= 0 && index < fields.size() ? fields.get(index) : null;
	}

	/**
	 * @return the index of the method in its declaring type's own methods
	 */
	static int methodIndex(Method method) {
		return method.declaringType().methods().indexOf(method);
	}

	// ///////////////////////////////////////////////
	// TYPES, VALUES AND LOCATIONS
	// ///////////////////////////////////////////////

	/**
	 * @return the JDWP type tag: 1 class, 2 interface, 3 array
	 */
	static byte typeTag(ReferenceType type) {
		return type instanceof ClassType ? (byte) 1 : type instanceof InterfaceType ? (byte) 2 : (byte) 3;
	}

	/**
	 * @return the JDWP class status bits: 1 verified, 2 prepared, 4 initialized, 8 error
	 */
	static int status(ReferenceType type) {
		return (type.isVerified() ? 1 : 0) | (type.isPrepared() ? 2 : 0) | (type.isInitialized() ? 4 : 0)
				| (type.failedToInitialize() ? 8 : 0);
	}

	/**
	 * @return the number of bytes of a value with this tag
	 */
	static int size(byte tag) {
		switch (tag) {
		case 'B':
		case 'Z':
			return 1;
		case 'C':
		case 'S':
			return 2;
		case 'J':
		case 'D':
			return 8;
		case 'V':
			return 0;
		default:
			return 4;
		}
	}

	/**
	 * @return the JDWP tag of the value; for null, the tag of the signature it is declared with
	 */
	static byte tag(Value value, String signature) {
		if (value == null) {
			return (byte) signature.charAt(0);
		}
		if (value instanceof StringReference) {
			return 's';
		}
		if (value instanceof ThreadReference) {
			return 't';
		}
		if (value instanceof ThreadGroupReference) {
			return 'g';
		}
		if (value instanceof ClassLoaderReference) {
			return 'l';
		}
		if (value instanceof ClassObjectReference) {
			return 'c';
		}
		if (value instanceof ArrayReference) {
			return '[';
		}
		if (value instanceof ObjectReference) {
			return 'L';
		}
		return (byte) value.type().signature().charAt(0);
	}

	/**
	 * @return the raw bits of the value, right-aligned: a float or a double as its bits, an object as
	 *         its id
	 */
	static long bits(Value value) {
		if (value == null || value instanceof ObjectReference) {
			return objectId((ObjectReference) value);
		}
		if (value instanceof BooleanValue) {
			return ((BooleanValue) value).value() ? 1 : 0;
		}
		if (value instanceof FloatValue) {
			return Float.floatToRawIntBits(((FloatValue) value).value());
		}
		if (value instanceof DoubleValue) {
			return Double.doubleToRawLongBits(((DoubleValue) value).value());
		}
		if (value instanceof PrimitiveValue) {
			return ((PrimitiveValue) value).longValue();
		}
		return 0;
	}

	/**
	 * Writes the value as {tag, high int, low int} at <tt>offset</tt> in <tt>out</tt>.
	 */
	static void put(Value value, String signature, int[] out, int offset) {
		long bits = bits(value);
		out[offset] = tag(value, signature);
		out[offset + 1] = (int) (bits >> 32);
		out[offset + 2] = (int) bits;
	}

	/**
	 * @return the program's value with this tag and these right-aligned bits
	 * @throws IllegalArgumentException if an object id is unknown
	 */
	static Value mirror(byte tag, long bits) {
		switch (tag) {
		case 'Z':
			return vm.mirrorOf(bits != 0);
		case 'B':
			return vm.mirrorOf((byte) bits);
		case 'C':
			return vm.mirrorOf((char) bits);
		case 'S':
			return vm.mirrorOf((short) bits);
		case 'I':
			return vm.mirrorOf((int) bits);
		case 'J':
			return vm.mirrorOf(bits);
		case 'F':
			return vm.mirrorOf(Float.intBitsToFloat((int) bits));
		case 'D':
			return vm.mirrorOf(Double.longBitsToDouble(bits));
		default:
			ObjectReference object = object((int) bits);
			if (object == null && (int) bits != 0) {
				throw new IllegalArgumentException("Unknown object " + (int) bits);
			}
			return object;
		}
	}

	/**
	 * @return the location as {type tag, class id, method's class id, method index, code index}; all
	 *         0 on the wire for null
	 */
	static Object[] location(Location location) {
		if (location == null) {
			return new Object[] { (byte) 0, -1, -1, 0, 0L };
		}
		Method method = location.method();
		int classId = typeId(method.declaringType());
		return new Object[] { typeTag(method.declaringType()), classId, classId, methodIndex(method),
				location.codeIndex() };
	}

	// ///////////////////////////////////////////////
	// LOCAL VARIABLES
	// ///////////////////////////////////////////////

	/**
	 * @return the local variable table of the method, read from its class file, or null if it has
	 *         none
	 */
	static synchronized List<Variable> variables(Method method) {
		if (variables.containsKey(method)) {
			return variables.get(method);
		}
		List<Variable> table = null;
		String file = method.declaringType().name().replace('.', '/') + ".class";
		try (InputStream in = classFiles.getResourceAsStream(file)) {
			if (in != null) {
				table = read(in.readAllBytes(), method.name(), method.signature());
			}
		} catch (IOException e) {
			// no table
		}
		variables.put(method, table);
		return table;
	}

	/**
	 * @return the local variable table of the method with this name and descriptor in the class
	 *         file, or null if it has none
	 */
	private static List<Variable> read(byte[] classFile, final String name, final String descriptor) {
		final List<Variable> table = new ArrayList<>();
		ClassReader reader = new ClassReader(classFile) {
			@Override
			protected Label readLabel(int offset, Label[] labels) {
				if (labels[offset] == null) {
					labels[offset] = new OffsetLabel(offset);
				}
				return labels[offset];
			}
		};
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String methodName, String methodDescriptor,
					String signature, String[] exceptions) {
				if (!methodName.equals(name) || !methodDescriptor.equals(descriptor)) {
					return null;
				}
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitLocalVariable(String varName, String varDescriptor, String varSignature,
							Label start, Label end, int slot) {
						int from = ((OffsetLabel) start).offset;
						table.add(new Variable(from, ((OffsetLabel) end).offset - from, varName, varDescriptor, slot));
					}
				};
			}
		}, 0);
		return table.isEmpty() ? null : table;
	}
}
