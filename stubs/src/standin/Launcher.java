/*
 * Stand-in for the VM that hosts the agent: its start. It launches the program to debug, suspended,
 * in a second JVM driven through JDI, then initialises com.privevel.debug.DebugThread through the
 * class loader that binds the agent as the VM does, which starts the agent.
 *
 * java standin.Launcher [-port PORT] [-address IPV4] [-cp PROGRAM_CLASSPATH] MAIN_CLASS [ARGS...]
 *
 * The port defaults to 8000 and the address to 127.0.0.1; the application property DEBUG.DEBUG
 * (verbose mode) is the launcher's system property of that name.
 */
package standin;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Launcher {

	private static final String AGENT_CLASS = "com.privevel.debug.DebugThread";
	/**
	 * How long the agent may take to report the program's end, in ms
	 */
	private static final int AGENT_TIMEOUT = 2000;

	public static void main(String[] args) throws Exception {
		int port = 8000;
		String address = "127.0.0.1";
		String classpath = ".";
		int i = 0;
		for (; i < args.length - 1 && args[i].startsWith("-"); i += 2) {
			switch (args[i]) {
			case "-port":
				port = Integer.parseInt(args[i + 1]);
				break;
			case "-address":
				address = args[i + 1];
				break;
			case "-cp":
				classpath = args[i + 1];
				break;
			default:
				usage();
			}
		}
		if (i >= args.length) {
			usage();
		}
		VM.port = port;
		VM.address = ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt();
		List<URL> urls = new ArrayList<>();
		for (String element : classpath.split(File.pathSeparator)) {
			urls.add(new File(element).toURI().toURL());
		}
		VM.classFiles = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());

		LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
		Map<String, Connector.Argument> arguments = connector.defaultArguments();
		arguments.get("options").setValue("-cp \"" + classpath + "\"");
		arguments.get("main").setValue(String.join(" ", List.of(args).subList(i, args.length)));
		arguments.get("suspend").setValue("true");
		VM.vm = connector.launch(arguments);
		Process program = VM.vm.process();
		Runtime.getRuntime().addShutdownHook(new Thread(program::destroy));
		pump(program.getInputStream(), System.out);
		pump(program.getErrorStream(), System.err);
		for (ThreadReference thread : VM.vm.allThreads()) {
			if (thread.name().equals("main")) {
				VM.threadGroup = thread.threadGroup();
			}
		}

		Class<?> agent = Class.forName(AGENT_CLASS, true, new Binder(Launcher.class.getClassLoader()));
		program.waitFor();
		// With a debugger attached, the agent reports the program's end and exits the VM itself.
		// Otherwise it waits for a debugger, and the VM ends as a real one does when its last
		// application thread ends.
		((Thread) agent.getField("INSTANCE").get(null)).join(AGENT_TIMEOUT);
		VM.exit(0);
	}

	private static void usage() {
		System.err.println("Usage: java standin.Launcher [-port PORT] [-address IPV4] [-cp CLASSPATH] MAIN_CLASS [ARGS...]");
		System.exit(2);
	}

	/**
	 * Copies the program's output to ours.
	 */
	private static void pump(final InputStream in, final OutputStream out) {
		Thread pump = new Thread(() -> {
			try {
				in.transferTo(out);
				out.flush();
			} catch (IOException e) {
				// the program has ended
			}
		}, "pump");
		pump.setDaemon(true);
		pump.start();
		VM.pumps.add(pump);
	}
}
