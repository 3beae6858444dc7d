// Stand-in for the Vision enterprise link (NELi): a TCP server on a loopback port taking
// "n|COMMAND|argument|...<END>" and answering "n|COMMAND|1|output|...<END>", or "n|COMMAND|0|reason<END>",
// from the Vision practice of VisionGateway (which keeps what is filed in records/vision).
// Commands: CONNECT login password CHI-flag, PATIENT, SEARCH term, CONSULT, FILE base64-XML file-name base64-file.
// Run: stub-java stubs.hosts.VisionLinkServer [port], default 40800 (the program's setting visionEnterprisePort).
package stubs.hosts;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

public class VisionLinkServer {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 40800);
		Thread.currentThread().join();
	}

	/**
	 * Serves on the port (0: any free port) until the returned socket is closed.
	 */
	public static ServerSocket start(int port) throws IOException {
		return HostData.serve(port, VisionLinkServer::serve);
	}

	private static void serve(Socket client) {
		VisionGateway vision = new VisionGateway();
		try (Socket socket = client) {
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			String request;
			while ((request = read(in)) != null) {
				String[] f = request.split("\\|", -1);
				String reply = f[0] + "|" + f[1];
				try {
					reply += "|1" + String.join("", Arrays.stream(command(vision, f)).map(o -> "|" + o).toArray(String[]::new));
				} catch (RuntimeException | IOException e) {
					reply += "|0|" + e.getMessage();
				}
				out.write((reply + "<END>").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String[] command(VisionGateway vision, String[] f) throws IOException {
		switch (f[1]) {
		case "CONNECT":
			return vision.call("Login", new String[] { f[2], f[3] }, null);
		case "PATIENT":
			return vision.call("GetCurrentPatient", new String[0], null);
		case "SEARCH":
			return vision.call("FindPatients", new String[] { f[2] }, null);
		case "CONSULT":
			return vision.call("NewConsultation", new String[0], null);
		case "FILE":
			// the attachment travels with the record
			File folder = Files.createTempDirectory("vision-link").toFile();
			File attachment = new File(folder, f[3]);
			try {
				if (!f[3].isEmpty())
					Files.write(attachment.toPath(), Base64.getDecoder().decode(f[4]));
				return vision.call("FileRecord", new String[] { new String(Base64.getDecoder().decode(f[2]), StandardCharsets.UTF_8) }, folder);
			} finally {
				attachment.delete();
				folder.delete();
			}
		default:
			throw new IllegalStateException("Unknown command " + f[1]);
		}
	}

	// One message: the characters up to <END>, or null at the end of the stream.
	private static String read(Reader in) throws IOException {
		StringBuilder message = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			message.append((char) c);
			if (message.indexOf("<END>", message.length() - 5) >= 0)
				return message.substring(0, message.length() - 5);
		}
		return null;
	}
}
