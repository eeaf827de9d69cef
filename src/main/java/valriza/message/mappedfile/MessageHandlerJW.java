package valriza.message.mappedfile;

import valriza.message.Message;

/** Receives the messages arriving on an MFMessageHandlerJW channel */
public interface MessageHandlerJW {
  public void handleMessage(Message m);
  /** the channel has closed; no more messages will arrive */
  public void closed();
}
