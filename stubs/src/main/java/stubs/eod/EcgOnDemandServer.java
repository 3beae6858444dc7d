// Stands in for the ECG On-Demand reporting service (internet or N3 address), on loopback.
package stubs.eod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

/**
 * POST /site and POST /symptoms with the site's login as HTTP basic authentication.
 * {@code <root>/accounts.properties} holds user=password,siteId; {@code <root>/symptoms.txt} one symptom
 * a line. Answers {"siteId":"..."} or {"symptoms":[...]}; an unknown user or wrong password gets 401
 * {"error":"..."}. Every request is appended to {@code <root>/requests.log}.
 * Usage: EcgOnDemandServer &lt;root&gt; [port]; I3 finds it via the settings eodServerUrl / eodN3ServerUrl.
 */
public class EcgOnDemandServer {

    public final String url;
    private final File root;
    private final HttpServer server;

    public EcgOnDemandServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String login = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : ":";
        String user = login.substring(0, login.indexOf(':'));
        try (PrintWriter log = new PrintWriter(new FileWriter(new File(root, "requests.log"), true))) {
            log.println(exchange.getRequestMethod() + " " + path + " user=" + user);
        }
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "accounts.properties"))) {
            accounts.load(in);
        }
        String[] account = accounts.getProperty(user, "").split(",");
        int status = 200;
        String body;
        if (account.length < 2 || !login.equals(user + ":" + account[0])) {
            status = 401;
            body = "{\"error\":\"The username or password is incorrect.\"}";
        } else if (path.equals("/site")) {
            body = "{\"siteId\":\"" + account[1] + "\"}";
        } else if (path.equals("/symptoms")) {
            StringBuilder list = new StringBuilder();
            for (String symptom : Files.readAllLines(new File(root, "symptoms.txt").toPath(), StandardCharsets.UTF_8)) {
                list.append(list.length() == 0 ? "\"" : ",\"").append(symptom.replace("\"", "")).append('"');
            }
            body = "{\"symptoms\":[" + list + "]}";
        } else {
            status = 404;
            body = "{\"error\":\"Not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        EcgOnDemandServer server = new EcgOnDemandServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8093);
        System.out.println("ECG On-Demand stand-in at " + server.url + " (set eodServerUrl and eodN3ServerUrl to it)");
    }
}
