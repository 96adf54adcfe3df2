package com.privevel.debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bare JDWP client, for what JDI does not let a debugger send.
 */
final class Jdwp implements AutoCloseable {

	/**
	 * Both sides send these 14 ASCII bytes, and an agent that accepts the handshake echoes them
	 * back.
	 */
	static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);

	/**
	 * A packet received: its id, its error code (replies) or command (events), and its data
	 */
	static final class Packet {
		final int id;
		final boolean reply;
		final short errorOrCommand;
		final ByteBuffer data;

		Packet(int id, boolean reply, short errorOrCommand, ByteBuffer data) {
			this.id = id;
			this.reply = reply;
			this.errorOrCommand = errorOrCommand;
			this.data = data;
		}
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	/**
	 * Ids start at 1 and only grow, and command() matches a reply to its command by this id.
	 */
	private int lastId;
	/**
	 * Packets read while command() waits for its reply, handed out oldest first by event().
	 */
	private final List<Packet> events = new ArrayList<>();

	/**
	 * Connects to the agent and sends the handshake.
	 */
	Jdwp(int port, byte[] handshake) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(Launch.TIMEOUT_SECONDS * 1000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		// The answer is left unread, so handshakeAnswer() must come before any receive(), or its
		// bytes would be read as a packet header.
		out.write(handshake);
	}

	/**
	 * @return the agent's answer to the handshake, as many bytes as it sent, up to its length
	 */
	byte[] handshakeAnswer() throws IOException {
		byte[] answer = new byte[HANDSHAKE.length];
		// A single read, which may return fewer bytes if they arrive split; -1, the agent having
		// closed, gives an empty array.
		int length = in.read(answer);
		return length < 0 ? new byte[0] : Arrays.copyOf(answer, length);
	}

	/**
	 * Sends a command.
	 * @return its id
	 */
	int send(int commandSet, int command, ByteBuffer data) throws IOException {
		// 11 is the header: length 4, id 4, flags 1, command set 1, command 1. Only the bytes
		// before the buffer's position are sent, so one putInt gives length 15.
		out.writeInt(11 + data.position());
		out.writeInt(++lastId);
		out.writeByte(0);
		out.writeByte(commandSet);
		out.writeByte(command);
		out.write(data.array(), 0, data.position());
		return lastId;
	}

	/**
	 * @return the next packet the agent sends
	 */
	Packet receive() throws IOException {
		int length = in.readInt();
		int id = in.readInt();
		// Flag 0x80 marks a reply. The next two bytes are a reply's error code, or a command's set
		// and command read together as one short.
		boolean reply = (in.readByte() & 0x80) != 0;
		short errorOrCommand = in.readShort();
		byte[] data = new byte[length - 11];
		in.readFully(data);
		return new Packet(id, reply, errorOrCommand, ByteBuffer.wrap(data));
	}

	/**
	 * Sends a command and returns its reply; the events that come before it are kept for event().
	 */
	Packet command(int commandSet, int command, ByteBuffer data) throws IOException {
		int id = send(commandSet, command, data);
		for (;;) {
			Packet packet = receive();
			// Replies to other ids, and commands from the agent, are kept as events.
			if (packet.reply && packet.id == id) {
				return packet;
			}
			events.add(packet);
		}
	}

	/**
	 * @return the next event the agent sends, or null if none comes within <tt>timeout</tt> ms
	 */
	Packet event(int timeout) throws IOException {
		if (!events.isEmpty()) {
			return events.remove(0);
		}
		// The long timeout is put back whether this read returns, times out or fails.
		socket.setSoTimeout(timeout);
		try {
			return receive();
		} catch (SocketTimeoutException e) {
			return null;
		} finally {
			socket.setSoTimeout(Launch.TIMEOUT_SECONDS * 1000);
		}
	}

	/**
	 * @return a buffer for command data
	 */
	static ByteBuffer data() {
		// Fixed at 256 bytes; writing more throws BufferOverflowException.
		return ByteBuffer.allocate(256);
	}

	/**
	 * A 4-byte byte count, then that many UTF-8 bytes.
	 */
	static String string(ByteBuffer data) {
		byte[] bytes = new byte[data.getInt()];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static ByteBuffer putString(ByteBuffer data, String string) {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		return data.putInt(bytes.length).put(bytes);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
