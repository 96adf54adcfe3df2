package com.privevel.debug;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The agent started as a user starts it: the VM stand-in's launcher on the demo program, listening on
 * a free port of the loopback.
 */
final class Launch implements AutoCloseable {

	/**
	 * Bounds every wait: socket reads, attach, events, log lines and the launcher's end.
	 */
	static final int TIMEOUT_SECONDS = 20;

	final int port;
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	/**
	 * @param programArgs the arguments of the demo program
	 */
	Launch(String... programArgs) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
				"standin.Launcher", "-port", String.valueOf(port), "-cp", programClasspath(), "demo.Demo"));
		command.addAll(List.of(programArgs));
		// Errors share the output stream, and both are read line by line into lines, so the
		// launcher does not block on a full pipe.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// the launcher has ended
			}
		});
		// A daemon, so a reader still blocked on the launcher's output does not keep the test VM
		// alive.
		reader.setDaemon(true);
		reader.start();
		awaitListening();
	}

	static String programClasspath() throws Exception {
		return new File(demo.Demo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * Waits for the line of the agent that says it listens.
	 */
	void awaitListening() throws InterruptedException {
		// Lines before this one are consumed and dropped. After Dispose the agent prints it again,
		// and ProtocolTest waits for it then.
		String expected = "Listening for transport dt_socket at address: " + port;
		// Each line gets up to TIMEOUT_SECONDS, so a launcher that keeps printing other lines can
		// make the whole wait longer.
		for (String line; (line = lines.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS)) != null;) {
			if (line.equals(expected)) {
				return;
			}
		}
		fail("the agent does not listen");
	}

	/**
	 * Attaches JDI, the debugger, to the agent.
	 */
	VirtualMachine attach() throws Exception {
		for (AttachingConnector connector : Bootstrap.virtualMachineManager().attachingConnectors()) {
			if (connector.name().equals("com.sun.jdi.SocketAttach")) {
				Map<String, Connector.Argument> arguments = connector.defaultArguments();
				arguments.get("hostname").setValue("127.0.0.1");
				arguments.get("port").setValue(String.valueOf(port));
				arguments.get("timeout").setValue(String.valueOf(TIMEOUT_SECONDS * 1000));
				return connector.attach(arguments);
			}
		}
		throw new IllegalStateException("no socket attaching connector");
	}

	/**
	 * @return the next event the debugger receives, of this type, its set left suspended
	 */
	static <T extends Event> T next(VirtualMachine vm, Class<T> type) throws InterruptedException {
		// Only the first event of this type is returned. The set's other events are dropped, and
		// the set is not resumed.
		EventSet set = vm.eventQueue().remove(TIMEOUT_SECONDS * 1000);
		if (set == null) {
			fail("no event");
		}
		for (Event event : set) {
			if (type.isInstance(event)) {
				return type.cast(event);
			}
		}
		fail("expected " + type.getSimpleName() + ", got " + set);
		// Not reached, because fail throws.
		return null;
	}

	/**
	 * @return the exit code of the launcher
	 */
	int exitCode() throws InterruptedException {
		if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			fail("the launcher does not end");
		}
		return process.exitValue();
	}

	@Override
	public void close() throws InterruptedException {
		// destroy only asks the launcher to end; if it has not ended after TIMEOUT_SECONDS, it is
		// killed.
		process.destroy();
		if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
