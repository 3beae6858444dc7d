package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.exceptions.InvalidGdtFileException;
import lanrilin.xml.Patient;

class GdtBridgeTest {

	@TempDir
	Path dir;

	private File gdt(String... lines) throws Exception {
		File file = dir.resolve("patient.gdt").toFile();
		Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes("ISO-8859-1"));
		return file;
	}

	@Test
	void patientIsReadFromTheGdtFileOfThePracticeSystem() throws Exception {
		Patient p = GdtBridge.getPatientFromGdt(gdt("01380006302", "0208315numed-I3", "0163000ab123", "0153101Smith",
				"0143102Anna", "017310325121994", "01031102", "0123622172", "013362370.5", "0296227EthnicOrigin=Caucasian"));
		assertEquals("ab123", p.getPatientIdentifier());
		assertEquals("Smith", p.getSurname());
		assertEquals("1994-12-25", p.getDOB());
		assertEquals("F", p.getGender());
		assertEquals(172.0, p.getHeight());
		assertEquals(70.5, p.getWeight());
		assertEquals("Caucasian", p.getEthnicOriginGdtValue());
		assertEquals("patient.gdt", GdtBridge.inputFilename);
	}

	@Test
	void aFileNotAddressedToI3OrWithoutThePatientIdIsRefused() throws Exception {
		assertThrows(InvalidGdtFileException.class, () -> GdtBridge.getPatientFromGdt(gdt("01380006302", "0163000ab123")));
		assertThrows(InvalidGdtFileException.class, () -> GdtBridge.getPatientFromGdt(gdt("0208315numed-I3", "0153101Smith")));
		// GDT lines end with CR LF: a file with bare LF line ends is not a patient GDT
		File lf = dir.resolve("lf.gdt").toFile();
		Files.write(lf.toPath(), "0208315numed-I3\n0163000ab123\n".getBytes());
		assertThrows(InvalidGdtFileException.class, () -> GdtBridge.getPatientFromGdt(lf));
	}
}
