/*
 * Stand-in for the VM's connection API (ej.ecom.io): only the members the agent calls. The VM
 * supplies this interface; it is compiled for the agent and the stand-in launcher, and is not
 * packaged in the agent's jar.
 */
package ej.ecom.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to one peer, closed with close().
 */
public interface SocketConnection extends Closeable {
	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
