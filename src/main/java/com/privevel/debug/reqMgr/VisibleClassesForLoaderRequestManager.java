package com.privevel.debug.reqMgr;

public class VisibleClassesForLoaderRequestManager extends RequestManager {

  private int loaderId;

  public VisibleClassesForLoaderRequestManager(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int reqID, int dataLength, byte[][] bufs){
  }

  public String toString(){
    return super.toString()+"in loader "+loaderId;
  }
}
