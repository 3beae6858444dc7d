// Stand-in for the EMIS Partner API COM component (EM_PACC.PatientAccess for EMIS PCS and LV,
// EM_PACC.PatientAccessEMISWebV3_2 for EMIS Web), reached through the ActiveXComponent stand-in.
// Answers from the patients and practice files; keeps every filed record in records/emis.
package stubs.hosts;

import static stubs.hosts.HostData.element;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.jacob.com.Variant;

public class EmisPartnerApi implements BiFunction<String, Variant[], Variant> {

	// EMIS PCS and LV stay logged off until a Logon succeeds; EMIS Web is signed in.
	private static boolean loggedOn;
	private int applicationType;
	private String session;

	@Override
	public Variant apply(String method, Variant[] a) {
		if (method.equals("InitializeWithID")) {
			// application type 2 Web, 1 PCS, 0 LV; after the supplier id come VCDB, product name,
			// version, login id, error, outcome, with the session id last, or first for LV
			applicationType = (Integer) a[0].toJavaObject();
			session = UUID.randomUUID().toString();
			int vcdb = applicationType == 0 ? 7 : 6;
			a[applicationType == 0 ? 6 : 12].putObjectRef(session);
			a[vcdb + 1].putObjectRef(applicationType == 2 ? "EMIS Web" : applicationType == 1 ? "EMIS PCS" : "EMIS LV");
			a[vcdb + 2].putObjectRef("1.0");
			a[vcdb + 3].putObjectRef(HostData.practice("user.id"));
			return answer(a, vcdb + 4, applicationType == 2 || loggedOn ? "4" : "1", "");
		}
		if (method.equals("Logon")) {
			loggedOn = a[1].toString().equals(HostData.practice("user.login")) && a[2].toString().equals(HostData.practice("user.password"));
			if (!loggedOn)
				return answer(a, 4, "4", "Invalid login or password");
			session = UUID.randomUUID().toString();
			a[0].putObjectRef(HostData.practice("user.id"));
			a[3].putObjectRef(session);
			return answer(a, 4, "1", "");
		}
		if (session == null || !a[0].toString().equals(session) || applicationType != 2 && !loggedOn)
			return answer(a, a.length - 2, "-1", "No active session");
		String[] patient;
		switch (method) {
		case "GetCurrentPatientID":
			patient = HostData.current();
			if (patient == null)
				return answer(a, 2, "2", "No patient selected");
			a[1].putObjectRef(Integer.valueOf(patient[HostData.ID]));
			return answer(a, 2, "1", "");
		case "GetPatientDemographics":
			patient = HostData.patient(a[1].toString());
			if (patient == null)
				return answer(a, 3, "-1", "Patient not found");
			a[2].putObjectRef("<Patient>" + registration(patient, "Registration") + "</Patient>");
			return answer(a, 3, "1", "");
		case "GetCodedRecord":
			patient = HostData.patient(a[1].toString());
			if (patient == null)
				return answer(a, 3, "-1", "Patient not found");
			a[2].putObjectRef("<MedicalRecord><EventList>" + event("229..", patient[HostData.HEIGHT], patient) + event("22A..", patient[HostData.WEIGHT], patient)
					+ "</EventList></MedicalRecord>");
			return answer(a, 3, "1", "");
		case "GetCurrentUser":
			a[1].putObjectRef("<PersonList><Person>" + element("RefID", HostData.practice("user.id")) + element("GUID", HostData.practice("user.guid"))
					+ element("Title", HostData.practice("user.title")) + element("FirstNames", HostData.practice("user.firstNames"))
					+ element("LastName", HostData.practice("user.lastName")) + "<Role><Location>" + element("RefID", HostData.practice("organisation.id"))
					+ "</Location></Role></Person></PersonList>");
			return answer(a, 2, "1", "");
		case "GetOrganisation":
			// EMIS Web gives the location type as a RefID, PCS and LV as text
			String type = HostData.practice("organisation.locationTypeId");
			a[1].putObjectRef("<OrganisationInformation><Organisation>" + element("RefID", HostData.practice("organisation.id"))
					+ element("GUID", HostData.practice("organisation.guid")) + element("LocationName", HostData.practice("organisation.name"))
					+ (applicationType == 2 ? "<LocationTypeID>" + element("RefID", type) + "</LocationTypeID>" : element("LocationTypeID", type))
					+ "</Organisation><LocationTypeList><LocationType>" + element("RefID", type) + element("Description", HostData.practice("organisation.locationType"))
					+ "</LocationType></LocationTypeList></OrganisationInformation>");
			return answer(a, 2, "1", "");
		case "GetMatchedPatient":
			String term = a[1].toString().replaceAll("\\s", "").toLowerCase();
			StringBuilder list = new StringBuilder("<PatientList>");
			for (String[] p : HostData.patients())
				if ((p[HostData.NHS] + "|" + p[HostData.CHI] + "|" + p[HostData.FIRST] + p[HostData.SURNAME]).toLowerCase().replaceAll("\\s", "").contains(term))
					list.append(registration(p, "Patient"));
			a[2].putObjectRef(list + "</PatientList>");
			return answer(a, 3, "1", "");
		case "FileRecord":
			return fileRecord(a, HostData.patient(a[2].toString()));
		default:
			throw new IllegalStateException("Unknown name " + method);
		}
	}

