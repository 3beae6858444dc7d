package lanrilin;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.xml.Patient;

/**
 * Definition of Schiller CS-104 Methods and Data. The CS-104 program imports the patient GDT
 * from the data exchange directory, records the ECG and exports a result GDT and the PDF report
 * into the same directory.
 */
public class Schiller {

    public static final String        EXECUTABLE                          = "CS104.exe";
    public static final String        PATIENT_INFO_GDT_FILE               = "I3CS104.GDT";
    public static final String        OUTPUT_GDT_FILE                     = "CS104I3.GDT";
    // Test ids (8402) of a resting and a rhythm ECG, by test type 1 and 2.
    private static final String[]     TEST_IDS                            = {"", "EKG01", "RHY01"};
    /**
     * This is shared static state, set only by readResults. A failed read leaves the previous
     * result's pdfFilename in place.
     */
    private static String             pdfFilename                         = null;
    private static Date               examDate                            = null;

    public static String getExecutablePath() {
        // The directory setting is joined without a separator, so it must already end with one.
        return PreferencesManager.getSchillerCS104Directory() + EXECUTABLE;
    }

    /**
     * False when the CS-104 program is not found; throws when it is found but the CS-104 login
     * I3 passes on the command line is not set.
     */
    public static boolean canProcess() throws GeneralI3Exception {
        // The empty check comes first, because otherwise the path would be just CS104.exe,
        // resolved against the working directory.
        if (PreferencesManager.getSchillerCS104Directory().isEmpty() || !new File(getExecutablePath()).isFile()) {
            return false;
        }
        if (PreferencesManager.getSchillerCS104Username().isEmpty()) {
            throw new GeneralI3Exception("Schiller CS-104 username is not set.\nPlease go to Settings screen and enter the CS-104 login details.");
        }
        return true;
    }

    public static String getOutputGdtFilename() {
        return OUTPUT_GDT_FILE;
    }

    public static String getPdfFilename() {
        return pdfFilename;
    }

