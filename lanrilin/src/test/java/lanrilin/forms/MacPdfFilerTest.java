/*
 * Runs MAC PDF filing through an anonymous SystmOneApiNew that records each updatePatient call
 * instead of reaching a server. runMACLink builds the table rows from two file names, and the
 * panel is hosted in a dialog on the event thread. The test then presses table buttons and Send,
 * while JobDriver.answer fills each option pane that appears. The recorded calls, the removed
 * files and the success message show the outcome.
 */
package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ExitTrap;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.ProcessExecutor;
import lanrilin.SystmOneApiNew;
import lanrilin.xml.Patient;

/**
 * MAC PDF batch filing into SystmOne, up to TPPAPI_NEW: a PDF named after its patient's NHS number is matched,
 * another is matched by a patient search; a comment is added; both are filed and removed.
 */
class MacPdfFilerTest {

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() throws Exception {
		JobDriver.tearDown();
	}

	/**
	 * Starting the edit creates the cell's editor component, whose first button is then clicked.
	 * invokeLater is used because the click may open a modal pane, which would block
	 * invokeAndWait.
	 */
	private void press(JTable table, int row, int column) {
		SwingUtilities.invokeLater(() -> {
			table.editCellAt(row, column);
			JobDriver.find(table.getEditorComponent(), JButton.class, b -> true).doClick();
		});
	}

	@Test
	void pdfsAreMatchedSearchedCommentedAndFiled() throws Exception {
		JobDriver.setUp(dir);
		NumedIntegrationTool.activeClinicalSystem = 4;
		NumedIntegrationTool.selectedProductID = 3;
		PreferencesManager.setMACDirectory(dir.resolve("mac").toString());
		PreferencesManager.setPreference("macPdfFilesSource", "SD Card");
		PreferencesManager.toogleCommentBox();
		// where the filer looks for the MAC folder's files: folder + "\" + name
		File matched = new File(dir + File.separator + "mac\\9434765919_ecg.pdf"), unmatched = new File(dir + File.separator + "mac\\scan_ecg.pdf");
		// A one-byte body is enough, because updatePatient only records whether the path is still
		// a file.
		Files.write(matched.toPath(), new byte[] { 1 });
		Files.write(unmatched.toPath(), new byte[] { 1 });
		// Synchronized because updatePatient is called off the test thread, and the test reads the
		// list afterwards.
		List<Object[]> filed = Collections.synchronizedList(new ArrayList<Object[]>());
		NumedIntegrationTool.TPPAPI_NEW = new SystmOneApiNew() {
			@Override
			public Patient getPatientByIdentifier(String identifier, boolean nhsNumber) {
				Patient bob = JobDriver.patient(null, "Jones", "Bob", "1950-04-03", "M", 0, 0);
				bob.setNhsNumber("9434765919");
				// Only the NHS-number lookup of 9434765919 finds Bob. Any other identifier gets
				// null, which leaves scan_ecg.pdf unmatched.
				return nhsNumber && identifier.equals("9434765919") ? bob : null;
			}

			@Override
			public List<Patient> searchPatient(String firstname, String surname, String dob) {
				Patient ann = JobDriver.patient(null, "Smith", "Ann", "1961-02-01", "F", 0, 0);
				ann.setNhsNumber("4857773456");
				// Ann is found only when the search reaches the API as Smith and 1961-02-01. This
				// also checks that the typed 01/02/1961 is converted to that form.
				return surname.equals("Smith") && dob.equals("1961-02-01") ? Arrays.asList(ann) : new ArrayList<Patient>();
			}

			@Override
			public boolean updatePatient(String id, String path, String comment, boolean usingNhsNumber, boolean forceLeaveOpen, Calendar date) {
				// Records the arguments and whether the PDF still exists at filing. The assertions
				// expect true, so each file must be removed only after its upload.
				filed.add(new Object[] { id, path, comment, usingNhsNumber, new File(path).isFile() });
				return true;
			}

			@Override
			public void closeSocket() {
			}
		};
		// Answers every option pane with OK. The search panel gets surname and date of birth in
		// its text fields at indexes 1 and 5. A selection list takes its first entry, and a
		// free-text input gets the comment.
		JobDriver.answer = pane -> {
			if (pane.getMessage() instanceof JPanel) { // surname, first name, date of birth
				((JTextField) ((JPanel) pane.getMessage()).getComponent(1)).setText("Smith");
				((JTextField) ((JPanel) pane.getMessage()).getComponent(5)).setText("01/02/1961");
			} else if (pane.getSelectionValues() != null) {
				pane.setInputValue(pane.getSelectionValues()[0]);
			} else if (pane.getWantsInput()) {
				pane.setInputValue("Sinus rhythm");
			}
			return JOptionPane.OK_OPTION;
		};
		List<Object[]> rows = new ProcessExecutor().runMACLink(Arrays.asList("9434765919_ecg.pdf", "scan_ecg.pdf"));
		SwingUtilities.invokeAndWait(() -> {
			NumedIntegrationTool.pdfsForm = new macPdfsFilesPanel(rows);
			JDialog dialog = new JDialog(NumedIntegrationTool.frame);
			dialog.add(NumedIntegrationTool.pdfsForm);
			dialog.setGlassPane(new GlassPane());
			dialog.pack();
			dialog.setVisible(true);
		});
		JTable table = macPdfsFilesPanel.jTable1;
		// Row 0 is matched from its file name when the rows are built, while row 1 starts without
		// a patient.
		assertEquals("Bob Jones", table.getValueAt(0, 4));
		assertFalse(table.isCellEditable(1, 0));

		// Row 1's column 5 button leads to the patient search; row 0's column 7 button asks for a
		// comment.
		press(table, 1, 5);
		JobDriver.waitFor("patient chosen", () -> "Ann Smith".equals(table.getValueAt(1, 4)));
		press(table, 0, 7);
		JobDriver.waitFor("comment added", () -> !macPdfsFilesPanel.listOfComments.isEmpty());
		JobDriver.click(NumedIntegrationTool.pdfsForm, "Send");
		// Send ends by exiting the program, which ExitTrap catches. The recorded calls are
		// complete only after that.
		assertTrue(ExitTrap.awaitExit(30));
		assertArrayEquals(new Object[] { "9434765919", matched.getPath(), "Sinus rhythm", true, true }, filed.get(0));
		// Ann's row got no comment, so an empty string is passed. Both files are filed by NHS
		// number.
		assertArrayEquals(new Object[] { "4857773456", unmatched.getPath(), "", true, true }, filed.get(1));
		assertFalse(matched.exists() || unmatched.exists());
		assertTrue(JobDriver.messages.contains("PDFs have been uploaded successfully!"));
	}
}
