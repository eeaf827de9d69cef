/*
 * Carries a pointer position as x then y after the base fields.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import java.awt.Point;

import valriza.message.Message;

public class MouseMoveRequest extends InputServerRTTBundledMessage
{
    public Point point;

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        // point must be set here, since its coordinates are read directly with no null check.
        message.append(point.x);
        message.append(point.y);

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        point = new Point(m.getNextInt(), m.getNextInt());
    }
}
