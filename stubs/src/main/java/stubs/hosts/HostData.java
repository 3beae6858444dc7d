// Data of the clinical-system stand-ins (EMIS, SystmOne, Vision, the GDT practice system, Docman): the
// patients file, the practice file, and the folder they record what they receive into.
package stubs.hosts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public final class HostData {

	// The fields of a line of the patients file
	public static final int ID = 0, TITLE = 1, FIRST = 2, SURNAME = 3, DOB = 4, SEX = 5, NHS = 6, CHI = 7, HEIGHT = 8,
			WEIGHT = 9, MEASURED = 10, ETHNICITY = 11, SMOKING = 12;

	private HostData() {
	}

	// The file in the system property, else the path in the stubs folder (STUBS_HOME, else ./stubs).
	private static File file(String property, String path) {
		String home = System.getenv("STUBS_HOME");
		return new File(System.getProperty(property, new File(home == null ? "stubs" : home, path).getPath()));
	}

	/**
	 * The patients: file stubs.patients (system property), else stubs/hosts/patients.txt.
	 */
	public static List<String[]> patients() {
		List<String[]> patients = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(file("stubs.patients", "hosts/patients.txt").toPath(), StandardCharsets.UTF_8))
				if (!line.startsWith("#") && !line.trim().isEmpty())
					patients.add(line.split(";", -1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return patients;
	}

	/**
	 * The patient whose id, NHS number or CHI number is the key (spaces ignored), or null.
	 */
	public static String[] patient(String key) {
		String k = key == null ? "" : key.replaceAll("\\s", "");
		for (String[] p : patients())
			if (!k.isEmpty() && (k.equals(p[ID]) || k.equals(p[NHS]) || k.equals(p[CHI])))
				return p;
		return null;
	}

	/**
	 * The patient selected in the clinical system: the id in stubs.patient ("" for none), else the
	 * first patient of the file.
	 */
	public static String[] current() {
		String id = System.getProperty("stubs.patient");
		return id == null ? patients().get(0) : patient(id);
	}

	/**
	 * A date (yyyy-MM-dd) or date and time (yyyy-MM-dd HH:mm) of the patients file in another pattern.
	 */
	public static String date(String value, String pattern) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern);
		return value.length() == 10 ? LocalDate.parse(value).format(format) : LocalDateTime.parse(value.replace(' ', 'T')).format(format);
	}

	/**
	 * A value of the practice: file stubs.practice, else stubs/hosts/practice.properties.
	 */
	public static String practice(String key) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file("stubs.practice", "hosts/practice.properties"))) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties.getProperty(key);
	}

	/**
	 * The element with the text, escaped for XML.
	 */
	static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/**
	 * Keeps what a stand-in received: the file NNN-name in records/host, where records is the folder
	 * stubs.records, else stubs/target/records.
	 */
	public static synchronized File record(String host, String name, byte[] content) {
		File dir = new File(file("stubs.records", "target/records"), host);
		dir.mkdirs();
		File file = new File(dir, String.format("%03d-%s", dir.list().length + 1, name));
		try {
			Files.write(file.toPath(), content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/**
	 * Serves each connection on the loopback port (0: any free port) on its own thread, until the
	 * returned socket is closed.
	 */
	static ServerSocket serve(int port, Consumer<Socket> connection) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> connection.accept(client)).start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}
}
