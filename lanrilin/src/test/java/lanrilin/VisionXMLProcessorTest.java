/*
 * Builds the BP result XML from a systolic code and a diastolic value held in the static
 * bpReadings map. It checks that posture and cuff are sent as the escaped text <None>.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import lanrilin.forms.PostBPExamPanel;

class VisionXMLProcessorTest {

	@Test
	void postureAndCuffAreSentAsNone() {
		ClinicalCode systolic = new ClinicalCode(1, "Average systolic", "246..", "", "", "", "");
		systolic.shortName = "Overall - Systolic";
		systolic.reading = "120";
		// bpReadings is static, so it is replaced with a fresh map that holds only the diastolic
		// reading.
		PostBPExamPanel.bpReadings = new HashMap<>();
		PostBPExamPanel.bpReadings.put("Overall - Diastolic", "80");
		String xml = VisionXMLProcessor.generateIEMOGraphXML(new ArrayList<>(Arrays.asList(systolic)), "42", false, "", "",
				Calendar.getInstance());
		assertTrue(xml.contains("<name>POSTURE</name><value>&lt;None&gt;</value>"), xml);
		assertTrue(xml.contains("<name>CUFF</name><value>&lt;None&gt;</value>"), xml);
	}
}
