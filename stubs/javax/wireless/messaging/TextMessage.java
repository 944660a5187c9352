// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage: no registry
// serves it. Only the members SmsSender calls, plus the getter the sms:// stand-in connection reads.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
