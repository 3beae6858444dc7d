// Stand-in for the Docman API: an HTTP server on a loopback port. POST /token (form grant_type=password,
// username, password) gives a bearer token for the account in the practice file, else
// {"error":"invalid_grant"}; POST /api/Tenants/{ODS code}/Documents with such a token takes a document
// for a patient of the patients file and answers {"Id","Guid"}. Each upload is kept in records/docman
// (the request JSON and the document).
// Run: stub-java stubs.hosts.DocmanServer [port], default 40900; the program's Docman server URL is then
// http://localhost:40900
package stubs.hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocmanServer {

	private static final AtomicInteger documents = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 40900);
	}

	/**
	 * Serves on the port (0: any free port) until the server is stopped.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/token", DocmanServer::token);
		server.createContext("/api/Tenants/", DocmanServer::document);
		server.start();
		return server;
	}

	private static void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&"))
			form.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", "UTF-8"));
		if (!"password".equals(form.get("grant_type"))) {
			reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
		} else if (HostData.practice("docman.username").equals(form.get("username")) && HostData.practice("docman.password").equals(form.get("password"))) {
			String token = Base64.getEncoder().encodeToString((form.get("username") + ":" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
			reply(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\",\"expires_in\":172800}");
		} else {
			reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
		}
	}

	private static void document(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String json = new String(body(exchange), StandardCharsets.UTF_8);
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!valid(authorization.replaceFirst("^Bearer ", ""))) {
			reply(exchange, 401, "");
		} else if (path.length != 5 || !path[4].equals("Documents") || !path[3].equals(HostData.practice("docman.ods"))) {
			reply(exchange, 404, "{\"Message\":\"No such tenant or resource.\"}");
		} else {
			try {
				JsonObject request = JsonParser.parseString(json).getAsJsonObject();
				String patient = request.getAsJsonObject("Patient").get("Identifier").getAsString();
				JsonObject document = request.getAsJsonObject("Document");
				byte[] content = Base64.getDecoder().decode(document.get("FileContent").getAsString());
				if (HostData.patient(patient) == null) {
					reply(exchange, 400, "{\"Message\":\"Patient " + patient + " not found.\"}");
					return;
				}
				HostData.record("docman", "Document-" + patient + ".json", json.getBytes(StandardCharsets.UTF_8));
				HostData.record("docman", "Document-" + patient + "." + document.get("FileExtension").getAsString().toLowerCase(), content);
				reply(exchange, 200, "{\"Id\":\"" + documents.incrementAndGet() + "\",\"Guid\":\"" + UUID.randomUUID() + "\"}");
			} catch (RuntimeException e) {
				reply(exchange, 400, "{\"Message\":\"Invalid document.\"}");
			}
		}
	}

	// A token is the user and the time it was issued, valid for the 172800 seconds it was given for
	private static boolean valid(String token) {
		try {
			String[] issued = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).split(":");
			return issued[0].equals(HostData.practice("docman.username")) && System.currentTimeMillis() - Long.parseLong(issued[1]) < 172800000L;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
		}
		return body.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
