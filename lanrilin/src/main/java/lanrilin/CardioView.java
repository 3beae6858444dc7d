/*
 * Drives an external ECG package on Windows through static methods that share static fields, so
 * one session's state lives in this class at a time. canProcess loads the configured install
 * directory into cardioViewLocation and then checks the files the chosen package needs; on the
 * SOFTWARE_CARDIOVIEW path it also copies the QNIntegrator helper and its config from the working
 * directory into that install directory. On the SOFTWARE_OFFICE_MEDIC path the tool writes
 * command.txt files into a data exchange directory and reads back QRSPTNT.txt and ECGTest.txt to
 * check that results belong to the same patient. The PDF paths are kept in outputPdfFull and
 * outputPdfJava, and cleanUp later deletes the files these fields and the exchange folders name.
 */
package lanrilin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import lanrilin.exceptions.CardioViewException;
import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.xml.Patient;

/**
 * Every member is static and the public fields are read and written directly by callers, so values
 * set by one step (for example cardioViewLocation in canProcess) are what later steps see.
 */
public class CardioView 
{
    /**
     * Compared with getSelectedSoftwarePackage(); canProcess sends every value other than
     * SOFTWARE_CARDIOVIEW down the canRunOfficeMedic path.
     */
    public static final int SOFTWARE_CARDIOVIEW = 0;
    public static final int SOFTWARE_OFFICE_MEDIC = 1;
    
    /**
     * Set by canProcess from preferences and joined to file names by plain concatenation
     * ("ECG.dll", "CardioView.exe"), so it needs a trailing backslash, as the fallback paths in
     * getExecutablePath have.
     */
    public static String cardioViewLocation;
    /**
     * When non-null, cleanUp deletes its pdf, gdt and scp files; names are appended directly, so
     * it needs a trailing separator.
     */
    public static String uploadPath;
    
    /**
     * outputPdfFull is the PDF file cleanUp deletes; outputPdfJava starts equal to it and is
     * replaced by fetchDataFromTestGdt when a GDT file names a PDF.
     */
    public static String outputPdfName = "";
    public static String outputPdfFull = "";
    public static String outputPdfJava = "";
    /**
     * Deleted unconditionally by cleanUp.
     */
    public static String patientFilePath = "";
    
    /**
     * Filled lazily by getDataExchangeDirectory; any value set here first is used as is.
     */
    public static String dataExchangeDirectory;
    /**
     * Deleted by cleanUp when non-null; if deletion fails the user is asked to remove it by hand.
     */
    public static String tiffFile;
    
    /**
     * Boxed so that null means "not yet loaded from preferences"; once set it is reused for the
     * rest of the run.
     */
    private static Integer selectedSoftwarePackage;
    
    /**
     * Returns the configured directory when one is set; otherwise it probes for ECG.dll first
     * under "Program Files (x86)" and then under "Program Files". A hit under the x86 folder is
     * returned without being stored, a hit under the second folder is also saved to preferences,
     * and no hit returns the empty string, which canProcess treats as "cannot process".
     */
    public static String getExecutablePath()
    {
        String cViewPath = PreferencesManager.getCardioViewDirectory();
        
        if (cViewPath.isEmpty()) //in case path hasn't been set in the configuration file
        {
            cViewPath = "C:\\Program Files (x86)\\CardioView\\bin\\";
            File cViewFile = new File(cViewPath + "ECG.dll");
            if (!cViewFile.exists())
            {
                cViewPath = "C:\\Program Files\\CardioView\\bin\\";
                cViewFile = new File(cViewPath + "ECG.dll");
                if (!cViewFile.exists())
                    cViewPath = "";
                else 
                    PreferencesManager.setCardioViewDirectory(cViewPath);
            }

        }
        return cViewPath;
    }
    
    /**
     * Stores the configured directory in cardioViewLocation, which canRunCardioView,
     * canRunOfficeMedic, getQNINtegratorFileNames and runOfficeMedicDbUpdate all read, so this
     * normally runs before them. An empty directory gives false without looking at the package.
     */
    public static boolean canProcess() throws CardioViewException
    {
        boolean canProcess;
        
        cardioViewLocation = PreferencesManager.getCardioViewDirectory();
        
        if (cardioViewLocation.isEmpty())
            canProcess = false;
        else if (getSelectedSoftwarePackage() == SOFTWARE_CARDIOVIEW)
            canProcess = canRunCardioView();
        else //Office Medic
            canProcess = canRunOfficeMedic(); 
            
        return canProcess;
    }
    
