// Stands in for the Schiller CS-104 PC program (CS104.exe -user <u> -password <p> -import).
package stubs.devices;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Logs in with a user of $STUBS_HOME/devices/schiller/users.properties (user=password; exit 2 when
 * refused), imports I3CS104.GDT from its GDT folder (data/ under the folder it is started from, which
 * is I3's), records the resting (8402 EKG01) or rhythm ECG and exports the PDF and CS104I3.GDT there.
 */
public class SchillerCs104 {

    public static void main(String[] args) throws Exception {
        String user = null, password = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-user")) user = args[i + 1];
            if (args[i].equals("-password")) password = args[i + 1];
        }
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getenv("STUBS_HOME"), "devices/schiller/users.properties"))) {
            users.load(in);
        }
        if (user == null || password == null || !password.equals(users.getProperty(user))) {
            System.err.println("CS-104: login refused for " + user);
            System.exit(2);
        }
        File data = new File(System.getProperty("user.dir"), "data");
        Map<String, String> in = EcgDevice.readGdt(new File(data, "I3CS104.GDT"));
        Date now = new Date();
        String id = in.get("3000");
        File pdf = new File(data, id + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".pdf");
        EcgDevice.writePdf(pdf, "Schiller CS-104 " + ("EKG01".equals(in.get("8402")) ? "resting ECG" : "rhythm ECG"),
                Arrays.asList("Patient: " + in.get("3101") + ", " + in.get("3102") + "  ID " + id + "  Born " + in.get("3103"),
                        "Recorded by " + user), EcgDevice.heartRate(id));
        EcgDevice.writeGdt(new File(data, "CS104I3.GDT"), "9218", "02.10", "3000", id, "3101", in.get("3101"), "3102", in.get("3102"),
                "3103", in.get("3103"), "3110", in.get("3110"), "8402", in.get("8402"), "6200", new SimpleDateFormat("ddMMyyyy").format(now),
                "6201", new SimpleDateFormat("HHmmss").format(now), "6302", "4984", "6303", "PDF", "6304", "Report", "6305", pdf.getAbsolutePath());
    }
}
