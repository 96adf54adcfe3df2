/*
 * Drives the demo program through one debugger session with the JDI API, checking each kind of
 * event the agent produces, then frame popping and VM death. One test instance serves all tests,
 * and they run in their Order numbers. Each test therefore starts where the previous one left the
 * program suspended, and reads fields that earlier tests set. resumeTo is the common step: enable
 * requests, resume, wait for the awaited event, delete the requests.
 */
package com.privevel.debug;

import static com.privevel.debug.SessionTest.method;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.jdi.BooleanValue;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A debugger walks the demo program from its start to its end through the events it asks for: each
 * test takes the program from where the previous one left it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventsTest {

	private Launch launch;
	private VirtualMachine vm;
	private EventRequestManager requests;
	/**
	 * demo, app and main are set by the tests of Order 1 to 3 and read by later ones; running a
	 * later test alone finds them null.
	 */
	private ClassType demo;
	private ObjectReference app;
	private ThreadReference main;

	@BeforeAll
	void attach() throws Exception {
		launch = new Launch();
		vm = launch.attach();
		requests = vm.eventRequestManager();
		// Consumes the start event before any test, so the first resumeTo begins from it.
		Launch.next(vm, VMStartEvent.class);
	}

	@AfterAll
	void end() throws Exception {
		launch.close();
	}

	/**
	 * Enables the requests, resumes the program, deletes the requests once the next event has come.
	 * @return that event
	 */
	private <T extends Event> T resumeTo(Class<T> type, EventRequest... enabled) throws InterruptedException {
		// JDI creates requests disabled; enabling them before the resume means the awaited event
		// cannot pass unseen.
		for (EventRequest request : enabled) {
			request.enable();
		}
		vm.resume();
		T event = Launch.next(vm, type);
		// Deleting the requests once used stops a request of one test from firing during a later
		// one.
		requests.deleteEventRequests(List.of(enabled));
		return event;
	}

	@Test
	@Order(1)
	void classPrepare() throws Exception {
		ClassPrepareRequest prepare = requests.createClassPrepareRequest();
		prepare.addClassFilter("demo.Demo");
		demo = (ClassType) resumeTo(ClassPrepareEvent.class, prepare).referenceType();
		assertEquals("demo.Demo", demo.name());
	}

	@Test
	@Order(2)
	void threadStartStopAndDeath() throws Exception {
		ThreadReference worker;
		// Other threads may start first; each pass makes a fresh request and takes the next start,
		// until the one named worker.
		do {
			worker = resumeTo(ThreadStartEvent.class, requests.createThreadStartRequest()).thread();
		} while (!worker.name().equals("worker"));
		BreakpointRequest run = requests.createBreakpointRequest(method(demo, "run").location());
		run.addThreadFilter(worker);
		BreakpointEvent hit = resumeTo(BreakpointEvent.class, run);
		assertEquals(worker, hit.thread());
		app = hit.thread().frame(0).thisObject();
		// JDI reports -1 for a location without line information; frame 2 of the worker must be in
		// a method named run and have none.
		Location generated = worker.frame(2).location();
		assertEquals("run", generated.method().name());
		assertEquals(-1, generated.lineNumber());

		ClassType runtimeException = (ClassType) vm.classesByName("java.lang.RuntimeException").get(0);
		// The exception is built inside the VM by invoking the constructor on the worker with no
		// invoke options, then thrown into that thread by stop. The worker's death follows, with
		// done still false.
		ObjectReference stop = runtimeException.newInstance(worker,
				runtimeException.concreteMethodByName("<init>", "(Ljava/lang/String;)V"), List.of(vm.mirrorOf("stop")), 0);
		worker.stop(stop);
		ThreadDeathRequest death = requests.createThreadDeathRequest();
		death.addThreadFilter(worker);
		assertEquals(worker, resumeTo(ThreadDeathEvent.class, death).thread());
		assertFalse(((BooleanValue) app.getValue(demo.fieldByName("done"))).value());
	}

	@Test
	@Order(3)
	void exception() throws Exception {
		// A null type asks for any exception; only caught ones are reported, and the class filter
		// keeps those located in demo.Demo.
		ExceptionRequest caught = requests.createExceptionRequest(null, true, false);
		caught.addClassFilter(demo);
		ExceptionEvent thrown = resumeTo(ExceptionEvent.class, caught);
		assertEquals("java.lang.IllegalStateException", thrown.exception().referenceType().name());
		assertEquals("fail", thrown.location().method().name());
		assertEquals("main", thrown.catchLocation().method().name());
		// Kept for the step, watchpoint and frame checks of later tests.
		main = thrown.thread();
	}

	@Test
	@Order(4)
	void methodEntryAndExit() throws Exception {
		MethodEntryRequest entry = requests.createMethodEntryRequest();
		entry.addClassFilter("demo.Demo");
		assertEquals("add", resumeTo(MethodEntryEvent.class, entry).method().name());
		MethodExitRequest exit = requests.createMethodExitRequest();
		exit.addClassFilter("demo.Demo");
		assertEquals("add", resumeTo(MethodExitEvent.class, exit).method().name());
	}

	@Test
	@Order(5)
	void fieldAccessAndModification() throws Exception {
		Field total = demo.fieldByName("total");
		AccessWatchpointRequest access = requests.createAccessWatchpointRequest(total);
		// Limits the watch to the object captured in test 2, which needs CanUseInstanceFilters.
		access.addInstanceFilter(app);
		AccessWatchpointEvent read = resumeTo(AccessWatchpointEvent.class, access);
		assertEquals(app, read.object());
		assertEquals("add", read.location().method().name());
		long before = ((LongValue) read.valueCurrent()).value();
		ModificationWatchpointEvent write = resumeTo(ModificationWatchpointEvent.class,
				requests.createModificationWatchpointRequest(total));
		int a = ((IntegerValue) main.frame(0).getValue(main.frame(0).visibleVariableByName("a"))).value();
		// The write must store the old total plus the local a of main's top frame: with a total of
		// 5 and an a of 3, the value to be is 8.
		assertEquals(before + a, ((LongValue) write.valueToBe()).value());
	}

	@Test
	@Order(6)
	void breakpointStepAndPopFrames() throws Exception {
		BreakpointEvent hit = resumeTo(BreakpointEvent.class,
				requests.createBreakpointRequest(method(demo, "add").location()));
		assertEquals(38, hit.location().lineNumber());
		StepRequest step = requests.createStepRequest(main, StepRequest.STEP_LINE, StepRequest.STEP_OVER);
		step.addClassExclusionFilter("java.*");
		step.addCountFilter(1);
		assertEquals(39, resumeTo(StepEvent.class, step).location().lineNumber());
		// Popping the top frame leaves main alone on the stack, which the next two lines check.
		main.popFrames(main.frame(0));
		assertEquals(1, main.frameCount());
		assertEquals("main", main.frame(0).location().method().name());
	}

	@Test
	@Order(7)
	void severalModifiersAllHold() throws Exception {
		MethodEntryRequest entry = requests.createMethodEntryRequest();
		entry.addClassFilter("demo.*");
		entry.addClassExclusionFilter("java.*");
		entry.addThreadFilter(main);
		// Every modifier must hold together: only entries in demo classes, not java ones, and only
		// on main. With count 2, the second such entry is the one reported.
		entry.addCountFilter(2);
		MethodEntryEvent second = resumeTo(MethodEntryEvent.class, entry);
		assertEquals("add", second.method().name());
		assertEquals(3, ((IntegerValue) main.frame(1).getValue(main.frame(1).visibleVariableByName("i"))).value());
	}

	@Test
	@Order(8)
	void clearedBreakpointsLetTheProgramEnd() throws Exception {
		requests.createBreakpointRequest(method(demo, "add").location()).enable();
		// JDI sends this as ClearAllBreakpoints, so the breakpoint just enabled is gone and the
		// program can run to its death with exit code 0.
		requests.deleteAllBreakpoints();
		vm.resume();
		Launch.next(vm, VMDeathEvent.class);
		assertEquals(0, launch.exitCode());
	}
}
