/*
 * Hands this server's reader and writer to a PortRedirector, which carries the tunnelled port
 * traffic. The server has no read loop of its own and ignores handleMessage. Cleanup removes any
 * redirections.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.util.PortRedirector;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.progtools.threads.ThreadManager;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * Uses the port redirect utility to tunnel ports over this server's message streams.
 */
public class PortRedirectServer extends AbstractServer<Message>
  {
  /**
   * Stays null if construction failed; cleanup then has nothing to remove.
   */
  PortRedirector redir;
  
  @Override
  protected void cleanup()
    {
    if (this.redir != null)
      this.redir.removeAllRedirection();
    }
  
    

  public PortRedirectServer(SDesktopServerInstance<Message> i, SDesktopServerController controller, MessageReader min, MessageWriter mout, ThreadManager threadManager)
    {
    super("PortRedirectServer", min, mout, controller, i);
    try
      {
      this.redir = new PortRedirector( (MessageReader) this.min, (MessageWriter) this.mout, threadManager);
      }
    catch (Throwable t)
      {
      System.out.println("[PortRedirectServer] [ERROR] Unable to initialise port redirect server");
      t.printStackTrace();
      }
    }

    /**
     * Left empty so that this server does no reading of its own on the streams given to the
     * redirector.
     */
    protected void runServer(){}

    protected void handleMessage(AbstractTypedSerialisableMessage request)
      {
      //NOP
      }
  }
