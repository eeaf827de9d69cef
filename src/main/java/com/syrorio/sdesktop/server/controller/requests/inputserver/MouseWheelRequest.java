/*
 * Carries a single wheel amount as an int after the base fields. It is written and read at the
 * same position.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import valriza.message.Message;

public class MouseWheelRequest extends InputServerRTTBundledMessage
{
    public int amount;

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        message.append(amount);

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        amount = m.getNextInt();
    }
}
