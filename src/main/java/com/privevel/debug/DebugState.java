package com.privevel.debug;

/**
 * Base for the phases of the debug state machine. DebugThread.run calls execute on its current
 * state once per period, and nextState replaces that state.
 */
public abstract class DebugState {
	/**
	 * The DebugThread this state corresponds to
	 */
	public final DebugThread dt;

	/**
	 * Constructor taking the associated <tt>DebugThread</tt> as a parameter
	 * @param thread The DebugThread this DebugState corresponds to
	 */
	public DebugState(DebugThread thread) {
		this.dt = thread;
	}
	
	/**
	 * The method to execute this state machine phase for the associated <tt>DebugThread</tt>
	 */
	public abstract void execute();
	/**
	 * Allows moving to the next phase of the execution
	 */
	public abstract void nextState();
}
