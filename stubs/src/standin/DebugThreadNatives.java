/*
 * Stand-in for the VM's side of com.privevel.debug.DebugThread: its native methods, bound here by
 * the launcher's class loader. Settings come from the launcher's arguments and system properties.
 */
package standin;

public class DebugThreadNatives {

	/**
	 * The agent's threads run in the launcher's JVM, apart from the program, so the program never
	 * suspends nor reports them: nothing more to register.
	 */
	public static void setDebugThread(Thread thread, int flags) {
	}

	/**
	 * @return the application property, a system property of the launcher
	 */
	public static String getApplicationProperty(String key) {
		return System.getProperty(key);
	}

	public static int getBindPort() {
		return VM.port;
	}

	public static int getBindAddress() {
		return VM.address;
	}

	/**
	 * Nothing to do once a debugger is attached: the program's events wait in JDI's queue until the
	 * agent produces them.
	 */
	public static void handshakeDone() {
	}
}
