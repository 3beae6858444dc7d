// Stands in for QNIntegrator2.exe, the command-line bridge of QRS CardioView (products 4 and 5).
package stubs.devices;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Arguments /file:"scp" /output:"pdf" /patient:"xml" [/biolog:"on"] /logging:"on|off" (I3 doubles the
 * quotes, which Windows removes; here they arrive and are dropped). Reads the patient XML and writes
 * the ECG report at /output.
 */
public class QnIntegrator {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            String option = arg.replace("\"", "");
            int colon = option.indexOf(':');
            if (option.startsWith("/") && colon > 0) {
                options.put(option.substring(1, colon), option.substring(colon + 1));
            }
        }
        Document patient = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(options.get("patient")));
        String id = text(patient, "ID");
        EcgDevice.writePdf(new File(options.get("output")), "on".equals(options.get("biolog")) ? "QRS Biolog ECG" : "QRS Universal ECG",
                Arrays.asList("Patient: " + text(patient, "LastName") + ", " + text(patient, "FirstName") + "  ID " + id,
                        "Born " + text(patient, "DateOfBirth") + "  Sex " + text(patient, "Gender") + "  Height " + text(patient, "Height")
                                + "  Weight " + text(patient, "Weight")),
                EcgDevice.heartRate(id));
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).item(0).getTextContent();
    }
}
