/*
 * Carries one screen chunk in a message: its x and y position and its image bytes as a Base64
 * string. The constructor encodes the bytes. toMessage writes x, y and the image after the fields
 * of the parent class, and loadFromMessage reads them back in that same order, so any new field
 * must be added to both at the same position.
 */
package com.syrorio.sdesktop.server.controller.screenserver.json;

import com.syrorio.CentralDebugging;

import java.util.Base64;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenAsPng extends TypedSerialisableMessage
  {
  public int x;
  public int y;

  /** Base64 encoded image data */
  public String img;

  public ScreenAsPng()
    {

    }

  public ScreenAsPng(int type, int chunk_x, int chunk_y, byte[] png_data)
    {
    super(type);
    CentralDebugging.timerStart("Base 64");
    try
      {
      // The encoding is timed under "Base 64"; the finally block stops the timer even if encoding
      // throws.
      this.img = Base64.getEncoder().encodeToString(png_data);
      }
    finally
      {
      CentralDebugging.timerStop("Base 64");
      }
    this.x = chunk_x;
    this.y = chunk_y;
    }

  @Override
  public Message toMessage()
    {
    Message m = super.toMessage();
    m.append(x);
    m.append(y);
    m.append(this.img);
    return m;
    }

  @Override
  public void loadFromMessage(final Message m)
    {
    super.loadFromMessage(m);
    this.x = m.getNextInt();
    this.y = m.getNextInt();
    this.img = m.getNextString();
    }

  }
