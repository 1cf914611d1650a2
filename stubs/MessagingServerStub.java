/*
 * Stand-in for the app4 messaging server, which can't be had here: an HTTP server on 127.0.0.1, at
 * the port given as its argument, that answers each POST with one line made from the request's full
 * URL and its posted body. Reached through the JVM's http.proxyHost and http.proxyPort settings.
 * Start: java stubs/MessagingServerStub.java PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class MessagingServerStub
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;) body.write(c);
			byte[] answer = (ex.getRequestURI() + " received " + body.toString("UTF-8")).getBytes("UTF-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		System.out.println("Messaging server stand-in on 127.0.0.1:" + args[0]);
	}
}
