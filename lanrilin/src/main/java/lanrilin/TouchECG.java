/*
 * Keeps a working copy of the TouchECG user.config in the working directory as HDplus.config,
 * rewrites its settings, and exchanges patient data with TouchECG through GDT text files.
 * updateConfigurationSettings must run first, because it creates that copy. updateRuntimeSettings,
 * updateConfigurableSettings and getLastUsedTouchECGDevice then read the copy, and the three
 * update methods each write the whole document back to it. createPatientInfoGdtFile writes
 * patient.gdt and records its modification time in shared static state;
 * getDataFromTheMostRecentGdtFile then accepts only newer result files whose patient fields match.
 * Device serial numbers come from a one-per-line HDPlusSN.cfg list, and the serial chosen in
 * runDeviceSelection is held statically until it is written as HDPLUS_SN.
 */
package lanrilin;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.exceptions.TouchECGException;
import lanrilin.forms.TouchECGDeviceSelectorPanel;
import lanrilin.xml.Patient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Definition of TouchECG Methods and Data
 */
public class TouchECG {

    /**
     * File name of the device list, resolved against the working directory by getDevicesFilePath.
     * It holds one serial number per line, and empty lines are dropped when it is read.
     */
    public static final String        DEVICES_CONFIG_FILE                 = "HDPlusSN.cfg";
    /**
     * Windows path with a trailing backslash, so a file name can be appended directly; the folder
     * is created on demand by createDefaultDir.
     */
    public static final String        DEFAULT_DIR                         = "C:\\Cardioline\\TouchECG\\";
    /**
     * Name of the patient request file that createPatientInfoGdtFile writes into the data exchange
     * folder and deletePatientInfoFile removes from it.
     */
    public static final String        PATIENT_INFO_GDT_FILE               = "patient.gdt";
    /**
     * Every setting name that updateConfigurationSettings creates when absent and then overwrites;
     * a name added here without a matching case in that method's switch would be created with an
     * empty value.
     */
    private static final String[]     fullSettings                        = {"PATIENT_HEIGHT", "PATIENT_WEIGHT", "AUTO_SAVE_LOCAL", "SCP", "PATH_SCP", "PATH_PDF", "PATTERN", "DATABASE_PATH",
            "TOUCHPLUG_SETTINGS", "TOUCHPLUG_GET", "TOUCHPLUG_SEND", "AUTO_SEND", "SIMPLE_UI", "SECURITY"};
    /**
     * Settings that updateRuntimeSettings rewrites on each device selection: the chosen serial
     * number and a PIN derived from the current date.
     */
    private static final String[]     runtimeSettings                     = {"HDPLUS_SN", "PIN"};
    /**
     * Bare file name of the ECG PDF, with no directory part. getDataFromGdt overwrites it only on
     * success; fetchDataFromTestGdt resets it to null before scanning.
     */
    public static String              pdfFilename                         = null;
    /**
     * Cache of the HDPLUS_SN value last read by getLastUsedTouchECGDevice; it is null when the
     * config holds no serial number.
     */
    public static String              lastUsedDevice                      = null;
    /**
     * Modification time in milliseconds of patient.gdt, taken after its final write; result GDT
     * files not strictly newer than this are ignored. It is zero until the first write, so before
     * that any file with a positive time qualifies.
     */
    public static long                patientInfoGdtFileLastModification  = 0;
    /**
     * Folder searched for user.config candidates, set by updateConfigurationSettings; if
     * LOCALAPPDATA is unset, string concatenation makes the path start with the text "null".
     */
    private static String             settingParentDirectory              = null;
    /**
     * Serial number chosen in runDeviceSelection or given to setSelectedDevice, and written into
     * HDPLUS_SN by updateRuntimeSettings.
     */
    private static String             selectedHDPlusSn                    = null;

