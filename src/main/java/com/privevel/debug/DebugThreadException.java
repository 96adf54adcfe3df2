package com.privevel.debug;

/**
 * Thrown when the debugging session cannot go on: it ends the debug thread.
 * @see DebugThread#error(String, Exception)
 */
public class DebugThreadException extends RuntimeException {

	/**
	 * It is unchecked, so it can leave any handler without being declared.
	 */
	public DebugThreadException(String message) {
		super(message);
	}
}
