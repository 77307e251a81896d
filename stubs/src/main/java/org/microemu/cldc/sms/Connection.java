// Stand-in for the SMS network: the sms: protocol handler that MicroEmulator's Connector finds
// (this class must come before microemu-jsr-120's no-op one on the class path). It records the
// number and the text of each message sent, and, like a network, refuses a message with no number.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** Each message sent: { number, text }. */
    public static final List<String[]> SENT = new ArrayList<String[]>();

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    /**
     * Always 1, however long the text, where WMA counts the segments a message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * Throws at once, where WMA's receive blocks until a message arrives.
     */
    public Message receive() throws IOException {
        throw new IOException("no incoming messages here");
    }

    public void send(Message message) throws IOException {
        String address = message.getAddress();
        String number = address == null ? "" : address.substring(address.indexOf("//") + 2);
        if (number.trim().length() == 0) {
            throw new IOException("no recipient number");
        }
        String text = ((TextMessage) message).getPayloadText();
        synchronized (SENT) {
            SENT.add(new String[] {number, text});
        }
        System.out.println("SMS to " + number + ": " + text);
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
