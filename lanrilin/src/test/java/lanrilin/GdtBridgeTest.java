/*
 * Writes GDT patient files into a temporary folder and checks what GdtBridge reads from them and
 * the result records it builds. session() reads a patient addressed to numed-I3 into GdtBridge's
 * static fields, under its own settings identifier, sender GDT id and output folder. After each
 * test the settings identifier is reset to "1", because these values are static and shared by all
 * tests.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.exceptions.InvalidGdtFileException;
import lanrilin.xml.Patient;

class GdtBridgeTest {

	@TempDir
	Path dir;

	/**
	 * Joins the lines with CR LF, ends the last line with CR LF too, and writes ISO-8859-1 bytes
	 * to patient.gdt, replacing any earlier file of that name in the test's folder.
	 */
	private File gdt(String... lines) throws Exception {
		File file = dir.resolve("patient.gdt").toFile();
		Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes("ISO-8859-1"));
		return file;
	}

	@Test
	void aFileNotAddressedToI3OrWithoutThePatientIdIsRefused() throws Exception {
		// The first file has a patient id but no line addressing numed-I3. The second is addressed
		// to numed-I3 but has no patient id.
		assertThrows(InvalidGdtFileException.class, () -> GdtBridge.getPatientFromGdt(gdt("01380006302", "0163000ab123")));
		assertThrows(InvalidGdtFileException.class, () -> GdtBridge.getPatientFromGdt(gdt("0208315numed-I3", "0153101Smith")));
		// GDT lines end with CR LF: a file with bare LF line ends is not a patient GDT
		File lf = dir.resolve("lf.gdt").toFile();
		Files.write(lf.toPath(), "0208315numed-I3\n0163000ab123\n".getBytes());
		assertThrows(InvalidGdtFileException.class, () -> GdtBridge.getPatientFromGdt(lf));
	}

	@AfterEach
	void restore() {
		NumedIntegrationTool.configFilePathsIdentifier = "1";
	}

	// a GDT session: the patient from the practice system, its GDT id and the output folder
	private void session() throws Exception {
		NumedIntegrationTool.configFilePathsIdentifier = "gdt-results";
		PreferencesManager.setExternalSystemGdtId("PRAXIS");
		GdtBridge.outputPath = dir.resolve("out").toString();
		GdtBridge.outputPdfFilename = "result.pdf";
		GdtBridge.getPatientFromGdt(gdt("0208315numed-I3", "0163000ab123", "0153101Smith", "0143102Anna", "017310325121994",
				"01031102"));
	}

	/**
	 * Each GDT line starts with a three-digit length that also counts the CR LF. For example,
	 * 0208315numed-I3 has 18 characters, so it must start with 020.
	 */
	private static void assertLineLengths(String record) {
		for (String line : record.split("\r\n"))
			assertEquals(line.length() + 2, Integer.parseInt(line.substring(0, 3)), line);
	}

	@Test
	void theBpRecordsGiveEachLineItsLength() throws Exception {
		session();
		for (String record : new String[] { GdtBridge.getGdtContentForPreparingIEMOGraph(),
				GdtBridge.getGdtContentForIEMOGraph(null, false, "") }) {
			assertTrue(record.contains("8402BDM01\r\n"), record);
			assertLineLengths(record);
		}
	}

	@Test
	void theTestTimeHasSixDigitsAlsoBeforeTen() throws Exception {
		session();
		String wd = NumedIntegrationTool.workingDirectory;
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now five in the morning
		TimeZone.setDefault(new SimpleTimeZone((5 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) * 3600000, "early"));
		try {
			CardioView.outputPdfJava = Files.createFile(dir.resolve("cardioview.pdf")).toString();
			NumedIntegrationTool.workingDirectory = dir + File.separator;
			TouchECG.pdfFilename = Files.createFile(Files.createDirectory(dir.resolve("data")).resolve("t.pdf")).toFile().getName();
			// The PDF name of this class is a private static field, so reflection sets it to the
			// same file the TouchECG record uses.
			java.lang.reflect.Field schillerPdf = Schiller.class.getDeclaredField("pdfFilename");
			schillerPdf.setAccessible(true);
			schillerPdf.set(null, TouchECG.pdfFilename);
			// Each record must hold a 015-long line with code 6201 and six digits starting with 05
			// or 06. The 06 covers a clock that passes the hour while the records are built.
			for (String record : new String[] { GdtBridge.getGdtContentForHeightWeight(null), GdtBridge.getGdtContentForCardioView(null, ""),
					GdtBridge.getGdtContentForTouchECG(null, ""), GdtBridge.getGdtContentForSchillerCS104(null, "") })
				assertTrue(record.matches("(?s).*\r\n01562010[56]\\d{4}\r\n.*"), record);
		} finally {
			TimeZone.setDefault(zone);
			NumedIntegrationTool.workingDirectory = wd;
			CardioView.outputPdfJava = "";
			TouchECG.pdfFilename = null;
		}
	}

	@Test
	void fev1WithoutPostReadingIsReportedAsFev1() throws Exception {
		session();
		ClinicalCode fev1 = new ClinicalCode();
		fev1.term = "FEV1 no post reading";
		fev1.reading = "2.5";
		fev1.unit = "L";
		String record = GdtBridge.getGdtContentForSpiro(new ArrayList<>(Arrays.asList(fev1)), false, "");
		// The lines with codes 8410 and 8411 follow one another, and both carry FEV1 rather than
		// the term of the clinical code.
		assertTrue(record.contains("\r\n0138410FEV1\r\n0138411FEV1\r\n"), record);
	}
}
