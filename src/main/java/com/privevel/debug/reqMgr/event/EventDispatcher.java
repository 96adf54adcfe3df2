/*
 * Batches debug events reported by the VM into one JDWP composite event command and writes it to
 * the debugger connection. Each produce method serializes one event into the shared data scratch
 * array. eventProduced then appends that event to eventCommandBuffers[1] after a 5-byte prefix and
 * counts it. When its last argument is positive, sendEvents resumes threads as the suspend policy
 * requires, fills the header and prefix, writes both buffers and resets the batch. The native
 * static methods register event requests and their modifiers, with a request's modifiers added
 * before finalizeEventRequest.
 */
package com.privevel.debug.reqMgr.event;

import com.privevel.debug.DebugState;
import com.privevel.debug.DebugThread;
import com.privevel.debug.DebugThreadException;
import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.RequestCounter;
import com.privevel.debug.reqMgr.RequestManager;
import com.militsa.tools.BitManipulation;

import java.io.IOException;
import java.io.OutputStream;

import jdwp.ISTEvents;
import jdwp.Location;
import jdwp.Value;

public class EventDispatcher implements ISTEvents {
    /**
     * Starting capacity of the event data buffer; eventProduced replaces it with a larger array
     * when an event would not fit.
     */
    private static final int EVENT_DATA_SIZE = 250;
    /**
     * Room for the composite prefix: one suspend-policy byte at index 0 and the 4-byte event count
     * at index 1, both filled in by finalizeEventBuffer. Event data starts after it.
     */
    private static final int EVENT_DATA_MIN_LENGTH = 5;
    private static final int EVENT_KIND_OFFSET = 0;
    private static final int MAX_EVENT_DATA_SIZE = 200;
    /**
     * Holds the class signature read by produceClassPrepareEvent and produceClassUnloadEvent.
     * Nothing in this class writes it, so its contents must be in place before those methods run.
     * A signatureSize above 200 makes the String constructor throw IndexOutOfBoundsException.
     */
    private final char[] charBuffer = new char[MAX_EVENT_DATA_SIZE];
    private final DebugState debugState;
    /**
     * Start offset of the most recently appended event within eventCommandBuffers[1].
     */
    private int eventDataLastEventOffset;
    /**
     * Bytes used in eventCommandBuffers[1], prefix included; this is also the data length that
     * gets sent.
     */
    private int eventDataCurrentLength = EVENT_DATA_MIN_LENGTH;
    private int nbEvents;

    /**
     * Index 0 holds the 11-byte command header and index 1 the growable event data. The field is
     * static, so each constructor call replaces the buffers seen by every instance.
     */
    private static byte[][] eventCommandBuffers;

    private int[][] eventRules;

    private static final int EVENT_RULE_MASK_IDX = 0;
    private static final int EVENT_RULE_COMPARE_ZONE_OFFSET_IDX = 1;
    private static final int EVENT_RULE_COMPARE_ZONE_SIZE_IDX = 2;

    private int lastEventMask = -1;
    /**
     * Suspend policy of the most recently produced event. sendEvents uses it to choose between
     * resuming one thread (1), resuming the whole VM (2) or doing nothing.
     */
    private byte compositeEventSuspendPolicy;
    /**
     * Thread of the most recently produced event, or -1 for events without one. sendEvents uses it
     * when the policy is 1.
     */
    private int sendThreadId = -1;
    /**
     * Reused by every produce method to serialize one event before eventProduced copies it out, so
     * its contents are only valid until the next produce call.
     */
    private final byte[] data;
    /**
     * location and value are reused to serialize event fields without allocating per event.
     */
    private final Location location;
    private final Value value;

    public EventDispatcher(EventAndRequestState debugState) {
        this.debugState = debugState;
       // a class prepare event takes 22 bytes and its signature, up to 3 UTF-8 bytes a char
       data = new byte[22 + 3 * MAX_EVENT_DATA_SIZE];
       location = new Location();
       value = new Value();

        // used to store events
        eventCommandBuffers = new byte[2][];
        // header
        eventCommandBuffers[0] = new byte[11];
        // data
        eventCommandBuffers[1] = new byte[EVENT_DATA_SIZE];
    }

    /**
     * Empties the batch by rewinding to just past the prefix; the data array keeps any capacity it
     * has grown to.
     */
    private final void resetNbEvents() {
        eventDataCurrentLength = EVENT_DATA_MIN_LENGTH;
        nbEvents = 0;
    }

