package com.syrorio.monitoring;

import java.util.ArrayList;

import valriza.message.Message;

import utils.progtools.threads.ThreadUtils;

/**
 * Buffers messages from its DataCollection until a caller drains them with getStatsMessages,
 * instead of sending them itself.
 */
public class MachineInfoStatsProvider implements DataCollection.DataCollectionHandler
{
    private DataCollection dataCollector;

    private final ArrayList<Message> messageList = new ArrayList<>();

    private final Object LOCK = new Object();
    private boolean die;

    public MachineInfoStatsProvider()
    {
        System.out.println("[MachineInfoStatsProvider] Initialising...");
        dataCollector = new DataCollection(null, this, true, true);

        ThreadUtils.runInThread("MachineInfoStatsProviderLauncher", true, () ->
        {
            System.out.println("[MachineInfoStatsProvider] Launching...");
            dataCollector.sendAll();
            dataCollector.sendDetailsIndefinite();
            
            // Checking die under LOCK means die() and start() cannot interleave, so a terminated
            // collector is never started afterwards.
            synchronized(LOCK)
            {
                if(die)
                {
                    System.out.println("[MachineInfoStatsProvider] About to start, but termination requested first.");
                    return;
                }
                
                System.out.println("[MachineInfoStatsProvider] Starting now...");
                dataCollector.start();
            }
        });
    }

    @Override
    public void broadcast(Message m)
    {
        synchronized(messageList)
        {
            messageList.add(m);
        }
    }
    
    public Message[] getStatsMessages()
    {
        // Requests fresh details before draining so they can land in this batch.
        dataCollector.sendDetails();
        
        Message[] messages;
        synchronized(messageList)
        {
            // Copy and clear happen under one lock, so each message is returned exactly once even
            // while broadcast runs concurrently.
            messages = messageList.toArray(new Message[0]);            
            messageList.clear();
        }
        
        return messages;
    }

    @Override
    public boolean sendScreenshots()
    {
        return true;
    }

    public void die()
    {
        synchronized(LOCK)
        {
            System.out.println("[MachineInfoStatsProvider] Terminate");
            die = true;
            dataCollector.die();
        }
    }
}
