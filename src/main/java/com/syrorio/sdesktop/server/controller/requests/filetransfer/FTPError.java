/*
 * Error report that adds the error text after the type and job ID.
 */
package com.syrorio.sdesktop.server.controller.requests.filetransfer;

import valriza.message.Message;

public class FTPError extends FTPNotifyFinished
{
    public String error;

    public FTPError()
    {
    }

    public FTPError(int type, int jobID, String error)
    {
        super(type, jobID);
        this.error = error;
    }

    @Override
    public Message toMessage()
    {
        Message message = super.toMessage();

        message.append(error);
        
        return message;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);

        // The error text is read only after the parent has consumed the job ID, matching the order
        // toMessage appends them.
        error = m.getNextString();
    }
}
