/*
 * Decodes the fixed layout of a class-level method invocation request for the shared logic in
 * InvokeMethodRequestManager. The layout puts the class ID at byte 0, the thread ID at 4, the
 * method ID at 12, the argument count at 16 and the arguments from 20. toString resolves the class
 * and method IDs into readable names.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.militsa.tools.BitManipulation;

public class ClassInvokeMethodRequestManager extends InvokeMethodRequestManager {

    private static final int classIDOffset      = 0 ;
    private static final int threadIDOffset     = 4 ;
    private static final int methodIDOffset     = 12;
    private static final int noArgumentsOffset  = 16;
    private static final int argumentsOffset    = 20;

    /**
     * A class-level invocation has no receiver, so the object ID is always 0.
     */
    public int  getObjectID(byte[] buf) {
        return 0;
    }

    public int  getThreadID(byte[] buf){
        return BitManipulation.getInt(buf,threadIDOffset,true);
    }

    public int  getClassID(byte[] buf) {
        // Wire class IDs are one above internal type IDs, so a wire ID of 1 maps to type 0.
        return BitManipulation.getInt(buf,classIDOffset,true) - 1;
    }

    public int  getMethodID(byte[] buf){
        return BitManipulation.getInt(buf,methodIDOffset ,true    );
    }

    public int  getNbArguments(byte[] buf){
        return BitManipulation.getInt(buf,noArgumentsOffset ,true );
    }

    public int  getArgumentsOffset(){
        return argumentsOffset;
    }

    public ClassInvokeMethodRequestManager(RequestMediator rm){
        super(rm);
    }

    public String toString(){
        byte[] buf = EventAndRequestState.getMethodSignature(classID,methodID);
        String sign = new String(buf,0,buf.length);
        buf = EventAndRequestState.getMethodName(classID,methodID);
        String name = new String(buf,0,buf.length);
        buf = EventAndRequestState.getTypeSignatureByTypeID(classID);
        // Drops the first and last byte of the type signature before joining it with the method
        // name and signature.
        String typeName = new String(buf,1,buf.length -2);
        return super.toString() + typeName +"."+name+sign;
    }
}
