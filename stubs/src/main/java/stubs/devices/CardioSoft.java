// Stands in for GE CardioSoft (CARDIO.EXE) run by I3 as "CARDIO.EXE GDT <request GDT>".
package stubs.devices;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Records a resting ECG for the patient of the request GDT HELL&lt;id&gt;.GDT, prints the report as
 * PDF995 would (&lt;folder&gt;\&lt;file&gt;.pdf, 6305 holds that Windows path) and answers with
 * &lt;id&gt;HELL.GDT beside the request. I3 checks the answer in its start folder (user.dir) and
 * reads it from its working directory: on Windows the same file, on Linux two names, so both are
 * written. Prints nothing (I3 closes the pipes at once).
 */
public class CardioSoft {

    public static void main(String[] args) throws Exception {
        String request = args[1];
        Map<String, String> in = EcgDevice.readGdt(new File(request));
        String id = in.get("3000");
        // the folder part of the Windows path I3 gave; everything up to its last backslash
        String folder = request.substring(0, request.lastIndexOf('\\'));
        Date now = new Date();
        String pdf = folder + "\\" + id + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".pdf";
        EcgDevice.writePdf(new File(pdf), "CardioSoft resting ECG",
                Arrays.asList("Patient: " + in.get("3101") + ", " + in.get("3102") + "  ID " + id,
                        "Born " + in.get("3103") + "  Sex " + in.get("3110") + "  Height " + in.getOrDefault("3622", "-") + "  Weight " + in.getOrDefault("3623", "-")),
                EcgDevice.heartRate(id));
        String[] result = {"3000", id, "3101", in.get("3101"), "3102", in.get("3102"), "3103", in.get("3103"),
                "3110", in.get("3110"), "8402", "EKG01", "8432", new SimpleDateFormat("ddMMyyyy").format(now),
                "8439", new SimpleDateFormat("HHmmss").format(now), "6302", "4984", "6303", "PDF", "6304", "Report", "6305", pdf};
        EcgDevice.writeGdt(new File(folder + "\\" + id + "HELL.GDT"), result);
        EcgDevice.writeGdt(new File(System.getProperty("user.dir") + "\\" + id + "HELL.GDT"), result);
    }
}
