package valriza.message.mappedfile;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.stream.MappedChannel;

/**
 * Sends and receives Messages over a MappedChannel; each message is one block. A reader thread
 * hands incoming messages to the handler, and calls closed() once when the channel ends.
 * println and printStackTrace echo locally and send the text as a log message, which the other
 * side prints instead of handing on.
 */
public class MFMessageHandlerJW {
  /** type of the text messages sent by println and printStackTrace */
  public static final int MSG_LOG = 0x7FFFF001;

  private final MappedChannel channel;
  private final MessageHandlerJW handler;
  private volatile boolean closed = false;
  private boolean channelClosed = false;

  public MFMessageHandlerJW(MappedChannel channel, MessageHandlerJW handler) {
    this.channel = channel;
    this.handler = handler;
    Thread t = new Thread("MFMessageHandlerJW-reader") {
      @Override
      public void run() { readLoop(); }
    };
    t.setDaemon(true);
    t.start();
  }

  private void readLoop() {
    try {
      while (!closed) {
        Message m = MessageUtils.bytesToMessage(channel.readBlock());
        if (m.getType() == MSG_LOG) {
          System.out.println("[MFMessageHandlerJW] remote: " + m.getAsString(0));
        } else {
          handler.handleMessage(m);
        }
      }
    } catch (Throwable t) {
      if (!closed) System.out.println("[MFMessageHandlerJW] Channel ended: " + t);
    }
    closed = true;
    handler.closed();
  }

  public void sendMessage(Message m) {
    if (closed) return;
    try {
      synchronized (channel) {
        channel.writeBlock(MessageUtils.messageToBytes(m));
      }
    } catch (IOException x) {
      System.out.println("[MFMessageHandlerJW] Unable to send message: " + x);
    }
  }

  public void println(String s) {
    System.out.println(s);
    Message m = new Message(MSG_LOG);
    m.append(s);
    sendMessage(m);
  }

  public void printStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    println(sw.toString());
  }

  public void close() {
    closed = true;
    synchronized (this) {
      if (channelClosed) return;
      channelClosed = true;
    }
    channel.close();
  }
}
