package com.syrorio.sdesktop.server.controller.requests.screenserver;

import java.awt.Rectangle;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Tells the server to send the screen in the form of multiple 
 * small pngs, containing areas that have changed, in the form
 * of a java.util.ArrayList<PngAndCoordinates>
 */
public class ScreenAsPngsRequest extends TypedSerialisableMessage
{
    public boolean largeFiltering;
    /**
     * Optional; when null, only the filtering flag is written.
     */
    public Rectangle requestedArea;

    @Override
    public Message toMessage()
    {
        Message m = super.toMessage();

        m.append(largeFiltering);

        if (requestedArea != null)
        {
            m.append(requestedArea.x);
            m.append(requestedArea.y);
            m.append(requestedArea.width);
            m.append(requestedArea.height);
        }

        return m;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        // Read by absolute index, so position 0 must be the flag.
        largeFiltering = m.getAsBoolean(0);

        // More than one element means the four area values were sent at indexes 1 to 4.
        if (m.length() > 1)
        {
            requestedArea = new Rectangle(m.getAsInt(1), m.getAsInt(2), m.getAsInt(3), m.getAsInt(4));
        }
    }
}
