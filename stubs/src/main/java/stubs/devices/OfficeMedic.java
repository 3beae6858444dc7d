// Stands in for QRS Office Medic ("Office Medic.exe -a"), product 4 with software package 1.
package stubs.devices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

/**
 * Works from command.txt in its exchange folder, Documents + "\Diagnostic Test Data" (the folder I3
 * uses; on Linux a backslash is part of the file name). SessionCommand Test records an ECG: the patient
 * file ECG\SCP\QRSPTNT.txt and the session list ECG\ECGTest.txt (session date dd/MM/yyyy HH:mm:ss).
 * PrintToFile prints the session given as MM/dd/yyyy to "PDF Filename", if it was recorded for that
 * account. Exit 1 for anything else.
 */
public class OfficeMedic {

    public static void main(String[] args) throws Exception {
        String folder = FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "\\Diagnostic Test Data";
        Map<String, String> command = new HashMap<>();
        for (String line : new String(Files.readAllBytes(new File(folder + "\\command.txt").toPath()), StandardCharsets.UTF_8).split("\r\n")) {
            int colon = line.indexOf(':');
            command.put(line.substring(0, colon), line.substring(colon + 1, line.length() - 1));
        }
        String id = command.get("AccountNumber");
        File sessions = new File(folder + "\\ECG\\ECGTest.txt");
        if ("Test".equals(command.get("SessionCommand"))) {
            String[] birth = command.get("BirthDate").split("/");
            String dob = birth[2] + String.format("%2d%2d", Integer.parseInt(birth[0]), Integer.parseInt(birth[1]));
            write(new File(folder + "\\ECG\\SCP\\QRSPTNT.txt"), "Number=" + id + "\nLastName=" + command.get("LastName")
                    + "\nFirstName=" + command.get("FirstName") + "\nDOB=" + dob + "\nSex=" + command.get("Sex") + "\nRace=" + command.get("Race") + "\n");
            write(sessions, "Account\tLast\tFirst\tSessionDate\n" + id + "\t" + command.get("LastName") + "\t" + command.get("FirstName")
                    + "\t" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date()) + "\n");
            return;
        }
        if ("PrintToFile".equals(command.get("SessionCommand")) && sessions.isFile()) {
            String[] session = new String(Files.readAllBytes(sessions.toPath()), StandardCharsets.UTF_8).split("\n")[1].split("\t");
            String[] date = command.get("Session Date/Time").split("/", 3);
            if (session[0].equals(id) && session[3].equals(date[1] + "/" + date[0] + "/" + date[2])) {
                EcgDevice.writePdf(new File(command.get("PDF Filename")), "Office Medic ECG",
                        Arrays.asList("Patient: " + session[1] + ", " + session[2] + "  Account " + id, "Session " + session[3]),
                        EcgDevice.heartRate(id));
                return;
            }
        }
        System.exit(1);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
