// Stand-in for Vision's COM API (ProgID Vision.Gateway), reached through the ActiveXComponent
// stand-in, and for the Vision practice behind the enterprise link stand-in (VisionLinkServer).
// Answers from the patients and practice files; keeps every filed record and attachment in
// records/vision.
package stubs.hosts;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.jacob.com.Variant;

public class VisionGateway implements BiFunction<String, Variant[], Variant> {

	public static final String PROG_ID = "Vision.Gateway";

	private boolean loggedIn;
	private final Set<String> consultations = new HashSet<String>();

	/**
	 * A COM call: the arguments by value, then the outputs and an error text by reference; the
	 * result is "1", or "0" with the error.
	 */
	@Override
	public Variant apply(String method, Variant[] a) {
		String[] arguments = new String[a.length];
		for (int i = 0; i < a.length; i++)
			arguments[i] = a[i].toString();
		try {
			String[] outputs = call(method, arguments, null);
			for (int i = 0; i < outputs.length; i++)
				a[a.length - 1 - outputs.length + i].putObjectRef(outputs[i]);
			return new Variant("1");
		} catch (IllegalStateException e) {
			a[a.length - 1].putObjectRef(e.getMessage());
			return new Variant("0");
		}
	}

	/**
	 * Runs a method of the gateway and returns its outputs; a refusal throws IllegalStateException
	 * with the reason. Attachments of FileRecord are looked up in the folder (null: full paths).
	 */
	String[] call(String method, String[] arguments, File folder) {
		if (method.equals("Login")) {
			loggedIn = arguments[0].equals(HostData.practice("user.login")) && arguments[1].equals(HostData.practice("user.password"));
			if (!loggedIn)
				throw new IllegalStateException("Invalid user name or password");
			return new String[0];
		}
		if (!loggedIn)
			throw new IllegalStateException("Not logged in to Vision");
		switch (method) {
		case "GetCurrentPatient":
			String[] current = HostData.current();
			if (current == null)
				throw new IllegalStateException("No patient selected in Vision");
			return new String[] { String.join("|", fields(current)) };
		case "FindPatients":
			String term = arguments[0].replaceAll("\\s", "").toLowerCase();
			List<String> found = new ArrayList<String>();
			for (String[] p : HostData.patients())
				if ((p[HostData.NHS] + "|" + p[HostData.CHI] + "|" + p[HostData.FIRST] + p[HostData.SURNAME]).toLowerCase().replaceAll("\\s", "").contains(term))
					found.addAll(fields(p));
			return new String[] { String.join("|", found) };
		case "GetHeightWeight":
			String[] p = patient(arguments[0]);
			String measured = "|" + HostData.date(p[HostData.MEASURED], "dd/MM/yyyy HH:mm");
			return new String[] { p[HostData.HEIGHT].isEmpty() ? "?" : Double.parseDouble(p[HostData.HEIGHT]) / 100 + measured,
					p[HostData.WEIGHT].isEmpty() ? "?" : p[HostData.WEIGHT] + measured };
		case "NewConsultation":
			String id = UUID.randomUUID().toString();
			consultations.add(id);
			return new String[] { id };
		case "FileRecord":
			fileRecord(arguments[0], folder);
			return new String[0];
		default:
			throw new IllegalStateException("Unknown method " + method);
		}
	}

	// Files a vision_filer record into an open consultation of a known patient.
	private void fileRecord(String xml, File folder) {
		Element filer;
		try {
			filer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException("Invalid filer XML: " + e.getMessage());
		}
		if (!consultations.remove(text(filer, "consult_id")))
			throw new IllegalStateException("No open consultation " + text(filer, "consult_id"));
		String[] p = patient(text(filer, "patient_id"));
		File attachment = filer.getElementsByTagName("file").getLength() == 0 ? null : new File(folder, text(filer, "file"));
		if (attachment != null && !attachment.isFile())
			throw new IllegalStateException("Attachment not found: " + text(filer, "file"));
		HostData.record("vision", "FileRecord-" + p[HostData.ID] + ".xml", xml.getBytes(StandardCharsets.UTF_8));
		try {
			if (attachment != null)
				HostData.record("vision", attachment.getName(), Files.readAllBytes(attachment.toPath()));
		} catch (Exception e) {
			throw new IllegalStateException("Attachment not readable: " + e.getMessage());
		}
	}

	private static String text(Element element, String name) {
		return element.getElementsByTagName(name).getLength() == 0 ? "" : element.getElementsByTagName(name).item(0).getTextContent();
	}

	private static String[] patient(String id) {
		String[] p = HostData.patient(id);
		if (p == null)
			throw new IllegalStateException("Patient " + id + " not found");
		return p;
	}

	// A patient as Vision gives it: id, title, first names, surname, date of birth dd/MM/yyyy, sex, NHS and CHI number
	private static List<String> fields(String[] p) {
		return Arrays.asList(p[HostData.ID], p[HostData.TITLE], p[HostData.FIRST], p[HostData.SURNAME], HostData.date(p[HostData.DOB], "dd/MM/yyyy"),
				p[HostData.SEX], p[HostData.NHS], p[HostData.CHI]);
	}
}
