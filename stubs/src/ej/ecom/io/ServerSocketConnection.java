/*
 * Stand-in for the VM's connection API (ej.ecom.io): only the members the agent calls. The VM
 * supplies this interface; it is compiled for the agent and the stand-in launcher, and is not
 * packaged in the agent's jar.
 */
package ej.ecom.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A listening connection, closed with close().
 */
public interface ServerSocketConnection extends Closeable {
	/**
	 * Waits for a peer and returns the connection to it.
	 */
	SocketConnection acceptAndOpen() throws IOException;
}