    /**
     * Returns DEFAULT_DIR when the folder exists or could be created, and an empty string
     * otherwise, so callers must test for empty to detect failure. mkdirs reports most failures by
     * returning false; the catch handles the SecurityException it can throw.
     */
    public static String createDefaultDir() {
        File defaultDir = new File(DEFAULT_DIR);
        // The existence check has to come first, because mkdirs returns false for a folder that
        // already exists and would otherwise make an existing folder look like a failure.
        if (defaultDir.exists()) {
            return DEFAULT_DIR;
        }
        String dir = "";
        try {
            if (defaultDir.mkdirs()) {
                dir = DEFAULT_DIR;
            }
        } catch (Exception e) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Failed to create default TouchECG directory. Exception message: " + e.getMessage());
            }
        }
        return dir;
    }

    /**
     * Updates configuration settings in TouchECG software configuration file.
     * Warning - TouchECG software must be launched at least once before you
     * update configuration settings with this method.
     */
    public static void updateConfigurationSettings() throws TouchECGException {
        // The data exchange folder is prepared first because PATH_SCP, PATH_PDF and the GDT files
        // point into it. A failure here aborts before any config file is copied or written.
        try {
            Utils.setUpDataExchangeDirectory();
        } catch (GeneralI3Exception e) {
            throw new TouchECGException("Cannot create data exchange directory for TouchECG software.");
        }
        // The database folder must be set and writable before the config is touched. A folder that
        // does not exist also fails canWrite, which is why a single check serves both cases in the
        // message.
        String databasePath = PreferencesManager.getTouchECGDirectory();
        if (databasePath.isEmpty()) {
            throw new TouchECGException("TouchECG database directory is not set.\nPlease select it before updating configuration settings.");
        }
        File databaseDir = new File(databasePath);
        if (!databaseDir.canWrite()) {
            throw new TouchECGException("TouchECG database directory doesn't exist or is not writeable.");
        }
        // Every user.config that Utils.getFilePathsMatchingNames finds under this folder is a
        // candidate; with none found, the method fails after logging the folder that was searched.
        settingParentDirectory = System.getenv("LOCALAPPDATA") + "\\Apps\\2.0\\Data";
        Path path = Paths.get(settingParentDirectory);
        ArrayList filePaths = new ArrayList();
        filePaths = Utils.getFilePathsMatchingNames(filePaths, path, "user.config");
        if (filePaths.isEmpty()) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("TouchECG config file not found in current user's profile. Path the I3 looked in for config file: " + settingParentDirectory);
            }
            throw new TouchECGException("TouchECG config file not found in current user's profile.");
        }
        // When several profiles hold a user.config, the one with the latest modification time
        // wins. It is copied to HDplus.config in the working directory, and only that copy is
        // edited below; the source file is never written.
        String newestFilePath = findNewestFile(filePaths);
        if (!Utils.copyFile(newestFilePath, NumedIntegrationTool.workingDirectory + "HDplus.config")) {
            throw new TouchECGException("TouchECG config file cannot be copied the I3 directory.");
        }
        // Namespace-aware parsing. Each setFeature call throws ParserConfigurationException when
        // the parser lacks that feature, and that lands in the catch below as a general update
        // failure.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;
        try {
            // no external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(Utils.readFile(NumedIntegrationTool.workingDirectory + "HDplus.config")));
            Document doc = db.parse(is);
            // Exactly one settings section is required. Zero or several fall to the else branch
            // and are reported as malformed rather than editing an arbitrary one.
            NodeList mainDomList = doc.getElementsByTagName("Cardioline.Properties.Settings");
            if (mainDomList.getLength() == 1) {
                Element settingsRootNode = (Element) mainDomList.item(0);
                // getElementsByTagName returns a live list, so setting elements appended later in
                // the loop are visible to the lookups that follow.
                NodeList settingNodesList = settingsRootNode.getElementsByTagName("setting");
                for (String settingName : fullSettings) {
                    Element settingNode = getSettingNodeByName(settingNodesList, settingName);
                    // A missing setting is appended at the end of the section. TOUCHPLUG_SETTINGS
                    // gets serializeAs Xml because its value is built below as an element tree;
                    // every other setting gets String.
                    if (settingNode == null) {
                        settingNode = doc.createElement("setting");
                        settingNode.setAttribute("name", settingName);
                        if (settingName.equals("TOUCHPLUG_SETTINGS")) {
                            settingNode.setAttribute("serializeAs", "Xml");
                        } else {
                            settingNode.setAttribute("serializeAs", "String");
                        }
                        settingNode.appendChild(doc.createElement("value"));
                        settingsRootNode.appendChild(settingNode);
                    }
                    // A setting with no value element gets a new one. When several value elements
                    // exist, only the first is written.
                    NodeList valuesNodeList = settingNode.getElementsByTagName("value");
                    Node settingValueNode = null;
                    if (valuesNodeList.getLength() == 0) {
                        settingValueNode = doc.createElement("value");
                        settingNode.appendChild(settingValueNode);
                    } else {
                        settingValueNode = valuesNodeList.item(0);
                    }
                    // Each case overwrites the value whatever it held before, so running this
                    // method again restores these values after manual edits.
                    switch (settingName) {
                        case "PATIENT_HEIGHT":
                            settingValueNode.setTextContent("CM");
                            break;
                        case "PATIENT_WEIGHT":
                            settingValueNode.setTextContent("KG");
                            break;
                        case "AUTO_SAVE_LOCAL":
                        case "SCP":
                        case "AUTO_SEND":
                        case "SECURITY":
                            settingValueNode.setTextContent("True");
                            break;
                        // Mirrors the stored preference as the exact text True or False.
                        case "SIMPLE_UI":
                            if (PreferencesManager.isTouchECGSimpleUIEnabled()) {
                                settingValueNode.setTextContent("True");
                            } else {
                                settingValueNode.setTextContent("False");
                            }
                            break;
                        // Both output paths point at the data exchange folder, which is where
                        // getDataFromTheMostRecentGdtFile later looks for results.
                        case "PATH_SCP":
                        case "PATH_PDF":
                            settingValueNode.setTextContent(Utils.getDataExchangePath());
                            break;
                        // Output file name pattern using TouchECG placeholders; the braces are
                        // kept as literal text in the value.
                        case "PATTERN":
                            settingValueNode.setTextContent("{PATIENTID}_{TIMEOFACQUISITION}");
                            break;
                        case "DATABASE_PATH":
                            settingValueNode.setTextContent(databasePath);
                            break;
                        // The old value element is removed and rebuilt because its content is an
                        // element tree, not text. The string children form alternating key and
                        // value pairs; for example, the PathFolderIn key is followed by the
                        // working directory plus "data".
                        case "TOUCHPLUG_SETTINGS":
                            settingNode.removeChild(settingValueNode);
                            settingValueNode = doc.createElement("value");
                            settingNode.appendChild(settingValueNode);
                            Element arrayElement = doc.createElement("ArrayOfString");
                            // The namespace declarations are set as ordinary attributes, so the
                            // serializer writes them out as they are given here.
                            arrayElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                            arrayElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
                            settingValueNode.appendChild(arrayElement);
                            Element stringValue1 = doc.createElement("string");
                            stringValue1.setTextContent("Cardioline.GDTplugin.PDFEnabled");
                            arrayElement.appendChild(stringValue1);
                            Element stringValue2 = doc.createElement("string");
                            stringValue2.setTextContent("True");
                            arrayElement.appendChild(stringValue2);
                            Element stringValue3 = doc.createElement("string");
                            stringValue3.setTextContent("Cardioline.GDTplugin.PathFolderIn");
                            arrayElement.appendChild(stringValue3);
                            Element stringValue4 = doc.createElement("string");
                            stringValue4.setTextContent(NumedIntegrationTool.workingDirectory + "data");
                            arrayElement.appendChild(stringValue4);
                            Element stringValue5 = doc.createElement("string");
                            stringValue5.setTextContent("Cardioline.GDTplugin.PathFolderOut");
                            arrayElement.appendChild(stringValue5);
                            Element stringValue6 = doc.createElement("string");
                            stringValue6.setTextContent(NumedIntegrationTool.workingDirectory + "data");
                            arrayElement.appendChild(stringValue6);
                            break;
                        // Both plugin selections name the same GDT plugin.
                        case "TOUCHPLUG_GET":
                        case "TOUCHPLUG_SEND":
                            settingValueNode.setTextContent("Cardioline.GDTplugin");
                            break;
                        default:
                            break;
                    }
                }
                // Output is indented by four spaces; the indent-amount key is a property
                // understood by the JDK's built-in transformer. The whole document overwrites
                // HDplus.config.
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                transformer.transform(new DOMSource(doc), new StreamResult(new File(NumedIntegrationTool.workingDirectory + "HDplus.config")));
            } else {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Failed to update TouchECG config file. Number of occurrences of Cardioline.Properties.Settings tag is different than 1!");
                }
                throw new TouchECGException("Failed to update TouchECG config file - config file syntax is malformed.");
            }
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException ex) {
            // The underlying exception message is only logged. The thrown TouchECGException
            // carries a fixed message and no cause.
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Failed to update TouchECG config file. Exception message: " + ex.getMessage());
            }
            throw new TouchECGException("Failed to update TouchECG config file.");
        }
    }

    /**
     * A local copy (within the I3 directory) of the current TouchECG config
     * file path. NOTE: No checks or sanitizing is performed
     */
    public static String getTouchECGLocalConfigFilePath() {
        // The name is joined to workingDirectory with no separator added, so the result lies
        // inside that folder only when workingDirectory ends with one.
        return NumedIntegrationTool.workingDirectory + "HDplus.config";
    }

    /**
     * Checks if the local copy of the TouchECG config file exists.
     *
     * @return True if the file exists, false otherwise
     */
    public static boolean doesLocalConfigFileExist() {
        // Files.exists returns false both when the file is absent and when its existence cannot be
        // determined.
        return Files.exists(Paths.get(TouchECG.getTouchECGLocalConfigFilePath()));
    }

    /**
     * Updates only the runtime modifiable settings in TouchECG software
     * configuration file. Warning - TouchECG software must be launched at least
     * once before you update configuration settings with this method.
     */
    public static void updateRuntimeSettings() throws TouchECGException {
        // Requires the local copy made by updateConfigurationSettings. Unlike
        // updateConfigurableSettings, a missing copy is an error here.
        File touchEcgConfig = new File(TouchECG.getTouchECGLocalConfigFilePath());
        if (!touchEcgConfig.exists()) {
            throw new TouchECGException("Local copy of TouchECG config file doesn't exist!\nPlease update configuration settings first.");
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;
        try {
            // no external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(Utils.readFile(touchEcgConfig)));
            Document doc = db.parse(is);
            NodeList mainDomList = doc.getElementsByTagName("Cardioline.Properties.Settings");
            if (mainDomList.getLength() == 1) {
                Element settingsRootNode = (Element) mainDomList.item(0);
                NodeList settingNodesList = settingsRootNode.getElementsByTagName("setting");
                // Uses the same create-if-missing steps as updateConfigurationSettings, but new
                // nodes always get serializeAs String.
                for (String settingName : runtimeSettings) {
                    Element settingNode = getSettingNodeByName(settingNodesList, settingName);
                    if (settingNode == null) {
                        settingNode = doc.createElement("setting");
                        settingNode.setAttribute("name", settingName);
                        settingNode.setAttribute("serializeAs", "String");
                        settingNode.appendChild(doc.createElement("value"));
                        settingsRootNode.appendChild(settingNode);
                    }
                    NodeList valuesNodeList = settingNode.getElementsByTagName("value");
                    Node settingValueNode = null;
                    if (valuesNodeList.getLength() == 0) {
                        settingValueNode = doc.createElement("value");
                        settingNode.appendChild(settingValueNode);
                    } else {
                        settingValueNode = valuesNodeList.item(0);
                    }
                    switch (settingName) {
                        case "HDPLUS_SN":
                            // Before any device is chosen, selectedHDPlusSn is null. The DOM
                            // treats setting textContent to null like setting it to empty, so the
                            // value element is cleared.
                            settingValueNode.setTextContent(selectedHDPlusSn);
                            break;
                        case "PIN":
                            // PIN = day month
                            SimpleDateFormat sdf = new SimpleDateFormat("ddMM");
                            settingValueNode.setTextContent(sdf.format(Calendar.getInstance().getTime()));
                            break;
                        default:
                            break;
                    }
                }
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                // The result is written back to the same local copy it was read from.
                transformer.transform(new DOMSource(doc), new StreamResult(new File(NumedIntegrationTool.workingDirectory + "HDplus.config")));
            } else {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Failed to update TouchECG config file. Number of occurrences of Cardioline.Properties.Settings tag is different than 1!");
                }
                throw new TouchECGException("Failed to update TouchECG config file - config file syntax is malformed.");
            }
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Failed to update TouchECG config file. Exception message: " + ex.getMessage());
            }
            throw new TouchECGException("Failed to update TouchECG config file.");
        }
    }

    public static void updateConfigurableSettings() throws TouchECGException {
        // Returns silently when no local copy exists yet. updateConfigurationSettings writes these
        // same two settings when it creates the copy, so nothing is lost.
        File touchEcgConfig = new File(TouchECG.getTouchECGLocalConfigFilePath());
        if (!touchEcgConfig.exists()) {
            return;
        }
        // Runs the same database folder checks as updateConfigurationSettings, before parsing, so
        // a bad folder is never written into the config.
        String databasePath = PreferencesManager.getTouchECGDirectory();
        if (databasePath.isEmpty()) {
            throw new TouchECGException("TouchECG database directory is not set.");
        }
        File databaseDir = new File(databasePath);
        if (!databaseDir.canWrite()) {
            throw new TouchECGException("TouchECG database directory doesn't exist or is not writeable.");
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;
        try {
            // no external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(Utils.readFile(touchEcgConfig)));
            Document doc = db.parse(is);
            NodeList mainDomList = doc.getElementsByTagName("Cardioline.Properties.Settings");
            if (mainDomList.getLength() == 1) {
                Element settingsRootNode = (Element) mainDomList.item(0);
                NodeList settingNodesList = settingsRootNode.getElementsByTagName("setting");
                // Only these two settings are rewritten. Everything else in the copy, including
                // HDPLUS_SN and PIN, is kept as parsed.
                String[] configurableSettings = {"SIMPLE_UI", "DATABASE_PATH"};
                for (String settingName : configurableSettings) {
                    Element settingNode = getSettingNodeByName(settingNodesList, settingName);
                    if (settingNode == null) {
                        settingNode = doc.createElement("setting");
                        settingNode.setAttribute("name", settingName);
                        settingNode.setAttribute("serializeAs", "String");
                        settingNode.appendChild(doc.createElement("value"));
                        settingsRootNode.appendChild(settingNode);
                    }
                    NodeList valuesNodeList = settingNode.getElementsByTagName("value");
                    Node settingValueNode = null;
                    if (valuesNodeList.getLength() == 0) {
                        settingValueNode = doc.createElement("value");
                        settingNode.appendChild(settingValueNode);
                    } else {
                        settingValueNode = valuesNodeList.item(0);
                    }
                    switch (settingName) {
                        case "SIMPLE_UI":
                            if (PreferencesManager.isTouchECGSimpleUIEnabled()) {
                                settingValueNode.setTextContent("True");
                            } else {
                                settingValueNode.setTextContent("False");
                            }
                            break;
                        case "DATABASE_PATH":
                            settingValueNode.setTextContent(databasePath);
                            break;
                        default:
                            break;
                    }
                }
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                transformer.transform(new DOMSource(doc), new StreamResult(new File(NumedIntegrationTool.workingDirectory + "HDplus.config")));
            } else {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Failed to update TouchECG config file. Number of occurrences of Cardioline.Properties.Settings tag is different than 1!");
                }
                throw new TouchECGException("Config file syntax is malformed.");
            }
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Failed to update TouchECG config file. Exception message: " + ex.getMessage());
            }
            throw new TouchECGException("Error occurred while writting to file.");
        }
    }

    public static String getTouchECGFilePath() {
        // Target of copyTouchEcgShortcut, built by plain concatenation like the config path.
        return NumedIntegrationTool.workingDirectory + "touchECG.appref-ms";
    }

    /**
     * Copies TouchECG software shortcut to the I3 directory
     */
    public static void copyTouchEcgShortcut() throws TouchECGException {
        // An existing shortcut in the working directory is kept and the copy is skipped, so a
        // later reinstall does not refresh it.
        String touchEcgShortcutTargetPath = getTouchECGFilePath();
        File touchEcgShortcutTarget = new File(touchEcgShortcutTargetPath);
        if (touchEcgShortcutTarget.exists()) {
            return;
        }
        // The source is the per-user Start Menu entry under APPDATA; when it is absent, the method
        // fails with a hint to install the software.
        String touchEcgShortcutSrcPath = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Cardioline\\touchECG\\touchECG.appref-ms";
        File touchEcgShortcutSrc = new File(touchEcgShortcutSrcPath);
        if (!touchEcgShortcutSrc.exists()) {
            throw new TouchECGException("Cannot find TouchECG software shortcut!\nPlease make sure the software is installed.");
        }
        if (!Utils.copyFile(touchEcgShortcutSrcPath, touchEcgShortcutTargetPath)) {
            throw new TouchECGException("Cannot copy TouchECG shortcut to the I3 directory!\nPlease make sure it's writeable.");
        }
    }

    /**
     * Writes patient.gdt into the data exchange folder as CRLF-terminated lines, each made of a
     * three-digit length, a four-digit field code and the content; the length counts the seven
     * prefix characters plus the CRLF. The file is written twice: after the first write, its byte
     * size replaces the placeholder in the second header line. The date of birth must split into
     * three parts on "-" or "/", depending on the active clinical system, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static void createPatientInfoGdtFile(Patient p) throws TouchECGException {
        String firstname = p.getFirstName();
        String surname = p.getSurname();
        String dob = "";
        String dob_temp = p.getDOB();
        String sex = p.getGender();
        String gender = "";
        String[] dob_array;
        String patientNumber = p.getPatientIdentifier();
        // Any gender other than exactly "F" is sent as 1, including empty or lowercase values;
        // doesPatientDataMatchGdtFile applies the same rule.
        if (sex.equals("F")) {
            gender = "2";
        } else {
            gender = "1";
        }
        // converting date of birth to ddmmyyyy
        if (NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION) {
            dob_array = dob_temp.split("-");
            dob = dob_array[2] + dob_array[1] + dob_array[0];
        } else {
            dob_array = dob_temp.split("/");
            dob = dob_array[0] + dob_array[1] + dob_array[2];
        }
        String content = "";
        // Fixed header lines. The second one is a placeholder that is later swapped for a line
        // holding the real file size.
        content = content + "01380006302\r\n";
        content = content + "014810000124\r\n";
        content = content + "014921802.10\r\n";
        content = content + "0148402EKG01\r\n";
        // Example: patient number "AB123" gives 7 + 5 + 2 = 14, so the line is "0143000AB123"
        // followed by CRLF, with the length padded to three digits by addPreZeros.
        int recordLength = 7 + patientNumber.length() + 2;
        content = content + Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";
        recordLength = 7 + surname.length() + 2;
        content = content + Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";
        recordLength = 7 + firstname.length() + 2;
        content = content + Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";
        // The date of birth line has the fixed length 017, which is 7 + 8 digits + 2, matching the
        // ddmmyyyy form once non-digits are stripped.
        content = content + "0173103" + Utils.stripNonNumeric(dob) + "\r\n";
        // The gender line has the fixed length 010, which is 7 + 1 + 2.
        content = content + "0103110" + gender + "\r\n";
        double height = p.getHeight();
        // Height and weight lines are written only when the value is non-zero; a zero value is
        // left out of the file.
        if (height != 0.0f) {
            // The length is the value's text plus 9 (seven prefix characters and the CRLF), with a
            // leading "0" for three digits. Example: 180.0 gives 5 + 9 = 14 and the line
            // "0143622180.0". Double's toString always includes a decimal point.
            int lineSize = String.valueOf(height).length() + 9;
            content = content + "0" + String.valueOf(lineSize) + "3622" + String.valueOf(height) + "\r\n";
        }
        double weight = p.getWeight();
        if (weight != 0.0f) {
            int lineSize = String.valueOf(weight).length() + 9;
            content = content + "0" + String.valueOf(lineSize) + "3623" + String.valueOf(weight) + "\r\n";
        }
        // The file is created only when absent; an existing file is truncated anyway by the
        // FileWriter below.
        File file = new File(Utils.getDataExchangePath() + PATIENT_INFO_GDT_FILE);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Cannot create patient GDT output file. Exception message: " + ex.getMessage());
                }
                throw new TouchECGException("Cannot create patient GDT output file!");
            }
        }
        try {
            // FileWriter encodes with the platform default charset, so the byte size measured
            // below depends on it whenever names contain non-ASCII letters.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);
            bw.close();
        } catch (IOException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot create patient GDT output file. Exception message: " + ex.getMessage());
            }
            throw new TouchECGException("Cannot create patient GDT output file!");
        }
        // AFTER WRITING DATA CALCULATE SIZE AND INCLUDE IT INTO THE SAME FILE!
        String filesize = String.valueOf(file.length());
        // "0148100" plus a five-digit size is twelve characters, the same as the placeholder, so
        // the rewrite keeps the file size just measured as long as the padded size stays five
        // digits. replaceFirst treats its first argument as a regex; this one has no special
        // characters.
        String newcontent = content.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));
        try {
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(newcontent);
            bw.close();
        } catch (IOException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot write to patient GDT output file. Exception message: " + ex.getMessage());
            }
            throw new TouchECGException("Cannot write to patient GDT output file!");
        }
        // Recorded after the second write, so that write's timestamp is the baseline for accepting
        // result files.
        TouchECG.patientInfoGdtFileLastModification = file.lastModified();
    }

    /**
     * Reads and returns all devices from HDPlusSN configuration file. Could be
     * used instead of getListOfAvailableTouchECGDevices().
     *
     * @return List<String> list of all devices from HDPlusSN cfg file in
     * alphabetical order
     */
    public static List<String> getListOfTouchECGDevices() throws TouchECGException {
        List<String> devices = new ArrayList<>();
        File cfgFile = new File(TouchECG.getDevicesFilePath());
        // An existing list is read with empty lines removed. A missing list is created holding
        // DEMO, so a first call on a fresh working directory returns DEMO; an existing but empty
        // file returns an empty list.
        if (cfgFile.exists()) {
            try {
                devices = readDevicesFromFile(TouchECG.getDevicesFilePath());
            } catch (IOException e) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Exception thrown during reading devices CFG file. Error: " + e.getMessage());
                }
                throw new TouchECGException("Please check read access to " + TouchECG.DEVICES_CONFIG_FILE + "file.");
            }
        } else {
            try {
                TouchECG.addDeviceToList("DEMO");
                devices.add("DEMO");
            } catch (IOException e) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Exception thrown during creating devices CFG file with default DEMO device. Error: " + e.getMessage());
                }
                throw new TouchECGException("Please make sure I3 directory is writeable for current user.");
            }
        }
        // Sorted ignoring case; for example, "b1", "DEMO" and "A2" come back as "A2", "b1",
        // "DEMO".
        Collections.sort(devices, String.CASE_INSENSITIVE_ORDER);
        return devices;
    }

    @Deprecated
    public static ArrayList<String> getListOfAvailableTouchECGDevices() {
        ArrayList<String> devices = new ArrayList<>();
        try {
            // The return value is not used; the list is read from the static
            // BluetoothManager.devicesDiscovered afterwards. If this call fails, the error is only
            // logged and whatever that collection already holds is used.
            BluetoothManager.getConnectedDevices();
        } catch (IOException | InterruptedException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot get connected BT devices. Exception message: " + ex.getMessage());
            }
        }
        if (BluetoothManager.devicesDiscovered.size() > 0) {
            for (String discoveredDevice : BluetoothManager.devicesDiscovered) {
                // Only names starting with HDplus are kept, with that prefix removed, e.g.
                // "HDplus12345" becomes "12345".
                if (discoveredDevice.startsWith("HDplus")) {
                    devices.add(discoveredDevice.replaceFirst("HDplus", ""));
                }
            }
        }
        // DEMO is always appended last, so the result is never empty.
        devices.add("DEMO");
        return devices;
    }

    /**
     * Reads HDPLUS_SN from the local config copy and caches it in lastUsedDevice. It returns null
     * when the setting, its value element or its text is missing or empty, and throws when the
     * copy is absent, unparsable or lacks exactly one settings section.
     */
    public static String getLastUsedTouchECGDevice() throws TouchECGException {
        String lastDevice = null;
        File touchEcgConfig = new File(NumedIntegrationTool.workingDirectory + "HDplus.config");
        if (!touchEcgConfig.exists()) {
            throw new TouchECGException("Local copy of TouchECG config file doesn't exist!\nPlease update configuration settings first.");
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;
        try {
            // no external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(Utils.readFile(touchEcgConfig)));
            Document doc = db.parse(is);
            NodeList mainDomList = doc.getElementsByTagName("Cardioline.Properties.Settings");
            if (mainDomList.getLength() == 1) {
                Element settingsRootNode = (Element) mainDomList.item(0);
                NodeList settingNodesList = settingsRootNode.getElementsByTagName("setting");
                Element deviceSnSettingNode = getSettingNodeByName(settingNodesList, "HDPLUS_SN");
                if (deviceSnSettingNode != null) {
                    NodeList valuesNodeList = deviceSnSettingNode.getElementsByTagName("value");
                    if (valuesNodeList.getLength() > 0) {
                        Node valueNode = valuesNodeList.item(0);
                        String deviceSn = valueNode.getTextContent();
                        if (!deviceSn.isEmpty()) {
                            lastDevice = deviceSn;
                        }
                    }
                }
            } else {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Failed to read TouchECG config file. Number of occurrences of Cardioline.Properties.Settings tag is different than 1!");
                }
                throw new TouchECGException("Failed to read TouchECG config file - config file syntax is malformed.");
            }
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Failed to read TouchECG config file. Exception message: " + ex.getMessage());
            }
            throw new TouchECGException("Failed to read TouchECG config file.");
        }
        TouchECG.lastUsedDevice = lastDevice;
        return TouchECG.lastUsedDevice;
    }

    /**
     * Shows the device selector modally, stores the chosen serial number and writes it with a
     * fresh PIN through updateRuntimeSettings. That call throws when the local config copy does
     * not exist yet.
     */
    public static void runDeviceSelection() throws TouchECGException {
        // The current global minimum size is saved and handed to the panel, replaced with a small
        // size while the dialog shows, then restored. The change applies to every option pane
        // shown in the meantime.
        Dimension optionPaneSize = UIManager.getDimension("OptionPane.minimumSize");
        TouchECGDeviceSelectorPanel pf = new TouchECGDeviceSelectorPanel(optionPaneSize);
        UIManager.put("OptionPane.minimumSize", new Dimension(233, 113));
        // The options array is empty, so the dialog has no buttons and closes through the panel or
        // the window's close control.
        JOptionPane.showOptionDialog(null, pf, "Choose device", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
        UIManager.put("OptionPane.minimumSize", optionPaneSize);
        String selectedDevice = (String) pf.selectedDevice.getSelectedItem();
        // A null selection shows an error and ends the application through Utils.exit, before any
        // setting is written.
        if (selectedDevice == null) {
            JOptionPane.showMessageDialog(null, "No device has been selected. I3 will terminate now.", "Error", JOptionPane.ERROR_MESSAGE);
            Utils.exit();
        }
        selectedHDPlusSn = selectedDevice;
        updateRuntimeSettings();
    }

    /**
     * Sets: globalError, pdfFilename
     */
    public static boolean getDataFromTheMostRecentGdtFile(Patient p, List<String> gdtFileNames) {
        String dataPath = Utils.getDataExchangePath();
        boolean result = false;
        // globalError starts with the not-found message. It is cleared on each success and
        // replaced by a mismatch or read error as further files are examined, so it reflects the
        // last qualifying file inspected.
        NumedIntegrationTool.globalError = "Cannot find GDT file matching current Patient data!";
        long theMostRecentFileModificationTime = 0;
        String theMostRecentFilePath = null;
        for (String fileName : gdtFileNames) {
            File tempFile = new File(dataPath + fileName);
            if (tempFile.exists()) {
                long tempFileModificationTime = tempFile.lastModified();
                // A file counts only when it is newer than patient.gdt and newer than the best
                // match so far. Accepted times therefore strictly increase, and the final match
                // and pdfFilename come from the newest matching file. Example with baseline 50 and
                // files at 100, 300, 200: 100 is accepted, 300 is accepted, 200 is skipped.
                if (tempFileModificationTime > TouchECG.patientInfoGdtFileLastModification && tempFileModificationTime > theMostRecentFileModificationTime) {
                    String gdtFileContent;
                    try {
                        gdtFileContent = Utils.readFile(tempFile);
                    } catch (IOException e) {
                        if (NumedIntegrationTool.isLoggingEnabled) {
                            System.out.println("Failed to get content of following GDT file: " + tempFile.getAbsolutePath() + " Exception message: " + e.getMessage());
                        }
                        // Unreadable and empty files are skipped without changing globalError.
                        continue;
                    }
                    if (gdtFileContent.isEmpty()) {
                        continue;
                    }
                    if (doesPatientDataMatchGdtFile(p, gdtFileContent)) {
                        if (getDataFromGdt(p.getPatientIdentifier(), gdtFileContent)) {
                            result = true;
                            theMostRecentFilePath = dataPath + fileName;
                            theMostRecentFileModificationTime = tempFileModificationTime;
                            NumedIntegrationTool.globalError = "";
                        } else {
                            NumedIntegrationTool.globalError = "Error occurred while trying to retrieve data from GDT file!";
                        }
                    } else {
                        NumedIntegrationTool.globalError = "Patient data from GDT file doesn't match current Patient data!";
                    }
                }
            }
        }
        // Only the newest matching file is deleted; older matches and non-matching files stay in
        // the folder.
        if (theMostRecentFilePath != null) {
            Utils.deleteFile(theMostRecentFilePath);
        }
        return result;
    }

    public static void deletePatientInfoFile() {
        File file = new File(Utils.getDataExchangePath() + PATIENT_INFO_GDT_FILE);
        if (file.exists()) {
            try {
                // The boolean returned by delete is ignored, so an undeletable file passes
                // silently; only a SecurityException is logged.
                file.delete();
            } catch (SecurityException e) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Cannot delete patient info GDT file from: " + Utils.getDataExchangePath() + PATIENT_INFO_GDT_FILE);
                }
            }
        }
    }

    /**
     * Compares the first ID, surname, first name, date of birth and gender lines of the GDT text
     * against the patient, returning false at the first field that is missing or differs. Each
     * regex captures everything after the three-digit length and four-digit code up to the line
     * end; in MULTILINE mode neither '.' nor '$' crosses a CR, so the CRLF is excluded.
     */
    public static boolean doesPatientDataMatchGdtFile(Patient patient, String gdtFileContent) {
        Pattern p = Pattern.compile("(?m)^\\d{3}3000(.*)$");
        Matcher m = p.matcher(gdtFileContent);
        if (m.find()) {
            // The ID is compared ignoring case; the toUpperCase before equalsIgnoreCase does not
            // change the result.
            if (!m.group(1).toUpperCase().equalsIgnoreCase(patient.getPatientIdentifier())) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Patient ID doesn't match current Patient ID");
                }
                return false;
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot find Patient ID");
            }
            return false;
        }
        p = Pattern.compile("(?m)^\\d{3}3101(.*)$");
        m = p.matcher(gdtFileContent);
        if (m.find()) {
            // Names are compared after uppercasing both sides, matching the uppercase form
            // createPatientInfoGdtFile writes.
            if (!m.group(1).toUpperCase().equals(patient.getSurname().toUpperCase())) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Patient surname doesn't match current Patient surname");
                }
                return false;
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot find Patient surname");
            }
            return false;
        }
        p = Pattern.compile("(?m)^\\d{3}3102(.*)$");
        m = p.matcher(gdtFileContent);
        if (m.find()) {
            if (!m.group(1).toUpperCase().equals(patient.getFirstName().toUpperCase())) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Patient firstname doesn't match current Patient firstname");
                }
                return false;
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot find Patient firstname");
            }
            return false;
        }
        // CONVERTING DOB
        p = Pattern.compile("(?m)^\\d{3}3103(.*)$");
        m = p.matcher(gdtFileContent);
        if (m.find()) {
            String dob_temp = patient.getDOB();
            String retrieved_dob = m.group(1);
            String dob = "";
            String[] dob_array;
            // A dashed value is compared in year-month-day form: on dash systems the stored date
            // of birth is used as is, while on slash systems "17/05/1980" becomes "1980-05-17".
            // Without dashes, the expected value is the ddmmyyyy form createPatientInfoGdtFile
            // builds, but here without stripping non-digits.
            if (retrieved_dob.contains("-")) {
                if (NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION) {
                    dob_array = dob_temp.split("-");
                    dob = dob_array[0] + "-" + dob_array[1] + "-" + dob_array[2];
                } else {
                    dob_array = dob_temp.split("/");
                    dob = dob_array[2] + "-" + dob_array[1] + "-" + dob_array[0];
                }
            } else if (NumedIntegrationTool.activeClinicalSystem > Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION) {
                dob_array = dob_temp.split("-");
                dob = dob_array[2] + dob_array[1] + dob_array[0];
            } else {
                dob_array = dob_temp.split("/");
                dob = dob_array[0] + dob_array[1] + dob_array[2];
            }
            if (!retrieved_dob.equals(dob)) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Patient date of birth doesn't match current Patient date of birth");
                }
                return false;
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot find Patient date of birth");
            }
            return false;
        }
        p = Pattern.compile("(?m)^\\d{3}3110(.*)$");
        m = p.matcher(gdtFileContent);
        if (m.find()) {
            String gender = "";
            // Same gender mapping as createPatientInfoGdtFile, so a patient with gender "M"
            // expects "1".
            if (patient.getGender().equals("F")) {
                gender = "2";
            } else {
                gender = "1";
            }
            if (!m.group(1).equals(gender)) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Patient gender doesn't match current Patient gender");
                }
                return false;
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot find Patient gender");
            }
            return false;
        }
        return true;
    }

    /**
     * Takes the first 6305 line as a PDF path and, when that file exists, stores only its name in
     * pdfFilename; the file itself is neither moved nor read here.
     */
    public static boolean getDataFromGdt(String patientIdentifier, String gdtFileContent) {
        Pattern p = Pattern.compile("(?m)^\\d{3}6305(.*)$");
        Matcher m = p.matcher(gdtFileContent);
        if (m.find()) {
            String pdfLocation = m.group(1);
            File pdfFile = new File(pdfLocation);
            if (pdfFile.exists()) {
                pdfFilename = pdfFile.getName();
            } else {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("PDF file doesn't exist under following path: " + pdfLocation);
                }
                return false;
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Cannot find entry starting with 6305 to find PDF file path");
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the test GDT at GdtBridge.testDataFilePath, deletes it, and moves every file it lists
     * into the data exchange folder. It succeeds only when one of those files is of type PDF, and
     * it sets globalError on each failure path.
     */
    public static boolean fetchDataFromTestGdt() {
        String gdtContent;
        pdfFilename = null;
        try {
            gdtContent = Utils.readFile(GdtBridge.testDataFilePath);
            // Used data file has to be deleted
            Utils.deleteFile(GdtBridge.testDataFilePath);
            Pattern pattern = Pattern.compile("(?m)^\\d{3}6303(.*)$");
            Matcher matcher = pattern.matcher(gdtContent);
            Pattern pattern2 = Pattern.compile("(?m)^\\d{3}6305(.*)$");
            Matcher matcher2 = pattern2.matcher(gdtContent);
            String fileType, fileLocation;
            File tempFile;
            // Type lines (6303) and location lines (6305) are paired by order, the nth type with
            // the nth location; for example, types PDF, XML with locations a.pdf, b.xml pair PDF
            // with a.pdf. A type with no location left is skipped.
            while (matcher.find()) {
                fileType = matcher.group(1);
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("[TouchECG.fetchDataFromTestGdt] fileType: " + fileType);
                }
                if (matcher2.find()) {
                    fileLocation = matcher2.group(1);
                    if (NumedIntegrationTool.isLoggingEnabled) {
                        System.out.println("[TouchECG.fetchDataFromTestGdt] fileLocation: " + fileLocation);
                    }
                    tempFile = new File(fileLocation);
                    if (tempFile.exists()) {
                        // The moved file keeps its name. A failed move aborts at once, and files
                        // already moved stay in the data exchange folder.
                        if (Utils.moveFile(fileLocation, Utils.getDataExchangePath() + tempFile.getName())) {
                            switch (fileType) {
                                // Only the PDF type is recorded; files of other types are moved
                                // without being recorded.
                                case "PDF":
                                    pdfFilename = tempFile.getName();
                                    break;
                                default:
                            }
                        } else {
                            if (NumedIntegrationTool.isLoggingEnabled) {
                                System.out
                                        .println("Cannot move file specified in TouchECG test GDT to Data Exchange directory! Trying to move file from " + fileLocation + " to "
                                        + Utils.getDataExchangePath() + tempFile.getName());
                            }
                            NumedIntegrationTool.globalError = "Cannot move file specified in TouchECG test GDT to Data Exchange directory!";
                            return false;
                        }
                    } else {
                        if (NumedIntegrationTool.isLoggingEnabled) {
                            System.out.println("File specified in TouchECG test GDT doesn't exist! Missing file path: " + fileLocation);
                        }
                        NumedIntegrationTool.globalError = "File specified in TouchECG test GDT doesn't exist!";
                        return false;
                    }
                }
            }
        } catch (final IOException ex) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Reading TouchECG test GDT failed! Exception message: " + ex.getMessage());
            }
            NumedIntegrationTool.globalError = "Error occurred while trying to read data from TouchECG test GDT file!";
            return false;
        }
        // pdfFilename is cleared at the start of this call, so only a PDF listed in this test GDT
        // passes this check.
        if (pdfFilename == null) {
            NumedIntegrationTool.globalError = "TouchECG test GDT file doesn't contain path to PDF file!";
            return false;
        }
        return true;
    }

    /**
     * Linear scan returning the first setting whose name attribute exactly equals the name, or
     * null; callers rely on null to create the setting. The cast holds because the list comes from
     * getElementsByTagName, which returns only elements.
     */
    private static Element getSettingNodeByName(NodeList settingNodesList, String settingName) {
        Element settingNode = null;
        for (int i = 0; i < settingNodesList.getLength(); i++) {
            Element tempNode = (Element) settingNodesList.item(i);
            if (tempNode.getAttribute("name").equals(settingName)) {
                settingNode = tempNode;
                break;
            }
        }
        return settingNode;
    }

    private static String findNewestFile(ArrayList<String> filePaths) {
        String newestFilePath = null;
        // Starting at Long.MIN_VALUE lets the first path win even when lastModified reports 0 for
        // a missing file, and ties keep the earlier path. Null is returned only for an empty list,
        // which updateConfigurationSettings rules out beforehand.
        long newestFileModTime = Long.MIN_VALUE;
        File tmpFile;
        for (String filePath : filePaths) {
            tmpFile = new File(filePath);
            if (tmpFile.lastModified() > newestFileModTime) {
                newestFileModTime = tmpFile.lastModified();
                newestFilePath = filePath;
            }
        }
        return newestFilePath;
    }

    public static String getSelectedDevice() {
        return selectedHDPlusSn;
    }

    /**
     * Changing the device here does not alter the config until updateRuntimeSettings runs.
     */
    public static void setSelectedDevice(String deviceSn) {
        selectedHDPlusSn = deviceSn;
    }

    public static void addDeviceToList(String deviceSn) throws IOException {
        // Duplicates are not checked, so adding a serial number that is already listed makes it
        // appear twice.
        Utils.appendLineToFile(TouchECG.getDevicesFilePath(), deviceSn);
    }

    /**
     * Removes only the first exact match and rewrites the list without the empty lines dropped on
     * reading. A serial number that is not listed leaves the entries unchanged, but the file is
     * still rewritten.
     */
    public static void removeDeviceFromList(String deviceSn) throws IOException {
        List<String> devices = TouchECG.readDevicesFromFile(TouchECG.getDevicesFilePath());
        ListIterator<String> iter = devices.listIterator();
        while (iter.hasNext()) {
            if (iter.next().equals(deviceSn)) {
                iter.remove();
                break;
            }
        }
        Utils.saveLinesToFile(TouchECG.getDevicesFilePath(), devices);
    }

    private static String getDevicesFilePath() {
        return NumedIntegrationTool.workingDirectory + DEVICES_CONFIG_FILE;
    }

    /**
     * Only zero-length lines are dropped; a line containing just spaces stays in the list as a
     * device entry.
     */
    private static List<String> readDevicesFromFile(String cfgFile) throws IOException {
        List<String> devices = Utils.readFileIntoList(cfgFile);
        ListIterator<String> iter = devices.listIterator();
        while (iter.hasNext()) {
            if (iter.next().isEmpty()) {
                iter.remove();
            }
        }
        return devices;
    }

}
