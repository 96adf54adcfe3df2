/*
 * Compile-time stand-in for the VM's own java.lang.Thread: only the members the agent uses, plus the
 * fields systemThread and priority that DebugThread's constructor sets. It is given to javac with
 * --patch-module java.base=stubs/jdk for the main sources only and is never run: at run time the
 * stand-in launcher (stubs/src/standin) binds these members as the VM would.
 */
package java.lang;

public class Thread implements Runnable {
	/**
	 * A system thread is not counted by activeCount() and does not keep the VM alive.
	 */
	public boolean systemThread;
	/**
	 * The scheduling priority of this thread.
	 */
	public int priority;

	/**
	 * The name is dropped here; java.lang.Thread keeps it for getName().
	 */
	public Thread(String name) {
	}

	public Thread(Runnable target, String name) {
	}

	public native void run();

	public native void start();

	public final native void setPriority(int newPriority);

	public final native String getName();

	public static native Thread currentThread();

	public static native void sleep(long millis) throws InterruptedException;

	/**
	 * @return the number of live application threads; 0 once the program has ended
	 */
	public static native int activeCount();
}
