/*
 * Answers every incoming message with the same fixed-type reply and pauses a second after each,
 * until the server is marked dead. handleMessage does nothing, because all handling happens in the
 * read loop.
 */
package com.syrorio.sdesktop.server.controller;

import java.io.IOException;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class PermissionDeniedServer<T> extends AbstractServer<T>
  {
    
    public PermissionDeniedServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout)
      {
      super("PermissionDeniedServer", min, mout, controller, i);
      }

    public void runServer() throws IOException
      {
      while (isDead()==false)
          {
          // A read failure is not caught, so it ends the loop through the declared IOException.
          lastMessage = min.read();
          mout.write(new TypedSerialisableMessage(-437977088));
          try {sleep(1000);} catch (Throwable t) {}
          }
      }

    protected void handleMessage(AbstractTypedSerialisableMessage request)
      {
      //NOP
      }
    
  }
