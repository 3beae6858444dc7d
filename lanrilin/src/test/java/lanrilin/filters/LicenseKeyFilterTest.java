/*
 * Types into a field filtered by LicenseKeyFilter one character at a time. It checks that keys
 * come out in uppercase, grouped by four with dashes between groups.
 */
package lanrilin.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.Test;

class LicenseKeyFilterTest {

	private static void type(JTextField field, String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			field.getDocument().insertString(field.getDocument().getLength(), String.valueOf(c), null);
		}
	}

	@Test
	void keysAreGroupedByFourAlsoAfterTheFieldWasCleared() throws Exception {
		JTextField field = new JTextField();
		((AbstractDocument) field.getDocument()).setDocumentFilter(new LicenseKeyFilter());
		type(field, "abcdefgh");
		assertEquals("ABCD-EFGH-", field.getText());
		for (String held : new String[] { "ABC", "ABCD-EFG", "ABCD-EFGH-IJK" }) {
			field.setText(held);
			field.setText("");
			assertEquals("", field.getText());
		}
		// The field was cleared from partial keys of different lengths, and typing abcde still
		// gives ABCD-E. So grouping counts from the empty field.
		type(field, "abcde");
		assertEquals("ABCD-E", field.getText());
	}
}
