package com.syrorio.sdesktop.server.controller.requests.inputserver;

import java.awt.Point;

import valriza.message.Message;

/**
 * Simulates a mouse click at the specified point 
 * using robot.mouse(..) commands. Mouse button 
 * may be specified using Robot.BUTTON_* constants. 
 * Optionally accepts keyboard modifiers to 
 * run in combination with the mouse (i.e. 
 * ctrl+shift, etc). See robot.key(..) 
 * for constants.
 */
public class MouseClickRequest extends InputServerRTTBundledMessage
{
    public Point point;
    public int button;
    public int modifiers;

    /**
     * This value is expected to be the same
     * as button. It is used by the Robot
     * on remote systems where awt needs
     * BUTTON1_MASK etc instead of BUTTON1,
     * etc
     */
    public int nativebutton;

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        button = m.getNextInt();
        modifiers = m.getNextInt();

        nativebutton = m.getNextInt();

        if (m.hasNext())
        {
            // The coordinates are optional; both are present or neither.
            point = new Point(m.getNextInt(), m.getNextInt());
        }
        else
        {
            // A null point means no position was sent.
            point = null;
        }
    }

    @Override
    public Message toMessage()
    {
        Message m = super.toMessage();

        m.append(button);
        m.append(modifiers);

        m.append(nativebutton);

        // When point is null, nothing is written, and the reader then sees no further elements and
        // sets point to null.
        if (point != null)
        {
            m.append(point.x);
            m.append(point.y);
        }

        return m;
    }
}
