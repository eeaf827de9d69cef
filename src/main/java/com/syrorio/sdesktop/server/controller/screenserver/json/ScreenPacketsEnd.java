/*
 * Writes the x field after the parent's fields, and writes y only when minimal encoding is turned
 * off.
 */
package com.syrorio.sdesktop.server.controller.screenserver.json;

import com.syrorio.CentralDebugging;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenPacketsEnd extends TypedSerialisableMessage
  {
  int x, y;

  @Override
  public Message toMessage()
    {
    Message m = super.toMessage();
    m.append(x);
    if (!CentralDebugging.SCR_USE_MINIMAL_ENCODING)
      m.append(y);
    return m;
    }

  }
