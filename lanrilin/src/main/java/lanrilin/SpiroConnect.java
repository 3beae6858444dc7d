/*
 * Exchanges patient data and spirometry results with an external program through GDT text files.
 * canProcess checks that the configured directory holds the program's executable.
 * generateExportGDT writes a patient record file and stores in static fields both its path and the
 * path where the results file is expected. getValuesFromGdt later reads that results file, pulls
 * measured and predicted values out of its test blocks and hands them to processValues, which adds
 * derived ratios, percentages and flags under RCID keys. getReadCodesList, getReadCodeMapKey,
 * getUnit and getUnitCode link one integer index per code entry to its value key and unit, and
 * cleanUp deletes the exchanged files afterwards; because the paths live in static fields, a
 * second export replaces the paths of the first.
 */
package lanrilin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import lanrilin.xml.Patient;

/**
 * Implementation of SpiroConnect
 */
public class SpiroConnect {
    
    /**
     * Path of the patient GDT file written by generateExportGDT and deleted by cleanUpGdtFiles; it
     * is null until the first export, and each export overwrites it.
     */
    public static String exportGdtFileLocation;
    /**
     * Path where the results GDT is expected: the export file's name with "-SDMARESULT.GDT" in
     * place of ".GDT". getValuesFromGdt reads only this path, so generateExportGDT must run first;
     * while the field is still null, new File in getValuesFromGdt throws NullPointerException.
     */
    public static String importGdtFileLocation;
    /**
     * Set by getValuesFromGdt from the first 6305 line of the results file and deleted by cleanUp;
     * a results file without such a line leaves the previous value in place.
     */
    public static String pdfFileLocation;
    /**
     * Exam date as ddMMyyyy, set by getValuesFromGdt from the 6200 line or, when that is missing
     * or unparseable, from the current date.
     */
    public static String examDateString;
    /**
     * Exam time as HHmmss, set together with examDateString; a date parsed from the 6200 line
     * carries no time, so it formats as "000000".
     */
    public static String examTimeString;    
    /**
     * File path that cleanUp deletes when it is non-null; in this class it is only read, by
     * cleanUp.
     */
    public static String tiffFile;
    
    /**
     * Checks all requirements to run SpiroConnect import
     *
     * @return boolean true if importSC run should continue, false otherwise
     */
    public static boolean canProcess() {
        // Starts true and is cleared by either failed check, so the result is false for an empty
        // directory setting or when the executable is not found.
        boolean canProcess = true;
        // check SC directory is set
        String SCLocation = PreferencesManager.getSpiroConnectDirectory();
        // The setting is compared with "" before any file check; a null return from the getter
        // would throw NullPointerException on this call.
        if (SCLocation.equals("")) {
            canProcess = false;
        } else {
            // check SC executable exists
            if (!(new File(SCLocation + "SpiroConnectPcSoftware.exe").exists())) {
                // Reached when the directory string, joined directly to the executable name with
                // no separator added, names no existing file; the stored directory must therefore
                // already end with a separator for the check to pass.
                canProcess = false;
            }
        }
        return canProcess;
    }
    
    /**
     * Return Read Code key by its HashMap index
     *
     * @param index index of desired Read Codes
     * @return String Read Code key
     */
    public static String getReadCodeMapKey(int index) {
        // Stays null for any index without a case: 22 to 24, 26, 27, 30 to 34, 39, 41 and above,
        // and negative values, so callers must handle null for those entries.
        String key = null;
        // Indices are those of getReadCodesList and keys are those filled by getValuesFromGdt and
        // processValues; for example index 0, "Patient Height", gives RCID24, the key that holds
        // the 3622 line's value.
        switch (index) {
            case 0:
                key = "RCID24";
                break;
            case 1:
                key = "RCID25";
                break;
            case 2:
                key = "RCID11";
                break;
            case 3:
                key = "RCID2";
                break;
            case 4:
                key = "RCID1";
                break;
            case 5:
                key = "RCID3";
                break;
            case 6:
                key = "RCID5";
                break;                
            // Indices 6 and 7 both give RCID5, so the two FEV1 entries of getReadCodesList show
            // the same measured value.
            case 7:
                key = "RCID5";
                break;                
            case 8:
                key = "RCID4";
                break;                
            case 9:
                key = "RCID6";
                break;  
            // Index 10 shares RCID28 with index 28; getReadCodesList gives both the same codes but
            // sets display to false on 10.
            case 10:
                key = "RCID28";
                break;                
            case 11:
                key = "RCID9";
                break;                                
            case 12:
                key = "RCID12";
                break;                                
            case 13:
                key = "RCID13";
                break;                
            case 14:
                key = "RCID14";
                break;                
            case 15:
                key = "RCID15";
                break;
            // Indices 15 and 16 both give RCID15, the pre-test FEV1/FVC ratio that processValues
            // computes.
            case 16:
                key = "RCID15";
                break;                
            // Index 17 shares RCID16 with 35, and 18 shares RCID19 with 36; in each pair the lower
            // index has display set to false in getReadCodesList.
            case 17:
                key = "RCID16";
                break;                
            case 18:
                key = "RCID19";
                break;                
            case 19:
                key = "RCID20";
                break;                
            case 20:
                key = "RCID26";
                break;                
            case 21:
                key = "RCID7";
                break;                
            // Post-test entries: 25 reads RCID8 and 29 reads RCID10, both filled from the "_Post"
            // blocks of the results file.
            case 25:
                key = "RCID8";
                break;                
            case 28:
                key = "RCID28";
                break;                
            case 29:
                key = "RCID10";
                break;                
            case 35:
                key = "RCID16";
                break; 
            case 36:
                key = "RCID19";
                break; 
            // RCID17 and RCID18 hold Boolean values that processValues always sets as opposites of
            // each other, and RCID23 (index 40) is a Boolean too, so the values behind these keys
            // are not strings.
            case 37:
                key = "RCID17";
                break; 
            case 38:
                key = "RCID18";
                break; 
            case 40:
                key = "RCID23";
                break; 
        }
        return key;
    }    
    
