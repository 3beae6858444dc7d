package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import lanrilin.xml.Patient;

class EmisXMLProcessorTest {

	private static String registration(String dbid, String family, String first) {
		return "<Registration><DBID>" + dbid + "</DBID><FamilyName>" + family + "</FamilyName><FirstNames>" + first
				+ "</FirstNames><DateOfBirth>03/04/1950</DateOfBirth><Sex>M</Sex><NhsNumber>943 476 5919</NhsNumber></Registration>";
	}

	@Test
	void demographicsOfTheCurrentPatientAreRead() {
		Patient p = new EmisXMLProcessor().xml2PatientDemographics("<Patient>" + registration("1042", "Jones", "Bob") + "</Patient>");
		assertEquals("1042", p.getId());
		assertEquals("Jones", p.getSurname());
		assertEquals("03/04/1950", p.getDOB());
		assertEquals("9434765919", p.getPatientIdentifier());
	}

	@Test
	void searchResultsAreSortedBySurnameThenFirstName() {
		String xml = "<PatientList>"
				+ "<Patient><DBID>1</DBID><FamilyName>smith</FamilyName><FirstNames>Zoe</FirstNames></Patient>"
				+ "<Patient><DBID>2</DBID><FamilyName>Adams</FamilyName><FirstNames>Al</FirstNames></Patient>"
				+ "<Patient><DBID>3</DBID><FamilyName>Smith</FamilyName><FirstNames>Amy</FirstNames></Patient>"
				+ "</PatientList>";
		ArrayList<Patient> patients = new EmisXMLProcessor().xml2PatientsList(xml);
		assertEquals("2", patients.get(0).getId());
		assertEquals("3", patients.get(1).getId());
		assertEquals("1", patients.get(2).getId());
	}
}
