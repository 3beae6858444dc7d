package lanrilin.xml;

import java.util.Comparator;

/**
 * Orders patients by surname, then first name, ignoring case; missing names come first.
 */
public class PatientComparator implements Comparator<Patient> {

	@Override
	public int compare(Patient a, Patient b) {
		int result = compareNames(a.getSurname(), b.getSurname());
		return result != 0 ? result : compareNames(a.getFirstName(), b.getFirstName());
	}

	private static int compareNames(String a, String b) {
		// Null names count as empty, so they sort before any name; "smith" and "Smith" compare
		// equal.
		return String.CASE_INSENSITIVE_ORDER.compare(a == null ? "" : a, b == null ? "" : b);
	}
}
