package com.syrorio.nodelink;

/**
 * Callbacks for link state; down may recover, dead is final.
 */
public interface NodeLinkStatusListener {
  
  /**
   * Link is down, but not dead
   */
  public void linkDown(NodeLink node,Throwable t);
  public void linkOK(  NodeLink node                );
  public void linkDead(NodeLink node,String message);
  
}
