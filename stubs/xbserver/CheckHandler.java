package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

class CheckHandler implements HttpHandler {
	public void handle(HttpExchange ex) throws IOException {
		ReplacementServer.reply(ex, 404, "text/plain", new byte[0]);
	}
}