    /**
     * Fills the 11-byte header with total length 11 plus the data length, a fresh id, and command
     * set 64 / command 100 (JDWP Event.Composite), then writes the prefix. It clears the suspend
     * policy and thread after sendEvents has used them. Example: two 9-byte events give a data
     * length of 5+18=23 and a header length of 34.
     */
    private final int finalizeEventBuffer() {
        // composite event command header
        RequestManager.writeRequestHeader(eventCommandBuffers[0], 11+eventDataCurrentLength, RequestCounter.INSTANCE.incr(), (byte) 64,
                (byte) 100);
        byte[] buf = eventCommandBuffers[1];
        buf[0] = compositeEventSuspendPolicy;
        compositeEventSuspendPolicy = 0;
        sendThreadId = -1;
        BitManipulation.putInt(buf, 1, true, nbEvents);
        return eventDataCurrentLength;
    }

    /**
     * Returns at once on an empty batch. The resume call happens before writing and uses the last
     * event's policy and thread; it is passed nbEvents-1, e.g. 2 for a batch of 3.
     */
    public synchronized void sendEvents() {
        if (nbEvents == 0) {
            return;
        }

        if (compositeEventSuspendPolicy == 1) {
            EventAndRequestState.resumeThread(sendThreadId, nbEvents-1);
        } else if (compositeEventSuspendPolicy == 2) {
            EventAndRequestState.resumeVM(nbEvents-1);
        }

        // let's send
        DebugThread.debug(new StringBuffer("Sending ").append(nbEvents).append(" event(s) on network").toString());
        // Must follow the resume step, since it clears compositeEventSuspendPolicy and
        // sendThreadId.
        final int dataLength = finalizeEventBuffer();
         final OutputStream s = debugState.dt.outputStream;

        // Holding RequestManager.lock keeps other writers using that lock from interleaving bytes
        // between the header and the data.
        synchronized(RequestManager.lock) {
            try {
                if (DebugThread.VERBOSE) {
                    EventAndRequestProductionTools.debugBuffer("HEADER", eventCommandBuffers[0], 11);
                }

                s.write(eventCommandBuffers[0]);
            } catch (IOException e1) {
                DebugThread.error("IOException while sending events (header)", e1);
                // Converts the I/O failure to DebugThreadException; when either write throws, the
                // batch reset at the end is skipped.
                throw new DebugThreadException("IOException while sending events");
            }

            try {
                if (DebugThread.VERBOSE) {
                    EventAndRequestProductionTools.debugBuffer("DATA", eventCommandBuffers[1], dataLength);
                }
                // Only the used part of the data array is written, since the array may be larger
                // after growth.
                s.write(eventCommandBuffers[1], 0, dataLength);
            } catch (IOException e1) {
                DebugThread.error("IOException while sending events (data)", e1);
                throw new DebugThreadException("IOException while sending events");
            }
        }

        // reset events
        lastEventMask = -1;
        // Rewinds after a successful send so the next event starts right after the prefix.
        resetNbEvents();
    }


	/**
	 * Returns event request ID.
	 */
	public native static int eventRequest(int evReqID, byte eventKind, byte suspendPolicy);

	public native static void clearRequest(int evReqId, int ruleId);
    public native static void clearAllRequests(int evReqId);

    /**
     * Each add method attaches one filter to request evReqID and returns 0 on success. The
     * modifier classes throw InvalidEventRequestException for any other code.
     */
    public native static short addCountModifier(int evReqID, int count);
    public native static short addThreadOnlyModifier(int evReqID, int threadID);
    public native static short addClassOnlyModifier(int evReqID, int classID);
    public native static short addClassMatchModifier(int evReqID, String classPattern);
    public native static short addClassExcludeModifier(int evReqID, String classPattern);
    public native static short addLocationOnlyModifier(int evReqID, byte typeTag, int classID, int realMethodClassID, int methodID, long index);
    public native static short addExceptionOnlyModifier(int evReqID, int exceptionID, boolean caught, boolean uncaught);
    public native static short addFieldOnlyModifier(int evReqID , int refTypeID, int fieldID);
    public native static short addStepModifier(int evReqID, int threadID, int size, int depth);
    public native static short addInstanceOnlyModifier(int evReqID, int objectID);


    /**
     * Just tells JDWP that the event request is finalized and can be used to filter any event.
     */
    public native static short finalizeEventRequest(int evReqId);


