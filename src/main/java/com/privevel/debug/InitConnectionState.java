package com.privevel.debug;

import com.privevel.debug.support.Tools;

import ej.ecom.io.ServerSocketConnection;
import ej.ecom.io.SocketConnection;

import java.io.IOException;

/**
 * InitConnectionState is the initial state for all debugger sessions.
 * <br>This state waits for the debugger connection to be able to do the <i>Handshake protocol</i>.
 * @see DebugState
 */
public class InitConnectionState extends DebugState {

	/**
	 * These 14 bytes are read from the debugger first and then echoed back unchanged.
	 */
	private static final byte[] HANDSHAKE_BYTES="JDWP-Handshake".getBytes();

	private ServerSocketConnection ssocket;

	private SocketConnection socket;

	/**
	 * Attempts left. One attempt is counted per execute call, whether or not it succeeds.
	 */
	private int nbTry=100;

	/**
	 * Constructor taking the corresponding DebugThread as parameter
	 * @param thread
	 */
	public InitConnectionState(DebugThread thread) {
		super(thread);
	}

	/**
	 * Opens the server socket, waits for the debugger connection, then does the handshake.
	 * On success moves to the next state, otherwise closes the sockets to try again.
	 */
	@Override
	public void execute() {
		// Starting from 100, the 101st call drops below zero and error ends the session.
		if(--nbTry<0) {
			DebugThread.error("Impossible to connect to the debugger", null);
			nbTry=100;
		}
		try {
			// Anything left from a previous attempt or session is closed before a new server
			// socket is bound to the same address and port.
			closeSockets();
			DebugThread.debug("Starting connection initialization");
			ssocket = new DebugServerConnectionImpl(dt.bindAddress, dt.bindPort);
			String msg = "Listening for transport dt_socket at address: ";
			DebugThread.info(msg+dt.bindPort);
			socket = (SocketConnection) ssocket.acceptAndOpen();
			dt.setStreams(this.socket.openOutputStream(), this.socket.openInputStream());
			if(doHandShake()) {
				DebugThread.debug("Connection initialization OK");
				DebugThread.handshakeDone();
				nextState();
			} else {
				closeSockets();
			}
		} catch (IOException e) {
			DebugThread.error("Error during server connection initialization", e);
			dt.isDebugging=false;
			closeSockets();
		}
	}

	/**
	 * Closing the socket and server socket
	 */
	private void closeSockets() {
		Tools.closeSilently(socket);
		Tools.closeSilently(ssocket);
	}

	/**
	 * Method to pass to the EventAndRequestState for next phase
	 */
	@Override
	public void nextState() {
		// A new EventAndRequestState is built per connection, so its buffers, mediator and
		// dispatcher start fresh for each debugger.
		dt.state=new EventAndRequestState(dt, this);
	}

	/**
	 * Basic socket handshake protocol <br> Waits for the "JDWP-Handshake" bytes from the debugger and sends them back.
	 */
	private boolean doHandShake() {
		try {
			int length = HANDSHAKE_BYTES.length;
			byte[] recB = new byte[length];
			dt.readAll(recB, length);
			// All 14 received bytes must match. Any difference is reported through error, which
			// throws.
			if (Tools.arrayCompare(recB, 0, HANDSHAKE_BYTES, 0, length)) {
				DebugThread.debug("HandShake successful");
				this.dt.outputStream.write(HANDSHAKE_BYTES);
				return true;
			} 
			DebugThread.error("Error during handshake : bad request from client", null);
		} catch (IOException e) {
			DebugThread.error("Error during handshake : IOException occurred", e);
		}
		return false;
	}
}
