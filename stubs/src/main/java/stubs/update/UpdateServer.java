// Stands in for the I3 update server (https://updates.vendor.example/I3/), on loopback.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the files under {@code <root>/update/} as the next I3 version:
 * {@code GET /update} lists it (version, bundle URL and size, each file's CRC32 and path, see
 * i3updater.manager.UpdatesManager), {@code GET /update/bundle} is the files zipped and encrypted the
 * way i3updater.tools.I3Encryption decrypts. Any other {@code GET|HEAD /<path>} serves {@code <root>/<path>}
 * (the files JreUpdate downloads). Every request is appended to {@code <root>/requests.log}.
 * Usage: UpdateServer &lt;root&gt; &lt;version&gt; [port]; I3 finds it via the setting updateServerUrl.
 */
public class UpdateServer {

    private static final byte[] KEY = "I3-update-bundle".getBytes(StandardCharsets.US_ASCII);

    public final String url;
    /** The answers, built from the folder at start. */
    public String manifest;
    public byte[] bundle;
    private final File root;
    private final HttpServer server;

    public UpdateServer(File root, String version, int port) throws IOException, GeneralSecurityException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Path folder = new File(root, "update").toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder list = new StringBuilder();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (Path file : files) {
                String name = folder.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] content = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(content);
                list.append("file ").append(Long.toHexString(crc.getValue())).append(' ').append(name).append('\n');
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content);
            }
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        encrypted.write(iv);
        encrypted.write(cipher.doFinal(zipped.toByteArray()));
        bundle = encrypted.toByteArray();
        manifest = "version " + version + "\nbundle " + url + "update/bundle " + bundle.length + "\n" + list;
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try (PrintWriter log = new PrintWriter(new FileWriter(new File(root, "requests.log"), true))) {
            log.println(exchange.getRequestMethod() + " " + path);
        }
        File file = new File(root, path);
        byte[] body = path.equals("update") ? manifest.getBytes(StandardCharsets.UTF_8)
                : path.equals("update/bundle") ? bundle : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8088);
        System.out.println("Update server stand-in at " + server.url + " (set updateServerUrl to it), version " + args[1]);
    }
}
