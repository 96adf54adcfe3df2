/*
 * Stand-in for the VM's side of com.privevel.debug.reqMgr.event.EventDispatcher: its native methods,
 * bound here by the launcher's class loader. Event requests become JDI event requests on the
 * launched program, and the program's JDI events become calls of the dispatcher's produce*Event
 * methods.
 */
package standin;

import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.ClassUnloadRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.VMDeathRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventDispatcherNatives {

	/**
	 * JDWP errors the modifiers can be refused with
	 */
	private static final short INVALID_THREAD = 10;
	private static final short INVALID_OBJECT = 20;
	private static final short INVALID_CLASS = 21;
	private static final short INVALID_LOCATION = 24;
	private static final short INVALID_FIELDID = 25;
	private static final short NOT_IMPLEMENTED = 99;
	private static final short INVALID_EVENT_TYPE = 102;

	/**
	 * The JDWP suspend policy that suspends only the event's thread
	 */
	private static final int EVENT_THREAD = 1;

	/**
	 * While set, the program's events wait in JDI's queue
	 */
	static volatile boolean held;

	/**
	 * The event requests, by id
	 */
	private static final Map<Integer, Rule> rules = new HashMap<>();

	/**
	 * An event request: its kind, its suspend policy, and what its modifiers said
	 */
	private static final class Rule {
		final byte kind;
		final byte suspendPolicy;
		/**
		 * The JDI filters to add, in order: {filter method, argument}
		 */
		final List<Object[]> filters = new ArrayList<>();
		Location location;
		ThreadReference thread;
		int size;
		int depth;
		ReferenceType exception;
		boolean caught = true;
		boolean uncaught = true;
		Field field;
		EventRequest request;

		Rule(byte kind, byte suspendPolicy) {
			this.kind = kind;
			this.suspendPolicy = suspendPolicy;
		}
	}

	/**
	 * @return the JDI request type of this JDWP event kind, or null if there is none
	 */
	private static Class<?> requestType(byte kind) {
		switch (kind) {
		case 1: return StepRequest.class;
		case 2: return BreakpointRequest.class;
		case 4: return ExceptionRequest.class;
		case 6: return ThreadStartRequest.class;
		case 7: return ThreadDeathRequest.class;
		case 8: return ClassPrepareRequest.class;
		case 9: return ClassUnloadRequest.class;
		case 20: return AccessWatchpointRequest.class;
		case 21: return ModificationWatchpointRequest.class;
		case 40: return MethodEntryRequest.class;
		case 41: return MethodExitRequest.class;
		case 99: return VMDeathRequest.class;
		default: return null;
		}
	}

	/**
	 * Starts an event request.
	 * @return its id, the id of the packet that asks for it
	 */
	public static synchronized int eventRequest(int evReqID, byte eventKind, byte suspendPolicy) {
		rules.put(evReqID, new Rule(eventKind, suspendPolicy));
		return evReqID;
	}

	/**
	 * Adds the JDI filter <tt>name</tt> to the request, if its kind has one.
	 */
	private static synchronized short filter(int evReqID, String name, Class<?> type, Object argument) {
		Rule rule = rules.get(evReqID);
		Class<?> requestType = requestType(rule.kind);
		if (requestType == null) {
			return INVALID_EVENT_TYPE;
		}
		try {
			rule.filters.add(new Object[] { requestType.getMethod(name, type), argument });
			return 0;
		} catch (NoSuchMethodException e) {
			return NOT_IMPLEMENTED;
		}
	}

	public static short addCountModifier(int evReqID, int count) {
		return filter(evReqID, "addCountFilter", int.class, count);
	}

	public static short addThreadOnlyModifier(int evReqID, int threadID) {
		ThreadReference thread = VM.thread(threadID);
		return thread == null ? INVALID_THREAD : filter(evReqID, "addThreadFilter", ThreadReference.class, thread);
	}

	public static short addClassOnlyModifier(int evReqID, int classID) {
		ReferenceType type = VM.type(classID);
		return type == null ? INVALID_CLASS : filter(evReqID, "addClassFilter", ReferenceType.class, type);
	}

	public static short addClassMatchModifier(int evReqID, String classPattern) {
		return filter(evReqID, "addClassFilter", String.class, classPattern);
	}

	public static short addClassExcludeModifier(int evReqID, String classPattern) {
		return filter(evReqID, "addClassExclusionFilter", String.class, classPattern);
	}

	public static short addInstanceOnlyModifier(int evReqID, int objectID) {
		ObjectReference object = VM.object(objectID);
		return object == null ? INVALID_OBJECT : filter(evReqID, "addInstanceFilter", ObjectReference.class, object);
	}

	/**
	 * The location of a breakpoint; other events are kept only at that location.
	 */
	public static synchronized short addLocationOnlyModifier(int evReqID, byte typeTag, int classID,
			int realMethodClassID, int methodID, long index) {
		Method method = VM.method(realMethodClassID, methodID);
		Location location = method == null ? null : method.locationOfCodeIndex(index);
		if (location == null) {
			return INVALID_LOCATION;
		}
		rules.get(evReqID).location = location;
		return 0;
	}

	/**
	 * @param exceptionID the exception type, -1 for all
	 */
	public static synchronized short addExceptionOnlyModifier(int evReqID, int exceptionID, boolean caught,
			boolean uncaught) {
		ReferenceType type = VM.type(exceptionID);
		if (type == null && exceptionID != -1) {
			return INVALID_CLASS;
		}
		Rule rule = rules.get(evReqID);
		rule.exception = type;
		rule.caught = caught;
		rule.uncaught = uncaught;
		return 0;
	}

	public static synchronized short addFieldOnlyModifier(int evReqID, int refTypeID, int fieldID) {
		Field field = VM.field(refTypeID, fieldID);
		if (field == null) {
			return INVALID_FIELDID;
		}
		rules.get(evReqID).field = field;
		return 0;
	}

	/**
	 * @param size JDWP step size: 0 min, 1 line
	 * @param depth JDWP step depth: 0 into, 1 over, 2 out
	 */
	public static synchronized short addStepModifier(int evReqID, int threadID, int size, int depth) {
		ThreadReference thread = VM.thread(threadID);
		if (thread == null) {
			return INVALID_THREAD;
		}
		Rule rule = rules.get(evReqID);
		rule.thread = thread;
		rule.size = size == 0 ? StepRequest.STEP_MIN : StepRequest.STEP_LINE;
		rule.depth = depth + 1;
		return 0;
	}

	/**
	 * Creates the JDI request with what the modifiers said, and enables it.
	 * @return 0, or the JDWP error that prevents it
	 */
	public static synchronized short finalizeEventRequest(int evReqId) {
		Rule rule = rules.get(evReqId);
		EventRequestManager manager = VM.vm.eventRequestManager();
		try {
			switch (rule.kind) {
			case 1: rule.request = manager.createStepRequest(rule.thread, rule.size, rule.depth); break;
			case 2: rule.request = manager.createBreakpointRequest(rule.location); break;
			case 4: rule.request = manager.createExceptionRequest(rule.exception, rule.caught, rule.uncaught); break;
			case 6: rule.request = manager.createThreadStartRequest(); break;
			case 7: rule.request = manager.createThreadDeathRequest(); break;
			case 8: rule.request = manager.createClassPrepareRequest(); break;
			case 9: rule.request = manager.createClassUnloadRequest(); break;
			case 20: rule.request = manager.createAccessWatchpointRequest(rule.field); break;
			case 21: rule.request = manager.createModificationWatchpointRequest(rule.field); break;
			case 40: rule.request = manager.createMethodEntryRequest(); break;
			case 41: rule.request = manager.createMethodExitRequest(); break;
			case 99: rule.request = manager.createVMDeathRequest(); break;
			default:
				rules.remove(evReqId);
				return INVALID_EVENT_TYPE;
			}
			for (Object[] filter : rule.filters) {
				((java.lang.reflect.Method) filter[0]).invoke(rule.request, filter[1]);
			}
			rule.request.setSuspendPolicy(rule.suspendPolicy);
			rule.request.enable();
			return 0;
		} catch (Exception e) {
			clearRequest(evReqId, rule.kind);
			return INVALID_EVENT_TYPE;
		}
	}

	/**
	 * Deletes the event request with this id.
	 */
	public static synchronized void clearRequest(int evReqId, int ruleId) {
		Rule rule = rules.remove(evReqId);
		if (rule != null && rule.request != null) {
			VM.vm.eventRequestManager().deleteEventRequest(rule.request);
		}
	}

	/**
	 * Deletes the event requests of this JDWP event kind, or all of them for -1.
	 */
	public static synchronized void clearAllRequests(int evReqId) {
		for (Iterator<Map.Entry<Integer, Rule>> i = rules.entrySet().iterator(); i.hasNext();) {
			Rule rule = i.next().getValue();
			if (evReqId == -1 || rule.kind == evReqId) {
				if (rule.request != null) {
					VM.vm.eventRequestManager().deleteEventRequest(rule.request);
				}
				i.remove();
			}
		}
	}

	/**
	 * @return the id of the request the event answers, 0 for the VM's own start and death events,
	 *         or -1 if the event is not to be produced
	 */
	private static synchronized int requestId(Event event) {
		if (event.request() == null) {
			return event instanceof VMStartEvent || event instanceof VMDeathEvent ? 0 : -1;
		}
		for (Map.Entry<Integer, Rule> entry : rules.entrySet()) {
			Rule rule = entry.getValue();
			if (rule.request == event.request()) {
				boolean elsewhere = rule.location != null && event instanceof LocatableEvent
						&& !rule.location.equals(((LocatableEvent) event).location());
				return elsewhere ? -1 : entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * @return the thread of the event, or null
	 */
	private static ThreadReference thread(Event event) {
		if (event instanceof LocatableEvent) {
			return ((LocatableEvent) event).thread();
		}
		if (event instanceof ThreadStartEvent) {
			return ((ThreadStartEvent) event).thread();
		}
		if (event instanceof ThreadDeathEvent) {
			return ((ThreadDeathEvent) event).thread();
		}
		if (event instanceof ClassPrepareEvent) {
			return ((ClassPrepareEvent) event).thread();
		}
		if (event instanceof VMStartEvent) {
			return ((VMStartEvent) event).thread();
		}
		return null;
	}

	/**
	 * Produces the program's pending events, unless they are held: each JDI event set becomes one
	 * batch.
	 */
	public static void produceEvents(Object dispatcher) {
		for (;;) {
			EventSet set;
			try {
				set = held ? null : VM.vm.eventQueue().remove(1);
			} catch (VMDisconnectedException | InterruptedException e) {
				VM.ended = true;
				return;
			}
			if (set == null) {
				return;
			}
			try {
				produce(dispatcher, set);
			} catch (VMDisconnectedException e) {
				// the program ended while its events were read: they are lost
			}
		}
	}

	/**
	 * Produces the events of the set that answer the agent's requests. The program, suspended once
	 * by the set, is suspended once more for each further event, since the dispatcher resumes all but
	 * one.
	 */
	private static void produce(Object dispatcher, EventSet set) {
		List<Event> events = new ArrayList<>();
		List<List<Object>> calls = new ArrayList<>();
		for (Event event : set) {
			int id = requestId(event);
			if (event instanceof VMDisconnectEvent) {
				VM.ended = true;
			} else if (id >= 0) {
				events.add(event);
				calls.add(call(event, id, set.suspendPolicy()));
			}
		}
		if (events.isEmpty()) {
			set.resume();
		}
		for (int i = 1; i < events.size(); i++) {
			if (set.suspendPolicy() == EventRequest.SUSPEND_ALL) {
				VM.vm.suspend();
			} else if (set.suspendPolicy() == EVENT_THREAD) {
				thread(events.get(i)).suspend();
			}
		}
		for (int i = 0; i < calls.size(); i++) {
			List<Object> call = calls.get(i);
			call.add(i == calls.size() - 1 ? 1 : 0);
			Object[] args = call.subList(1, call.size()).toArray();
			for (int j = 0; j < args.length; j++) {
				if (args[j] instanceof String) {
					args[j] = signature(dispatcher, (String) args[j]);
				}
			}
			try {
				for (java.lang.reflect.Method method : dispatcher.getClass().getMethods()) {
					if (method.getName().equals(call.get(0))) {
						method.invoke(dispatcher, args);
					}
				}
			} catch (InvocationTargetException e) {
				// the producer's own exceptions, such as a lost debugger, end the agent as in the VM
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new IllegalStateException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * @return the name of the dispatcher's producer for the event, then its arguments but the last;
	 *         a class signature stands for the size of the char buffer it is to fill
	 */
	private static List<Object> call(Event event, int reqID, int suspendPolicy) {
		List<Object> args = new ArrayList<>();
		args.add(reqID);
		if (!(event instanceof VMDeathEvent || event instanceof ClassUnloadEvent)) {
			args.add(VM.objectId(thread(event)));
		}
		if (event instanceof LocatableEvent) {
			args.addAll(List.of(VM.location(((LocatableEvent) event).location())));
		}
		String producer;
		if (event instanceof VMStartEvent) {
			producer = "produceVMStartEvent";
		} else if (event instanceof VMDeathEvent) {
			producer = "produceVMDeathEvent";
		} else if (event instanceof ThreadStartEvent) {
			producer = "produceThreadStartEvent";
		} else if (event instanceof ThreadDeathEvent) {
			producer = "produceThreadDeathEvent";
		} else if (event instanceof StepEvent) {
			producer = "produceSingleStepEvent";
		} else if (event instanceof BreakpointEvent) {
			producer = "produceBreakpointEvent";
		} else if (event instanceof MethodEntryEvent) {
			producer = "produceMethodEntryEvent";
		} else if (event instanceof MethodExitEvent) {
			producer = "produceMethodExitEvent";
		} else if (event instanceof ExceptionEvent) {
			producer = "produceExceptionEvent";
			ObjectReference exception = ((ExceptionEvent) event).exception();
			args.add(VM.tag(exception, "L"));
			args.add(VM.objectId(exception));
			args.addAll(List.of(VM.location(((ExceptionEvent) event).catchLocation())));
		} else if (event instanceof ClassPrepareEvent) {
			producer = "produceClassPrepareEvent";
			ReferenceType type = ((ClassPrepareEvent) event).referenceType();
			args.add(VM.typeTag(type));
			args.add(VM.typeId(type));
			args.add(type.signature());
			args.add(VM.status(type));
		} else if (event instanceof ClassUnloadEvent) {
			producer = "produceClassUnloadEvent";
			args.add(((ClassUnloadEvent) event).classSignature());
		} else {
			WatchpointEvent watchpoint = (WatchpointEvent) event;
			producer = event instanceof AccessWatchpointEvent ? "produceFieldAccessEvent"
					: "produceFieldModificationEvent";
			ReferenceType type = watchpoint.field().declaringType();
			args.add(VM.typeTag(type));
			args.add(VM.typeId(type));
			args.add(type.fields().indexOf(watchpoint.field()));
			args.add(VM.tag(watchpoint.object(), "L"));
			args.add(VM.objectId(watchpoint.object()));
			if (event instanceof ModificationWatchpointEvent) {
				args.add(VM.tag(((ModificationWatchpointEvent) event).valueToBe(), watchpoint.field().signature()));
				args.add(VM.bits(((ModificationWatchpointEvent) event).valueToBe()));
			}
		}
		args.add(0, producer);
		args.add(suspendPolicy);
		return args;
	}

	/**
	 * Fills the dispatcher's char buffer with the class signature, as the VM does before a class
	 * prepare or unload event.
	 * @return the number of chars filled
	 */
	private static int signature(Object dispatcher, String signature) {
		try {
			java.lang.reflect.Field field = dispatcher.getClass().getDeclaredField("charBuffer");
			field.setAccessible(true);
			char[] buffer = (char[]) field.get(dispatcher);
			int size = Math.min(signature.length(), buffer.length);
			signature.getChars(0, size, buffer, 0);
			return size;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
