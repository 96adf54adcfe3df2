package demo;

/**
 * The small program the agent's tests debug, and the README's example.
 */
public class Demo implements Runnable {
	/**
	 * SessionTest asserts these values and the order of these fields, so changing either breaks
	 * it.
	 */
	static int counter = 7;
	static String greeting = "hello";
	long total = 40;
	double ratio = 0.5;
	boolean done;
	int[] numbers = { 1, 2, 3 };
	String[] words = { "one", "two" };

	public static void main(String[] args) throws InterruptedException {
		Demo app = new Demo();
		int local = 3;
		String text = "local";
		Thread worker = new Thread(() -> app.run(), "worker");
		// Joined before the loop, so the worker has ended when main stops in add.
		worker.start();
		worker.join();
		try {
			app.fail();
		} catch (IllegalStateException e) {
			// local becomes 4, the value SessionTest reads at the first call of add.
			local++;
		}
		for (int i = 0; i < 5; i++) {
			local = app.add(local, i);
		}
		System.out.println("result " + local + " " + text + " " + app.total + " " + counter);
		// The argument is the time in ms to stay alive.
		if (args.length > 0) {
			// stays alive for the debugger that attaches after another has left
			Thread.sleep(Long.parseLong(args[0]));
		}
	}

	public int add(int a, int b) {
		total += a;
		return a + b;
	}

	long scaled(int factor) {
		return total * factor;
	}

	static int twice(int x) {
		return 2 * x;
	}

	void fail() {
		throw new IllegalStateException("demo");
	}

	public void run() {
		done = true;
	}

	/**
	 * A class with the longest signature the VM hands to a class prepare event, 200 chars
	 */
	public static class ClassWhoseSignatureFillsTheTwoHundredCharsThatTheVMHandsToTheAgentWithAClassPrepareEventSoTheEventMustHoldThatSignatureAndTheTwentyTwoBytesOfItsOtherFieldsInTheScratchBufferOfTheDispatcher {
	}
}
