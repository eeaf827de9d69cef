/*
 * Base for input messages that may carry an RTT echo command. On loading, a nested message of the
 * expected type returned by peek is popped and kept in rtt before the ordinary fields are read.
 * toMessage is inherited, so rtt is not written here.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRttEchoAsync;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class InputServerRTTBundledMessage extends TypedSerialisableMessage
{
    public CommandRttEchoAsync rtt;

    public InputServerRTTBundledMessage()
    {
    }

    public InputServerRTTBundledMessage(int type)
    {
        super(type);
    }

    @Override
    public void loadFromMessage(Message m)
    {
        if (m.length() > 0)
        {
            //may have rtt stuff on it
            Object lastObject = m.peek();

            if (lastObject instanceof Message)
            {
                Message rtt = (Message) lastObject;

                // Only a nested message with this type becomes the echo. Anything else stays in
                // place and is read as an ordinary field.
                if (rtt.getType() == -1061158791)
                {
                    m.pop();
                    this.rtt = new CommandRttEchoAsync(rtt);
                }
            }

            //must reset the index as injecting the rtt
            //will mess it up
            m.resetIndex();
        }

        // Subclasses call this first, so their sequential reads start after the reset index.
        super.loadFromMessage(m);
    }

}
