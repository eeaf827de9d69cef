/*
 * Echo message for round-trip timing, with two shapes after the timestamp: a flag form with
 * sendBackBuckets and then the optional clearRemoteRtts and centralTime, or a bucket form with
 * compressed processTimeBuckets and screenSizeBuckets. Null fields are skipped on write, and the
 * reader checks hasNext before each trailing field, so fields left off the end stay null.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.sdesktop.ArrayToMessage;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRttEchoAsync extends TypedSerialisableMessage
{
	public long timestamp;
	public Boolean sendBackBuckets;
	public Boolean clearRemoteRtts;
	public Long centralTime;
	public long[] processTimeBuckets;
	public long[] screenSizeBuckets;



	public CommandRttEchoAsync() { }

	/**
	 * Takes the type from the given message and then parses its fields into this object.
	 */
	public CommandRttEchoAsync(Message rtt)
	{
		super(rtt.getType());
		this.loadFromMessage(rtt);
	}

	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(timestamp);
		if (sendBackBuckets != null)
		{
			m.append(sendBackBuckets);
		}
		if (clearRemoteRtts != null)
		{
			m.append(clearRemoteRtts);
		}
		if (centralTime != null)
		{
			m.append(centralTime);
		}
		if (processTimeBuckets != null)
		{
			// ArrayToMessage packs the long array into one compressed byte-array field, which
			// fromCompressed turns back into longs on read.
			m.append(ArrayToMessage.toCompressed(processTimeBuckets));
		}
		if (screenSizeBuckets != null)
		{
			m.append(ArrayToMessage.toCompressed(screenSizeBuckets));
		}
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		timestamp = m.getNextLong();
		// The type of the second field tells the flag form apart from the bucket form
		if (m.getType(1) == Message.TYPE_BOOLEAN)
		{
			sendBackBuckets = m.getNextBoolean();
			if (m.hasNext())
			{
				clearRemoteRtts = m.getNextBoolean();
			}
			if (m.hasNext())
			{
				centralTime = m.getNextLong();
			}
		}
		else
		{
			if (m.hasNext())
			{
				processTimeBuckets = ArrayToMessage.fromCompressed(m.getNextByteArray());
			}
			if (m.hasNext())
			{
				screenSizeBuckets = ArrayToMessage.fromCompressed(m.getNextByteArray());
			}
		}
	}
}
