// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message: no registry serves
// it. Only the members SmsSender calls, plus the getter the sms:// stand-in connection reads.
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
