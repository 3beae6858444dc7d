/*
 * Shows the results of an ambulatory blood pressure exam, plus the patient's height and weight, as
 * rows the user can tick to file into the patient record, together with an optional PDF report and
 * comment. The constructor calls prepareReadCodes, which turns the exam values into ClinicalCode
 * objects and builds one row of [code, checkbox, label] per active code. initializeForm must run
 * after it, because it lays those rows out and reuses the same checkboxes. On File, a worker
 * thread copies the ticked rows into the static clinicalCodesToFile list. It then uploads through
 * the EMIS, Vision, GDT or TPP route chosen by NumedIntegrationTool.activeClinicalSystem, and ends
 * the program through Utils.exit.
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.EmisAPI;
import lanrilin.EmisXMLProcessor;
import lanrilin.GdtBridge;
import lanrilin.IEMOGraph;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;
import lanrilin.VisionAPI;
import lanrilin.VisionXMLProcessor;
import lanrilin.xml.Patient;

/**
 * Fills itself from the exam data and patient given to its constructor, and keeps several results
 * in static fields, so the last instance to run its preparation steps decides what other classes
 * read from them.
 */
public class PostBPExamPanel extends JPanel {

    private JTextField commentBox;
    private JCheckBox filePdf;
    private JButton viewPdf;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabel10;
    /**
     * Exam readings indexed by display position y, not by the code list's order; null when the
     * caller passes no data, in which case every reading becomes "-".
     */
    private String[] examValues;
    /**
     * Caller-supplied map read under the keys "values", "examinationStart" and
     * "examinationDuration"; it may be null.
     */
    private HashMap<String, Object> data;
    /**
     * One Object[3] row per displayed code: the ClinicalCode, its JCheckBox and the label text;
     * the list order is the on-screen order, blood pressure rows first, then height and weight.
     */
    private ArrayList<Object[]> clinicalCodesFieldsSet;
    /**
     * Rebuilt from the ticked rows each time File is pressed and handed to the XML and GDT
     * builders.
     */
    public static ArrayList<ClinicalCode> clinicalCodesToFile;
    private Patient currentPatient;
    public static String startDate;
    public static String duration;
    /**
     * Maps display position to an index in the code list for the first eight positions: 0 and 1
     * stay put and each later pair is swapped, so position 2 takes code 3 and position 5 takes
     * code 4.
     */
    private int[] correctReadcodesOrder = new int[]{0, 1, 3, 2, 5, 4, 7, 6};
    private JDialog topFrame;
    /**
     * Label text to reading string for every code, active or not; a label that repeats overwrites
     * the earlier entry.
     */
    public static HashMap<String, String> bpReadings;
    /**
     * Date passed to every filing route; it starts as now and is replaced by the device removal
     * date when that date parses.
     */
    private Calendar consultationDate;

    /**
     * Sets up the fields, then calls prepareReadCodes before initializeForm, because the form is
     * built from the rows that prepareReadCodes creates.
     */
    public PostBPExamPanel(HashMap<String, Object> values, Patient p) {
        this.data = values;
        this.currentPatient = p;
        if (data != null) {
            this.examValues = (String[]) data.get("values");
        }
        // Has to exist before prepareReadCodes, which may call setTime on it while handling
        // position 1.
        consultationDate = Calendar.getInstance();
        prepareReadCodes();
        initializeForm();
    }

