package com.syrorio.sdesktop.server.controller.requests.screenserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Tells the server that it should or shouldnt constantly send the screen.
 */
public class ScreenContinuousRequest extends TypedSerialisableMessage
{
    public boolean continuousSend;

    @Override
    public Message toMessage()
    {
        Message m = super.toMessage();

        m.append(continuousSend);

        return m;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        // Read by absolute index from position 0.
        continuousSend = m.getAsBoolean(0);
    }
}
