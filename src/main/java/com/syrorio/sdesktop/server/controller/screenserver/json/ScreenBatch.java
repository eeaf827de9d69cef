/*
 * Groups several ScreenAsPng chunks into one message under a fixed type, nesting each chunk as its
 * own message.
 */
package com.syrorio.sdesktop.server.controller.screenserver.json;

import java.util.ArrayList;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenBatch extends TypedSerialisableMessage
  {
  /** The contained messages... */
  public ArrayList<ScreenAsPng> messages;

  public ScreenBatch()
    {
    super(196617);
    }

  @Override
  public Message toMessage()
    {
    Message m = super.toMessage();
    // A null list writes no nested messages.
    if (this.messages != null)
      for (ScreenAsPng png : this.messages)
        m.append(png.toMessage());
    return m;
    }

  @Override
  public void loadFromMessage(final Message m)
    {
    super.loadFromMessage(m);
    for (int i = 0; i < m.length(); i++)
      {
      // Each nested message is decoded into a new ScreenAsPng. The list is created only when the
      // first one is added, so it stays null if the loop adds nothing.
      ScreenAsPng png = new ScreenAsPng();
      png.loadFromMessage(m.getNextMessage());
      if (this.messages == null)
        this.messages = new ArrayList<>();
      this.messages.add(png);
      }
    }

  }
