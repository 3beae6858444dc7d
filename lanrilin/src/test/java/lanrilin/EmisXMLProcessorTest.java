/*
 * Parses a patient list XML with EmisXMLProcessor and checks the order of the resulting patients
 * by their ids.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import lanrilin.xml.Patient;

class EmisXMLProcessorTest {

	@Test
	void searchResultsAreSortedBySurnameThenFirstName() {
		String xml = "<PatientList>"
				+ "<Patient><DBID>1</DBID><FamilyName>smith</FamilyName><FirstNames>Zoe</FirstNames></Patient>"
				+ "<Patient><DBID>2</DBID><FamilyName>Adams</FamilyName><FirstNames>Al</FirstNames></Patient>"
				+ "<Patient><DBID>3</DBID><FamilyName>Smith</FamilyName><FirstNames>Amy</FirstNames></Patient>"
				+ "</PatientList>";
		// The expected order is Adams Al (2), Smith Amy (3), then smith Zoe (1). Surname decides
		// first, and the first name separates the two Smiths.
		ArrayList<Patient> patients = new EmisXMLProcessor().xml2PatientsList(xml);
		assertEquals("2", patients.get(0).getId());
		assertEquals("3", patients.get(1).getId());
		assertEquals("1", patients.get(2).getId());
	}
}
