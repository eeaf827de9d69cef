/*
 * Turns ServerGrabSpec into a typed incoming message. loadFromMessage records the message's type
 * for getType, then lets ServerGrabSpec read the fields.
 */
package com.syrorio.sdesktop.server.controller.requests.screenserver;

import com.syrorio.sdesktop.server.controller.ServerGrabSpec;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class ScreenGrabSpecRequest extends ServerGrabSpec implements AbstractTypedSerialisableMessage
{
    int type;

    public ScreenGrabSpecRequest()
    {
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public Message toMessage()
    {
        // Only decoding is supported; serialising always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadFromMessage(Message m)
    {
        this.type = m.getType();

        super.loadFromMessage(m);
    }
}
