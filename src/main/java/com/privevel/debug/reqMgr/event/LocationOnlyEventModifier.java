/*
 * Limits request evReqID to one code location. The location is parsed from the buffer in the
 * constructor, so readModifier only registers it and advances the offset by Location.SIZE.
 */
package com.privevel.debug.reqMgr.event;

import jdwp.Location;

public class LocationOnlyEventModifier extends EventModifier {
    private final Location location;

    public LocationOnlyEventModifier(int eventID, byte[] dataBuf, int offset) {
        super(eventID, dataBuf, offset);
        location = new Location(dataBuf, offset);
    }

    public int readModifier() {
        short errorCode = EventDispatcher.addLocationOnlyModifier(evReqID, location.typeTag, location.classID,
                location.realMethodClassID, location.methodID, location.index);
        if (errorCode != 0) {
            throw new InvalidEventRequestException(errorCode);
        }
        // The next modifier starts right after the fixed-size location.
        return offset+Location.SIZE;
    }

    public String toString() {
        return new StringBuffer("LocationOnly modifier - location=").append(location).toString();
    }
}
