package com.privevel.debug;

/**
 * Gives the ids of the command packets the VM sends to the debugger.
 */
public class RequestCounter {
	/**
	 * The unique counter
	 */
	public static final RequestCounter INSTANCE = new RequestCounter();

	private int lastID;

	/**
	 * @return the id of the next packet
	 */
	public synchronized int incr() {
		// Because this is synchronized, two threads never get the same id. The first id is 1.
		return ++lastID;
	}
}
