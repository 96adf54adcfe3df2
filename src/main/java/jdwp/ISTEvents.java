package jdwp;

/**
 * The event producers the VM calls, from its produceEvents(), for each event it reports. Type ids
 * are the VM's; <tt>last</tt> is set on the last event of a batch, which sends the batch as one
 * composite event.
 */
public interface ISTEvents {

	void produceVMStartEvent(int reqID, int thrID, int suspendPolicy, int last);

	/**
	 * This event names no thread, only the request.
	 */
	void produceVMDeathEvent(int reqID, int suspendPolicy, int last);

	void produceThreadStartEvent(int reqID, int thrID, int suspendPolicy, int last);

	void produceThreadDeathEvent(int reqID, int threadID, int suspendPolicy, int last);

	/**
	 * The five parameters from typeTag through index are a Location's fields, in that order. The
	 * class ids are the VM's, not yet shifted for the wire.
	 */
	void produceSingleStepEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
			long index, int suspendPolicy, int last);

	void produceBreakpointEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
			long index, int suspendPolicy, int last);

	void produceMethodEntryEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
			long index, int suspendPolicy, int last);

	void produceMethodExitEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
			long index, int suspendPolicy, int last);

	/**
	 * The throw location comes first, then the exception as a tag and an object id. The catch
	 * location follows with the suffix C.
	 */
	void produceExceptionEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
			long index, byte tag, int objectID, byte typeTagC, int classIDC, int realMethodClassIDC, int methodIDC,
			long indexC, int suspendPolicy, int last);

	/**
	 * The class signature is in the dispatcher's char buffer, <tt>signatureSize</tt> chars long.
	 */
	void produceClassPrepareEvent(int reqID, int threadID, byte refTypeTag, int refTypeID, int signatureSize,
			int status, int suspendPolicy, int last);

	/**
	 * The class signature is in the dispatcher's char buffer, <tt>signatureSize</tt> chars long.
	 */
	void produceClassUnloadEvent(int reqID, int signatureSize, int suspendPolicy, int last);

	/**
	 * After the location come the field's declaring type tag and id, the field id, then the tag
	 * and id of the object that was accessed.
	 */
	void produceFieldAccessEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID,
			long index, byte refTypeTag, int refTypeID, int fieldID, byte tag, int objectID, int suspendPolicy,
			int last);

	/**
	 * This takes the same fields as an access, plus the new value as a tag and raw bits, laid out
	 * like a Value.
	 */
	void produceFieldModificationEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID,
			int methodID, long index, byte refTypeTag, int refTypeID, int fieldID, byte tag, int objectID, byte valTag,
			long val, int suspendPolicy, int last);
}