    /**
     * Builds bpReadings and clinicalCodesFieldsSet from the blood pressure codes, then adds the
     * height and weight codes from the spirometry list. Each code object is updated in place with
     * its reading, unit, short name and filing description.
     */
    public final void prepareReadCodes() {
        clinicalCodesFieldsSet = new ArrayList<>();
        // Changes the global selected product as a side effect before the codes are fetched with
        // it.
        NumedIntegrationTool.selectedProductID = Products.PR_IEM_OGRAPH;
        ArrayList<ClinicalCode> bpClinicalCodes = ClinicalCodesManager.getClinicalCodes(NumedIntegrationTool.selectedProductID);
        bpReadings = new HashMap<>();
        if (bpClinicalCodes != null) {
            if (bpClinicalCodes.isEmpty() == false) {
                for (int y = 0; y < bpClinicalCodes.size(); y++) {
                    ClinicalCode tempClinicalCode;
                    // The first eight positions read their code through the reorder table; any
                    // later code is taken at its own index.
                    if (y <= 7) {
                        tempClinicalCode = bpClinicalCodes.get(correctReadcodesOrder[y]);
                    } else {
                        tempClinicalCode = bpClinicalCodes.get(y);
                    }
                    //assign short name
                    String readcodeNameTmp;
                    if (y <= 7) {
                        // The short name from IEMOGraph for this position becomes both the row
                        // label and the bpReadings key.
                        readcodeNameTmp = IEMOGraph.getShortReadcodeName(y);
                        tempClinicalCode.shortName = readcodeNameTmp;
                    } else {
                        // Past the eighth code the code's term is used as label and key, and
                        // shortName is left unchanged.
                        readcodeNameTmp = tempClinicalCode.term;
                    }
                    //assign reading value
                    String reading = "-";
                    // When examValues is not null it must have an entry for every code position;
                    // null or empty entries give "-".
                    if (examValues != null && examValues[y] != null && !examValues[y].equals("")) {
                        reading = examValues[y];
                    }
                    tempClinicalCode.reading = reading;
                    // A reading containing "/" is treated as a date, so it gets no unit here and
                    // is shown without one.
                    if (reading.contains("/")) {
                        tempClinicalCode.bpDate = true;
                    }
                    //assign filing description
                    switch (y) {
                        case 0:
                            tempClinicalCode.filingDescription = "ABPM device fitted on " + reading;
                            break;
                        case 1:
                            tempClinicalCode.filingDescription = "ABPM device removed on " + reading;
                            // Takes the text before the first space and parses it as dd/MM/yyyy;
                            // for a reading shaped "dd/MM/yyyy hh:mm" only the day part sets
                            // consultationDate. On a parse failure the date stays at now and at
                            // most a log line is printed.
                            if (!reading.equals("-")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    String[] dateArray = reading.split(" ");
                                    consultationDate.setTime(sdf.parse(dateArray[0]));
                                } catch (ParseException e) {
                                    if (NumedIntegrationTool.isLoggingEnabled) {
                                        System.out.println("Failed to parse consultation date from following string: " + reading);
                                    }
                                }
                            }
                            break;
                    }
                    //assign unit
                    if (tempClinicalCode.bpDate == false) {
                        // Readings of "-" also get mmHg, but the form shows "-" without it.
                        tempClinicalCode.unit = "mmHg";
                    }
                    bpReadings.put(readcodeNameTmp, reading);
                    // Inactive codes still go into bpReadings but get no row or checkbox.
                    if (tempClinicalCode.active == true) {
                        JCheckBox tempCheckBox = new JCheckBox();
                        clinicalCodesFieldsSet.add(new Object[]{tempClinicalCode, tempCheckBox, readcodeNameTmp});
                    }
                }
            }
        }
        //Height and weight
        int filePatDetails = PreferencesManager.getFilePatientDetails();
        // Indexes 0 and 1 of this list are used as height and weight, so it must be non-null and
        // hold at least two codes.
        ArrayList<ClinicalCode> spiroClinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_SPIROCONNECT);
        for (int z = 0; z <= 1; z++) {
            ClinicalCode tempClinicalCode = spiroClinicalCodes.get(z);
            if (tempClinicalCode.active) {
                JCheckBox tempCheckBox = new JCheckBox();
                tempCheckBox.setMargin(new Insets(0, 2, 0, 2));
                String reading, unit;
                if (z == 0) {
                    reading = String.valueOf(currentPatient.getHeight());
                    unit = "cm";
                    // String.valueOf of a zero measurement gives "0.0", which is taken as no
                    // measurement, so the checkbox is cleared and disabled.
                    if (reading.equals("0.0")) {
                        tempCheckBox.setSelected(false);
                        tempCheckBox.setEnabled(false);
                    } else {
                        if (filePatDetails == 1 || (filePatDetails == 2 && currentPatient.hasHeightChanged())) {
                            tempCheckBox.setSelected(true);
                        }
                    }
                } else {
                    reading = String.valueOf(currentPatient.getWeight());
                    unit = "kg";
                    if (reading.equals("0.0")) {
                        tempCheckBox.setSelected(false);
                        tempCheckBox.setEnabled(false);
                    } else {
                        if (filePatDetails == 1 || (filePatDetails == 2 && currentPatient.hasWeightChanged())) {
                            tempCheckBox.setSelected(true);
                        }
                    }
                }
                tempClinicalCode.reading = reading;
                tempClinicalCode.unit = unit;

                // EMIS Web with SNOMED codes selected labels the row with the SNOMED description
                // text; every other case uses the term.
                String tempClinicalCodeTerm = tempClinicalCode.term;
                if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB && PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                    tempClinicalCodeTerm = tempClinicalCode.snomedDescriptionText;
                }
                this.clinicalCodesFieldsSet.add(new Object[]{tempClinicalCode, tempCheckBox, tempClinicalCodeTerm});
            }
        }
    }

    /**
     * Cancel handler: after a Yes it cleans up and exits only when IEMOGraph reports the PDF
     * closed; otherwise nothing happens.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        int okCxl = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to discard those results?", "Confirm action",
                JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (okCxl == JOptionPane.YES_OPTION) {
            //remove the pdf file from the filesystem
            if (IEMOGraph.isPdfClosed()) {
                IEMOGraph.cleanUp();
                Utils.exit();
            }
        }
    }

    /**
     * File handler: does nothing unless IEMOGraph reports the PDF closed, then blocks the dialog
     * with the glass pane and a wait cursor and runs the upload on a new thread, so the event
     * thread stays free to paint.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (!IEMOGraph.isPdfClosed()) {
            return;
        }
        // Assumes the panel sits inside a JDialog; any other window ancestor makes this cast
        // throw.
        topFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
        topFrame.getGlassPane().setVisible(true);
        topFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Thread uploadFiles = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean uploadResult = false;

                String pdf = ""; // if is any report
                // "No report available" marks the lack of a report; pdf also stays empty when the
                // box is unticked, and otherwise holds only the file name, to which some routes
                // below add the directory.
                if (!IEMOGraph.pdfFileName.equals("No report available")) {
                    //find if the filePdf has been selected
                    if (filePdf.isSelected()) {
                        pdf = IEMOGraph.pdfFileName;
                    }
                }

                //checking whether there is a comment to the GP
                String comment = "";
                // A hidden comment box is never read, so nothing is filed as a comment.
                if (PreferencesManager.isCommentBoxVisible()) {
                    comment = commentBox.getText();
                }
                //find out which values to be filed to clinical system
                prepareClinicalCodesToFile();
                // Nothing ticked and no PDF: Yes exits without filing, while No restores the
                // cursor and returns so the user can change the ticks.
                if (pdf.equals("") && !areThereClinicalCodesToFile()) {
                    int okCxl = JOptionPane.showConfirmDialog(topFrame,
                            "No information will be filed in the patient record. Continue?", "Confirm action",
                            JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);

                    if (okCxl == JOptionPane.YES_OPTION) {
                        //remove the pdf file from the filesystem
                        IEMOGraph.cleanUp();
                        Utils.exit();
                    } else {
                        topFrame.getGlassPane().setVisible(false);
                        topFrame.setCursor(Cursor.getDefaultCursor());
                        return;
                    }
                }
                // Every clinical system constant below CS_SYSTMONE takes the EMIS route, so the
                // constants' numeric order decides routing.
                if (NumedIntegrationTool.activeClinicalSystem < Products.CS_SYSTMONE) {
                    System.out.println("Emis");
                    EmisXMLProcessor xml = new EmisXMLProcessor();
                    String xmlContent = xml.generateIEMOGraphXML(clinicalCodesToFile, currentPatient, pdf, comment, consultationDate);
                    try {
                        // Sets up a COM apartment on this worker thread; the finally block
                        // releases it whether the connection succeeds or not.
                        ComThread.InitSTA();
                        EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                        if (api.connectToClinicalSystem()) {
                            api.fileRecord(xmlContent, IEMOGraph.iemPath, String.valueOf(currentPatient.getId()));
                            // Only an outcome of "1" counts as success.
                            if (api.getOutcome().equals("1")) {
                                uploadResult = true;
                            }
                        } else {
                            JOptionPane.showMessageDialog(topFrame,
                                    "Uploading examination results to Clinical System has failed due to expired session. Please try again",
                                    "Error occurred", JOptionPane.ERROR_MESSAGE);
                            IEMOGraph.cleanUp();
                            Utils.exit();
                        }
                    } finally {
                        ComThread.Release();
                    }
                } // Vision
                else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
                    // Vision gets an attachment flag rather than a name; with no PDF the path
                    // passed below is just iemPath.
                    boolean attachmentPresent = pdf.isEmpty() ? false : true;
                    String xmlContent = VisionXMLProcessor.generateIEMOGraphXML(clinicalCodesToFile, currentPatient.getId(), attachmentPresent, comment, VisionAPI.BP_ATTACHMENT, consultationDate);
                    // For Vision version 1 the COM apartment is reset on this thread and a fresh
                    // login made before filing, then released after; other versions file without
                    // touching COM here.
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                        ComThread.InitSTA();
                        NumedIntegrationTool.vAPI.login();
                    }
                    uploadResult = NumedIntegrationTool.vAPI.fileRecord(xmlContent, IEMOGraph.iemPath + pdf);
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                    }
                } // GDT
                else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                    boolean attachmentPresent = pdf.isEmpty() ? false : true;
                    // Minimises the main frame before handing the results to the GDT bridge.
                    NumedIntegrationTool.frame.setState(JFrame.ICONIFIED);
                    uploadResult = GdtBridge.sendIEMOGraphResultsToGdt(clinicalCodesToFile, attachmentPresent, comment);
                } else {

                    // Remaining systems (the TPP route): the PDF goes by full path, and the
                    // patient is identified by NHS number when one exists, else by internal id
                    // with the flag set to false.
                    if (!pdf.isEmpty()) {
                        pdf = IEMOGraph.iemPath + IEMOGraph.pdfFileName;
                    }
                    String patientIdentifier = currentPatient.getNhsNumber();
                    boolean usingNhsNumber = true;
                    if (patientIdentifier == null) {
                        patientIdentifier = currentPatient.getId();
                        usingNhsNumber = false;
                    }
                    uploadResult = NumedIntegrationTool.TPPAPI_NEW.updatePatient(patientIdentifier, pdf, comment, usingNhsNumber, false, consultationDate);
                    NumedIntegrationTool.TPPAPI_NEW.closeSocket();
                }
                // Runs whatever the outcome, before any result message is shown.
                IEMOGraph.cleanUp();
                if (uploadResult) {
                    // GDT success uses a message timed by Utils; every other route shows a modal
                    // dialog that waits for the user.
                    if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                        Utils.showMessageForXSeconds("Uploading examination results to clinical system has been successful!", "Success", -1, 10);
                    } else {
                        JOptionPane.showMessageDialog(topFrame,
                                "Uploading examination results to clinical system has been successful!",
                                "Success", JOptionPane.PLAIN_MESSAGE);
                    }
                } else {
                    // A non-empty global error message replaces the generic failure text.
                    if (!NumedIntegrationTool.globalError.isEmpty()) {
                        JOptionPane.showMessageDialog(topFrame, NumedIntegrationTool.globalError, "Error occurred", JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(topFrame,
                                "Uploading examination results to clinical system has failed. Please try again",
                                "Error occurred", JOptionPane.ERROR_MESSAGE);
                    }
                }
                // In dev mode the generated XMLs are shown before exit, if any were recorded.
                if (PreferencesManager.devModeActive()) {
                    //determine whether to show generated xml in dev mode
                    if (NumedIntegrationTool.sentXmls.size() > 0) {
                        Utils.showXMLDialog(topFrame);
                    }
                }
                // Every upload that reaches here ends the program, whether it succeeded or failed.
                Utils.exit();
            }
        });
        uploadFiles.start();

    }

    /**
     * Opens the report with the desktop's default application; if there is no report or the file
     * is missing, nothing happens, and open errors are only printed.
     */
    private void viewPdfActionPerformed(java.awt.event.ActionEvent evt) {
        if (!IEMOGraph.pdfFileName.equals("No report available")) {
            File pdfFile = new File(IEMOGraph.iemPath + IEMOGraph.pdfFileName);
            if (pdfFile.exists()) {

                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(pdfFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    System.out.println("Awt Desktop is not supported!");
                }

            }
        }
    }

    /**
     * Rebuilds the static list in row order from the rows whose checkbox is ticked; with no rows
     * the list is empty, not null.
     */
    private void prepareClinicalCodesToFile() {

        clinicalCodesToFile = new ArrayList<>();
        if (clinicalCodesFieldsSet != null) {
            // find the values that will file to the clinical system
            for (Object[] clinicalCodeRow : clinicalCodesFieldsSet) {
                JCheckBox fileCheckbox = (JCheckBox) clinicalCodeRow[1];
                if (fileCheckbox.isSelected()) {
                    clinicalCodesToFile.add((ClinicalCode) clinicalCodeRow[0]);
                }
            }
        }
    }

    /**
     * False before any list exists or when no row was ticked.
     */
    public boolean areThereClinicalCodesToFile() {
        if (clinicalCodesToFile != null && clinicalCodesToFile.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a GroupLayout in which sq1 stacks the rows vertically and hgroup1 to hgroup5 form the
     * name, reading, code, file and QOF columns. Each row's components are added to both, because
     * GroupLayout needs every component placed on both axes.
     */
    public final void initializeForm() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel1.setFont(new Font("Tahoma", 1, 22));
        jLabel1.setText("Ambulatory Blood Pressure Monitoring Results");
        jLabel8.setText("Patient Name: " + currentPatient.getFirstName() + " " + currentPatient.getSurname());
        jLabel9.setText("Patient DoB: " + currentPatient.getDOB());
        jLabel2.setText("Start date: n/a");
        jLabel3.setText("End date: n/a");
        if (data != null) {
            // When data is present both values are read as non-null strings; an empty string
            // leaves the "n/a" text.
            startDate = (String) data.get("examinationStart");
            duration = (String) data.get("examinationDuration");
            if (!startDate.equals("")) {
                jLabel2.setText("Start date: " + startDate);
            }
            if (!duration.equals("")) {
                // A duration replaces the "End date" text with "Duration:".
                jLabel3.setText("Duration: " + duration);
            }
        }
        jLabel4.setFont(new Font("Tahoma", 1, 14));
        jLabel4.setText("Average Ambulatory BP Measurements");
        jLabel5.setFont(new Font("Tahoma", 1, 14));
        jLabel5.setText("Reading");
        jLabel6.setFont(new Font("Tahoma", 1, 14));
        // GDT hides the code column: the header is blanked here and each code label is hidden
        // below.
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
            jLabel6.setText("");
        } else {
            jLabel6.setText("Clinical Code");
        }
        jLabel7.setFont(new Font("Tahoma", 1, 14));
        jLabel7.setText("File");

        GroupLayout layout = new GroupLayout(this);
        Alignment alignment = GroupLayout.Alignment.LEADING;
        GroupLayout.ParallelGroup hgroup1 = layout.createParallelGroup(alignment);
        hgroup1.addComponent(jLabel4);
        GroupLayout.ParallelGroup hgroup2 = layout.createParallelGroup(alignment);
        hgroup2.addComponent(jLabel5);
        GroupLayout.ParallelGroup hgroup3 = layout.createParallelGroup(alignment);
        hgroup3.addComponent(jLabel6);
        GroupLayout.ParallelGroup hgroup4 = layout.createParallelGroup(alignment);
        hgroup4.addComponent(jLabel7);
        GroupLayout.ParallelGroup hgroup5 = layout.createParallelGroup(alignment);
        hgroup5.addComponent(jLabel10);

        GroupLayout.SequentialGroup sq1 = layout.createSequentialGroup();
        sq1.addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addGap(18, 18, 18);

        GroupLayout.ParallelGroup vgroup1 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vgroup1.addComponent(jLabel4)
                .addComponent(jLabel5)
                .addComponent(jLabel6)
                .addComponent(jLabel7)
                .addComponent(jLabel10);

        sq1.addGroup(vgroup1);
        sq1.addGap(10, 10, 10);

        if (clinicalCodesFieldsSet != null) {
            for (int i = 0; i < clinicalCodesFieldsSet.size(); i++) {
                Object[] clinicalCodeRow = clinicalCodesFieldsSet.get(i);
                ClinicalCode tempClinicalCode = (ClinicalCode) clinicalCodeRow[0];
                JLabel tempLabel1 = new JLabel((String) clinicalCodeRow[2]);
                tempLabel1.setFont(new Font("Tahoma", 0, 12));
                String tempReading = tempClinicalCode.reading;
                JLabel tempLabel2;
                // The unit is added only to real non-date readings, so "135" shows as "135 mmHg"
                // while "-" and dated readings show as they are.
                if (!tempReading.equals("-") && !tempReading.contains("/")) {
                    tempLabel2 = new JLabel(tempReading + " " + tempClinicalCode.unit);
                } else {
                    tempLabel2 = new JLabel(tempReading);
                }
                tempLabel2.setFont(new Font("Tahoma", 0, 12));
                // The code column shows Read2 by default, CTV3 for SystmOne, and the SNOMED
                // description id for EMIS Web with SNOMED selected, with a missing id shown as
                // empty text.
                String clinicalCodeValue = tempClinicalCode.read2Code;
                if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                    clinicalCodeValue = tempClinicalCode.ctv3Code;
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB && PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                    clinicalCodeValue = tempClinicalCode.snomedDescriptionID;
                    if (clinicalCodeValue == null) {
                        clinicalCodeValue = "";
                    }
                }
                JLabel tempLabel3 = new JLabel(clinicalCodeValue);
                tempLabel3.setFont(new Font("Tahoma", 0, 12));
                if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                    tempLabel3.setVisible(false);
                }
                JCheckBox tempCheckbox = (JCheckBox) clinicalCodeRow[1];
                // Rows without a reading are cleared, disabled and greyed. Height and weight rows
                // keep the state prepareReadCodes gave them, including a disabled "0.0" row.
                if (tempReading.equals("-")) {
                    tempCheckbox.setSelected(false);
                    tempCheckbox.setEnabled(false);
                    tempLabel1.setForeground(Color.LIGHT_GRAY);
                    tempLabel2.setForeground(Color.LIGHT_GRAY);
                    tempLabel3.setForeground(Color.LIGHT_GRAY);
                } else {
                    //default easy file filing operation. No patient details to be filed.
                    if (tempClinicalCode.unit != null && (tempClinicalCode.unit.equals("cm") || tempClinicalCode.unit.equals("kg"))) {
                        //do nothing as filing requires special handling
                    } else {
                        // Every other row with a reading is ticked by default.
                        tempCheckbox.setSelected(true);
                    }
                }
                GroupLayout.ParallelGroup tempVGroup = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
                // Always returns a label, empty for non-QOF codes, so each row still has a
                // component in the QOF column.
                JLabel qofLabel = generateQofLabel(tempClinicalCode);
                tempVGroup.addComponent(tempLabel1)
                        .addComponent(tempLabel2)
                        .addComponent(tempLabel3)
                        .addComponent(tempCheckbox)
                        .addComponent(qofLabel);
                // Adds a gap between rows but not before the first row.
                if (i > 0) {
                    sq1.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
                }
                sq1.addGroup(tempVGroup);
                hgroup1.addComponent(tempLabel1);
                hgroup2.addComponent(tempLabel2);
                hgroup3.addComponent(tempLabel3);
                hgroup4.addComponent(tempCheckbox);
                hgroup5.addComponent(qofLabel);

            }

        }

        JLabel label1 = new JLabel("PDF Report");
        label1.setFont(new Font("Tahoma", 1, 14));

        sq1.addGap(15, 15, 15);
        sq1.addComponent(label1);
        sq1.addGap(5, 5, 5);
        GroupLayout.ParallelGroup vgroup2 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        // Shows the report file name, or the no-report text itself.
        JLabel label2 = new JLabel(IEMOGraph.pdfFileName);
        viewPdf = new JButton("View");
        filePdf = new JCheckBox();
        filePdf.setSelected(true);
        // The view action is attached only when a report exists; otherwise both controls are
        // disabled and filePdf is unticked, so the upload sees an empty pdf.
        if (!IEMOGraph.pdfFileName.equals("No report available")) {
            viewPdf.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    viewPdfActionPerformed(evt);
                }
            });
        } else {
            viewPdf.setEnabled(false);
            filePdf.setEnabled(false);
            filePdf.setSelected(false);
        }
        vgroup2.addComponent(label2).addComponent(viewPdf).addComponent(filePdf);
        sq1.addGroup(vgroup2);
        sq1.addGap(15, 15, 15);
        hgroup2.addComponent(viewPdf);
        hgroup4.addComponent(filePdf);
        commentBox = new JTextField();
        commentBox.setColumns(20);
        commentBox.setFont(new Font("Monospaced", 0, 11));
        // A hidden comment box stays in the layout but is invisible; the extra gap is added only
        // when it is shown.
        if (!PreferencesManager.isCommentBoxVisible()) {
            commentBox.setEnabled(false);
            commentBox.setVisible(false);
        } else {
            sq1.addGap(15, 15, 15);
        }

        JLabel label3 = new JLabel("Comment");
        label3.setFont(new Font("Tahoma", 1, 14));
        if (!PreferencesManager.isCommentBoxVisible()) {
            label3.setVisible(false);
        }

        sq1.addComponent(label3);

        sq1.addContainerGap(15, Short.MAX_VALUE);

        GroupLayout.SequentialGroup sq2 = layout.createSequentialGroup();

        // Horizontal layout: the header labels on one line, then the five columns with fixed gaps,
        // then the PDF and comment labels.
        sq2.addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 576, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel8)
                                        .addComponent(jLabel9)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(hgroup1)
                                .addGap(38, 38, 38)
                                .addGroup(hgroup2)
                                .addGap(56, 56, 56)
                                .addGroup(hgroup3)
                                .addGap(56, 56, 56)
                                .addGroup(hgroup4)
                                .addGap(5, 5, 5)
                                .addGroup(hgroup5)
                                .addGap(31, 31, 31))
                        .addComponent(label1)
                        .addGap(31, 31, 31)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(label2)
                                .addGap(21, 21, 21))
                        .addComponent(label3));

        JButton jButton1 = new JButton("Cancel");
        jButton1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        JButton jButton2 = new JButton("File");
        jButton2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        // The comment box and a row holding both buttons end the vertical sequence after the
        // comment label.
        sq1.addComponent(commentBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addContainerGap(20, Short.MAX_VALUE).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jButton1).addComponent(jButton2))
                .addContainerGap(20, Short.MAX_VALUE);

        this.setLayout(layout);

        // Adds the comment box at full width and a right-aligned row with File before Cancel to
        // the horizontal columns.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addGroup(sq2)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(commentBox, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                        .addContainerGap())
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(226, Short.MAX_VALUE)
                        .addComponent(jButton2)
                        .addGap(18, 18, 18)
                        .addComponent(jButton1)
                        .addContainerGap()));

        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addGroup(sq1));

    }

    /**
     * Builds the yellow, bordered "QOF" badge only when ClinicalCodesManager lists the code's
     * SNOMED concept id as a QOF code.
     */
    private JLabel generateQofLabel(ClinicalCode clinicalCode) {
        JLabel jLabel = new JLabel();
        if (ClinicalCodesManager.isQOFCode(clinicalCode.snomedConceptID)) {
            jLabel.setBackground(new java.awt.Color(255, 255, 0));
            jLabel.setFont(new java.awt.Font("Tahoma", 1, 9)); // NOI18N
            jLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jLabel.setText("QOF");
            jLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
            jLabel.setFocusable(false);
            jLabel.setOpaque(true);
            jLabel.setPreferredSize(new Dimension(29, 15));
        }
        return jLabel;
    }

    /**
     * Form-editor generated empty layout; the form is built by initializeForm().
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 591, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 494, Short.MAX_VALUE)
        );
    }
}