    /**
     * The exam date of the last result as "yyyy-MM-dd HH:mm:ss", the current time when the result
     * had none.
     */
    public static String getFormattedExamDate() {
        Date date = (examDate != null) ? examDate : Calendar.getInstance().getTime();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String gdtLine(String field, String value) {
        // The length prefix counts the whole line: 3 length digits, 4 field digits, the value and
        // CR LF. For field 3110 and value 2 that is 7 + 1 + 2 = 10, giving "01031102" and CR LF.
        return Utils.addPreZeros(Integer.toString(7 + value.length() + 2), 3) + field + value + "\r\n";
    }

    /**
     * Writes the patient GDT the CS-104 program imports. testType 1 = resting ECG, 2 = rhythm ECG.
     */
    public static void createPatientInfoGdtFile(Patient p, int testType) throws GeneralI3Exception {
        String[] dob_array;
        String dob;
        // converting date of birth to ddmmyyyy
        if (NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION) {
            dob_array = p.getDOB().split("-");
            dob = dob_array[2] + dob_array[1] + dob_array[0];
        } else {
            dob_array = p.getDOB().split("/");
            dob = dob_array[0] + dob_array[1] + dob_array[2];
        }
        // The second line is a size placeholder. The replaceFirst below finds it by its exact
        // text, so the two must stay identical.
        String content = "01380006302\r\n" + "014810000124\r\n" + "014921802.10\r\n"
                + gdtLine("8402", TEST_IDS[testType])
                + gdtLine("3000", p.getPatientIdentifier().toUpperCase())
                + gdtLine("3101", p.getSurname().toUpperCase())
                + gdtLine("3102", p.getFirstName().toUpperCase())
                + gdtLine("3103", Utils.stripNonNumeric(dob))
                + gdtLine("3110", p.getGender().equals("F") ? "2" : "1");
        // A height or weight of 0 means not known, and the line is left out.
        if (p.getHeight() != 0) {
            content += gdtLine("3622", String.valueOf(p.getHeight()));
        }
        if (p.getWeight() != 0) {
            content += gdtLine("3623", String.valueOf(p.getWeight()));
        }
        // The size line keeps its length, so the size can be counted with the placeholder in place.
        content = content.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(String.valueOf(content.getBytes().length), 5));
        try {
            Utils.saveToFile(Utils.getDataExchangePath() + PATIENT_INFO_GDT_FILE, content);
        } catch (IOException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot create patient GDT file for Schiller CS-104. Exception message: " + ex.getMessage());
            }
            throw new GeneralI3Exception("Cannot create patient GDT file for Schiller CS-104!");
        }
    }

    private static String getField(String gdtContent, String field) {
        // (?m) lets ^ and $ match at each line, and $ stops before CR LF, so the value carries no
        // line ending. Only the first line with the field counts, and a missing field gives null.
        Matcher m = Pattern.compile("(?m)^\\d{3}" + field + "(.*)$").matcher(gdtContent);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Takes the PDF named in 6305 into the data exchange directory and the exam date from 6200 and
     * 6201. Sets: globalError, pdfFilename, examDate
     */
    private static boolean readResults(String gdtContent) {
        String pdfLocation = getField(gdtContent, "6305");
        if (pdfLocation == null || !new File(pdfLocation).isFile()) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Schiller CS-104 PDF file doesn't exist under following path: " + pdfLocation);
            }
            NumedIntegrationTool.globalError = "Schiller CS-104 PDF report cannot be found! Did you remember to store the ECG?";
            return false;
        }
        String name = new File(pdfLocation).getName();
        if (!Utils.moveFile(pdfLocation, Utils.getDataExchangePath() + name)) {
            NumedIntegrationTool.globalError = "Cannot move Schiller CS-104 PDF report to Data Exchange directory!";
            return false;
        }
        pdfFilename = name;
        // Cleared so that a result without 6200 and 6201, or with an unparsable date, falls back
        // to the current time rather than the previous exam's date.
        examDate = null;
        String date = getField(gdtContent, "6200");
        String time = getField(gdtContent, "6201");
        if (date != null && time != null) {
            try {
                // Date and time are joined, so 23041980 and 143005 become 23041980143005.
                examDate = new SimpleDateFormat("ddMMyyyyHHmmss").parse(date + time);
            } catch (ParseException e) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Cannot parse Schiller CS-104 exam date: " + date + " " + time);
                }
            }
        }
        return true;
    }

    /**
     * Reads the result GDT the CS-104 program exported for the patient. Sets: globalError,
     * pdfFilename, examDate
     */
    public static boolean getDataFromGdtFile(Patient p, File gdtFile) {
        String gdtContent;
        try {
            gdtContent = Utils.readFile(gdtFile);
        } catch (IOException e) {
            NumedIntegrationTool.globalError = "Error occurred while trying to read Schiller CS-104 results!";
            return false;
        }
        // The same patient fields as for TouchECG: id, names, date of birth and gender.
        if (!TouchECG.doesPatientDataMatchGdtFile(p, gdtContent)) {
            NumedIntegrationTool.globalError = "Patient data from GDT file doesn't match current Patient data!";
            return false;
        }
        return readResults(gdtContent);
    }

    /**
     * GDT test mode: the results come from the test GDT, which is deleted once read.
     */
    public static boolean fetchDataFromTestGdt() {
        String gdtContent;
        try {
            gdtContent = Utils.readFile(GdtBridge.testDataFilePath);
            // The test GDT is deleted before the results are read, so it is consumed even when
            // readResults then fails.
            Utils.deleteFile(GdtBridge.testDataFilePath);
            Utils.setUpDataExchangeDirectory();
        } catch (IOException | GeneralI3Exception ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Reading Schiller CS-104 test GDT failed! Exception message: " + ex.getMessage());
            }
            NumedIntegrationTool.globalError = "Error occurred while trying to read data from Schiller CS-104 test GDT file!";
            return false;
        }
        return readResults(gdtContent);
    }
}
