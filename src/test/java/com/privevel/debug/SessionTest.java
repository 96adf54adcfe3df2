/*
 * Attaches JDI to a launched demo program and stops it once, in stopInAdd(): VM start, a class
 * prepare request for demo.Demo, a breakpoint on add and two resumes, in that order, since the
 * breakpoint needs the prepared class. Every test then reads or changes that one stopped state
 * through the fields set there, in no fixed order. app is the receiver of add and main is the
 * thread stopped in it. Each value a test changes (counter, app's ratio, numbers[1], local) is
 * read by no other test.
 */
package com.privevel.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * A debugger attached to the agent, the program stopped at the first call of Demo.add: what the
 * debugger reads and changes there.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionTest {

	private Launch launch;
	private VirtualMachine vm;
	private ThreadReference startThread;
	private ClassType demo;
	private ThreadReference main;
	private ObjectReference app;

	@BeforeAll
	void stopInAdd() throws Exception {
		launch = new Launch();
		vm = launch.attach();
		// The VM start event leaves the main thread suspended, which startAndAttach checks.
		startThread = Launch.next(vm, VMStartEvent.class).thread();
		ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
		prepare.addClassFilter("demo.Demo");
		prepare.enable();
		vm.resume();
		demo = (ClassType) Launch.next(vm, ClassPrepareEvent.class).referenceType();
		// The breakpoint is on the first location of add, so main stops before total += a runs:
		// total is still 40, and main's local is 4 (3, plus one in the catch of fail) with i at 0.
		vm.eventRequestManager().createBreakpointRequest(method(demo, "add").location()).enable();
		vm.resume();
		main = Launch.next(vm, BreakpointEvent.class).thread();
		// add is an instance method, so frame 0's this is the Demo created in main.
		app = main.frame(0).thisObject();
	}

	@AfterAll
	void end() throws Exception {
		launch.close();
	}

	static Method method(ReferenceType type, String name) {
		// Takes the first method of that name; Demo declares no overloads, so it is the only one.
		return type.methodsByName(name).get(0);
	}

	static <T> List<String> names(List<T> items, Function<T, String> name) {
		return items.stream().map(name).collect(Collectors.toList());
	}

	@Test
	void startAndAttach() {
		assertEquals("main", startThread.name());
		assertTrue(startThread.isSuspended());
	}

	@Test
	void vmFacts() throws Exception {
		// The launcher runs on the test's own java.home, so the version and VM name match the
		// test's.
		assertEquals(System.getProperty("java.version"), vm.version());
		assertEquals(System.getProperty("java.vm.name"), vm.name());
		assertTrue(vm.canWatchFieldModification());
		assertFalse(vm.canGetBytecodes());
		assertTrue(vm.canPopFrames());
		assertTrue(vm.canUseInstanceFilters());
		assertFalse(vm.canRedefineClasses());
		PathSearchingVirtualMachine paths = (PathSearchingVirtualMachine) vm;
		// The class path is the one Launch passed with -cp; the base directory is the working
		// directory the launcher inherited.
		assertEquals(List.of(Launch.programClasspath()), paths.classPath());
		assertEquals(System.getProperty("user.dir"), paths.baseDirectory());
	}

	@Test
	void findClasses() {
		ReferenceType object = vm.classesByName("java.lang.Object").get(0);
		assertEquals(List.of(demo), vm.classesByName("demo.Demo"));
		// A name with brackets resolves to the array type, whose signature is [I.
		assertEquals("[I", vm.classesByName("int[]").get(0).signature());
		assertTrue(vm.allClasses().containsAll(List.of(demo, object)));
		List<ReferenceType> visible = demo.classLoader().visibleClasses();
		assertTrue(visible.containsAll(List.of(demo, object)));
	}

	@Test
	void inspectType() throws Exception {
		assertEquals("Ldemo/Demo;", demo.signature());
		assertEquals("jdk.internal.loader.ClassLoaders$AppClassLoader", demo.classLoader().referenceType().name());
		assertTrue(demo.isPublic());
		// Fields and methods come in declaration order; lambda$main$0 is the lambda in main, and
		// <clinit> initializes counter and greeting.
		assertEquals(List.of("counter", "greeting", "total", "ratio", "done", "numbers", "words"),
				names(demo.fields(), Field::name));
		assertEquals(List.of("<init>", "main", "add", "scaled", "twice", "fail", "run", "lambda$main$0", "<clinit>"),
				names(demo.methods(), Method::name));
		assertEquals("Demo.java", demo.sourceName());
		assertEquals(List.of("java.lang.Runnable"), names(demo.interfaces(), ReferenceType::name));
		assertEquals(demo, demo.classObject().reflectedType());
		assertEquals("java.lang.Object", demo.superclass().name());
	}

	@Test
	void staticFields() throws Exception {
		Field counter = demo.fieldByName("counter");
		assertEquals(7, ((IntegerValue) demo.getValue(counter)).value());
		demo.setValue(counter, vm.mirrorOf(9));
		assertEquals(9, ((IntegerValue) demo.getValue(counter)).value());
		assertEquals("hello", ((StringReference) demo.getValue(demo.fieldByName("greeting"))).value());
	}

	@Test
	void objects() throws Exception {
		assertEquals(demo, app.referenceType());
		assertEquals(40, ((LongValue) app.getValue(demo.fieldByName("total"))).value());
		Field ratio = demo.fieldByName("ratio");
		app.setValue(ratio, vm.mirrorOf(1.5));
		assertEquals(1.5, ((DoubleValue) app.getValue(ratio)).value());
		app.disableCollection();
		app.enableCollection();
		// app is still referenced by main's local, so re-enabling collection does not collect it.
		assertFalse(app.isCollected());
	}

	@Test
	void invoke() throws Exception {
		// scaled(2) gives 40 * 2 = 80 and twice(4) gives 8; both run on main, which the breakpoint
		// keeps suspended as invocation requires.
		assertEquals(80, ((LongValue) app.invokeMethod(main, method(demo, "scaled"), List.of(vm.mirrorOf(2)), 0)).value());
		assertEquals(8, ((IntegerValue) demo.invokeMethod(main, method(demo, "twice"), List.of(vm.mirrorOf(4)), 0)).value());
		// The new object's ratio is the initial 0.5, not the 1.5 that objects() may set on app.
		ObjectReference created = demo.newInstance(main, method(demo, "<init>"), List.of(), 0);
		assertEquals(demo, created.referenceType());
		assertEquals(0.5, ((DoubleValue) created.getValue(demo.fieldByName("ratio"))).value());
		// An exception thrown by the invoked method comes back as an InvocationException holding
		// the thrown object.
		InvocationException thrown = assertThrows(InvocationException.class,
				() -> app.invokeMethod(main, method(demo, "fail"), List.of(), 0));
		assertEquals("java.lang.IllegalStateException", thrown.exception().referenceType().name());
	}

	@Test
	void longSignatureIsPrepared() throws Exception {
		String name = demo.Demo.ClassWhoseSignatureFillsTheTwoHundredCharsThatTheVMHandsToTheAgentWithAClassPrepareEventSoTheEventMustHoldThatSignatureAndTheTwentyTwoBytesOfItsOtherFieldsInTheScratchBufferOfTheDispatcher.class.getName();
		ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
		prepare.addClassFilter(name);
		// SUSPEND_NONE keeps the prepare event from stopping main while the forName invocation
		// that loads the class is still running on it.
		prepare.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		prepare.enable();
		ClassType type = (ClassType) vm.classesByName("java.lang.Class").get(0);
		// Class.forName runs inside the program and loads the nested class, whose signature has
		// the 200 chars its Javadoc describes.
		type.invokeMethod(main, type.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;"),
				List.of(vm.mirrorOf(name)), 0);
		assertEquals(name, Launch.next(vm, ClassPrepareEvent.class).referenceType().name());
	}

	@Test
	void arrays() throws Exception {
		ArrayReference numbers = (ArrayReference) app.getValue(demo.fieldByName("numbers"));
		assertEquals(3, numbers.length());
		assertEquals(List.of(vm.mirrorOf(1), vm.mirrorOf(2), vm.mirrorOf(3)), numbers.getValues());
		numbers.setValue(1, vm.mirrorOf(20));
		assertEquals(vm.mirrorOf(20), numbers.getValue(1));
		ArrayReference words = (ArrayReference) app.getValue(demo.fieldByName("words"));
		assertEquals("two", ((StringReference) words.getValue(1)).value());
		ArrayReference created = ((ArrayType) numbers.referenceType()).newInstance(2);
		assertEquals(List.of(vm.mirrorOf(0), vm.mirrorOf(0)), created.getValues());
	}

	@Test
	void strings() {
		// Checks that characters beyond ASCII survive the round trip through the agent.
		assertEquals("héllo wörld", vm.mirrorOf("héllo wörld").value());
	}

	@Test
	void threads() throws Exception {
		assertTrue(vm.allThreads().contains(main));
		assertEquals("main", main.name());
		ThreadGroupReference group = vm.topLevelThreadGroups().get(0);
		assertEquals("main", group.name());
		assertNull(group.parent());
		assertEquals(group, main.threadGroup());
		// The status is the thread's own state, running, not its suspension by the breakpoint.
		assertEquals(ThreadReference.THREAD_STATUS_RUNNING, main.status());
		// The breakpoint gives 1; thread and VM suspensions each add one and their resumes remove
		// it, so main is left stopped at 1 for the other tests.
		assertEquals(1, main.suspendCount());
		main.suspend();
		assertEquals(2, main.suspendCount());
		main.resume();
		vm.suspend();
		assertEquals(2, main.suspendCount());
		vm.resume();
		assertEquals(1, main.suspendCount());
	}

	@Test
	void frames() throws Exception {
		assertEquals(2, main.frameCount());
		List<StackFrame> frames = main.frames();
		assertEquals(List.of("add", "main"), names(frames, frame -> frame.location().method().name()));
		assertEquals(38, frames.get(0).location().lineNumber());
		StackFrame caller = frames.get(1);
		assertEquals(28, caller.location().lineNumber());
		LocalVariable local = caller.visibleVariableByName("local");
		assertEquals(4, ((IntegerValue) caller.getValue(local)).value());
		assertEquals("local", ((StringReference) caller.getValue(caller.visibleVariableByName("text"))).value());
		caller.setValue(local, vm.mirrorOf(42));
		// A fresh frame mirror reads the changed local back.
		assertEquals(42, ((IntegerValue) main.frame(1).getValue(local)).value());
		assertEquals(app, main.frame(0).thisObject());
		// main is static, so its frame has no this.
		assertNull(main.frame(1).thisObject());
	}

	@Test
	void methodTables() throws Exception {
		Method add = method(demo, "add");
		assertEquals(List.of(38, 39),
				add.allLineLocations().stream().map(Location::lineNumber).collect(Collectors.toList()));
		assertEquals(List.of("a", "b"), names(add.arguments(), LocalVariable::name));
		Method main = method(demo, "main");
		// A set, since order is not checked; e and i are the catch and loop variables of main.
		assertEquals(Set.of("args", "app", "local", "text", "worker", "e", "i"),
				Set.copyOf(names(main.variables(), LocalVariable::name)));
		assertTrue(main.variablesByName("args").get(0).isArgument());
		assertFalse(main.variablesByName("local").get(0).isArgument());
		assertFalse(add.isObsolete());
	}
}
