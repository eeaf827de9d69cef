/*
 * Carries a machine's session details (title, host, user, OS name and addresses) and serialises
 * them after the typed header that the superclass writes.
 */
package utils.osstats.types;

import java.util.ArrayList;
import java.util.List;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class SessionInfo extends TypedSerialisableMessage {

  public String machineTitle;
  public String hostname;
  public String username;
  public String osNameWithBitness = "Unknown";
  public String wanip;
  public String[] localip = new String[0];

  public SessionInfo(int type) {
    super(type);
  }

  public SessionInfo() {

  }

  @Override
  public Message toMessage() {
    // The superclass part goes first; loadFromMessage reads back in this same order, so the two
    // field sequences must stay matched.
    Message m = super.toMessage();
    m.append(machineTitle);
    m.append(hostname);
    m.append(username);
    m.append(osNameWithBitness);
    // Local addresses are written as a count followed by that many strings; an empty array writes
    // only 0.
    m.append(localip.length);
    for (String s : localip) {
      m.append(s);
    }
    m.append(wanip);
    return m;
  }

  @Override
  public void loadFromMessage(Message m) {
    super.loadFromMessage(m);
    machineTitle = m.getNextString();
    hostname = m.getNextString();
    username = m.getNextString();
    osNameWithBitness = m.getNextString();
    int count = m.getNextInt();
    List<String> addresses = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      addresses.add(m.getNextString());
    }
    // The array is rebuilt with exactly the count read, so a count of 0 gives an empty array, not
    // null.
    localip = addresses.toArray(new String[0]);
    wanip = m.getNextString();
  }
}
