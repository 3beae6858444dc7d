/*
 * Writes the monitor's prepare and export GDT requests for a patient into a temporary iemPath. It
 * checks that each request carries the patient id line and correct line lengths. The clinical
 * system and the path are static, so finally restores them.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.xml.Patient;

class IEMOGraphTest {

	@TempDir
	Path dir;

	@Test
	void theRequestForTheMonitorGivesEachLineItsLength() throws Exception {
		Patient p = new Patient();
		p.setId("ab123");
		p.setSurname("Smith");
		p.setFirstName("Anna");
		p.setDOB("1994-12-25");
		p.setGender("F");
		int system = NumedIntegrationTool.activeClinicalSystem;
		NumedIntegrationTool.activeClinicalSystem = 6;
		IEMOGraph.iemPath = dir + File.separator;
		try {
			// preparing the monitor, and reading it
			assertTrue(IEMOGraph.generatePrepareGDT(p));
			// Both requests are written to EXPORT.GDT, so the prepare request must be read before
			// the export call overwrites it.
			String prepare = new String(Files.readAllBytes(dir.resolve("EXPORT.GDT")));
			assertTrue(IEMOGraph.generateExportGDT(p));
			for (String request : new String[] { prepare, new String(Files.readAllBytes(dir.resolve("EXPORT.GDT"))) }) {
				assertTrue(request.contains("3000ab123\r\n"), request);
				for (String line : request.split("\r\n"))
					assertEquals(line.length() + 2, Integer.parseInt(line.substring(0, 3)), line);
			}
		} finally {
			NumedIntegrationTool.activeClinicalSystem = system;
			IEMOGraph.iemPath = "";
		}
	}
}
