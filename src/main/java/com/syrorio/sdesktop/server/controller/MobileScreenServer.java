/*
 * Receives messages from a mobile session's transaction stream and passes screen-grab
 * specifications to the MobileCustomerSession it was built with; any other message type is only
 * logged. The constructor stores the session and then starts the server.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenGrabSpecRequest;
import com.syrorio.shelp.proxy.mobile.MobileCustomerSession;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class MobileScreenServer<T> extends AbstractServer<T>
{
  final MobileCustomerSession mobSession; 


  public MobileScreenServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout, MobileCustomerSession mobSession)
  {
    super("MobileScreenServer", min, mout, controller, i);
    this.mobSession = mobSession;
    
    // Started only after mobSession is assigned, so message handling can rely on the session
    // field.
    start();
  }
  
  @Override
  protected void handleMessage(AbstractTypedSerialisableMessage m)
    {

      final int type = m.getType();
      // Only this type is treated as a grab spec, and the cast below relies on that check.
      if (type == 196609)
        {
        System.out.println("[MobileScreenServer] Received grab spec: "+m);
        mobSession.receivedGrabSpec((ScreenGrabSpecRequest)m);
        }
      else
        System.out.println("[MobileScreenServer] Unhandled message: "+m);
        
    }

}
