// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection: no
// registry serves it. Only the members SmsSender calls; Connector.open("sms://...") returns
// org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