	// FileRecord(session, password, patient id, record XML, attachment folder, error, outcome)
	private Variant fileRecord(Variant[] a, String[] patient) {
		if (patient == null)
			return answer(a, 5, "-1", "Patient not found");
		String xml = a[3].toString();
		try {
			Element record = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			if (!record.getTagName().equals("MedicalRecord") || !record.getAttribute("PatientID").equals(patient[HostData.ID]))
				return answer(a, 5, "-1", "The record is not a MedicalRecord of patient " + patient[HostData.ID]);
			String folder = a[4].toString();
			NodeList addresses = record.getElementsByTagName("Address");
			for (int i = 0; i < addresses.getLength(); i++)
				if (!attachment(folder, addresses.item(i).getTextContent()).isFile())
					return answer(a, 5, "-1", "Attachment not found: " + addresses.item(i).getTextContent());
		} catch (Exception e) {
			return answer(a, 5, "-1", "Invalid record XML: " + e.getMessage());
		}
		HostData.record("emis", "FileRecord-" + patient[HostData.ID] + ".xml", xml.getBytes(StandardCharsets.UTF_8));
		return answer(a, 5, "1", "");
	}

	/**
	 * The attachment as EMIS opens it on Windows: the folder string, a backslash unless it ends with one, the name.
	 * Where that backslash follows another separator, Windows reads the two as one, so the name without it counts too.
	 */
	private static File attachment(String folder, String name) {
		String path = folder.endsWith("\\") ? folder : folder + "\\";
		File file = new File(path + name);
		String before = path.substring(0, path.length() - 1);
		return file.isFile() || !(before.endsWith("\\") || before.endsWith("/")) ? file : new File(before + name);
	}

	private static Variant answer(Variant[] a, int errorIndex, String outcome, String error) {
		a[errorIndex].putObjectRef(error);
		a[errorIndex + 1].putObjectRef(outcome);
		return new Variant(outcome);
	}

	private static String registration(String[] p, String name) {
		return "<" + name + ">" + element("DBID", p[HostData.ID]) + element("Title", p[HostData.TITLE]) + element("FirstNames", p[HostData.FIRST])
				+ element("FamilyName", p[HostData.SURNAME]) + element("DateOfBirth", HostData.date(p[HostData.DOB], "dd/MM/yyyy"))
				+ element("Sex", p[HostData.SEX]) + element("NhsNumber", p[HostData.NHS]) + element("CHINumber", p[HostData.CHI]) + "</" + name + ">";
	}

	private static String event(String code, String value, String[] p) {
		return value.isEmpty() ? "" : "<Event><Code>" + element("Value", code) + "</Code><NumericValue>" + element("Value", value)
				+ "</NumericValue><OriginalAuthor>" + element("SystemDate", HostData.date(p[HostData.MEASURED], "dd/MM/yyyy")) + "</OriginalAuthor></Event>";
	}
}
