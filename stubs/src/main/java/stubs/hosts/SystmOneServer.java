// Stand-in for the SystmOne client integration: a TCP server on localhost:40700 taking one
// ClientIntegrationRequest XML a line and answering one line of ClientIntegrationResponse XML from the
// patients file. IsPatientRetrieved approves the device (a new DeviceID); GetPatientRecord,
// PatientSearch, UpdatePatientRecord; refusals come back as ErrorMessage. Every request is kept in
// records/systmone.
// Run: stub-java stubs.hosts.SystmOneServer [port], default 40700 (the port the program uses).
package stubs.hosts;

import static stubs.hosts.HostData.element;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SystmOneServer {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 40700);
		Thread.currentThread().join();
	}

	/**
	 * Serves on the port until the returned socket is closed.
	 */
	public static ServerSocket start(int port) throws IOException {
		return HostData.serve(port, SystmOneServer::serve);
	}

	private static void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; out.flush())
				if (!line.trim().isEmpty())
					out.print(answer(line) + "\r\n");
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String answer(String line) {
		Element request;
		try {
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(line))).getDocumentElement();
		} catch (Exception e) {
			return "<ClientIntegrationResponse>" + element("ErrorMessage", "Invalid request: " + e.getMessage()) + "</ClientIntegrationResponse>";
		}
		String function = text(request, "Function");
		HostData.record("systmone", function + ".xml", line.getBytes(StandardCharsets.UTF_8));
		String device = text(request, "DeviceID");
		String response;
		try {
			if (text(request, "APIKey").isEmpty())
				throw new IllegalStateException("No API key");
			// the first contact of a device asks for its approval
			if (device.isEmpty() && function.equals("IsPatientRetrieved"))
				device = UUID.randomUUID().toString();
			else if (device.isEmpty())
				throw new IllegalStateException("Device not approved");
			response = response(function, request);
		} catch (IllegalStateException e) {
			response = element("ErrorMessage", e.getMessage());
		}
		return "<ClientIntegrationResponse>" + element("DeviceID", device) + element("RequestUID", text(request, "RequestUID")) + element("Function", function)
				+ "<Response>" + response + "</Response></ClientIntegrationResponse>";
	}

	private static String response(String function, Element request) {
		String[] p = request.getElementsByTagName("Identity").getLength() > 0 ? HostData.patient(text(request, "Identity")) : HostData.current();
		switch (function) {
		case "IsPatientRetrieved":
			return element("IsPatientRetrieved", String.valueOf(p != null));
		case "GetPatientRecord":
			if (p == null)
				throw new IllegalStateException("No patient record found");
			// the clinical events asked for in the filter
			String filter = "";
			NodeList codes = request.getElementsByTagName("Filter").item(0).getChildNodes();
			for (int i = 0; i < codes.getLength(); i++)
				filter += codes.item(i).getTextContent() + "|";
			String date = HostData.date(p[HostData.MEASURED], "yyyy-MM-dd'T'HH:mm:ss");
			return identity(p) + "<Demographics>" + element("DateOfBirth", p[HostData.DOB]) + element("Sex", p[HostData.SEX]) + element("Surname", p[HostData.SURNAME])
					+ element("FirstName", p[HostData.FIRST]) + element("Title", p[HostData.TITLE])
					+ (p[HostData.ETHNICITY].isEmpty() ? "" : "<Ethnicity><Code Code=\"" + p[HostData.ETHNICITY] + "\"/></Ethnicity>") + "</Demographics><Clinical>"
					+ event(filter, "229..", p[HostData.HEIGHT].isEmpty() ? "" : String.valueOf(Double.parseDouble(p[HostData.HEIGHT]) / 100), date)
					+ event(filter, "22A..", p[HostData.WEIGHT], date) + event(filter, p[HostData.SMOKING], null, date) + "</Clinical>";
		case "PatientSearch":
			String results = "";
			for (String[] s : HostData.patients())
				if (matches(request, "FirstName", s[HostData.FIRST]) && matches(request, "Surname", s[HostData.SURNAME]) && matches(request, "DateOfBirth", s[HostData.DOB]))
					results += "<Result>" + element("DateOfBirth", s[HostData.DOB]) + identity(s) + element("Sex", s[HostData.SEX]) + element("Surname", s[HostData.SURNAME])
							+ element("FirstName", s[HostData.FIRST]) + "</Result>";
			return results;
		case "UpdatePatientRecord":
			if (p == null)
				throw new IllegalStateException("Patient " + text(request, "Identity") + " not found");
			NodeList documents = request.getElementsByTagName("DocumentPath");
			for (int i = 0; i < documents.getLength(); i++)
				if (!new File(documents.item(i).getTextContent()).isFile())
					throw new IllegalStateException("Document not found: " + documents.item(i).getTextContent());
			return "";
		default:
			throw new IllegalStateException("Unknown function " + function);
		}
	}

	private static String identity(String[] p) {
		return "<Identity>" + (p[HostData.NHS].isEmpty() ? element("PseudoNumber", p[HostData.ID]) : element("NHSNumber", p[HostData.NHS])) + "</Identity>";
	}

	// An event of the record when its code was asked for and it has a value (null: a code without value)
	private static String event(String filter, String code, String value, String date) {
		if (code.isEmpty() || !filter.contains(code + "|") || "".equals(value))
			return "";
		return "<Event DateTime=\"" + date + "\"><ClinicalCode><Code Code=\"" + code + "\"/>" + (value == null ? "" : element("Value", value)) + "</ClinicalCode></Event>";
	}

	private static boolean matches(Element request, String name, String value) {
		return text(request, name).isEmpty() || text(request, name).equalsIgnoreCase(value);
	}

	private static String text(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
