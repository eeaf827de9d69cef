/*
 * Chat message exchanged in a session, coming from a customer, a technician or web chat. toMessage
 * writes the text, hostname, customer name, optional technician details and source index in a
 * fixed order, and loadFromMessage reads them back in that same order, so the two must change
 * together.
 */
package com.syrorio.sdesktop.client.controller.types;

import com.syrorio.shelp.proxy.config.BasicTechUser;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class SessionChatMessage extends TypedSerialisableMessage {

    public enum ChatSource {
        WEB_BASED_CHAT(1),
        TECHNICIAN(2),
        CUSTOMER(3);

        private final int index;
        ChatSource(int index) { this.index = index; }

        /**
         * Linear search on the wire index; an unknown index gives null rather than an exception.
         */
        public static ChatSource fromIndex(int index) {
            for (ChatSource source : ChatSource.values()) {
                if (source.index == index) {
                    return source;
                }
            }
            return null;
        }
    }

    public String message;
    public String hostname;
    public String customerName;
    public BasicTechUser technicianDetails;
    public ChatSource chatSource;

    /**
     * Empty constructor, filled afterwards by loadFromMessage.
     */
    public SessionChatMessage() { }

    /**
     * Customer-side constructor: the source is fixed to CUSTOMER and technician details stay null.
     */
    public SessionChatMessage(int type, String message, String customerName) {
        super(type);
        this.message = message;
        this.customerName = customerName;
        this.chatSource = ChatSource.CUSTOMER;
    }

    /**
     * Decided by technicianDetails, not by chatSource.
     */
    public boolean isTechnicianMessage() {
        return (technicianDetails != null);
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(message);
        m.append(hostname);
        m.append(customerName);

        // A null placeholder keeps the field order, so the reader gets null and skips the
        // technician details.
        if (technicianDetails == null) {
            m.append((Message) null);
        } else {
            m.append(technicianDetails.toMessage());
        }

        // chatSource must be set before sending; it is written as its numeric index, for example 2
        // for TECHNICIAN.
        m.append(chatSource.index);

        return m;
    }

    @Override
    public void loadFromMessage(Message m) {
        super.loadFromMessage(m);

        message = m.getNextString();
        hostname = m.getNextString();
        customerName = m.getNextString();

        Message mm = m.getNextMessage();
        if (mm != null) {
            technicianDetails = BasicTechUser.fromMessage(mm);
        }

        chatSource = ChatSource.fromIndex(m.getNextInt());
    }

    public String getMessage() {
        return message;
    }

    public BasicTechUser getTechnicianDetails() {
        return this.technicianDetails;
    }

    /**
     * Prefers the customer name and falls back to the technician display name only when that is
     * null.
     */
    public String getSendersName() {
        if (customerName != null) {
            return customerName;
        } else {
            return technicianDetails.displayName;
        }
    }

    /**
     * Two technician messages match on uniqueID and two non-technician messages match on customer
     * name; a technician message and a customer message never match.
     */
    public boolean isFromSameUser(SessionChatMessage message) {
        if (isTechnicianMessage() && message.isTechnicianMessage() && technicianDetails.uniqueID == message.technicianDetails.uniqueID) {
            return true;
        }
        return !isTechnicianMessage() && !message.isTechnicianMessage() && customerName.equals(message.customerName);
    }

    @Override
    public String toString() {
        return "[" + getSendersName() + "]: " + message;
    }
}