    /**
     * Generate export GDT file for SpiroConnect software
     *
     * @param pat      patient object
     * @return boolean true if successful, false otherwise
     */
    public static boolean generateExportGDT(Patient pat) {
        // Each GDT line is a three-digit total length, a four-digit field id, the content and
        // CRLF, and the length counts all of them, so it is always the content length plus 9.
        String gdtContent = "";
        int lineSize;
        // The identifier appears both in the 3000 line and in the names of the export and results
        // files.
        String patientNumber = pat.getPatientIdentifier();
        gdtContent += "01380006302\r\n"; //  Field 0001 (Satzart) Fk 8000: Daten senden EDV-System <-- Arzt
        gdtContent += "014810000154\r\n"; //  Field 0001 (Satzart) Fgr 71: GDT Version Absenderseitig
        gdtContent += "014921802.00\r\n"; // Field 0003 (GDT-ID des Senders) Version 2.00            
        // For example a five-character identifier gives 5 + 9 = 14, written below as "014"
        // followed by "3000" and the identifier.
        lineSize = patientNumber.length() + 9;
        // Prefixing a single "0" yields a three-digit length only while lineSize lies between 10
        // and 99; the surname, first name, height and weight lines use the same rule.
        gdtContent += "0" + String.valueOf(lineSize) + "3000" + patientNumber + "\r\n";     // Field: 3000 Patient number
        //now the surname        
        lineSize = pat.getSurname().length() + 9;
        gdtContent += "0" + String.valueOf(lineSize) + "3101" + pat.getSurname() + "\r\n";
        //now the first name
        lineSize = pat.getFirstName().length() + 9;
        gdtContent += "0" + String.valueOf(lineSize) + "3102" + pat.getFirstName() + "\r\n";
        //now the DOB
        String dob;
        // Clinical systems above CS_EMIS_LV other than CS_VISION supply the birth date split by
        // "-" with day last, so the parts are reversed: "1980-05-17" gives "17051980".
        if ((NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV) && (NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION)) {
            String[] dob_array = pat.getDOB().split("-");
            dob = dob_array[2]+dob_array[1]+dob_array[0];
        } else {
            // The other systems supply it split by "/" with day first, so the parts are joined in
            // order: "17/05/1980" gives "17051980". A birth date without the expected separator
            // throws ArrayIndexOutOfBoundsException at the part indexing.
            String[] dob_array = pat.getDOB().split("/");
            dob = dob_array[0]+dob_array[1]+dob_array[2];
        }
                
        // The fixed prefix 017 counts 3 + 4 + 2 around an eight-character date, so it holds only
        // when the joined parts are exactly eight characters.
        gdtContent += "0173103" + dob + "\r\n";
        String gender;
        // Only an exact "F" becomes "2"; every other value, including lower case "f" or an empty
        // string, becomes "1".
        if (pat.getGender().equals("F")) {
            gender = "2";
        } else {
            gender = "1";
        }
        
                      
        // The fixed 010 counts a one-character content, which both possible gender values satisfy.
        gdtContent += "0103110" + gender + "\r\n";
        // Length comes from the string form of the height, so a value of 172 gives "172", three
        // characters, and the line starts "012".
        lineSize = String.valueOf(pat.getHeight()).length() + 9;
        gdtContent += "0" + String.valueOf(lineSize) + "3622" + pat.getHeight() + "\r\n";
        lineSize = String.valueOf(pat.getWeight()).length() + 9;
        gdtContent += "0" + String.valueOf(lineSize) + "3623" + pat.getWeight() + "\r\n";
        
        // 22 is 9 plus the 13 characters of "EthnicOrigin=" that precede the value, all inside the
        // 6227 line.
        lineSize = pat.getEthnicOriginGdtValue().length() + 22;
        gdtContent += "0" + String.valueOf(lineSize) + "6227EthnicOrigin=" + pat.getEthnicOriginGdtValue() + "\r\n";
        // Printed on every run, unlike the date parse message, which depends on isLoggingEnabled.
        System.out.println("Smoking status: " + pat.getSmokingStatus());
        // 16 is 9 plus the 7 characters of "Smoker=" before the status value.
        lineSize = pat.getSmokingStatus().length() + 16;
        gdtContent += "0" + String.valueOf(lineSize) + "6227Smoker=" + pat.getSmokingStatus() + "\r\n";
        
        // Final line; its fixed prefix 015 counts the id 8402, the six content characters and
        // CRLF.
        gdtContent += "0158402LUFU00\r\n";
        
        // The data path is joined directly to the identifier, with no separator added here.
        String dataPath = Utils.getDataExchangePath();
        // Minute resolution: two exports for the same patient within the same minute get the same
        // names, which is why an existing export file is replaced below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
        String timeStamp = sdf.format(Calendar.getInstance().getTime());
        
        exportGdtFileLocation = dataPath + patientNumber + "_" + timeStamp + ".GDT";
        System.out.println("Export GDT path:" + exportGdtFileLocation);
        
        // Sharing the stem with the export name is how getValuesFromGdt finds the results for this
        // export; both location fields are already set even when this method later returns false.
        importGdtFileLocation = dataPath + patientNumber + "_" + timeStamp + "-SDMARESULT.GDT";
        System.out.println("Import/Results GDT path:" + importGdtFileLocation);

        File exportFile = new File(exportGdtFileLocation);
        // Each failure path sets globalError to the same message and returns false, leaving the
        // caller to report it.
        if (!exportFile.exists()) {

            try {
                exportFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                NumedIntegrationTool.globalError = "I3 couldn't access Data directory. Please check its permissions";
                return false;
            }

        } else {
            exportFile.delete(); // replace an export file left from an earlier run with the same name
            try {
                exportFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                NumedIntegrationTool.globalError = "I3 couldn't access Data directory. Please check its permissions";
                return false;
            }
        }

        try {
            // The first write stores the content with its placeholder size so that the file's byte
            // length on disk, in the writer's default encoding, can be measured.
            FileWriter fw = new FileWriter(exportFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(gdtContent);
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            NumedIntegrationTool.globalError = "I3 couldn't access Data directory. Please check its permissions";
            return false;
        }
        //we have to calculate the gdt file size, so we need to recreate the file with the filesize before sending
        String filesize = String.valueOf(exportFile.length());
        // The second line starts with the five-digit value "00154" in field 8100, and it is
        // swapped for the measured size padded to five characters; with equal widths the file
        // length does not change, so the written size still matches the rewritten file.
        String newcontent = gdtContent.replaceFirst("014810000154", "0148100" + Utils.addPreZeros(filesize, 5));

        try {
                // FileWriter truncates the file on opening, so this write replaces the placeholder
                // version completely.
                FileWriter fw = new FileWriter(exportFile.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(newcontent);
                bw.close();
                return true; //Cool so we created te gdt file, and now we can export the file
            } catch (Exception e) {
                e.printStackTrace();
                NumedIntegrationTool.globalError = "I3 couldn't access Data directory. Please check its permissions";
                return false;
            }
    }
    
    /**
     * Builds the table of 58 code entries keyed by Integer 0 to 57, each a seven-item list read by
     * position; the index is the one getReadCodeMapKey and getUnit take, and no value data is
     * involved here.
     */
    public static HashMap getReadCodesList() {
        HashMap spiroReadCodes = new HashMap();
        // The bound 57 is inclusive and every index from 0 to 57 has a case, so the map always
        // holds exactly 58 entries.
        for (int i = 0; i <= 57; i++) {
            // No case changes active, so every entry stores true at position 0.
            boolean active = true;
            String description = "";
            String val = "";
            String valtpp = "";
            String shortDescription = "";
            boolean display = true;
            boolean isDeprecated = false;
            // A raw list of mixed types: Booleans at positions 0, 5 and 6 and Strings at positions
            // 1 to 4, so readers must cast by position.
            ArrayList tempReadAList = new ArrayList();
            switch (i) {
                case 0:
                    description = "Patient Height";
                    val = "229";
                    valtpp = "229";
                    shortDescription = "Height";
                    break;
                case 1:
                    description = "Patient Weight";
                    val = "22A";
                    valtpp = "22A";
                    shortDescription = "Weight";
                    break;
                case 2:
                    description = "SVC";
                    // val and valtpp are two separate codes for the same item and often differ, as
                    // here; the entry does not choose between them, the caller does.
                    val = "3386";
                    valtpp = "XE1P0";
                    shortDescription = "SVC";
                    break;
                case 3:
                    description = "Actual FVC";
                    val = "3396";
                    valtpp = "3396";
                    shortDescription = "FVC";
                    break;
                case 4:
                    description = "Predicted FVC";
                    val = "339Q";
                    valtpp = "XaCJL";
                    shortDescription = "Predicted FVC";
                    break;
                case 5:
                    description = "% Predicted FVC";
                    val = "339i";
                    valtpp = "XaJ5w";
                    shortDescription = "% Predicted FVC";
                    break;
                case 6:
                    description = "Actual FEV1";
                    val = "339O";
                    valtpp = "X77Qu";
                    shortDescription = "FEV1 (when no post data present)";
                    break;
                case 7:
                    description = "Actual FEV1";
                    val = "339a";
                    valtpp = "XaIxQ";
                    shortDescription = "FEV1 (with Post data present)";
                    break;
                case 8:
                    description = "Predicted FEV1";
                    val = "339P";
                    valtpp = "XaCJK";
                    shortDescription = "Predicted FEV1";
                    break;
                case 9:
                    description = "% Predicted FEV1";
                    val = "339S";
                    valtpp = "XaEFz";
                    shortDescription = "% Predicted FEV1";
                    break;
                case 10:
                    description = "% Predicted FEV1 after BD";
                    val = "339S0";
                    valtpp = "XaVx3";
                    shortDescription = "% Predicted FEV1 after BD";
                    // Same codes as entry 28, which stays displayed; only the display flag tells
                    // the two apart.
                    display = false;
                    break;
                case 11:
                    description = "Actual PEF";
                    val = "339A";
                    valtpp = "XaEHe";
                    shortDescription = "PEF";
                    break;
                case 12:
                    description = "FEV1/VC ratio";
                    // An empty val or valtpp means the entry has no code in that column; entries
                    // 12, 18, 19 and 36 have no val, while 13 and 17 have no valtpp.
                    val = "";
                    valtpp = "X77RZ";
                    shortDescription = "FEV1/VC ratio";
                    break;
                case 13:
                    description = "FEV1/VC %";
                    val = "339r";
                    valtpp = "";
                    shortDescription = "FEV1/VC %";
                    // Flagged deprecated but still built and still mapped to RCID13, which
                    // getValuesFromGdt fills from the FEV1/VC block.
                    isDeprecated = true;
                    break;
                case 14:
                    description = "FEV1/FVC %";
                    val = "339R";
                    valtpp = "XaEFy";
                    shortDescription = "FEV1/FVC %";
                    break;
                case 15:
                    description = "FEV1/FVC ratio";
                    val = "339M";
                    valtpp = "X77Ra";
                    shortDescription = "FEV1/FVC ratio";
                    break;
                case 16:
                    description = "FEV1/FVC before BD";
                    val = "339l";
                    valtpp = "XaJ9D";
                    shortDescription = "FEV1/FVC before BD";
                    break;
                case 17:
                    description = "FEV1/FVC after BD";
                    val = "339m";
                    valtpp = "";
                    shortDescription = "FEV1/FVC after BD";
                    // Hidden counterpart of entry 35, which has a valtpp and is displayed; both
                    // map to RCID16.
                    display = false;
                    break;
                case 18:
                    description = "FEV1 % Change";
                    val = "";
                    valtpp = "XaQmR";
                    shortDescription = "FEV1 % Change";
                    display = false;
                    break;
                case 19:
                    description = "FEV1/FEV6 ratio";
                    val = "";
                    valtpp = "Xaafd";
                    shortDescription = "FEV1/FEV6 ratio";
                    break;
                case 20:
                    description = "Spirometric Lung Age";
                    val = "66Yt";
                    valtpp = "XaY55";
                    shortDescription = "Spirometric Lung Age";
                    break;
                case 21:
                    description = "Post Actual FVC";
                    val = "339h";
                    valtpp = "XaJ3K";
                    shortDescription = "FVC";
                    break;
                case 22:
                    // The "xx" entries have no codes and are not displayed; they keep the index
                    // sequence unbroken so that positions keep matching getReadCodeMapKey and
                    // getUnit.
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 23:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 24:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 25:
                    description = "Post Actual FEV1";
                    val = "339b";
                    valtpp = "XaIxR";
                    shortDescription = "FEV1";
                    break;
                case 26:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 27:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 28:
                    // Displayed twin of entry 10, read from RCID28, which processValues computes
                    // from post-test FEV1 and predicted FEV1.
                    description = "% Predicted FEV1 after BD";
                    val = "339S0";
                    valtpp = "XaVx3";
                    shortDescription = "% Predicted FEV1 after BD";
                    break;
                case 29:
                    description = "Post Actual PEF";
                    val = "339B";
                    valtpp = "XaEGA";
                    shortDescription = "PEF";
                    break;
                case 30:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 31:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 32:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 33:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    break;
                case 34:
                    description = "xx";
                    val = "";
                    valtpp = "";
                    shortDescription = "xx";
                    display = false;
                    // The only "xx" entry that is also marked deprecated.
                    isDeprecated = true;
                    break;
                case 35:
                    description = "FEV1/FVC after BD";
                    val = "339m";
                    valtpp = "XaJ9E";
                    shortDescription = "FEV1/FVC Ratio after BD";
                    break;
                case 36:
                    description = "FEV1 % Change";
                    val = "";
                    valtpp = "XaQmR";
                    shortDescription = "FEV1 % Change";
                    break;
                case 37:
                    // Entries 37 and 38 present the RCID17 and RCID18 flags, of which
                    // processValues sets exactly one to true.
                    description = "FEV1/FVC < 70% of predicted";
                    val = "339U";
                    valtpp = "XaF6d";
                    shortDescription = "FEV1/FVC < 70% of predicted";
                    break;
                case 38:
                    description = "FEV1/FVC > 70% of predicted";
                    val = "339T";
                    valtpp = "XaF6e";
                    shortDescription = "FEV1/FVC > 70% of predicted";
                    break;
                case 39:
                    // Entry 39 has codes but no case in getReadCodeMapKey, so it has no value key.
                    description = "General Lung Function Test";
                    val = "3371";
                    valtpp = "3371";
                    shortDescription = "General Lung Function Test";
                    break;
                case 40:
                    description = "Forced Expired Volume";
                    val = "3397";
                    valtpp = "3397";
                    shortDescription = "Forced Expired Volume";
                    // Deprecated entry whose key RCID23 holds a Boolean telling whether a
                    // predicted FEV1 was read.
                    isDeprecated = true;
                    break;
                case 41:
                    description = "Post BD Spirometry";
                    val = "745D4";
                    valtpp = "XaXeg";
                    shortDescription = "Post BD Spirometry";
                    isDeprecated = true;
                    break;
                case 42:
                    // Entries 42 to 57 have codes but no value key and no unit, since
                    // getReadCodeMapKey returns null and getUnit returns "" for them.
                    description = "Chronic obstructive pulmonary disease monitoring";
                    val = "66YB";
                    valtpp = "Y1498";
                    shortDescription = "COPD Monitoring";
                    break;
                case 43:
                    description = "Chronic obstructive pulmonary disease 3 monthly review";
                    val = "66YB0";
                    valtpp = "XaXCa";
                    shortDescription = "COPD 3-monthly review";
                    break;
                case 44:
                    description = "Chronic obstructive pulmonary disease 6 monthly review";
                    val = "66YB1";
                    valtpp = "XaXCb";
                    shortDescription = "COPD 6-monthly review";
                    break;
                case 45:
                    description = "Chronic obstructive pulmonary disease annual review";
                    val = "66YM";
                    valtpp = "XaIet";
                    shortDescription = "COPD annual review";
                    break;
                case 46:
                    description = "Oxygen Saturation at Periphery";
                    val = "44YA0";
                    valtpp = "X770D";
                    shortDescription = "Oxygen Saturation at Periphery";
                    break;
                case 47:
                    description = "MRC Breathlessness Scale: Grade 1";
                    val = "173H";
                    valtpp = "XaIUi";
                    shortDescription = "MRC Breathlessness Scale: Grade 1";
                    break;
                case 48:
                    description = "MRC Breathlessness Scale: Grade 2";
                    val = "173I";
                    valtpp = "XaIUl";
                    shortDescription = "MRC Breathlessness Scale: Grade 2";
                    break;
                case 49:
                    description = "MRC Breathlessness Scale: Grade 3";
                    val = "173J";
                    valtpp = "XaIUm";
                    shortDescription = "MRC Breathlessness Scale: Grade 3";
                    break;
                case 50:
                    description = "MRC Breathlessness Scale: Grade 4";
                    val = "173K";
                    valtpp = "XaIUn";
                    shortDescription = "MRC Breathlessness Scale: Grade 4";
                    break;
                case 51:
                    description = "MRC Breathlessness Scale: Grade 5";
                    val = "173L";
                    valtpp = "XaIUo";
                    shortDescription = "MRC Breathlessness Scale: Grade 5";
                    break;
                case 52:
                    description = "Asthma Annual Review";
                    val = "66YJ";
                    valtpp = "XaIeq";
                    shortDescription = "Asthma Annual Review";
                    break;
                case 53:
                    description = "Asthma Follow-up";
                    val = "66YK";
                    valtpp = "XaIer";
                    shortDescription = "Asthma Follow-up";
                    break;
                case 54:
                    description = "Asthma medication review";
                    val = "8B3j";
                    valtpp = "XaIfK";
                    shortDescription = "Asthma medication review";
                    break;
                case 55:
                    description = "Asthma monitoring by Doctor";
                    val = "66YR";
                    valtpp = "XaIu6";
                    shortDescription = "Asthma monitoring by Doctor";
                    break;
                case 56:
                    description = "Asthma monitoring by nurse";
                    val = "66YQ";
                    valtpp = "XaIu5";
                    shortDescription = "Asthma monitoring by nurse";
                    break;
                case 57:
                    description = "Asthma monitoring check done";
                    val = "9OJA";
                    valtpp = "XE2Nb";
                    shortDescription = "Asthma monitoring check done";
                    break;
            }
            // Positions are fixed: 0 active, 1 val, 2 description, 3 valtpp, 4 shortDescription, 5
            // display, 6 isDeprecated; adding or reordering items shifts every reader's index.
            tempReadAList.add(active);
            tempReadAList.add(val);
            tempReadAList.add(description);
            tempReadAList.add(valtpp);
            tempReadAList.add(shortDescription);
            tempReadAList.add(display);
            tempReadAList.add(isDeprecated);
            // The key is autoboxed to Integer, so lookups must use an Integer, not a String such
            // as "0".
            spiroReadCodes.put(i, tempReadAList);
        }
        return spiroReadCodes;
    }
    
    /**
     * Get unit code for a unit
     *
     * @param unit      unit of current readcode
     * @return String   unit code
     */    
    public static String getUnitCode(String unit) {
        // Stays null for every unit other than the three cases, including "cm", "kg", "years" and
        // "", all of which getUnit can return.
        String unitCode = null;
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // unit.
        switch (unit) {
            case "L":
                unitCode = "MEA154";
                break;
            case "%":
                unitCode = "MEA001";
                break;
            case "L/min":
                unitCode = "MEA071";
                break;
        }
        return unitCode;
    }
    
        /**
     * Get unit for current readcode
     *
     * @param readcodeIndex index of the current readcode
     * @return String unit of current readcode
     */
    public static String getUnit(int readcodeIndex) {
        String key = null;
        // Default is "" rather than null, unlike getReadCodeMapKey, so the result can always be
        // passed to getUnitCode, which then returns null for it.
        switch (readcodeIndex) {
            case 0:
                key = "cm";
                break;
            case 1:
                key = "kg";
                break;
            // Volume entries: actual and predicted FVC and FEV1, SVC and post-test FVC and FEV1,
            // all read from the results file as given.
            case 3:
            case 4:
            case 21:
            case 6:
            case 2:
            case 7:
            case 25:
            case 8:
                key = "L";
                break;
            // Percent entries include 46, the oxygen saturation entry, as well as the percentages
            // that processValues computes.
            case 5:
                key = "%";
                break;
            case 9:
                key = "%";
                break;
            case 46:
                key = "%";
                break;
            case 10:
                key = "%";
                break;
            case 13:
                key = "%";
                break;
            case 14:
                key = "%";
                break;
            case 18:
                key = "%";
                break;
            case 28:
                key = "%";
                break;
            case 36:
                key = "%";
                break;
            // PEF entries are in L/min, matching the conversion that getValuesFromGdt applies when
            // the results file reports L/s.
            case 11:
                key = "L/min";
                break; 
            case 29:
                key = "L/min";
                break;
            case 20:
                key = "years";
                break;
            // Ratios such as 12, 15, 16 and 19, the flag entries and all unlisted indices have no
            // unit.
            default:
                key = "";
        }
        return key;
    }
    
        /**
     * Get vales from GDT file
     * GDT file will be read and its values processed
     * @return HashMap  exam values, exam date and pdf file found in GDT file,
     *                  or null if the file is missing or empty
     */    
    public static HashMap getValuesFromGdt() {
        // readedValues collects the raw values as strings under RCID and GDTID keys; returnedMap
        // stays null unless the file exists and has content.
        HashMap readedValues = new HashMap();
        HashMap returnedMap = null;
        File importFile = new File(importGdtFileLocation);
        String pdfFile = "", examDate = "", tmpVal = "";
        if (importFile.exists()) {
            String fileContent;
            try {
                // A read failure is treated as an empty file, so it ends in the "No export data
                // available" branch.
                fileContent = Utils.readFile(importFile);
            } catch (IOException e) {
                e.printStackTrace();
                fileContent = "";
            }
            if (!fileContent.isEmpty()) {
                // ==== exam date ====
                Pattern p = Pattern.compile("(?m)^\\d{3}6200(.*)$");
                Matcher m = p.matcher(fileContent);    
                if (m.find()) {
                    try {
                        // Only the date part is parsed, so the resulting time of day is midnight;
                        // text that cannot be read as ddMMyyyy throws ParseException, which leaves
                        // examDate empty.
                        Date examTimestamp = new SimpleDateFormat("ddMMyyyy").parse(m.group(1));
                        examDate = new SimpleDateFormat("dd/MM/yyyy").format(examTimestamp);
                        examDateString = new SimpleDateFormat("ddMMyyyy").format(examTimestamp);
                        examTimeString = new SimpleDateFormat("HHmmss").format(examTimestamp);
                    } catch (ParseException e) {
                        if (NumedIntegrationTool.isLoggingEnabled) {
                            System.out.println("Failed to parse exam date found in GDT file: " + m.group(1));
                        }
                    }
                }
                // Covers both a missing 6200 line and a failed parse, so the returned map always
                // has a non-empty exam date.
                if (examDate.isEmpty()) {
                    Date today = Calendar.getInstance().getTime();
                    examDate = new SimpleDateFormat("dd/MM/yyyy").format(today);
                    examDateString = new SimpleDateFormat("ddMMyyyy").format(today);
                    examTimeString = new SimpleDateFormat("HHmmss").format(today);
                }
                // A value of "-" means no measurement and is skipped; decimal commas become dots
                // so that processValues can parse them, for example "172,5" becomes "172.5".
                p = Pattern.compile("(?m)^\\d{3}3622(.*)$");
                m = p.matcher(fileContent);
                if (m.find()) {
                    tmpVal = m.group(1);
                    if (!tmpVal.equals("-")) {
                        tmpVal = tmpVal.replaceAll(",", ".");
                        readedValues.put("RCID24", tmpVal);
                    }
                }
                p = Pattern.compile("(?m)^\\d{3}3623(.*)$");
                m = p.matcher(fileContent);
                if (m.find()) {
                    tmpVal = m.group(1);
                    if (!tmpVal.equals("-")) {
                        tmpVal = tmpVal.replaceAll(",", ".");
                        readedValues.put("RCID25", tmpVal);
                    }
                }
                /*
          14 = fev1/fvc %
          13 = fev1/vc %
          */
            // ==== fev1 ====
                p = Pattern.compile("8410FEV1(.*?)(?:8410|\\z)", Pattern.DOTALL);
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    // Within a block the 8420 line holds the measured value and the 8460 line the
                    // predicted value.
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID5", tmpVal);
                        }
                    }
                    // predicted fev1
                    p = Pattern.compile("(?m)^\\d{3}8460(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID4", tmpVal);
                        }
                    }
                }
                // ==== fev6 ====
                p = Pattern.compile("8410FEV6(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // FEV6 is stored under GDTID2, a key used only by processValues to compute RCID20;
                // getReadCodeMapKey never returns it.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("GDTID2", tmpVal);
                        }
                    }
                }
                // ==== fvc ====
                p = Pattern.compile("8410FVC(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // The same first-match rule applies here: "8410FVC" also matches the start of
                // "8410FVC_Post", so the plain FVC block must come first.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID2", tmpVal);
                        }
                    }
                    // predicted fvc
                    p = Pattern.compile("(?m)^\\d{3}8460(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID1", tmpVal);
                        }
                    }
                }
                // ==== pef ====
                p = Pattern.compile("8410PEF(.*?)(?:8410|\\z)", Pattern.DOTALL);
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8421(.*)$");
                    m = p.matcher(valueContent);
                    // Stays false when the unit line is missing or shows anything other than
                    // exactly "L/s", and the value is then kept as given.
                    boolean convertToLitresPerMinute = false;
                    if (m.find()) {
                        if (m.group(1).equals("L/s")) {
                            convertToLitresPerMinute = true;
                        }
                    }
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            // A value other than "-" that is not numeric throws
                            // NumberFormatException, which is not caught in this method.
                            float val = Float.parseFloat(tmpVal);
                            if (convertToLitresPerMinute) {
                                val = val * 60.0f;
                            }
                            // For example "7,5" with unit L/s becomes 7.5 × 60 = 450.0 and is
                            // stored as "450.00"; unlike the other values, PEF is always stored
                            // with two decimals and a dot.
                            readedValues.put("RCID9", String.format(Locale.ENGLISH, "%.2f", val));
                        }
                    }
                }
                // ==== fev1/fvc % ====
                p = Pattern.compile("8410FEV1/FVC(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // The measured ratio goes to RCID14 and the predicted one to GDTID1, which
                // processValues uses for the 70% threshold flags.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID14", tmpVal);
                        }
                    }
                    // predicted fev1/fvc
                    p = Pattern.compile("(?m)^\\d{3}8460(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("GDTID1", tmpVal);
                        }
                    }
                }

                // ==== fev1/vc % ====
                p = Pattern.compile("8410FEV1/VC(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // Stored as read under RCID13; processValues does not use it and instead computes
                // its own FEV1/VC ratio as RCID12.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID13", tmpVal);
                        }
                    }
                }
                
                // ==== Lung Age ====
                p = Pattern.compile("8410Lung Age(.*?)(8410|8460|\\z)", Pattern.DOTALL);
                // This block also ends at "8460", so a predicted line after the lung age value is
                // not part of the captured text.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID26", tmpVal);
                        }
                    }
                }
                
                
                // ==== post fev1 ====
                p = Pattern.compile("8410FEV1_Post(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // Post-test FEV1 goes to RCID8, whose presence processValues also reports as the
                // RCID21 flag.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID8", tmpVal);
                        }
                    }
                }
                // ==== post fvc ====
                p = Pattern.compile("8410FVC_Post(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // Post-test FVC goes to RCID7, used only to compute the post-test ratio RCID16.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID7", tmpVal);
                        }
                    }
                }
                
                // ==== post pef ====
                p = Pattern.compile("8410PEF_Post(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // Same L/s to L/min conversion and two-decimal format as the PEF block, stored
                // under RCID10.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8421(.*)$");
                    m = p.matcher(valueContent);
                    boolean convertToLitresPerMinute = false;
                    if (m.find()) {
                        if (m.group(1).equals("L/s")) {
                            convertToLitresPerMinute = true;
                        }
                    }
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            float val = Float.parseFloat(tmpVal);
                            if (convertToLitresPerMinute) {
                                val = val * 60.0f;
                            }
                            readedValues.put("RCID10", String.format(Locale.ENGLISH, "%.2f", val));
                        }
                    }
                }                 
                
                // ==== SVC ====
                p = Pattern.compile("8410VC(.*?)(?:8410|\\z)", Pattern.DOTALL);
                // "8410VC" does not match inside "8410FEV1/VC", since there a slash precedes VC,
                // so this reads only the block named VC.
                m = p.matcher(fileContent);
                if (m.find()) {
                    String valueContent = m.group(1);
                    p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
                    m = p.matcher(valueContent);
                    if (m.find()) {
                        tmpVal = m.group(1);
                        if (!tmpVal.equals("-")) {
                            tmpVal = tmpVal.replaceAll(",", ".");
                            readedValues.put("RCID11", tmpVal);
                        }
                    }
                }
                // ==== pdf ====
                p = Pattern.compile("(?m)^\\d{3}6305(.*)$");
                // The rest of the 6305 line is taken as a file path; it is both returned and kept
                // in pdfFileLocation for cleanUp.
                m = p.matcher(fileContent);
                if (m.find()) {
                    pdfFile = m.group(1);
                }
                p = null;
                m = null;
                fileContent = null;
                // The map holds "examValues" with the raw and derived values, "examDate" as
                // dd/MM/yyyy, and "pdfFile" only when a path was found.
                returnedMap = new HashMap();
                returnedMap.put("examValues", processValues(readedValues));
                returnedMap.put("examDate", examDate);
                if (!pdfFile.isEmpty()) {
                    returnedMap.put("pdfFile", pdfFile);
                    pdfFileLocation = pdfFile;
                }
            } else {
                // The file exists but has no content or could not be read; null is returned with
                // globalError set.
                System.out.println("No export data available");
                NumedIntegrationTool.globalError = "No export data available";                
            }
        } else {
            System.out.println("Result GDT file doesn't exist");
            NumedIntegrationTool.globalError = "Exported results from SpiroConnect software have not been found";
        }
        return returnedMap;
    }    
    
        /**
     * Process further exam values to get other readcodes
     * 
     * @param valuesMap     values found in spiroConnect GDT file
     * @return HashMap      HashMap with the content of valuesMap plus additional calculated values
     */    
    public static HashMap processValues(HashMap valuesMap) {
        // A null map yields null; otherwise the same map is changed in place and returned.
        if (valuesMap != null) {
            float val;
            // calculate % predicted fvc
            if ((valuesMap.containsKey("RCID2")) && (valuesMap.containsKey("RCID1"))) {
                // Divides the string values after parsing, for example FVC 3.20 over predicted
                // 4.00 gives 80. A zero divisor gives Infinity, which Math.round turns into
                // 2147483647 and %.2f prints as "Infinity".
                val = ((Float.parseFloat((String) valuesMap.get("RCID2")) / Float.parseFloat((String) valuesMap.get("RCID1"))) * 100);
                valuesMap.put("RCID3", String.valueOf(Math.round(val)));
            }
            // calculate % predicted fev1
            if ((valuesMap.containsKey("RCID5")) && (valuesMap.containsKey("RCID4"))) {
                // For example FEV1 2.40 over predicted 3.20 gives 0.75, stored as "75".
                val = ((Float.parseFloat((String) valuesMap.get("RCID5")) / Float.parseFloat((String) valuesMap.get("RCID4"))) * 100);
                valuesMap.put("RCID6", String.valueOf(Math.round(val)));
            }
            // calculate fev1/vc ratio
            if ((valuesMap.containsKey("RCID5")) && (valuesMap.containsKey("RCID11"))) {
                // For example FEV1 2.40 over SVC 3.00 gives "0.80"; Locale.ENGLISH keeps a dot as
                // the decimal separator whatever the default locale is.
                val = (Float.parseFloat((String) valuesMap.get("RCID5")) / Float.parseFloat((String) valuesMap.get("RCID11")));
                valuesMap.put("RCID12", String.format(Locale.ENGLISH, "%.2f", val));
            }            
            // calculate fev1/fvc ratio
            String rcid15 = "";
            if ((valuesMap.containsKey("RCID5")) && (valuesMap.containsKey("RCID2"))) {
                // For example FEV1 2.40 over FVC 3.20 gives "0.75"; the dot from Locale.ENGLISH is
                // needed because the string is parsed again below.
                val = (Float.parseFloat((String) valuesMap.get("RCID5")) / Float.parseFloat((String) valuesMap.get("RCID2")));
                rcid15 = String.format(Locale.ENGLISH, "%.2f", val);
                System.out.println("RCID15 (FEV1/FVC PRE): " + String.format(Locale.ENGLISH, "%.2f", val));
                valuesMap.put("RCID15", rcid15);
            }   
            if ((valuesMap.containsKey("RCID8")) && (valuesMap.containsKey("RCID7"))) {
                // Post-test ratio from the "_Post" FEV1 and FVC values, formatted the same way as
                // RCID15.
                val = (Float.parseFloat((String) valuesMap.get("RCID8")) / Float.parseFloat((String) valuesMap.get("RCID7")));
                System.out.println("RCID16 (FEV1/FVC POST): " + String.format(Locale.ENGLISH, "%.2f", val));
                valuesMap.put("RCID16", String.format(Locale.ENGLISH, "%.2f", val));
            } 
            if ((!rcid15.isEmpty()) && (valuesMap.containsKey("GDTID1"))) {
                // The predicted FEV1/FVC is scaled by 0.7 and rounded to two decimals, for example
                // 78 gives 54.60.
                float threshold = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", Float.parseFloat((String) valuesMap.get("GDTID1")) * 0.7));
                // The ratio is a fraction, so it is scaled to a percent first: 0.75 gives 75,
                // which is not below 54.60, so RCID18 becomes true and RCID17 false.
                if ((Float.parseFloat(rcid15) * 100) < threshold) {
                    // The flags are Boolean objects in a map that otherwise holds Strings, and
                    // both are absent when either input is missing.
                    valuesMap.put("RCID17", true);
                    valuesMap.put("RCID18", false);
                } else {
                    valuesMap.put("RCID18", true);
                    valuesMap.put("RCID17", false);                    
                }
            }
            // calculate FEV1 percent change
            if ((valuesMap.containsKey("RCID8")) && (valuesMap.containsKey("RCID5"))) {
                // Change from pre-test to post-test FEV1 relative to pre-test: 2.00 to 2.50 gives
                // 0.50 / 2.00 × 100 = 25, stored as "25".
                val = ((Float.parseFloat((String) valuesMap.get("RCID8")) - Float.parseFloat((String) valuesMap.get("RCID5"))) / Float.parseFloat((String) valuesMap.get("RCID5")) * 100);
                valuesMap.put("RCID19", String.valueOf(Math.round(val)));
            }
            // calculate FEV1/FEV6 ratio
            if ((valuesMap.containsKey("RCID5")) && (valuesMap.containsKey("GDTID2"))) {
                // Uses GDTID2 from the FEV6 block; for example 2.40 over 3.00 gives "0.80".
                val = (Float.parseFloat((String) valuesMap.get("RCID5")) / Float.parseFloat((String) valuesMap.get("GDTID2")));
                valuesMap.put("RCID20", String.format(Locale.ENGLISH, "%.2f", val));
            }            
            // calculate percentage fev1 after braochodilator
            if ((valuesMap.containsKey("RCID8")) && (valuesMap.containsKey("RCID4"))) {
                // Post-test FEV1 as a rounded percent of predicted FEV1: 2.70 over 3.00 gives 90.
                val = ((Float.parseFloat((String) valuesMap.get("RCID8")) / Float.parseFloat((String) valuesMap.get("RCID4"))) * 100);
                valuesMap.put("RCID28", String.valueOf(Math.round(val)));
            }            
            // Always set, so RCID21 tells whether any post-test FEV1 was read.
            if (valuesMap.containsKey("RCID8")) {
                valuesMap.put("RCID21", true);
            } else {
                valuesMap.put("RCID21", false);
            }
            // Always set, so RCID23 tells whether a predicted FEV1 was read.
            if (valuesMap.containsKey("RCID4")) {
                valuesMap.put("RCID23", true);
            } else {
                valuesMap.put("RCID23", false);
            }            
        } else {
            return null;
        }
        return valuesMap;
    }
    
    /**
     * Handle file operations after processing exported data
     * gdt, pdf and tiff files will be deleted
     */    
    public static void cleanUp() {
        // ======= gdt files =======
        cleanUpGdtFiles();
        // ======= pdf file =======
        if (pdfFileLocation != null) {
            // Skipped when no PDF path has been found; unlike the GDT deletions, a failure here is
            // reported with a modal warning dialog that names the file.
            boolean pdfDeleted = Utils.deleteFile(pdfFileLocation);
            if (!pdfDeleted) {
                // essential, show a prompt if can't be deleted         
                JOptionPane.showMessageDialog(null, "Could not remove "+ pdfFileLocation + ".\nPlease remove it manually.",
                        "File access denied", JOptionPane.WARNING_MESSAGE);
            }
        }
        // ======== tiff file =======
        if (tiffFile != null) {
            // Same handling as the PDF file, for the path held in tiffFile.
            boolean tiffDeleted = Utils.deleteFile(tiffFile);
            if (!tiffDeleted) {
                // essential, show a prompt if can't be deleted         
                JOptionPane.showMessageDialog(null, "Could not remove "+ tiffFile+ ".\nPlease remove it manually.",
                        "File access denied", JOptionPane.WARNING_MESSAGE);
            }
        }        
    }
    /**
     * Delete the export and import gdt files
     */     
    public static void cleanUpGdtFiles() {
        // Deletes the two paths from the latest generateExportGDT call; the results of both
        // deletions are ignored.
        Utils.deleteFile(exportGdtFileLocation);
        Utils.deleteFile(importGdtFileLocation);
    }    
    /**
     * Formats a readcode name according to their description
     * 
     * @param readcodeName      readcode description
     * @return String           readcode desstring without spaces and special characters
     */
    public static String formatReadcodeName(String readcodeName) {
        // The < and > symbols are replaced first so that the spaces in the inserted words also
        // become underscores, then runs of underscores collapse: "FEV1/FVC < 70% of predicted"
        // becomes "FEV1/FVC_less_than_70_of_predicted", and the slash is kept.
        String formatted = readcodeName.replaceAll(">", "greater than")
                                        .replaceAll("<", "less than")
                                        .replaceAll("[ :%]", "_")
                                        .replaceAll("_+", "_");
        return formatted;
    }    
    
}
