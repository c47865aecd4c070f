// Stand-in for the CBOSS server that KDMKey and KDMHello post XML to. It is a licence server, and
// this stand-in grants none: every CreateKDM is refused with an <error> code. SayHello answers
// its own time.
package com.sellania.player.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CbossServerStub implements Closeable {
	public static final String REFUSED = "100001";
	private static final String PATH = "/cbossservice/rest/golive/";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private final HttpServer server;

	public CbossServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH + "CreateKDM", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				int b = request.indexOf("<orderID>"), e = request.indexOf("</orderID>");
				String orderID = b < 0 || e < b ? "" : request.substring(b + "<orderID>".length(), e);
				send(exchange, XML + "<creatkdmresponse version=\"1\"><orderID>" + orderID + "</orderID><error>"
						+ REFUSED + "</error></creatkdmresponse>");
			}
		});
		server.createContext(PATH + "SayHello", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date());
				send(exchange, XML + "<sayhelloresponse status=\"0\" version=\"1\"><servertime>" + now
						+ "</servertime></sayhelloresponse>");
			}
		});
		server.start();
	}

	private static void send(HttpExchange exchange, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
