/*
 * Parses an event request and registers it with EventDispatcher. The event kind and suspend policy
 * come from the first two bytes, and a request ID is obtained from them. parseModifiers then
 * builds the EventModifier list, and finalizeEventRequest completes the registration. An
 * InvalidEventRequestException from either step becomes the reply's error code. The fields keep
 * the latest request's values for toString.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.reqMgr.event.ClassExcludeEventModifier;
import com.privevel.debug.reqMgr.event.ClassMatchEventModifier;
import com.privevel.debug.reqMgr.event.ClassOnlyEventModifier;
import com.privevel.debug.reqMgr.event.ConditionalEventModifier;
import com.privevel.debug.reqMgr.event.CountEventModifier;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.reqMgr.event.EventModifier;
import com.privevel.debug.reqMgr.event.ExceptionOnlyEventModifier;
import com.privevel.debug.reqMgr.event.FieldOnlyEventModifier;
import com.privevel.debug.reqMgr.event.InstanceOnlyEventModifier;
import com.privevel.debug.reqMgr.event.InvalidEventRequestException;
import com.privevel.debug.reqMgr.event.LocationOnlyEventModifier;
import com.privevel.debug.reqMgr.event.StepEventModifier;
import com.privevel.debug.reqMgr.event.ThreadOnlyEventModifier;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class EventRequestSetRequestManager extends RequestManager {

  /**
   * The request starts with the kind byte at 0 and the suspend policy byte at 1. A four-byte
   * modifier count follows at 2, and the first modifier record begins at 6.
   */
  private static final int EVENT_KIND_OFFSET = 0;
  private static final int SUSPEND_POLICY_OFFSET = 1;
  private static final int NB_MODIFIERS_OFFSET = 2;
  private static final int FIRST_MODIFIER_OFFSET = 6;

  /**
   * Each modifier record begins with its kind byte. The modifier constructors receive the offset
   * just past that byte.
   */
  private static final int MOD_KIND_OFFSET = 0;

  /**
   * Null when the request has zero modifiers. Otherwise it holds one slot per modifier in wire
   * order.
   */
  private EventModifier[] modifiers = null;

  private byte  eventKind;
  private byte  suspendPolicy;
  private int   nbModifiers;
  private int   dataLength;
  private int   evReqID;

  public EventRequestSetRequestManager(RequestMediator rm){
    super(rm);
  }

  public void manageRequest(int packetID, int dataLength, byte[][] data) {

    byte[] buffer = data[EventAndRequestState.DATA_BUFFER_IDX];

    eventKind = buffer[EVENT_KIND_OFFSET];
    suspendPolicy = buffer[SUSPEND_POLICY_OFFSET];
    // The request ID is obtained before parsing because every modifier constructor takes evReqID.
    evReqID = EventDispatcher.eventRequest(packetID, eventKind, suspendPolicy);

    this.dataLength = dataLength;

    // Stays 0 unless parsing or finalizing throws InvalidEventRequestException.
    short errorCode = 0;

      try {
          parseModifiers(buffer);
          EventDispatcher.finalizeEventRequest(evReqID);
        } catch (InvalidEventRequestException ie) {
          errorCode = ie.errorCode;
        }

    Reply reply = new Reply(data, packetID);
    // The reply body is the packet ID, not evReqID.
    reply.putInt(packetID);
    reply.setError(errorCode);

    reply.send();
  }

  public String modifiersString(){
	  // The header count printed below comes from nbModifiers, while the loop walks the array.
	  if( modifiers == null ){
		  return "No modifiers";
	  } else {
		  StringBuilder sb = new StringBuilder() ;
		  sb.append(nbModifiers);
		  sb.append(" modifier(s):");
		  for(int i = 0; i < modifiers.length; ++i){
			  sb.append("\n\t");
			  sb.append(modifiers[i]);
		  }
		  return sb.toString();
	  }
  }

    /**
     * Walks the modifier records in order, because each readModifier call returns the offset of
     * the next record. A failure on one record abandons the rest, and the records before it stay
     * in the array.
     */
    public void parseModifiers(byte[] dataBuf) {
    int offset = NB_MODIFIERS_OFFSET;
    nbModifiers = BitManipulation.getInt(dataBuf, offset, true);
    offset += 4;

    // A zero count leaves modifiers null. A negative count would throw NegativeArraySizeException
    // at the allocation below.
    if(nbModifiers == 0) {
      modifiers = null;
    } else {
      modifiers = new EventModifier[nbModifiers];

      offset = FIRST_MODIFIER_OFFSET;

      for(int numModifier=0; numModifier < nbModifiers; ++numModifier) {
    EventModifier current = null;
    // The kind byte is read signed, so values above 0x7f become negative and fall into the default
    // case.
    int modKind = dataBuf[offset+MOD_KIND_OFFSET];
    ++offset;

    // Holds the reason a modifier is rejected. Whenever it is set, current stays null.
    String error = null;
    // Each case checks the modifier against the event kind. A disallowed pairing or an unknown
    // kind sets error instead of throwing here. For example, a Step modifier (0x0a) on a
    // BREAKPOINT request (kind 2) leaves current null.
    switch(modKind) {
	case 0x01 :
	/* Number of times to trigger */
	current = new CountEventModifier(evReqID,dataBuf, offset);
            break;

	case 0x02 :
            current = new ConditionalEventModifier(evReqID,dataBuf,offset);
            break;

	case 0x03 :
            if(eventKind==9){ // CLASS_UNLOAD
                error="Thread Only Modifier isn't valid for CLASS_UNLOAD event";
            }else{
                current = new ThreadOnlyEventModifier(evReqID,dataBuf, offset);
            }break;

	case 0x04 :
	    switch (eventKind){
		case 6 : // THREAD_START
		case 7 : // THREAD_END
		case 9 : // CLASS_UNLOAD
		    error ="Class Only modifier isn't valid for THREAD_START, THREAD_END and CLASS_UNLOAD";
	    	    break;
		default :
		    current = new ClassOnlyEventModifier(evReqID,dataBuf, offset);
	    }break;

	case 0x05 :
            switch (eventKind){
                case 6 : // THREAD_START
                case 7 : // THREAD_END
                    error="Class Match modifier isn't valid for THREAD_START, and THREAD_END";
                    break;
                default :
		    current = new ClassMatchEventModifier(evReqID,dataBuf, offset);
            }break;

	case 0x06 :
            switch (eventKind){
                case 6 : // THREAD_START
                case 7 : // THREAD_END
                    error="Class Exclude modifier isn't valid for THREAD_START, and THREAD_END";
                    break;
                default :
		    current = new ClassExcludeEventModifier(evReqID,dataBuf, offset);
            }break;

	// LocationOnly is accepted only for kinds 1, 2, 4, 20 and 21.
	case 0x07 :
            switch (eventKind){
                case 1  : // SINGLE_STEP
                case 2  : // BREAKPOINT
                case 20 : // FIELD_ACCESS
                case 21 : // FIELD_MODIFICATION
                case 4  : // EXCEPTION
		    current = new LocationOnlyEventModifier(evReqID,dataBuf, offset);
                    break;
                default :
                    error="LocationOnly modifier is only valid for BREAKPOINTS,FIELD_ACCESS/MODIFICATION, EXCEPTION(_CATCH), and SINGLE_STEP";
            }break;

	case 0x08 :
            switch (eventKind){
                case 4 : // EXCEPTION
                    current = new ExceptionOnlyEventModifier(evReqID,dataBuf, offset);
                    break;
                default :
                    error="ExceptionOnly modifier is only valid for EXCEPTION(_CATCH)";
            }break;

	case 0x09 :
            switch (eventKind){
                case 20 : // FIELD_ACCESS
                case 21 : // FIELD_MODIFICATION
                    current = new FieldOnlyEventModifier(evReqID,dataBuf, offset);
                break;
                default :
                    error="FieldOnly modifier is only valid for FIELD_ACCESS/MODIFICATION";
            }break;

	case 0x0a :
            if (eventKind == 1) { // SINGLE_STEP
                current = new StepEventModifier(evReqID,dataBuf,offset);
            } else{
                error="Step modifier is only valid for SINGLE_STEP";
            }break;

	// InstanceOnly is rejected for kinds 6, 7, 8 and 9 and accepted for every other kind.
	case 0x0b :
            switch (eventKind){
                case 6 : // THREAD_START
                case 7 : // THREAD_END
                case 8 : // CLASS_PREPARE
                case 9 : // CLASS_UNLOAD
                    error="InstanceOnly modifier isn't valid for THREAD_START/END, CLASS_PREPARE/UNLOAD";
                    break;
		default :
		    current = new InstanceOnlyEventModifier(evReqID,dataBuf, offset);
            }
	    break;

	default :
            error="Unknown modifier kind";

    }
      // A rejected modifier is stored as null before the failure surfaces just below.
      modifiers[numModifier] = current;

	// Calling readModifier on a null current throws NullPointerException, which logs the stored
	// reason and turns into error 103. A NullPointerException raised inside readModifier is caught
	// by this same handler and also reported as 103, with error still null.
	try{
	    offset=current.readModifier(); //read the modif & compute the offset to next modif
	}catch(java.lang.NullPointerException e){
	    DebugThread.debug(error);
	    throw new InvalidEventRequestException((short) 103);
	}

    }
    }
  }

  /**
   * Used only by toString. Kinds not listed print as unknown.
   */
  private String eventName(int eventKind) {
    switch(eventKind) {
      case 2 : return "BREAKPOINT";
      case 20 : return "FIELD_ACCESS";
      case 21 : return "FIELD_MODIFICATION";
      case 40 : return "METHOD_ENTRY";
      case 41 : return "METHOD_EXIT";
      case 1 : return "SINGLE_STEP";
      case 4 : return "EXCEPTION";
      case 3 : return "FRAME_POP";
      case 5 : return "USER_DEFINED";
      case 8 : return "CLASS_PREPARE";
      case 9 : return "CLASS_UNLOAD";
      case 10 : return "CLASS_LOAD";
      case 6 : return "THREAD_START";
      case 7 : return "THREAD_END/THREAD_DEATH";
      case 90 : return "VM_INIT/VM_START";
      case 99 : return "VM_DEATH";
      case 100 : return "VM_DISCONNECTED";

      default : return "unknown";
    }
  }

  public String toString() {
    return
      new StringBuffer("Event request [").append("eventKind=").append(eventName(eventKind))
    			    .append("(").append(eventKind).append("), suspendPolicy=")
                        .append(suspendPolicy).append(", nbModifiers=").append(nbModifiers)
    			    .append("] (").append("datalength=").append(dataLength).append(")\n")
			            .append(modifiersString()).toString();
  }
}
