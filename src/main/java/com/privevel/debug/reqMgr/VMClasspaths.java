/*
 * Sends the base directory, class path and boot class path of the JVM running this code, read from
 * system properties. Each path is split on the path separator into a counted list of strings.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class VMClasspaths extends RequestManager {

  public VMClasspaths(RequestMediator mediator){
    super(mediator);
  }

  public void manageRequest(int requestCode, int dataLength, byte[][] buffers){

    String bootpath = System.getProperty("sun.boot.class.path");
    String classpath = System.getProperty("java.class.path");
    String basedir = System.getProperty("user.dir");
    char pathsep = System.getProperty("path.separator").charAt(0);

    Reply r = new Reply( buffers,requestCode);


    if (basedir != null){
      r.putString(basedir);
    }else{
      // With no user.dir, a zero int is written in place of the string.
      r.putInt(0);
    }

    // we don't know yet the number, but we leave room for it
    int nbPathElt = r.getOffset();
    // setInt later writes nb at the saved offset, so the count ends up before the elements written
    // after it.
    r.skip(4);

    // now we put the classpath
    int nb = 0;
    if (classpath != null){
      int begin=0, end=0;
      // dataLength is reused as the string length. Each pass takes the text up to the next
      // separator or the end: "a.jar:b" with ':' yields "a.jar" then "b", nb 2. An empty path
      // yields one empty element, and a null path gives count 0.
      for (end = -1, begin = 0, dataLength = classpath.length();
           end < dataLength;) {
        begin = end + 1;
        end = classpath.indexOf(pathsep, begin);
        if (end == -1)
          end = dataLength;
        String elt = classpath.substring(begin,end);
        r.putString(elt);
        nb ++;
      }
    }
    r.setInt(nb, nbPathElt);


    // now we go for the bootClasspath
    nbPathElt = r.getOffset();
    r.skip(4);
    nb=0;

    if (bootpath != null){
      for(int end=-1, begin = 0, bootpathLength = bootpath.length();
          end < bootpathLength;) {
        begin = end + 1;
        end = bootpath.indexOf(pathsep, begin);
        if (end == -1)
          end = bootpathLength;
        String elt = bootpath.substring(begin,end);
        r.putString(elt);
        nb ++;
      }
    }


    r.setInt(nb,nbPathElt);
    r.send();
  }
}
