/*
 * Bundles several input requests into one message. toMessage nests each request's own message
 * after the base fields. loadFromMessage turns every remaining nested message back into a request
 * through ServerRequestHandler.deserialise and keeps their order.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;

import java.util.ArrayList;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class InputBatchRequest extends InputServerRTTBundledMessage
{
    public ArrayList<AbstractTypedSerialisableMessage> requests = new ArrayList<>();

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        for (AbstractTypedSerialisableMessage req : requests)
        {
            message.append(req.toMessage());
        }

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        // Every item left after the base fields is taken as a nested request. A batch with none
        // yields an empty list.
        while (m.hasNext())
        {
            requests.add(ServerRequestHandler.deserialise(m.getNextMessage()));
        }
    }
}
