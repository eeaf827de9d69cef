/*
 * Message carrying either a join request or its reply. The serialised form is the base fields,
 * followed by the join UUID and the requestor only when joinUUID is set.
 */
package com.syrorio.sdesktop.client.controller.types;

import com.syrorio.shelp.proxy.config.BasicTechUser;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class DuplicateConnectionRequest extends TypedSerialisableMessage {

    /** UUID identifying join request. If set to null, this is a reply. */
    public String joinUUID;
    
    /** User requesting join (only serialised together with joinUUID) */
    public BasicTechUser requestor;

    public boolean isJoinRequest() {
        return joinUUID != null;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        // requestor must be non-null whenever joinUUID is set, since both are written together.
        if (joinUUID != null) {
            m.append(joinUUID);
            m.append(requestor.toMessage());
        }
        return m;
    }

    @Override
    public void loadFromMessage(Message m) {
        super.loadFromMessage(m);

        // Any data after the base fields is read as a request; a reply ends after them and leaves
        // both fields null.
        if (m.hasNext()) {
            joinUUID = m.getNextString();
            requestor = BasicTechUser.fromMessage(m.getNextMessage());
        }
    }

    @Override
    public String toString() {
        return requestor + " [request: " + joinUUID +"]";
    }


}
