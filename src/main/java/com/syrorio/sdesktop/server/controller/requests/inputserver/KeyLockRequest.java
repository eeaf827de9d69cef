/*
 * Carries a lock key's keycode and its on/off state after the base fields. keycode goes before the
 * flag both when writing and when reading, so the two orders must match.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import valriza.message.Message;

public class KeyLockRequest extends InputServerRTTBundledMessage
{
    public boolean on;
    public int keycode;

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        message.append(keycode);
        message.append(on);

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        keycode = m.getNextInt();
        on = m.getNextBoolean();

    }

}