    /**
     * Reads preferences only on the first call; after that, or after setSelectedSoftwarePackage,
     * the cached value is returned.
     */
    public static int getSelectedSoftwarePackage()
    {
        if (selectedSoftwarePackage == null)
        {
            selectedSoftwarePackage = PreferencesManager.getQRSSofwarePackage();
        }
        return selectedSoftwarePackage;
    }
    
    /**
     * Only the cached field changes; nothing is written to preferences here, so the override lasts
     * for this run.
     */
    public static void setSelectedSoftwarePackage(int softwarePackageId)
    {
        selectedSoftwarePackage = softwarePackageId;
    }
    
    /**
     * True only when both the universal ECG product is selected and the package choice is
     * SOFTWARE_OFFICE_MEDIC; either alone gives false.
     */
    public static boolean isOfficeMedicInUse()
    {
        return NumedIntegrationTool.selectedProductID == Products.PR_QRS_UNIVERSAL_ECG
                && getSelectedSoftwarePackage() == SOFTWARE_OFFICE_MEDIC;
    }
    
    /**
     * Built once from the file system view's default directory plus "\Diagnostic Test Data", for
     * example "<default dir>\Diagnostic Test Data"; every exchange file path in this class starts
     * from this value.
     */
    public static String getDataExchangeDirectory()
    {
        if (dataExchangeDirectory == null)
        {
            dataExchangeDirectory = FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "\\Diagnostic Test Data";
        }
        return dataExchangeDirectory;
    }
    
