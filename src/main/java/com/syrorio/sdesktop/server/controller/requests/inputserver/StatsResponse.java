/*
 * Returns OS statistics and a raw byte array after the base fields. stats travels as a nested
 * message built by OsStats.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import valriza.message.Message;

import utils.osstats.OsStats;
import utils.osstats.Stats;

public class StatsResponse extends InputServerRTTBundledMessage
{
    public byte[] data;
    public Stats stats;

    public StatsResponse()
    {
    }

    public StatsResponse(int type)
    {
        super(type);
    }

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        message.append(OsStats.toMessage(stats));
        message.append(data);

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        // stats must be read before data, matching the order toMessage appends them.
        stats = OsStats.fromMessage(m.getNextMessage());
        data = m.getNextByteArray();
    }
}
