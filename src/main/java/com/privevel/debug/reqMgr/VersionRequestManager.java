/*
 * Replies with a fixed description, the integers 1 and 4, and the Java version and VM name of the
 * JVM running this code.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class VersionRequestManager extends RequestManager {

	private static final String DESCRIPTION = "The wonderful IST virtual machine";
	/**
	 * Read once when the class is initialized, so later property changes are not reflected.
	 */
	private static final String VM_VERSION = System.getProperty( "java.version" );
	private static final String VM_NAME =System.getProperty( "java.vm.name" );

  public VersionRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){
    Reply r = new Reply( buffers,requestCode);
    r.putString(DESCRIPTION);
    // The reply layout is description, 1, 4, version, name; changing the order moves every later
    // field.
    r.putInt(1);
		r.putInt(4);
    r.putString(VM_VERSION); 
    r.putString(VM_NAME);
    r.send();
  }

  public String toString(){
    return super.toString()+
	    "version"+VM_VERSION+" named "+VM_NAME+" described by "+DESCRIPTION+")";
  }
}
