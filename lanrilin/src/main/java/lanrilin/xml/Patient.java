/*
 * Holds one patient's demographics and measurements as plain mutable fields, filled in one setter
 * at a time by whichever reader loaded the patient. getPatientIdentifier chooses the identifier,
 * and toXmlString writes it as the ID element alongside six other fields. toXmlString writes the
 * XML to a file and also returns the same text. Height and weight start at 0 and smokingStatus at
 * "Unspecified"; every other string starts as null.
 */
package lanrilin.xml;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The patient as read from the clinical system (EMIS, SystmOne, Vision) or a GDT file.
 * Height is kept in cm and weight in kg, 0 when unknown. The DOB keeps the format of its source:
 * dd/MM/yyyy for EMIS and Vision, yyyy-MM-dd for SystmOne and GDT.
 */
public class Patient {

	private String id;
	private String title;
	private String firstName;
	private String surname;
	private String DOB;
	private String gender;
	private String nhsNumber;
	private String CHINumber;
	private double height = 0;
	private double weight = 0;
	private String heightRecordDate;
	private String weightRecordDate;
	/**
	 * The two changed flags can only be turned on, by markHeightChanged and markWeightChanged; no
	 * method clears them, so a Patient once marked stays marked.
	 */
	private boolean heightChanged = false;
	private boolean weightChanged = false;
	private String ethnicOrigin;
	private String smokingStatus = "Unspecified";
	private String race;
	private Map<String, String> userOrganisationData;

	public Patient() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Stores the decimal text of the number, for example 1001 becomes "1001", so getId always
	 * hands back a String whichever overload was used.
	 */
	public void setId(int id) {
		this.id = String.valueOf(id);
	}

	/**
	 * The identifier shown to the user and exchanged with devices and GDT: the NHS number when
	 * there is one, else the CHI number, else the clinical-system id.
	 */
	public String getPatientIdentifier() {
		// A number that is null, empty or only whitespace is skipped. A chosen number has every
		// whitespace character removed, so "485 777 3456" is returned as "4857773456". When both
		// numbers are blank the raw id is returned, and it may be null.
		if (nhsNumber != null && !nhsNumber.trim().isEmpty())
			return nhsNumber.replaceAll("\\s", "");
		if (CHINumber != null && !CHINumber.trim().isEmpty())
			return CHINumber.replaceAll("\\s", "");
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getDOB() {
		return DOB;
	}

	public void setDOB(String DOB) {
		this.DOB = DOB;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getNhsNumber() {
		return nhsNumber;
	}

	public void setNhsNumber(String nhsNumber) {
		this.nhsNumber = nhsNumber;
	}

	public String getCHINumber() {
		return CHINumber;
	}

	public void setCHINumber(String CHINumber) {
		this.CHINumber = CHINumber;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getHeightRecordDate() {
		return heightRecordDate;
	}

	public void setHeightRecordDate(String heightRecordDate) {
		this.heightRecordDate = heightRecordDate;
	}

	public String getWeightRecordDate() {
		return weightRecordDate;
	}

	public void setWeightRecordDate(String weightRecordDate) {
		this.weightRecordDate = weightRecordDate;
	}

	public boolean hasHeightChanged() {
		return heightChanged;
	}

	public void markHeightChanged() {
		heightChanged = true;
	}

	public boolean hasWeightChanged() {
		return weightChanged;
	}

	public void markWeightChanged() {
		weightChanged = true;
	}

	public String getEthnicOrigin() {
		return ethnicOrigin;
	}

	public void setEthnicOrigin(String ethnicOrigin) {
		this.ethnicOrigin = ethnicOrigin;
	}

	// The value SpiroConnect reads from its "6227EthnicOrigin=" line.
	public String getEthnicOriginGdtValue() {
		// Only null becomes "Unknown"; an empty string is passed through as it is.
		return ethnicOrigin == null ? "Unknown" : ethnicOrigin;
	}

	public String getSmokingStatus() {
		return smokingStatus;
	}

	public void setSmokingStatus(String smokingStatus) {
		this.smokingStatus = smokingStatus;
	}

	public String getRace() {
		return race;
	}

	public void setRace(String race) {
		this.race = race;
	}

	public Map<String, String> getUserOrganisationData() {
		return userOrganisationData;
	}

	public void setUserOrganisationData(Map<String, String> userOrganisationData) {
		this.userOrganisationData = userOrganisationData;
	}

	/**
	 * Writes the patient file that QNIntegrator reads (currentpatient.xml) to the path and returns
	 * the XML, or null if it cannot be written.
	 */
	public String toXmlString(String path) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Patient");
			doc.appendChild(root);
			// The order of this array is the order of the child elements in the output.
			// String.valueOf turns an unknown height of 0 into "0.0" and 172 into "172.0".
			String[][] fields = { { "ID", getPatientIdentifier() }, { "FirstName", firstName }, { "LastName", surname },
					{ "DateOfBirth", DOB }, { "Gender", gender }, { "Height", String.valueOf(height) },
					{ "Weight", String.valueOf(weight) } };
			for (String[] field : fields) {
				Element e = doc.createElement(field[0]);
				// A null field is written as an empty element instead of raising an error.
				e.setTextContent(field[1] == null ? "" : field[1]);
				root.appendChild(e);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			// The second transform writes the same document to the file. If that fails, for
			// example because of a bad path, the catch returns null, even though the string was
			// already built.
			transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
			return writer.toString();
		} catch (Exception e) {
			// Any failure while building, transforming or writing is reduced to its printed
			// message, and the caller sees only the null result.
			System.out.println(e.getMessage());
			return null;
		}
	}
}
