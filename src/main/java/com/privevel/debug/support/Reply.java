package com.privevel.debug.support;

import com.militsa.tools.BitManipulation;
import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A JDWP reply packet, built in the shared packet buffers: the first one receives the 11-byte
 * header, the second one the data, written from offset 0. Handlers read all their arguments from
 * the data buffer before they write their reply into it.
 */
public class Reply {

	private static final int HEADER_SIZE = 11;

	/**
	 * Bit 7 of the flags byte marks a reply
	 */
	private static final byte REPLY_FLAG = (byte) 0x80;

	private final byte[] header;
	private final byte[] data;
	private final int id;
	/**
	 * This is the next write position in the data buffer. It starts at 0.
	 */
	private int offset;
	private short errorCode;

	/**
	 * @param bufs the header buffer then the data buffer
	 * @param id the id of the command packet answered
	 */
	public Reply(byte[][] bufs, int id) {
		// These are the shared buffers themselves, so send overwrites whatever the header buffer
		// held.
		this.header = bufs[EventAndRequestState.HEADER_BUFFER_IDX];
		this.data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.id = id;
	}

	public void putByte(byte value) {
		// A write past the end of the data buffer throws ArrayIndexOutOfBoundsException.
		data[offset++] = value;
	}

	public void putBoolean(boolean value) {
		putByte(value ? (byte) 1 : (byte) 0);
	}

	public void putInt(int value) {
		BitManipulation.putInt(data, offset, true, value);
		offset += 4;
	}

	public void putLong(long value) {
		// The high word goes first, so 0x0000000100000002 is written as 00 00 00 01 00 00 00 02.
		putInt((int) (value >> 32));
		putInt((int) value);
	}

	/**
	 * Writes the bytes as a JDWP string: their count, then the bytes; null is written as an empty
	 * string.
	 */
	public void putBytes(byte[] bytes) {
		if (bytes == null) {
			// On the wire, null and an empty array look the same: a count of 0 and no bytes.
			putInt(0);
			return;
		}
		putInt(bytes.length);
		System.arraycopy(bytes, 0, data, offset, bytes.length);
		offset += bytes.length;
	}

	/**
	 * Writes the string as a JDWP string (UTF-8); null is written as an empty string.
	 */
	public void putString(String string) {
		putBytes(string == null ? null : string.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sets the error code of the reply; a reply with an error carries no data.
	 */
	public void setError(short errorCode) {
		this.errorCode = errorCode;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void skip(int nbBytes) {
		// The skipped bytes keep their old content. Use setInt to fill them in later, such as a
		// count known only at the end.
		offset += nbBytes;
	}

	/**
	 * Writes <tt>value</tt> at <tt>offset</tt> without moving the current offset.
	 */
	public void setInt(int value, int offset) {
		// This parameter hides the field, so the current offset stays put.
		BitManipulation.putInt(data, offset, true, value);
	}

	/**
	 * Writes the header (length, id, reply flag, error code), then the data, to the debugger.
	 */
	public void send() {
		// An error reply drops any data written so far. The length counts the header too, so 5
		// data bytes give 16.
		int length = errorCode == 0 ? offset : 0;
		BitManipulation.putInt(header, 0, true, HEADER_SIZE + length);
		BitManipulation.putInt(header, 4, true, id);
		header[8] = REPLY_FLAG;
		// The error code takes bytes 9 and 10, high byte first.
		header[9] = (byte) (errorCode >> 8);
		header[10] = (byte) errorCode;
		if (DebugThread.VERBOSE) {
			EventAndRequestProductionTools.debugBuffer("REPLY HEADER", header, HEADER_SIZE);
			EventAndRequestProductionTools.debugBuffer("REPLY DATA", data, length);
		}
		OutputStream os = DebugThread.INSTANCE.outputStream;
		try {
			// The header and data go out in two writes. The socket's TCP_NODELAY sends each one
			// without waiting.
			os.write(header, 0, HEADER_SIZE);
			os.write(data, 0, length);
			os.flush();
		} catch (IOException e) {
			// A failed write is reported through DebugThread.error, not thrown back to the
			// handler.
			DebugThread.error("IOException while sending a reply", e);
		}
	}
}
