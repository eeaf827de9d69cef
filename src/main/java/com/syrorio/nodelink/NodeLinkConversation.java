/*
 * Holds an int key with its 4-byte encoding and decimal string form, both derived once at
 * construction.
 */
package com.syrorio.nodelink;

import utils.stream.ByteArrayUtils;

public class NodeLinkConversation {
  final int    key;
  byte[] data;
  final int    length;
  final String OBJKEY;
  
  public NodeLinkConversation(int key) {
    this(key,true);
  }
  public NodeLinkConversation(int key,boolean precomputeBytes){
    this.key = key;
    // Without precomputeBytes, data stays null though length is still 4.
    if(precomputeBytes) {
      data = new byte[4];
      ByteArrayUtils.writeInt(data,0,key);
    }
    length = 4;
    OBJKEY = Integer.toString(key);
  }
  
  public String toString() {
    return Integer.toString(key);
  }
}
