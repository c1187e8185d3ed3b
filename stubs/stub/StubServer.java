package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to, on one local HTTP port: the booking backend (Backend)
 * at /iRideServer.asmx and the Google web services (GoogleMaps) under /maps/api/. The app's
 * defaults (system properties mylimo.backend and mylimo.google) point at port 8089 of this machine.
 */
public class StubServer {

	private final HttpServer server;
	private final Backend backend;

	private StubServer(HttpServer server, Backend backend) {
		this.server = server;
		this.backend = backend;
	}

	/** Starts the server on the port given, any free one for 0. */
	public static StubServer start(int port) throws IOException {
		GoogleMaps maps = new GoogleMaps();
		Backend backend = new Backend(maps);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/iRideServer.asmx", exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				send(exchange, 405, "text/plain", "POST a SOAP 1.2 envelope.");
				return;
			}
			try {
				String reply = backend.handle(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				send(exchange, 200, "application/soap+xml; charset=utf-8", reply);
			} catch (Exception e) {
				send(exchange, 500, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><soap:Fault>"
						+ "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
						+ new Xml().text(String.valueOf(e.getMessage())).xml
						+ "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
			}
		});
		server.createContext("/maps/api/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			try {
				send(exchange, 200, "application/json; charset=utf-8", maps.answer(exchange.getRequestURI().getPath(), query));
			} catch (RuntimeException e) {
				send(exchange, 400, "application/json; charset=utf-8", "{\"status\":\"INVALID_REQUEST\"}");
			}
		});
		server.start();
		return new StubServer(server, backend);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The booking backend, whose outbox holds the e-mails sent. */
	public Backend backend() {
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(8089);
		System.out.println("Stub server listening on http://localhost:" + s.port()
				+ " (booking backend /iRideServer.asmx, Google web services /maps/api/)");
	}
}
