package stub;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to, on one local HTTP port: the booking backend (Backend)
 * at /iRideServer.asmx and the Google web services (GoogleMaps) under /maps/api/. The app's
 * defaults (system properties mylimo.backend and mylimo.google) point at port 8089 of this machine.
 */
public class StubServer {

	private static final String SOAP = "application/soap+xml; charset=utf-8", JSON = "application/json; charset=utf-8";

	private final ServerSocket socket;
	private final GoogleMaps maps;
	private final Backend backend;

	private StubServer(ServerSocket socket, GoogleMaps maps) {
		this.socket = socket;
		this.maps = maps;
		this.backend = new Backend(maps);
	}

	/** Starts the server on the port given, any free one for 0. */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), new GoogleMaps());
		daemon(server::acceptAll);
		return server;
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "stub-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptAll() {
		while (!socket.isClosed()) {
			try {
				Socket connection = socket.accept();
				daemon(() -> serve(connection));
			} catch (IOException e) {
				// stopped
			}
		}
	}

	/**
	 * Answers the HTTP/1.1 requests of one connection in turn. They are read here rather than by the
	 * JDK's HttpServer, which refuses a raw '|' in the request line: the app sends one between the
	 * waypoints of a directions request, and Google's servers take it.
	 */
	private void serve(Socket connection) {
		try (connection) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			for (String request = line(in); request != null && !request.isEmpty(); request = line(in)) {
				int length = 0;
				for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
					if (header.toLowerCase(Locale.US).startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
				}
				String[] parts = request.split(" ");
				answer(connection.getOutputStream(), parts[0], parts[1], new String(in.readNBytes(length), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	/** A line of the request head without its line end; null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) return line.length() == 0 ? null : line.toString();
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}

	private void answer(OutputStream out, String method, String target, String body) throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		if (path.equals("/iRideServer.asmx")) {
			if (!method.equals("POST")) {
				send(out, 405, "text/plain", "POST a SOAP 1.2 envelope.");
				return;
			}
			try {
				send(out, 200, SOAP, backend.handle(body));
			} catch (Exception e) {
				send(out, 500, SOAP, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><soap:Fault>"
						+ "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
						+ new Xml().text(String.valueOf(e.getMessage())).xml
						+ "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
			}
		} else if (path.startsWith("/maps/api/")) {
			Map<String, String> query = new HashMap<>();
			for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			try {
				send(out, 200, JSON, maps.answer(path, query));
			} catch (RuntimeException e) {
				send(out, 400, JSON, "{\"status\":\"INVALID_REQUEST\"}");
			}
		} else {
			send(out, 404, "text/plain", "No such service.");
		}
	}

	private static void send(OutputStream out, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The booking backend, whose outbox holds the e-mails sent. */
	public Backend backend() {
		return backend;
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(8089);
		System.out.println("Stub server listening on http://localhost:" + s.port()
				+ " (booking backend /iRideServer.asmx, Google web services /maps/api/)");
		Thread.currentThread().join();
	}
}