    public native void produceEvents();


    /**
     * Appends one serialized event of dataSize bytes from eventData. When the event would reach or
     * pass the array's end, the array grows to 1.5 times the needed length, keeping existing
     * bytes. Example: with a 250-byte array, 240 bytes used and a 30-byte event, newLength is 270
     * and the new array holds 405. Each call overwrites the thread and suspend policy, so the
     * batch takes those of its last event.
     */
    private synchronized void eventProduced(int eventID, int threadId, byte[] eventData, int dataSize, int suspendPolicy, int last) {
        byte[]buf = eventCommandBuffers[1];
        sendThreadId = threadId;
        final int newLength = eventDataCurrentLength + dataSize;
        if (newLength >= buf.length) {
        	byte[] newBuf = new byte[newLength+newLength/2];
        	System.arraycopy(buf, 0, newBuf, 0, buf.length);
            buf = newBuf;
        	eventCommandBuffers[1] = buf;
        }
        System.arraycopy(eventData, 0, buf, eventDataCurrentLength, dataSize);

        eventDataLastEventOffset = eventDataCurrentLength;
        eventDataCurrentLength += dataSize;


        nbEvents++;

        // remember suspend policy
        compositeEventSuspendPolicy = (byte) suspendPolicy;

        // if last is set, send events on the network
        if (last > 0) {
            // A positive last flushes the batch, this event included; otherwise the event waits
            // for a later call.
            sendEvents();
        }
    }


    /**
     * Each produce method writes the event kind byte at index 0, then the request id and, where
     * the event has one, the thread id as 4-byte ints. VM_START is 9 bytes: kind, request id and
     * thread id.
     */
    public void produceVMStartEvent(int reqID, int thrID, int suspendPolicy, int last) {
        DebugThread.debug ("let's produce a VM_START event");
        final byte[] data = this.data;
        data[0] = 90;
        BitManipulation.putInt(data, 1, true, reqID);
        BitManipulation.putInt(data, 5, true, thrID);
        eventProduced(0, thrID, data, 9, suspendPolicy, last);
    }




    /**
     * Has no thread: 5 bytes of kind and request id, with -1 passed as the thread.
     */
    public void produceVMDeathEvent(int reqID, int suspendPolicy, int last) {
        DebugThread.debug ("let's produce a VM_DEATH event");
        final byte[] data = this.data;
        data[0] = 99;
        BitManipulation.putInt(data, 1, true, reqID);
        eventProduced(1, -1, data, 5, suspendPolicy, last);
    }

    public void produceThreadStartEvent(int reqID, int thrID, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a THREAD_START event");
        byte[] data = this.data;
        data[0] = 6;
        BitManipulation.putInt(data, 1, true, reqID);
        BitManipulation.putInt(data, 5, true, thrID);
        eventProduced(2, thrID, data, 9, suspendPolicy, last);
    }

