package com.syrorio.sdesktop.server.controller.screenserver.json;

import java.awt.Point;
import java.awt.Rectangle;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenServerPointerLocation extends TypedSerialisableMessage
  {
  protected int x;
  protected int y;

  /**
   * Changes the fields of the given Point when requestedArea is not null.
   */
  public ScreenServerPointerLocation(int type, Rectangle requestedArea, Point p)
    {
    super(type);

    // Makes the point relative to the area, e.g. point (500,300) in area at (100,50) becomes
    // (400,250).
    if (requestedArea != null)
      {
      // this is a point relative to the requested area, so adjust for requested area as well
      p.x -= requestedArea.x;
      p.y -= requestedArea.y;
      }

    this.x = p.x;
    this.y = p.y;
    }

  @Override
  public Message toMessage()
    {
    Message m = super.toMessage();
    m.append(this.x);
    m.append(this.y);
    return m;
    }

  }