    /**
     * Creates "<exchange dir>\ECG\SCP" together with any missing parents; this folder is where
     * QRSPTNT.txt and the exported ECG.pdf are expected.
     */
    public static void prepareDataExchangeDirectory() throws CardioViewException
    {
        File dataDir = new File(getDataExchangeDirectory() + "\\ECG\\SCP");
        if (!dataDir.exists())
        {
            try
            {
                dataDir.mkdirs();
            }
            catch(Exception e)
            {
                // The detail goes to the console only when logging is on, while the thrown
                // exception carries a fixed message.
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("Failed to create data exchange directory for Office Medic. Exception message: " + e.getMessage());
                }
                throw new CardioViewException("Failed to create data exchange directory for Office Medic.");
            }
            
        }
    }
    
    /**
     * workingDirectory is concatenated directly with "omc.exe", so it needs a trailing separator.
     */
    public static boolean doesOmcFileExist()
    {
        File omcFile = new File(NumedIntegrationTool.workingDirectory + "omc.exe");
        return omcFile.exists();
    }
    
    /**
     * Starts omc.exe from the working directory and returns without waiting for it to finish; only
     * a failure to start is reported, as CardioViewException.
     */
    public static void launchOmc() throws CardioViewException
    {
        Runtime rt = Runtime.getRuntime();
        
        try 
        {
            rt.exec(new String[]{NumedIntegrationTool.workingDirectory + "omc.exe"});
        } 
        catch (IOException e) 
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Failed to run omc.exe file. Exception message: " + e.getMessage());
            }
            throw new CardioViewException("Failed to run OMC file.");
        }
    }
    
    /**
     * Writes the patient details for a test session to "<exchange dir>\command.txt" as
     * "Key:value^" entries separated by CRLF. Height and weight lines are appended only when they
     * are non-zero. createOfficeMedicPrintCommandFile targets the same file name, and
     * deleteCommandFile removes it.
     */
    public static void createOfficeMedicPatientInfoFile(Patient p) throws CardioViewException
    {
        // Any gender value other than "F" is written as "M".
        String gender = (p.getGender().equals("F"))? "F":"M";
        
        String dob = p.getDOB();
        
        // Clinical systems numbered above CS_EMIS_LV, except CS_VISION, supply the DOB as
        // YYYY-MM-DD; "YYYY-MM-DD" is rearranged to "MM/DD/YYYY".
        if (NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV &&
                NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION)
        {
            String[] dob_array = dob.split("-");
            dob = dob_array[1] + "/" + dob_array[2] + "/" + dob_array[0];
        }
        else
        {
            // The other systems supply DD/MM/YYYY; swapping the first two parts also yields
            // "MM/DD/YYYY".
            String[] dob_array = dob.split("/");
            dob = dob_array[1] + "/" + dob_array[0] + "/" + dob_array[2];
        }
        
        String content = "SessionType:ECG^\r\n"
                + "SessionCommand:Test^\r\n"
                + "AccountNumber:" + p.getPatientIdentifier() + "^\r\n"
                + "FirstName:" + p.getFirstName() + "^\r\n"
                + "LastName:" + p.getSurname() + "^\r\n"
                + "BirthDate:" + dob + "^\r\n"
                + "Sex:" + gender + "^\r\n"
                + "Race:" + p.getRace() + "^";

        // Only the part before a decimal point is written, for example 172.5 gives "Height:172^";
        // a zero height leaves the line out.
        String patientHeight = String.valueOf(p.getHeight());
        if (patientHeight != null && p.getHeight() != 0) 
        {
            String[] patHeight = patientHeight.split("\\.");
            content = content + "\r\nHeight:"+patHeight[0]+"^";
        }
        
        String patientWeight = String.valueOf(p.getWeight());
        if (patientWeight != null && p.getWeight() != 0) 
        {
            String[] patWeight = patientWeight.split("\\.");
            content = content + "\r\nWeight:"+patWeight[0]+"^";
        }
        
        try
        {
            Utils.saveToFile(getDataExchangeDirectory() + "\\command.txt", content);
        }
        catch(IOException e)
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Failed to create patient info file in data exchange directory for Office Medic. Exception message: " + e.getMessage());
            }
            throw new CardioViewException("Failed to create patient info file in data exchange directory for Office Medic.");
        }
    }
    
    /**
     * Writes a PrintToFile command into the same command.txt, asking for the PDF at "<exchange
     * dir>\ECG\SCP\ECG.pdf". It also sets outputPdfName, outputPdfFull and outputPdfJava to that
     * file so that cleanUp can find it later.
     */
    public static void createOfficeMedicPrintCommandFile(Patient p, String sessionDateTime) throws CardioViewException
    {
        outputPdfName = "ECG.pdf";
        outputPdfJava = outputPdfFull = getDataExchangeDirectory() + "\\ECG\\SCP\\" + outputPdfName;
        
        // sessionDateTime has to contain at least two slashes, or indexing the parts throws; the
        // first two parts are swapped and the third is kept whole. For example "DD/MM/YYYY hh:mm"
        // becomes "MM/DD/YYYY hh:mm".
        String[] sessionDateTimeParts = sessionDateTime.split("/");
        
        String convertedSessionDateTime = sessionDateTimeParts[1] + '/' + sessionDateTimeParts[0] + '/' + sessionDateTimeParts[2];
        
        String content = "SessionType:ECG^\r\n"
                + "SessionCommand:PrintToFile^\r\n"
                + "Session Date/Time:" + convertedSessionDateTime + "^\r\n"
                + "AccountNumber:" + p.getPatientIdentifier() + "^\r\n"
                + "FirstName:" + p.getFirstName() + "^\r\n"
                + "LastName:" + p.getSurname() + "^\r\n" 
                + "PDF Filename:" + outputPdfJava + "^";
        
        try
        {
            Utils.saveToFile(getDataExchangeDirectory() + "\\command.txt", content);
        }
        catch(IOException e)
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Failed to create print command file in data exchange directory for Office Medic. Exception message: " + e.getMessage());
            }
            throw new CardioViewException("Failed to generate create print command file in data exchange directory for Office Medic.");
        }
    }
    
    /**
     * Removes the command.txt written by either command builder.
     */
    public static void deleteCommandFile()
    {
        Utils.deleteFile(getDataExchangeDirectory() + "\\command.txt");
    }
    
    /**
     * Checks that "<exchange dir>\ECG\SCP\QRSPTNT.txt" describes the given patient by looking for
     * Number, LastName, FirstName and DOB entries, in that order. A missing entry or a mismatch is
     * logged and returns false at once. A read failure or an empty file throws instead. Each value
     * must be followed by the platform line separator, so an entry on an unterminated last line is
     * not found.
     */
    public static boolean doesQrsptntFileMatchPatient(Patient pat) throws CardioViewException
    {
        String content;
        try 
        {
            content = Utils.readFile(getDataExchangeDirectory() + "\\ECG\\SCP\\QRSPTNT.txt");
        } 
        catch (IOException e) 
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Failed to read QRSPTNT.txt file. Exception message: " + e.getMessage());
            }
            throw new CardioViewException("Cannot verify patient details. Failed to read QRSPTNT.txt file.");
        }
        
        if (content.isEmpty())
        {
            throw new CardioViewException("Cannot verify patient details. QRSPTNT.txt file is empty.");
        }
        
        String lineSeparator = System.getProperty("line.separator");
        
        Pattern p = Pattern.compile("Number=(.*)"+lineSeparator);
        Matcher m = p.matcher(content);
        
        if (!m.find())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the QRSPTNT.txt file is incorrect. Cannot find Patient ID.");
            }
            return false;
        }
        else
        {
            // The file value is upper-cased but the patient identifier is used as stored, so a
            // match needs the stored identifier to be upper case.
            if (!m.group(1).toUpperCase().equals(pat.getPatientIdentifier()))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("QRSPTNT.txt file check - Patient ID doesn't match current Patient ID");
                }
                return false;
            }
        }
        
        
        p = Pattern.compile("LastName=(.*)"+lineSeparator);
        m = p.matcher(content);
        
        if (!m.find())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the QRSPTNT.txt file is incorrect. Cannot find Patient surname.");
            }
            return false;
        }
        else
        {
            // Surname and forename are compared case-insensitively by upper-casing both sides.
            if (!m.group(1).toUpperCase().equals(pat.getSurname().toUpperCase()))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("QRSPTNT.txt file check - Patient surname doesn't match current Patient surname");
                }
                return false;
            }
        }
        
        
        p = Pattern.compile("FirstName=(.*)"+lineSeparator);
        m = p.matcher(content);
        
        if (!m.find())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the QRSPTNT.txt file is incorrect. Cannot find Patient forename.");
            }
            return false;
        }
        else
        {
            if (!m.group(1).toUpperCase().equals(pat.getFirstName().toUpperCase()))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("QRSPTNT.txt file check - Patient forename doesn't match current Patient forename");
                }
                return false;
            }
        }
        
        
        p = Pattern.compile("DOB=(.*)"+lineSeparator);
        m = p.matcher(content);
        
        if (!m.find())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the QRSPTNT.txt file is incorrect. Cannot find Patient DOB.");
            }
            return false;
        }
        else
        {
            // The DOB is rebuilt in the file's layout: year, then month, then day, with a leading
            // zero on month or day replaced by a space. For example, month "07" and day "12" join
            // the year as "YYYY" + " 7" + "12".
            String dob = pat.getDOB();
            if (NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV &&
                    NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION)
            {
                String[] dob_array = dob.split("-");
                
                String day = (dob_array[2].startsWith("0"))?" "+dob_array[2].substring(1): dob_array[2];
                String month = (dob_array[1].startsWith("0"))?" "+dob_array[1].substring(1): dob_array[1];
                dob = dob_array[0] + month + day;
            }
            else
            {
                // Here the stored DOB is DD/MM/YYYY, so the day is element 0 and the year element
                // 2.
                String[] dob_array = dob.split("/");

                String day = (dob_array[0].startsWith("0"))?" "+dob_array[0].substring(1): dob_array[0];
                String month = (dob_array[1].startsWith("0"))?" "+dob_array[1].substring(1): dob_array[1];
                dob = dob_array[2] + month + day;
                
            }


            // An exact, case-sensitive comparison of the rebuilt string with the file's value.
            if (!dob.equals(m.group(1)))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("DOB: Comparing " + dob + " with found value: " + m.group(1));
                    System.out.println("QRSPTNT.txt file check - Patient DOB doesn't match current Patient DOB");
                }
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Reads "<exchange dir>\ECG\ECGTest.txt", a tab-separated file: a header line first, then a
     * line of account, last name, first name and session date. It returns the session date
     * trimmed, and throws CardioViewException on a read failure, an empty file, a missing header,
     * an unparseable second line or any patient mismatch.
     */
    public static String getSessionData(Patient pat) throws CardioViewException
    {
        String content;
        
        try 
        {
            content = Utils.readFile(getDataExchangeDirectory() + "\\ECG\\ECGTest.txt");
        } 
        catch (IOException e) 
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Failed to read ECGTest.txt file. Exception message: " + e.getMessage());
            }
            throw new CardioViewException("Cannot retrieve session data. Failed to read ECGTest.txt file.");
        }
        
        if (content.isEmpty())
        {
            throw new CardioViewException("Cannot retrieve session data. ECGTest.txt file is empty.");
        }
        
        

        // Splitting on the platform separator means a file with other line endings stays one line
        // and is rejected below.
        String[] lines = content.split(System.getProperty("line.separator"));
        
        if (lines.length == 1)
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the ECGTest.txt file is incorrect. Cannot separate file into lines - invalid new line character.");
            }
            throw new CardioViewException("Cannot retrieve session data due to invalid ECGTest.txt file.");
        }
        
        // find() accepts the header anywhere in the first line, not only at its start.
        Pattern p = Pattern.compile("Account\tLast\tFirst\tSessionDate");
        Matcher m = p.matcher(lines[0]);
        
        if (!m.find())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the ECGTest.txt file is incorrect. First line doesn't contain valid header.");
            }
            throw new CardioViewException("Cannot retrieve session data due to invalid ECGTest.txt file.");
        }
        
        // The groups are greedy, so extra tabs end up in the earlier groups: "A\tB\tC\tD\tE" gives
        // group 1 "A\tB" and group 4 "E".
        p = Pattern.compile("(.*)\t(.*)\t(.*)\t(.*)");
        m = p.matcher(lines[1]);
        
        if (!m.find())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Format of the ECGTest.txt file is incorrect. Cannot retrieve patient details from the second line of the file.");
            }
            throw new CardioViewException("Cannot retrieve session data due to ECGTest.txt file missing patient data.");
        }
        else 
        {
            // As in the QRSPTNT check, only the file's account value is upper-cased.
            if (!m.group(1).toUpperCase().equals(pat.getPatientIdentifier()))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("ECGTest.txt file check - Patient ID doesn't match current Patient ID");
                }
                throw new CardioViewException("Cannot retrieve session data from the ECGTest.txt. File doesn't match Patient details.");
            }
            
            // Unlike the QRSPTNT check, surname and forename must match here with the same case.
            if (!m.group(2).equals(pat.getSurname()))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("ECGTest.txt file check - Patient surname doesn't match current Patient surname");
                }
                throw new CardioViewException("Cannot retrieve session data from the ECGTest.txt. File doesn't match Patient details.");
            }
            
            if (!m.group(3).equals(pat.getFirstName()))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    System.out.println("ECGTest.txt file check - Patient forename doesn't match current Patient forename");
                }
                throw new CardioViewException("Cannot retrieve session data from the ECGTest.txt. File doesn't match Patient details.");
            }
            
            return m.group(4).trim();
        }
    }
    
    /**
     * Returns true when "Office Medic.exe" exists in cardioViewLocation, and in that case also
     * calls checkOfficeMedicRegistryKey, whose exception would propagate to the caller.
     */
    public static boolean canRunOfficeMedicDeprecated() throws CardioViewException
    {
        boolean canProcess = true;
        
        File cViewFile = new File(cardioViewLocation + "Office Medic.exe");
        if (!cViewFile.exists())
        {
            canProcess = false;
        }
        else
        {
            checkOfficeMedicRegistryKey();
        }
        
        return canProcess;
    }
    
    //this is the newer version of the method above!
    public static boolean canRunOfficeMedic() throws CardioViewException
    {
        boolean canProcess = true;
        
        File cViewFile = new File(cardioViewLocation + "Office Medic.exe");
        if (!cViewFile.exists())
        {
            canProcess = false;
        }
        
        return canProcess;
    }
    
    /**
     * Creates the HKLM subkey and then sets its ECGExportOptions DWORD to 1; writing under HKLM
     * depends on the process having write access there. A creation exception is only logged, and a
     * set exception clears the success flag, so either failure ends in the single
     * CardioViewException thrown at the end.
     */
    public static void createUpdateOfficeMedicRegistryKey() throws CardioViewException
    {
        boolean keyCreatedSuccessfully = false;
        try
        {
            keyCreatedSuccessfully = RegTool.createRegistrySubkey("HKLM", "SOFTWARE\\QRS_Diagnostic_OEM\\Office_Medic");
        }
        catch (GeneralI3Exception e)
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Exception thrown while trying to create Office Medic registry key. Exception message: " + e.getMessage());
            }
        }
        
        if (keyCreatedSuccessfully)
        {
            try
            {
                RegTool.setRegistryValue("HKLM", "SOFTWARE\\QRS_Diagnostic_OEM\\Office_Medic", "ECGExportOptions", "1", "Dword");
            }
            catch (GeneralI3Exception e)
            {
                System.out.println("Exception thrown while trying to update Office Medic registry key. Exception message: " + e.getMessage());
                keyCreatedSuccessfully = false;
            }
        }
        
        if (!keyCreatedSuccessfully)
        {
            throw new CardioViewException("Office Medic PDF export registry key missing or invalid value.\nPlease contact Contoso Technical Support for assistance.");
        }
    }
    
    public static void checkOfficeMedicRegistryKey() throws CardioViewException
    {
    }
    
    public static String[] getQNINtegratorFileNames(boolean verbose)
    {
        int[] fileVersion = FileInfo.getVersionInfo(cardioViewLocation + "CardioView.exe");
        
        String[] fileNames;
        if (fileVersion[FileInfo.MAJOR] >= 6)
        {
            fileNames = new String[]{"QNIntegrator2.exe", "QNIntegrator2.exe.config"};
        }
        else
        {
            fileNames = new String[]{"QNIntegrator.exe", "QNIntegrator.exe.config"};
        }
        
        if (verbose && NumedIntegrationTool.isLoggingEnabled)
        {
            System.out.println("Detected CardioView software version: " + fileVersion[FileInfo.MAJOR] + "." + fileVersion[FileInfo.MINOR] + "." + fileVersion[FileInfo.BUILD] + "." + fileVersion[FileInfo.REVISION]);
            System.out.println("Using " + fileNames[0] + " file with CardioView software");
        }
        
        return fileNames;
    }
    
    /**
     * Returns false when ECG.dll is absent from cardioViewLocation. Otherwise it makes sure each
     * helper file from getQNINtegratorFileNames exists there: first with a plain copy from the
     * working directory, then through DllsManager.copyQNIntegrator. It returns false if a file is
     * still missing after both attempts. Files that exist are then refreshed from the working
     * directory when their timestamps differ, and refresh failures do not change the result.
     */
    public static boolean canRunCardioView()
    {
        boolean canProcess = true;
        
        File cViewFile = new File(cardioViewLocation + "ECG.dll");
        
        if (!cViewFile.exists())
            canProcess = false;
        else
        {
            String[] qnIntegratorFileNames = getQNINtegratorFileNames(false);
            
            File qnIntegratorFile = new File(cardioViewLocation + qnIntegratorFileNames[0]);
            if (!qnIntegratorFile.exists())
            {
                try
                {
                    // No REPLACE_EXISTING here, since this copy runs only when the target is
                    // missing; a copy exception is printed and the existence check below decides
                    // what happens next.
                    Files.copy(Paths.get(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[0]), 
                        Paths.get(cardioViewLocation + qnIntegratorFileNames[0]));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                qnIntegratorFile = new File(cardioViewLocation + qnIntegratorFileNames[0]); //find the file again
                if (!qnIntegratorFile.exists())
                {
                    // The last argument is false for this first install and true in the refresh
                    // branch below.
                    DllsManager.copyQNIntegrator(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[0], cardioViewLocation + qnIntegratorFileNames[0], false);
                    
                    qnIntegratorFile = new File(cardioViewLocation + qnIntegratorFileNames[0]); //find the file again
                    if (!qnIntegratorFile.exists())
                        canProcess = false;
                }
            }
                
            File qnIntegratorFile2 = new File(cardioViewLocation + qnIntegratorFileNames[0]);
            // "Version" here means last-modified time: any difference, older or newer, triggers a
            // replace.
            if (qnIntegratorFile2.exists()) //check version
            {
                File baseFile = new File(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[0]);
                if (qnIntegratorFile2.lastModified() != baseFile.lastModified())
                {
                    boolean failedToUpdate = true;
                    try
                    {
                        // The result of delete is not checked; the copy passes REPLACE_EXISTING,
                        // so an existing target alone does not make it fail.
                        qnIntegratorFile2.delete();

                        Files.copy(Paths.get(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[0]), 
                            Paths.get(cardioViewLocation + qnIntegratorFileNames[0]), StandardCopyOption.REPLACE_EXISTING);
                        
                        failedToUpdate = false;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    qnIntegratorFile2 = null; //mark for garbage collection
                    qnIntegratorFile = null; //mark for garbage collection
                    
                    //if we can't delete the file and replace it, fall back to DllsManager
                    if (failedToUpdate)
                    {
                        DllsManager.copyQNIntegrator(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[0], 
                                    cardioViewLocation + qnIntegratorFileNames[0], true);
                    }
                }
            }
                        
            
            // Repeats the same install-then-refresh sequence for the config file at element 1.
            File qnIntegratorConfigFile = new File(cardioViewLocation + qnIntegratorFileNames[1]);
            if (!qnIntegratorConfigFile.exists())
            {
                try
                {
                    Files.copy(Paths.get(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[1]), 
                            Paths.get(cardioViewLocation + qnIntegratorFileNames[1]));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                qnIntegratorConfigFile = new File(cardioViewLocation + qnIntegratorFileNames[1]);
                // As with the executable, a config file still missing after both attempts makes
                // the method return false.
                if (!qnIntegratorConfigFile.exists())
                {
                    DllsManager.copyQNIntegrator(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[1], 
                            cardioViewLocation + qnIntegratorFileNames[1], false);
                    
                    qnIntegratorConfigFile = new File(cardioViewLocation + qnIntegratorFileNames[1]);
                    if (!qnIntegratorConfigFile.exists())
                        canProcess = false;
                }
            }
            
            File qnIntegratorConfigFile2 = new File(cardioViewLocation + qnIntegratorFileNames[1]);
            if (qnIntegratorConfigFile2.exists()) //check version
            {
                File baseFile = new File(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[1]);
                // Same timestamp test as for the executable; a failed refresh again falls back to
                // DllsManager with true.
                if (qnIntegratorConfigFile2.lastModified() != baseFile.lastModified())
                {
                    boolean failedToUpdate = true;
                    try
                    {
                        qnIntegratorConfigFile2.delete();

                        Files.copy(Paths.get(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[1]), 
                            Paths.get(cardioViewLocation + qnIntegratorFileNames[1]), StandardCopyOption.REPLACE_EXISTING);
                        
                        failedToUpdate = false;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    qnIntegratorConfigFile2 = null; //mark for garbage collection
                    qnIntegratorConfigFile = null; //mark for garbage collection
                    
                    //if we can't delete the file and replace it, fall back to DllsManager
                    if (failedToUpdate)
                    {
                        DllsManager.copyQNIntegrator(System.getProperty("user.dir") + "\\" + qnIntegratorFileNames[1], 
                                    cardioViewLocation + qnIntegratorFileNames[1], true);
                    }
                }
            }
            
        }
        
        return canProcess;
    }
    
    /**
     * Reads the GDT result file named by GdtBridge.testDataFilePath and deletes it straight after
     * reading, so its data can be taken only once. It walks lines with field id 6303 (file type)
     * and 6305 (file location), each after a three-digit length prefix. The nth type is paired
     * with the nth location. An IOException is only logged.
     */
    public static void fetchDataFromTestGdt()
    {
        try 
        {
            String gdtContent = Utils.readFile(GdtBridge.testDataFilePath);
            Utils.deleteFile(GdtBridge.testDataFilePath);
            
            Pattern pattern = Pattern.compile("(?m)^\\d{3}6303(.*)$");
            Matcher matcher = pattern.matcher(gdtContent);

            Pattern pattern2 = Pattern.compile("(?m)^\\d{3}6305(.*)$");
            Matcher matcher2 = pattern2.matcher(gdtContent);

            // Both matchers advance together, so for "nnn6303PDF" followed by "nnn6305<path>" the
            // type "PDF" is paired with <path>. A type with no remaining location is skipped.
            while (matcher.find()) 
            {
                String fileType = matcher.group(1);
                if (matcher2.find()) 
                {
                    String fileLocation = matcher2.group(1);

                    switch(fileType)
                    {
                        // Only PDF entries are used, and a later PDF entry overwrites an earlier
                        // one; outputPdfFull is left unchanged.
                        case "PDF":
                            outputPdfJava = fileLocation;
                            break;
                    }
                }
            }
        } 
        catch (IOException ex) 
        {
            if (NumedIntegrationTool.isLoggingEnabled)
            {
                System.out.println("Reading QRS test GDT failed! Exception: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Deletes the session's files: the PDF in outputPdfFull, every .scp file in the exchange SCP
     * folder, the pdf, gdt and scp files in uploadPath, patientFilePath and tiffFile. Before
     * deleting the PDF it force-kills PDF viewer processes that could keep it open.
     */
    public static void cleanUp()
    {
        if (outputPdfFull != null)
        {
            //it seems we can't delete the file without killing any Adobe Acrobat file
            try
            {
                // Waits two seconds before the kills; exceptions from the sleep or from TASKKILL
                // are ignored, so the delete is still attempted.
                Thread.sleep(2000);

                Runtime.getRuntime().exec( "TASKKILL /F /IM AcroRd*" );
                Runtime.getRuntime().exec( "TASKKILL /F /IM Acrobat*" );
            }
            catch (Exception e) 
            { 
            }
            
            Utils.deleteFile(outputPdfFull);
        }

        // getFilesFromDirectory results are joined to the directory string, so they are used as
        // names relative to it.
        String scpDir = getDataExchangeDirectory() + "\\ECG\\SCP\\";
        List<String> scpFilesToCleanUp = Utils.getFilesFromDirectory(scpDir, Arrays.asList("scp"));
        for(String fileLocation: scpFilesToCleanUp)
        {
            Utils.deleteFile(scpDir + fileLocation);
        }
        
        if (uploadPath != null)
        {
            List<String> qrsFilesToCleanUp = Utils.getFilesFromDirectory(uploadPath, Arrays.asList("pdf", "gdt", "scp"));
            for(String fileLocation: qrsFilesToCleanUp)
            {
                Utils.deleteFile(uploadPath + fileLocation);
            }
        }
        
        Utils.deleteFile(patientFilePath);

        if (tiffFile != null)
        {
            boolean tiffDeleted = Utils.deleteFile(tiffFile);
            if (!tiffDeleted)
            {
                // A null parent centres the warning on screen, and the call blocks until the user
                // closes it.
                JOptionPane.showMessageDialog(null, "Could not remove " + tiffFile + ".\nPlease remove it manually.", 
                        "File access denied", JOptionPane.WARNING_MESSAGE);
            }
        }
    }
    
    /**
     * Runs OfficeMedicConfigCopier.exe from the install's "Database Setup Tools\LocalDB" folder
     * and waits for it to exit, adding the "-r" argument when logging is on. It throws
     * CardioViewException if the tool is missing, cannot start, the wait is interrupted or the
     * exit code is non-zero.
     */
    public static void runOfficeMedicDbUpdate() throws CardioViewException
    {
        File dbUpdateFile = new File(cardioViewLocation + "Database Setup Tools\\LocalDB\\OfficeMedicConfigCopier.exe");
        if (!dbUpdateFile.exists())
        {
            throw new CardioViewException("Cannot find " + dbUpdateFile.getAbsolutePath() + " file!");
        }
        
        String[] args;
        if (NumedIntegrationTool.isLoggingEnabled)
            args = new String[] {dbUpdateFile.getAbsolutePath(), "-r"};    
        else
            args = new String[] {dbUpdateFile.getAbsolutePath()};
        
        Runtime rt = Runtime.getRuntime();
        
        Process pr;
        int exitCode = 99;
        try
        {
            pr = rt.exec(args);
        }
        catch(IOException ex)
        {
            throw new CardioViewException("Error occurred while running Office Medic DB Update Tool. Exception thrown: " + ex.getMessage());
        }
        
        try
        {
            // waitFor blocks this thread until the tool exits, so the caller returns only after
            // the update has finished.
            exitCode = pr.waitFor();
        } 
        catch (InterruptedException ex) 
        {
            throw new CardioViewException("Error occurred while running Office Medic DB Update Tool. Exception thrown: " + ex.getMessage());
        }
        
        if (exitCode != 0)
        {
            throw new CardioViewException("Error occurred while running Office Medic DB Update Tool.");
        }
        
    }
    
}
