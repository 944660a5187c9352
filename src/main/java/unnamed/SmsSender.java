/*
 * Sends one text message to the address given at construction through the Wireless Messaging API,
 * and reports the outcome in a popup. run() opens the connection, builds and sends the message,
 * then closes the connection whether or not sending succeeded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {

	public SmsSender(String address, String text) {
		this.address	= address;
		this.text		= text;
	}

	public void run() {
		MessageConnection conn	= null;
		String url				= "sms://" + this.address;
		try {
			conn				= (MessageConnection) Connector.open(url); // open it
			TextMessage msg		= (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(url);
			msg.setPayloadText(text);
			conn.send(msg);
			InfoPopup.show("\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043E");
		}
		catch (Throwable t) {
			InfoPopup.show("\u041E\u0448\u0438\u0431\u043A\u0430");
			t.printStackTrace();
		}
		if (null != conn)
		try {
			conn.close();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private String address;
	private String text;
}
