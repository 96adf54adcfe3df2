package com.privevel.debug;

import com.privevel.debug.support.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class runs the debugging state machine and handles console prints, the debugger connection streams
 * and error handling.
 * @see Thread
 */
public class DebugThread extends Thread {
	/**
	 * Requests will be checked every PERIOD time
	 */
	public final static int PERIOD = 1; // ms
	/**
	 * The unique instance of the thread running the debugging machine
	 */
	public final static DebugThread INSTANCE;

	/**
	 * Cleared to leave the run loop once the current state returns. The streams are then closed
	 * and the process exits.
	 */
	public boolean isDebugging = true;

	public final static int DEBUG_THREAD_FLAGS = 1;

	public final static int MAIN_DEBUG_THREAD_FLAGS = 3;

	public static boolean VERBOSE;
	/**
	 * Port number used by VM to connect to the
	 * debugger.
	 */
	public int bindPort;
	/**
	 * Address used by VM to connect to the
	 * debugger.
	 */
	public int bindAddress;

	/**
	 * Registers the given thread as debug thread with the given flags
	 */
	public static native void setDebugThread(Thread thread, int flags);
	public static native String getApplicationProperty(String key);

	/**
	 * Displays the given String to the standard output followed by a new line.
	 *
	 * @param str
	 *            - An other String.
	 */
	public final static void info(String str) {
		System.out.println(str);
	}

	/**
	 * Displays the given String to the standard output followed by a new line if VERBOSE mode is enabled
	 *
	 * @param str
	 *            - An other String.
	 */
	public final static void debug(String str) {
		if (VERBOSE) {
			System.out.println("[DEBUG " +currentThread().getName()+"] "+str);
		}
	}

	/**
	 * Prints the given error message if VERBOSE mode is enabled, prints the stack trace of the
	 * given exception if any, then throws a <tt>DebugThreadException</tt>.
	 *
	 * @param str
	 *            - The exception cause.
	 */
	public final static void error(String str, Exception excp) {
		if (VERBOSE) {
			System.err.println("[ERROR] " + str);
		}
		if (excp != null) {
			excp.printStackTrace();
		}
		// error always throws, so callers never continue past it. The message itself is printed
		// only in verbose mode.
		throw new DebugThreadException(str);
	}
	
	public static native int getBindPort();
	public static native int getBindAddress();
	public static native int createServerSocket(int address, int port);
	public static native void handshakeDone();
	
	private DebugThread() {
		super("debugThread");
		systemThread = true;
		priority = 10; // WARNING: application cannot use debugThread
		// priority
		// WARNING :must be higher than 1 and preferably higher than any Java
		// thread, otherwise events may delayed
		state = new InitConnectionState(this);
		// Bind address and port are fetched once here. Every reconnection in InitConnectionState
		// reuses them.
		bindPort = getBindPort();
		bindAddress = getBindAddress();
	}

	/**
	 * Set the associated streams
	 * @throws IOException
	 */
	public void setStreams(OutputStream oss, InputStream iss) throws IOException {
		// The previous streams are closed before being replaced, so a new connection does not keep
		// the old socket streams open.
		Tools.closeSilently(outputStream);
		Tools.closeSilently(inputStream);
		outputStream =oss;
		inputStream = iss;
	}

	/**
	 * DebugThread.run() manages a State Machine managing the debugging process: reading requests and
	 * sending events to the debugger.
	 */
	@Override
	public void run() {
		// Read on the debug thread itself. Until then VERBOSE keeps its default of false.
		setVerboseMode();

		int errCode = 0;
		debug("Debug Thread started");

		try {
			while (isDebugging) {
				// Supend until next period
				try {
					// The sleep yields the processor each period even when the state has nothing
					// to do. An interrupt only shortens the wait.
					Thread.sleep(PERIOD);
				} catch (InterruptedException e) {
				}
				state.execute();
			}
		} catch (NormalTerminationException e) {
			debug("NormalTerminationException");
		} catch(DebugThreadException e) {
			debug("DebugThreadException");
			// A DebugThreadException ends the session with this non-zero exit code. A
			// NormalTerminationException exits with 0.
			errCode=-1980;
		}

		debug("Debug Thread finished");
		debug("Closing pending socket streams");
		Tools.closeSilently(outputStream);
		Tools.closeSilently(inputStream);
		debug("Exiting");
		// This exits the whole process, not just this thread, so the VM stops when debugging ends.
		System.exit(errCode);
	}

	// /////////////////////////////////////////////////
	// PRIVATE METHODS
	// //////////////////////////////////////////////

	/**
	 * Set the verbose mode
	 */
	private void setVerboseMode() {
		String verbose = getApplicationProperty("DEBUG.DEBUG");
		// "1", "2" and "true" all enable verbose output. Any other value, including a missing
		// property, disables it.
		if ("1".equals(verbose)) {
			DebugThread.VERBOSE=true;
		} else if ("2".equals(verbose)) {
			DebugThread.VERBOSE=true;
		} else if ("true".equals(verbose)) {
			DebugThread.VERBOSE=true;
		} else {
			DebugThread.VERBOSE=false;
		}
	}

	/**
	 * Read until "max" bytes are stored in "buffer"
	 * If stream does not contain enough data, or reading fails, it throws a DebugThreadException
	 * @param buffer
	 */
	public final void readAll(byte[] buffer, int max) {
		try {
			int nbRead=0;
			int bIdx=0;
			while (bIdx < max) {
				nbRead=inputStream.read(buffer, bIdx, max-bIdx);
				// A zero-byte read is treated like end of stream, so the loop cannot spin on a
				// stream that returns nothing.
				if(nbRead==-1 || nbRead==0) {
					throw new DebugThreadException("Insufficient data in stream");
				}
				bIdx+=nbRead;
			}
		} catch (IOException e) {
			throw new DebugThreadException(e.getMessage());
		} catch (ArrayIndexOutOfBoundsException e) {
			// An index out of range during the read is reported as a DebugThreadException, like a
			// read failure.
			throw new DebugThreadException(e.getMessage());
		}
	}

	public DebugState	state;
	public OutputStream	outputStream;
	public InputStream		inputStream;

	static {
		// Loading this class creates, registers and starts the single debug thread. The private
		// constructor prevents any other instance.
		INSTANCE = new DebugThread();
		setDebugThread(INSTANCE, MAIN_DEBUG_THREAD_FLAGS);
		INSTANCE.start();
	}
}
