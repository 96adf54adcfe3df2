package com.privevel.debug;

import com.militsa.tools.BitManipulation;

import ej.ecom.io.ServerSocketConnection;
import ej.ecom.io.SocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server connection the debugger attaches to: it listens on an IPv4 address and a port.
 */
public class DebugServerConnectionImpl implements ServerSocketConnection {

	/**
	 * Only one debugger is waited for at a time
	 */
	private static final int BACKLOG = 1;

	private final ServerSocket serverSocket;

	/**
	 * Opens the listening socket.
	 * @param address the IPv4 address to listen on, as an int (127.0.0.1 is 0x7F000001)
	 * @param port the port to listen on
	 */
	public DebugServerConnectionImpl(int address, int port) throws IOException {
		byte[] ip = new byte[4];
		// InetAddress.getByAddress expects network order, so the int must be written big-endian.
		BitManipulation.putInt(ip, 0, true, address);
		// With a backlog of 1, other connection attempts may be refused while one waits.
		serverSocket = new ServerSocket(port, BACKLOG, InetAddress.getByAddress(ip));
	}

	/**
	 * Waits for the debugger and returns the connection to it.
	 */
	public SocketConnection acceptAndOpen() throws IOException {
		// This blocks until a debugger connects. Closing the server socket meanwhile makes it
		// throw a SocketException.
		final Socket socket = serverSocket.accept();
		// replies are written as a header then data: send each part at once
		socket.setTcpNoDelay(true);
		// The streams and the close all belong to the accepted socket. Closing this connection
		// never closes the server socket.
		return new SocketConnection() {
			public InputStream openInputStream() throws IOException {
				return socket.getInputStream();
			}

			public OutputStream openOutputStream() throws IOException {
				return socket.getOutputStream();
			}

			public void close() throws IOException {
				socket.close();
			}
		};
	}

	/**
	 * Closing the server socket leaves connections that were already accepted open.
	 */
	public void close() throws IOException {
		serverSocket.close();
	}
}
