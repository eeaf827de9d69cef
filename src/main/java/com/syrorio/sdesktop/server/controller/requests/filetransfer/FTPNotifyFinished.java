package com.syrorio.sdesktop.server.controller.requests.filetransfer;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * This request is generated from a client to the server
 * informing the server of the progress of a file recieving 
 * job (where jobID uniquely identifies the job)
 */
public class FTPNotifyFinished extends TypedSerialisableMessage
{
    /**
     * Identifies the file receiving job this notification refers to.
     */
    public int jobID;

    public FTPNotifyFinished()
    {
    }

    public FTPNotifyFinished(int type, int jobID)
    {
        super(type);
        this.jobID = jobID;
    }

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();
        
        message.append(jobID);

        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        // Read in the same position it was appended by toMessage, straight after the parent's
        // fields.
        this.jobID = m.getNextInt();
    }
}
