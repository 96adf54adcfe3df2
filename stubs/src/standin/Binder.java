/*
 * Stand-in for the VM's binding of the agent's classes: this class loader loads them (all of them,
 * so that they see each other) and rewrites them as the VM binds them. Each native method gets a
 * body that calls the static method of the same name in standin.<Class>Natives (an instance native
 * passes this first); the writes of Thread.systemThread and Thread.priority, Thread.activeCount()
 * and System.exit() go to standin.VM. The agent's bytecode on disk keeps its natives.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class Binder extends ClassLoader {

	/**
	 * The packages of the agent
	 */
	private static final String[] AGENT_PACKAGES = { "com.privevel.", "com.militsa.", "jdwp." };

	private static final String VM_CLASS = "standin/VM";

	public Binder(ClassLoader parent) {
		super(parent);
	}

	private static boolean isAgentClass(String name) {
		for (String agentPackage : AGENT_PACKAGES) {
			if (name.startsWith(agentPackage)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Agent classes skip ClassLoader's parent-first lookup, so they are defined and rewritten
		// here even though the parent can find them.
		if (!isAgentClass(name)) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				byte[] bytes = bind(read(name));
				loaded = defineClass(name, bytes, 0, bytes.length);
			}
			return loaded;
		}
	}

	private byte[] read(String name) throws ClassNotFoundException {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/**
	 * @return the class file with the VM's bindings
	 */
	private static byte[] bind(byte[] classFile) {
		ClassReader reader = new ClassReader(classFile);
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		String className = reader.getClassName();
		final String natives = "standin/" + className.substring(className.lastIndexOf('/') + 1) + "Natives";
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
					String[] exceptions) {
				MethodVisitor visitor = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, descriptor, signature,
						exceptions);
				if ((access & Opcodes.ACC_NATIVE) != 0) {
					callNative(visitor, natives, (access & Opcodes.ACC_STATIC) != 0, name, descriptor);
					return null;
				}
				return new MethodVisitor(Opcodes.ASM9, visitor) {
					@Override
					public void visitFieldInsn(int opcode, String owner, String field, String fieldDescriptor) {
						if (opcode == Opcodes.PUTFIELD && (field.equals("systemThread") || field.equals("priority"))) {
							super.visitMethodInsn(Opcodes.INVOKESTATIC, VM_CLASS, field,
									"(Ljava/lang/Thread;" + fieldDescriptor + ")V", false);
						} else {
							super.visitFieldInsn(opcode, owner, field, fieldDescriptor);
						}
					}

					@Override
					public void visitMethodInsn(int opcode, String owner, String method, String methodDescriptor,
							boolean isInterface) {
						boolean activeCount = method.equals("activeCount") && methodDescriptor.equals("()I");
						boolean exit = owner.equals("java/lang/System") && method.equals("exit");
						if (opcode == Opcodes.INVOKESTATIC && (activeCount || exit)) {
							owner = VM_CLASS;
						}
						super.visitMethodInsn(opcode, owner, method, methodDescriptor, isInterface);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}

	/**
	 * Writes the body of a native method: it calls the static method of the same name in
	 * <tt>natives</tt>, with this first for an instance method, and returns its result.
	 */
	private static void callNative(MethodVisitor visitor, String natives, boolean isStatic, String name,
			String descriptor) {
		visitor.visitCode();
		int slot = 0;
		String target = descriptor;
		if (!isStatic) {
			visitor.visitVarInsn(Opcodes.ALOAD, slot++);
			target = "(Ljava/lang/Object;" + descriptor.substring(1);
		}
		for (Type argument : Type.getArgumentTypes(descriptor)) {
			visitor.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
			slot += argument.getSize();
		}
		visitor.visitMethodInsn(Opcodes.INVOKESTATIC, natives, name, target, false);
		visitor.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
		visitor.visitMaxs(0, 0);
		visitor.visitEnd();
	}
}
