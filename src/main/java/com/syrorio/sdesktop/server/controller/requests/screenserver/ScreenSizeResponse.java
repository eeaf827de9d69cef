/*
 * Reports screen bounds and per-screen dimensions. x, y, width, height and screenCount come first,
 * then one nested message per ScreenDimension.
 */
package com.syrorio.sdesktop.server.controller.requests.screenserver;

import com.syrorio.shelp.util.ScreenDimension;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Returns the screen dimension information.
 */
public class ScreenSizeResponse extends TypedSerialisableMessage
{
    public int x;
    public int y;

    public int width;
    public int height;

    public int screenCount;

    public ScreenDimension[] dimensions;

    public ScreenSizeResponse()
    {
        super(196613);
    }

    @Override
    public Message toMessage()
    {
        Message m = super.toMessage();

        m.append(x);
        m.append(y);
        m.append(width);
        m.append(height);
        // screenCount must equal dimensions.length, because the reader uses it to size the array
        // and count nested messages. For example, 2 means two nested messages follow.
        m.append(screenCount);

        // dimensions must be non-null here, even when there are no screens.
        for (ScreenDimension dim : dimensions)
        {
            m.append(dim.toMessage());
        }


        return m;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        x = m.getNextInt();
        y = m.getNextInt();
        width = m.getNextInt();
        height = m.getNextInt();
        screenCount = m.getNextInt();

        // A count of zero yields an empty array and no nested reads.
        dimensions = new ScreenDimension[screenCount];

        for (int i = 0; i < screenCount; i++)
        {
            dimensions[i] = ScreenDimension.fromMessage(m.getNextMessage());
        }
    }

}