    /**
     * The fixed length 30 is the 9 bytes of kind, request id and thread id, leaving 21 for the
     * location written by Location.put.
     */
    public void produceSingleStepEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a SINGLE_STEP event");
        byte[] data = this.data;
        data[0] = 1;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        eventProduced(10, threadID, data, 30, suspendPolicy, last);
    }

    /**
     * Same 30-byte layout as a single step event; only the kind byte and eventID differ.
     */
    public void produceBreakpointEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a BREAKPOINT event");
        byte[] data = this.data;
        data[0] = 2;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        eventProduced(9, threadID, data, 30, suspendPolicy, last);
    }

    public void produceMethodEntryEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a METHOD_ENTRY event");
        final byte[] data = this.data;
        data[0] = 40;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        eventProduced(11, threadID, data, 30, suspendPolicy, last);
    }

    public void produceMethodExitEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a METHOD_EXIT event");
        byte[] data = this.data;
        data[0] = 41;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        eventProduced(12, threadID, data, 30, suspendPolicy, last);
    }

    /**
     * Two locations surround the thrown object: 9 bytes plus 21 for the throw location, 1 tag byte
     * and 4 id bytes for the exception object, then 21 for the catch location, which totals the
     * fixed 56.
     */
    public void produceExceptionEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, byte tag, int objectID,
            byte typeTagC, int classIDC, int realMethodClassIDC, int methodIDC, long indexC, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a EXCEPTION event");
        byte[] data = this.data;
        data[0] = 4;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        off = location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        data[off] = tag; off++;
        BitManipulation.putInt(data, off, true, objectID); off+=4;
        // The offset returned by put is not kept, because the total length 56 is fixed.
        location.init(typeTagC, classIDC, realMethodClassIDC, methodIDC, indexC).put(data, off);
        eventProduced(8, threadID, data, 56, suspendPolicy, last);
    }

    public void produceThreadDeathEvent(int reqID, int threadID, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a THREAD_DEATH event");
        byte[] data = this.data;
        data[0] = 7;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID);
        eventProduced(3, threadID, data, 9, suspendPolicy, last);
    }

    /**
     * The length is taken from off because the signature varies: 14 bytes come before it, then the
     * bytes writeString produces, then 4 for the status.
     */
    public void produceClassPrepareEvent(int reqID, int threadID, byte refTypeTag, int refTypeID, int signatureSize, int status, int suspendPolicy, int last) {
        // charBuffer holds the class signature
        String signature = new String(charBuffer, 0, signatureSize);

        DebugThread.debug (new StringBuffer("VM wants to produce a CLASS_PREPARE event for class ").append(signature).toString());
        byte[] data = this.data;
        data[0] = 8;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        data[off] = refTypeTag; off++;
        // Reference type ids are written one higher than received, the inverse of the minus one
        // that ClassOnlyEventModifier and FieldOnlyEventModifier apply when reading.
        BitManipulation.putInt(data, off, true, refTypeID+1); off+=4;
        off = EventAndRequestProductionTools.writeString(data, off, signature);
        BitManipulation.putInt(data, off, true, status); off+=4;
        eventProduced(4, threadID, data, off, suspendPolicy, last);
    }

    /**
     * Five fixed bytes followed by the signature; there is no thread, so sendThreadId becomes -1.
     */
    public void produceClassUnloadEvent(int reqID, int signatureSize, int suspendPolicy, int last) {
        // charBuffer holds the class signature
        String signature = new String(charBuffer, 0, signatureSize);

        DebugThread.debug (new StringBuffer("VM wants to produce a CLASS_UNLOAD event for class ").append(signature).toString());
        byte[] data = this.data;
        data[0] = 9;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        off = EventAndRequestProductionTools.writeString(data, off, signature);
        eventProduced(5, -1, data, off, suspendPolicy, last);
    }

    public void produceFieldAccessEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index,
            byte refTypeTag, int refTypeID, int fieldID, byte tag, int objectID, int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a FIELD_ACCESS event");
        byte[] data = this.data;
        data[0] = 20;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        off = location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        data[off] = refTypeTag; off++;
        // The declaring type appears twice: as the event's reference type and as the high half of
        // the 8-byte field id, whose low half FieldOnlyEventModifier reads as the field index.
        BitManipulation.putInt(data, off, true, refTypeID+1); off+=4;
        // field ID: declaring type followed by field index
        BitManipulation.putInt(data, off, true, refTypeID+1);
        BitManipulation.putInt(data, off+4, true, fieldID); off+=8;
        // Tag and id of the object whose field is accessed.
        data[off] = tag; off++;
        BitManipulation.putInt(data, off, true, objectID); off+=4;
        eventProduced(6, threadID, data, off, suspendPolicy, last);
    }

    public void produceFieldModificationEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
            long index, byte refTypeTag, int refTypeID, int fieldID, byte tag, int objectID, byte valTag, long val,
            int suspendPolicy, int last) {
        DebugThread.debug ("VM wants to produce a FIELD_MODIFICATION event");
        byte[] data = this.data;
        data[0] = 21;
        int off = 1;
        BitManipulation.putInt(data, off, true, reqID); off+=4;
        BitManipulation.putInt(data, off, true, threadID); off+=4;
        off = location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
        data[off] = refTypeTag; off++;
        BitManipulation.putInt(data, off, true, refTypeID+1); off+=4;
        // field ID: declaring type followed by field index
        BitManipulation.putInt(data, off, true, refTypeID+1);
        BitManipulation.putInt(data, off+4, true, fieldID); off+=8;
        data[off] = tag; off++;
        BitManipulation.putInt(data, off, true, objectID); off+=4;
        // Value.put returns the offset after the value, whose size depends on valTag, so the event
        // length is taken from off.
        value.init(valTag, val);
        off = value.put(data, off, true);
        eventProduced(7, threadID, data, off, suspendPolicy, last);
    }
}
