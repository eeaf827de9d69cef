/*
 * Reads and discards incoming messages until the server is marked dead, so incoming traffic is
 * consumed without being acted on. Messages can still be sent out through send.
 */
package com.syrorio.sdesktop.server.controller;

import java.io.IOException;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class NullServer<T> extends AbstractServer<T>
  {

    public NullServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout)
      {
      super("NullServer", min, mout, controller, i);
      
      start();
      }

    public void runServer()
      {
      // Each message read is kept only in lastMessage. After a failed read the loop waits a second
      // instead of 100 ms, and the outer catch swallows anything the sleeps throw so the loop
      // keeps going.
      while (isDead()==false)
        try
          {
          try
            {
              lastMessage = min.read();
              sleep(100);
            }
          catch (Throwable tt)
            {
            sleep(1000);
            }
          }
        catch (Throwable e)
          {
          }
      }

    @Override
    protected void handleMessage(AbstractTypedSerialisableMessage request)
      {
      }
    
    public void send(TypedSerialisableMessage typedSerialisableMessage) throws IOException
      {
      // Flushed at once so the message goes out without waiting for later writes.
      this.mout.write(typedSerialisableMessage);
      this.mout.flush();
      }
    
  }
