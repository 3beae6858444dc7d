// Stands in for the touchECG app (started from touchECG.appref-ms, process touchECG.exe) with its GDT plugin.
package stubs.devices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One argument "-g,-c,&lt;config&gt;,-d,&lt;data folder&gt;,-pg,...": reads the HD+ serial (HDPLUS_SN) from the
 * config and patient.gdt from the data folder, records for 4 s (long enough for I3's 3 s process
 * polls to see it) and writes &lt;id&gt;_&lt;time&gt;.pdf and .gdt into the data folder.
 */
public class TouchEcg {

    public static void main(String[] args) throws Exception {
        String config = null, data = null;
        String[] options = args[0].split(",");
        for (int i = 0; i + 1 < options.length; i++) {
            if (options[i].equals("-c")) config = options[i + 1];
            if (options[i].equals("-d")) data = options[i + 1];
        }
        Matcher serial = Pattern.compile("name=\"HDPLUS_SN\"[^>]*>\\s*<value>([^<]*)<")
                .matcher(new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8));
        String device = serial.find() ? serial.group(1) : "?";
        Map<String, String> in = EcgDevice.readGdt(new File(data, "patient.gdt"));
        Thread.sleep(4000);
        Date now = new Date();
        String id = in.get("3000");
        String name = id + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        File pdf = new File(data, name + ".pdf");
        EcgDevice.writePdf(pdf, "touchECG HD+ resting ECG",
                Arrays.asList("Patient: " + in.get("3101") + ", " + in.get("3102") + "  ID " + id + "  Born " + in.get("3103"),
                        device.equals("DEMO") ? "Device DEMO: simulated trace, not patient data" : "Device HD+ " + device),
                EcgDevice.heartRate(id));
        EcgDevice.writeGdt(new File(data, name + ".gdt"), "9218", "02.10", "3000", id, "3101", in.get("3101"), "3102", in.get("3102"),
                "3103", in.get("3103"), "3110", in.get("3110"), "8402", "EKG01", "6200", new SimpleDateFormat("ddMMyyyy").format(now),
                "6201", new SimpleDateFormat("HHmmss").format(now), "6302", "4984", "6303", "PDF", "6304", "Report", "6305", pdf.getAbsolutePath());
    }
}
