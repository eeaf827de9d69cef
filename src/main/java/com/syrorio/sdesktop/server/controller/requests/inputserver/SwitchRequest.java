/*
 * Carries one on/off flag after the base fields. The numlock and wiggle requests reuse this layout
 * unchanged.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import valriza.message.Message;

/**
 * Request containing a boolean, on or off.
 */
public class SwitchRequest extends InputServerRTTBundledMessage
{
    public boolean on;

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        message.append(on);

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        on = m.getNextBoolean();
    }
}
