/*
 * Drives the agent through the bare client in Jdwp, with one launched demo program and one
 * connection shared by all tests, which run in the order of their @Order values. attach() checks
 * the echoed handshake and consumes the start event; Dispose comes before Exit, since Exit ends
 * the agent. The argument 60000 keeps the demo program alive a minute after its work.
 */
package com.privevel.debug;

import static com.privevel.debug.Jdwp.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What only a bare JDWP client can send: bad handshakes, unknown ids, DisposeObjects, Hold and
 * ReleaseEvents, then Dispose and Exit. The demo program stays alive a minute after its work.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProtocolTest {

	/**
	 * Command set 64 goes in the high byte and command 100 in the low: 64 << 8 | 100 = 16484,
	 * matching how receive() reads the two bytes as one short.
	 */
	private static final int COMPOSITE_EVENT = 64 << 8 | 100;

	private Launch launch;
	private Jdwp jdwp;

	@BeforeAll
	void attach() throws Exception {
		launch = new Launch("60000");
		jdwp = new Jdwp(launch.port, Jdwp.HANDSHAKE);
		assertArrayEquals(Jdwp.HANDSHAKE, jdwp.handshakeAnswer());
		Jdwp.Packet start = jdwp.event(Launch.TIMEOUT_SECONDS * 1000);
		assertEquals(COMPOSITE_EVENT, start.errorOrCommand);
		// Byte 5 follows the suspend policy byte and the four-byte event count, so it is the kind
		// of the first event: 90 for the VM start.
		assertEquals(90, start.data.get(5));
	}

	@AfterAll
	void end() throws Exception {
		jdwp.close();
		launch.close();
	}

	private short error(int commandSet, int command, ByteBuffer data) throws Exception {
		return jdwp.command(commandSet, command, data).errorOrCommand;
	}

	private int firstThread() throws Exception {
		ByteBuffer threads = jdwp.command(1, 4, data()).data;
		// Skips the thread count; ids are four bytes, as the tests also write them with putInt.
		threads.getInt();
		return threads.getInt();
	}

	@Test
	@Order(1)
	void badHandshakeIsRefused() throws Exception {
		// A separate launch keeps the shared agent untouched; an empty answer means end of stream
		// with no bytes read.
		try (Launch other = new Launch(); Jdwp bad = new Jdwp(other.port, "JDWP-Handshak3".getBytes(StandardCharsets.US_ASCII))) {
			assertEquals(0, bad.handshakeAnswer().length);
		}
	}

	@Test
	@Order(1)
	void unknownIdsGiveTheirErrors() throws Exception {
		int thread = firstThread();
		assertEquals(21, error(2, 10, data().putInt(99999)));
		assertEquals(23, error(6, 1, data().putInt(99999).putInt(99999).putInt(0)));
		assertEquals(103, error(15, 1, data().put((byte) 8).put((byte) 0).putInt(1).put((byte) 12)));
		assertEquals(20, error(9, 1, data().putInt(9999)));
		assertEquals(10, error(11, 1, data().putInt(9999)));
		assertEquals(20, error(2, 1, data().putInt(99999)));
		assertEquals(21, error(2, 4, data().putInt(99999)));
		assertEquals(21, error(2, 5, data().putInt(99999)));
		assertEquals(21, error(3, 1, data().putInt(99999)));
		assertEquals(508, error(13, 1, data().putInt(thread)));
		assertEquals(506, error(10, 1, data().putInt(thread)));
	}

	@Test
	@Order(1)
	void framesBeyondTheStackAreNotSent() throws Exception {
		int thread = firstThread();
		int count = jdwp.command(11, 7, data().putInt(thread)).data.getInt();
		// Asks for two frames past the stack; the reply must hold exactly count frames of 29 bytes
		// each and nothing more.
		ByteBuffer frames = jdwp.command(11, 6, data().putInt(thread).putInt(0).putInt(count + 2)).data;
		assertEquals(count, frames.getInt());
		assertEquals(count * 29, frames.remaining());
	}

	@Test
	@Order(2)
	void disposedObjectsAreForgotten() throws Exception {
		int thread = firstThread();
		assertEquals(0, jdwp.command(9, 9, data().putInt(thread)).data.get());
		// DisposeObjects for one id with reference count 1; IsCollected then reports that id as
		// collected.
		assertEquals(0, error(1, 14, data().putInt(1).putInt(thread).putInt(1)));
		assertEquals(1, jdwp.command(9, 9, data().putInt(thread)).data.get());
	}

	@Test
	@Order(3)
	void heldEventsWaitForRelease() throws Exception {
		ByteBuffer classPrepare = data().put((byte) 8).put((byte) 2).putInt(1).put((byte) 5);
		assertEquals(0, error(15, 1, Jdwp.putString(classPrepare, "demo.Demo")));
		assertEquals(0, error(1, 15, data()));
		// Events are held across Resume, so the class prepare event waits until ReleaseEvents.
		assertEquals(0, error(1, 9, data()));
		assertNull(jdwp.event(1000));
		assertEquals(0, error(1, 16, data()));
		ByteBuffer prepared = jdwp.event(Launch.TIMEOUT_SECONDS * 1000).data;
		assertEquals(8, prepared.get(5));
		// 19 = suspend policy 1 + count 4 + kind 1 + request id 4 + thread id 4 + type tag 1 +
		// type id 4 bytes.
		prepared.position(19);
		assertEquals("Ldemo/Demo;", Jdwp.string(prepared));
	}

	@Test
	@Order(4)
	void disposeLetsAnotherDebuggerAttach() throws Exception {
		assertEquals(0, error(1, 6, data()));
		// Dispose makes the agent print its listening line again, and that line must be consumed
		// before reconnecting.
		launch.awaitListening();
		jdwp.close();
		jdwp = new Jdwp(launch.port, Jdwp.HANDSHAKE);
		assertArrayEquals(Jdwp.HANDSHAKE, jdwp.handshakeAnswer());
		assertEquals("The wonderful IST virtual machine", Jdwp.string(jdwp.command(1, 1, data()).data));
	}

	@Test
	@Order(5)
	void exitEndsTheProgramWithItsCode() throws Exception {
		assertEquals(0, error(1, 10, data().putInt(7)));
		assertEquals(7, launch.exitCode());
	}
}
