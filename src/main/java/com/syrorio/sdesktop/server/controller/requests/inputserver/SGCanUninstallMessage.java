/*
 * Reply pairing a message type with a yes/no uninstall answer. It has no loading method, so it is
 * only serialised.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import valriza.message.Message;

import utils.transaction.messages.AbstractSerialisableWriteOnlyMessage;

/**
 * Reply telling whether SG can be uninstalled.
 */
public class SGCanUninstallMessage implements AbstractSerialisableWriteOnlyMessage
{
    int type;
    boolean canUninstallSG;

    public SGCanUninstallMessage()
    {
    }

    public SGCanUninstallMessage(int type, boolean canUninstallSG)
    {
        this.type = type;
        this.canUninstallSG = canUninstallSG;
    }

    @Override
    public Message toMessage()
    {
        // The message holds just the type and the flag.
        return new Message(type, canUninstallSG);
    }
}
