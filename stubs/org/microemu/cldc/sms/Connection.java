// Stand-in for the phone's SMS sending (JSR-120 sms:// connection). MicroEmulator's Connector looks
// up org.microemu.cldc.<protocol>.Connection for a URL; this one sends nothing and prints the
// number and the text it was given to System.out.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.url = name;
        return conn;
    }

    public Message newMessage(String type) {
        // A binary message type throws here, unlike JSR 120, whose connections also make binary
        // messages.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text msg = new Text();
        msg.address = url;
        return msg;
    }

    public void send(Message msg) throws IOException {
        if (msg == null) {
            throw new NullPointerException();
        }
        String to = msg.getAddress() != null ? msg.getAddress() : url;
        if (to != null && to.startsWith("sms://")) {
            to = to.substring(6);
        }
        if (to == null || to.length() == 0) {
            throw new IllegalArgumentException("no address");
        }
        String text = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : null;
        // The text is only printed to System.out here, where a JSR 120 connection would send it as
        // an SMS.
        System.out.println("SMS to " + to + ": " + (text == null ? "" : text));
    }

    public void close() throws IOException {
    }

    private static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
