/*
 * Shows one spirometry test's readings for review and files the chosen ones to the active clinical
 * system. The constructor takes the readings, the date and an optional PDF path from the data map.
 * prepareReadCodes turns the product's clinical codes into pairs of code and check box, and
 * initializeForm lays those pairs out with the report, the comment and the buttons. File runs on a
 * new thread: it collects the ticked codes into the static clinicalCodesToFile, sends the record
 * through the EMIS, Vision, GDT or TPPAPI_NEW route, then cleans up and calls finish. Cancel
 * cleans up and finishes in the same way after a confirmation.
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.EmisAPI;
import lanrilin.EmisXMLProcessor;
import lanrilin.GdtBridge;
import lanrilin.NddEasyOneConnect;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.SpiroConnect;
import lanrilin.Utils;
import lanrilin.VisionAPI;
import lanrilin.VisionXMLProcessor;
import lanrilin.xml.Patient;

/**
 * Spirometry results of SpiroConnect (product 2) or NDD EasyOne Connect (product 9): one row per clinical code of
 * product 2 with its reading, the PDF report and a comment. File sends the ticked rows and the report to the active
 * clinical system, like the BP and ECG result screens.
 */
public class PostSpiroExamPanel extends JPanel {

    private JTextField commentBox;
    private JCheckBox filePdf;
    /**
     * This raw map is keyed by the names from SpiroConnect.getReadCodeMapKey plus "RCID21". Its
     * values are readings or Boolean flags.
     */
    private HashMap examValues;
    /**
     * The date must not be null, because the constructor calls isEmpty on it. The expected form is
     * dd/MM/yyyy, or empty.
     */
    private String examDate;
    /**
     * An empty path means there is no report: View and the PDF box are disabled, and nothing is
     * attached when filing.
     */
    private String pdfFile = "";
    /**
     * Each entry is {ClinicalCode, JCheckBox}, and the box's state decides whether that code is
     * filed.
     */
    private ArrayList<Object[]> clinicalCodesFieldsSet;
    /**
     * This public static list is replaced by a new one on every File press.
     */
    public static ArrayList<ClinicalCode> clinicalCodesToFile;
    private Patient currentPatient;
    /**
     * The date starts as now and is replaced by the test date only when that date parses.
     */
    private Calendar consultationDate;
    /**
     * Set when File is pressed. The cast means this panel must sit inside a JDialog.
     */
    private JDialog topFrame;

    public PostSpiroExamPanel(HashMap<String, Object> data, Patient p) {
        this.currentPatient = p;
        // The data map must hold "examValues" and "examDate"; "pdfFile" is optional.
        this.examValues = (HashMap) data.get("examValues");
        this.examDate = (String) data.get("examDate");
        consultationDate = Calendar.getInstance();
        // NDD leaves the date empty when its results have none; the consultation is then today.
        if (!examDate.isEmpty()) {
            try {
                consultationDate.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(examDate));
            } catch (ParseException e) {
                // If parsing fails, consultationDate stays at the current time, and the raw text
                // is still shown as the test date.
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Failed to parse consultation date from following string: " + examDate);
                }
            }
        }
        if (data.containsKey("pdfFile")) {
            pdfFile = (String) data.get("pdfFile");
            // A path that no longer exists is dropped after telling the user, so the form behaves
            // as if no report had been given.
            if (!new File(pdfFile).exists()) {
                pdfFile = "";
                JOptionPane.showMessageDialog(this, "PDF report specified cannot be found", "PDF Report", JOptionPane.ERROR_MESSAGE);
            }
        }
        // The rows must exist before initializeForm runs, because it lays out
        // clinicalCodesFieldsSet and uses the check boxes made here.
        prepareReadCodes();
        initializeForm();
    }

    /**
     * One row per active, shown code of product 2. Height and weight come from the patient and are ticked as on the
     * BP and ECG screens; the other readings come from the results under SpiroConnect.getReadCodeMapKey and are
     * ticked. A reading the test did not give is "-" and cannot be filed, a flag that is set files as "true", and a
     * code without any reading (lung function test, COPD, MRC, asthma) is a statement the user may tick.
     */
    private void prepareReadCodes() {
        clinicalCodesFieldsSet = new ArrayList<>();
        // A value of 1 always ticks height and weight, and 2 ticks them only when the patient's
        // value has changed. Any other value leaves them unticked.
        int filePatDetails = PreferencesManager.getFilePatientDetails();
        // FEV1 has a code for tests without post bronchodilator readings (row 6) and one for tests with them (row 7).
        int fev1RowNotUsed = Boolean.TRUE.equals(examValues.get("RCID21")) ? 6 : 7;
        // Index i is the code's position in this list. The row numbers above, and the lookups in
        // getReadCodeMapKey and getUnit, therefore depend on the order ClinicalCodesManager
        // returns.
        ArrayList<ClinicalCode> spiroClinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_SPIROCONNECT);
        for (int i = 0; i < spiroClinicalCodes.size(); i++) {
            ClinicalCode tempClinicalCode = spiroClinicalCodes.get(i);
            // A skipped code still uses up its index, so later rows keep their numbers. For
            // example, with RCID21 true, index 6 is skipped and index 7 is shown; with RCID21
            // false or missing, it is the other way round.
            if (!tempClinicalCode.active || !tempClinicalCode.display || tempClinicalCode.isDeprecated || i == fev1RowNotUsed) {
                continue;
            }
            JCheckBox tempCheckBox = new JCheckBox();
            String reading;
            if (i <= 1) {
                // Indices 0 and 1 are height and weight, taken from the patient record rather than
                // from the test.
                reading = String.valueOf(i == 0 ? currentPatient.getHeight() : currentPatient.getWeight());
                boolean changed = i == 0 ? currentPatient.hasHeightChanged() : currentPatient.hasWeightChanged();
                tempCheckBox.setSelected(filePatDetails == 1 || (filePatDetails == 2 && changed));
                // A zero height or weight prints as "0.0". Such a row shows "-" and stays unticked
                // whatever the preference says.
                if (reading.equals("0.0")) {
                    reading = "-";
                    tempCheckBox.setSelected(false);
                }
            } else {
                String key = SpiroConnect.getReadCodeMapKey(i);
                // A null key marks a statement code: its reading is "true" and it starts unticked.
                // A missing value or Boolean.FALSE gives "-". Any other value, including
                // Boolean.TRUE shown as "true", is ticked.
                Object value = key == null ? "true" : examValues.get(key);
                if (value == null || Boolean.FALSE.equals(value)) {
                    reading = "-";
                } else {
                    reading = String.valueOf(value);
                    tempCheckBox.setSelected(key != null);
                }
            }
            // The reading and unit are stored on the ClinicalCode object itself, which is what
            // clinicalCodesToFile later holds and what the XML generators receive.
            tempClinicalCode.reading = reading;
            tempClinicalCode.unit = SpiroConnect.getUnit(i);
            clinicalCodesFieldsSet.add(new Object[]{tempClinicalCode, tempCheckBox});
        }
    }

    private void prepareClinicalCodesToFile() {
        clinicalCodesToFile = new ArrayList<>();
        for (Object[] clinicalCodeRow : clinicalCodesFieldsSet) {
            // This reads each box's state at the moment File is pressed, on the filing thread.
            if (((JCheckBox) clinicalCodeRow[1]).isSelected()) {
                clinicalCodesToFile.add((ClinicalCode) clinicalCodeRow[0]);
            }
        }
    }

    private void cleanUp() {
        // NDD EasyOne Connect files live in the data exchange directory; any other product shown
        // here goes through SpiroConnect.
        if (NumedIntegrationTool.selectedProductID == Products.PR_NDD_EASYONE_CONNECT) {
            Utils.cleanUpDataExchangeDirectory();
        } else {
            SpiroConnect.cleanUp();
        }
    }

    /**
     * After an NDD relaxed blow (VC) test the patient dialog stays open for the forced test, so only this dialog
     * closes; otherwise I3 ends.
     */
    private void finish() {
        if (NumedIntegrationTool.selectedProductID == Products.PR_NDD_EASYONE_CONNECT && NddEasyOneConnect.isRelaxedBlowTest) {
            ((JDialog) SwingUtilities.getWindowAncestor(this)).dispose();
        } else {
            Utils.exit();
        }
    }

    private void cancelActionPerformed(ActionEvent evt) {
        int okCxl = JOptionPane.showConfirmDialog(this, "Are you sure you want to discard those results?", "Confirm action",
                JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Only Yes discards the results. No, or closing the dialog, leaves the form as it is.
        if (okCxl == JOptionPane.YES_OPTION) {
            cleanUp();
            finish();
        }
    }

    private void fileActionPerformed(ActionEvent evt) {
        // The report must be closed before filing. This is checked even when the PDF box is
        // unticked.
        if (!pdfFile.isEmpty() && !Utils.isFileClosed(new File(pdfFile))) {
            JOptionPane.showMessageDialog(this, "Please close PDF file before proceeding any further", "Error occurred", JOptionPane.ERROR_MESSAGE);
            return;
        }
        topFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
        // The glass pane and wait cursor go on before the thread starts. They are turned off only
        // when the user declines to file nothing; every other path ends in finish.
        topFrame.getGlassPane().setVisible(true);
        topFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Filing runs off the event thread so the dialog can still repaint while the clinical
        // system is contacted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean uploadResult = false;
                // An unticked PDF box means no report is filed, and a hidden comment box means no
                // comment is filed.
                String pdf = filePdf.isSelected() ? pdfFile : "";
                String comment = PreferencesManager.isCommentBoxVisible() ? commentBox.getText() : "";
                prepareClinicalCodesToFile();
                // With no report and no ticked code there is nothing to send. Answering Yes ends
                // the form as a successful filing would, without contacting the clinical system.
                if (pdf.isEmpty() && clinicalCodesToFile.isEmpty()) {
                    int okCxl = JOptionPane.showConfirmDialog(topFrame, "No information will be filed in the patient record. Continue?",
                            "Confirm action", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                    if (okCxl == JOptionPane.YES_OPTION) {
                        cleanUp();
                        finish();
                    } else {
                        topFrame.getGlassPane().setVisible(false);
                        topFrame.setCursor(Cursor.getDefaultCursor());
                    }
                    return;
                }
                // Every system id up to Products.CS_EMIS_LV takes the EMIS route.
                if (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV) {
                    // EMIS gets the report's name in the XML and its folder in FileRecord.
                    String xmlContent = new EmisXMLProcessor().generateSpiroXML(clinicalCodesToFile, currentPatient,
                            pdf.isEmpty() ? "" : new File(pdf).getName(), comment, consultationDate);
                    try {
                        // EmisAPI is driven through JACOB. This thread joins a single-threaded COM
                        // apartment and leaves it in the finally block, even when connecting or
                        // filing throws.
                        ComThread.InitSTA();
                        EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                        if (api.connectToClinicalSystem()) {
                            // Without a report, the working directory is passed as the folder, and
                            // the XML carries an empty file name.
                            api.fileRecord(xmlContent, pdf.isEmpty() ? System.getProperty("user.dir") : new File(pdf).getParent(),
                                    String.valueOf(currentPatient.getId()));
                            // The outcome "1" means success; any other outcome leaves uploadResult
                            // false.
                            uploadResult = api.getOutcome().equals("1");
                        } else {
                            JOptionPane.showMessageDialog(topFrame,
                                    "Uploading examination results to Clinical System has failed due to expired session. Please try again",
                                    "Error occurred", JOptionPane.ERROR_MESSAGE);
                            // On an expired session the exchange files are cleaned up before
                            // Utils.exit is called.
                            cleanUp();
                            Utils.exit();
                        }
                    } finally {
                        ComThread.Release();
                    }
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
                    // Vision gets only a flag saying a report is attached, plus the attachment
                    // constant; the file path itself goes to fileRecord.
                    String xmlContent = VisionXMLProcessor.generateSpiroXML(clinicalCodesToFile, currentPatient.getId(), !pdf.isEmpty(), comment,
                            VisionAPI.SPIRO_ATTACHMENT, consultationDate);
                    // Vision version 1 needs a login on this thread before every filing.
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                        ComThread.InitSTA();
                        NumedIntegrationTool.vAPI.login();
                    }
                    uploadResult = NumedIntegrationTool.vAPI.fileRecord(xmlContent, pdf);
                    // The apartment opened for the login is left again once filing is done.
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                    }
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                    // The main frame is minimised before the GDT send, and success is later shown
                    // as a timed message.
                    NumedIntegrationTool.frame.setState(JFrame.ICONIFIED);
                    uploadResult = GdtBridge.sendSpiroResultsToGdt(clinicalCodesToFile, !pdf.isEmpty(), comment);
                } else {
                    // The patient is identified by NHS number when there is one, otherwise by the
                    // record id. usingNhsNumber tells updatePatient which of the two it is given.
                    String patientIdentifier = currentPatient.getNhsNumber();
                    boolean usingNhsNumber = true;
                    if (patientIdentifier == null) {
                        patientIdentifier = currentPatient.getId();
                        usingNhsNumber = false;
                    }
                    uploadResult = NumedIntegrationTool.TPPAPI_NEW.updatePatient(patientIdentifier, pdf, comment, usingNhsNumber, false, consultationDate);
                    // The socket is closed after every update.
                    NumedIntegrationTool.TPPAPI_NEW.closeSocket();
                }
                // The exchange files are removed whatever the outcome.
                cleanUp();
                if (uploadResult) {
                    if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                        Utils.showMessageForXSeconds("Uploading examination results to clinical system has been successful!", "Success", -1, 10);
                    } else {
                        JOptionPane.showMessageDialog(topFrame, "Uploading examination results to clinical system has been successful!",
                                "Success", JOptionPane.PLAIN_MESSAGE);
                    }
                } else if (!NumedIntegrationTool.globalError.isEmpty()) {
                    JOptionPane.showMessageDialog(topFrame, NumedIntegrationTool.globalError, "Error occurred", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(topFrame, "Uploading examination results to clinical system has failed. Please try again",
                            "Error occurred", JOptionPane.ERROR_MESSAGE);
                }
                // In developer mode, the recorded XML is shown before closing, but only when
                // sentXmls holds any.
                if (PreferencesManager.devModeActive() && NumedIntegrationTool.sentXmls.size() > 0) {
                    Utils.showXMLDialog(topFrame);
                }
                // Every outcome, success or failure, ends in finish.
                finish();
            }
        }).start();
    }

    private void viewPdfActionPerformed(ActionEvent evt) {
        // Opens the report in the desktop's default viewer. Failures are only printed to the
        // console.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(new File(pdfFile));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            System.out.println("Awt Desktop is not supported!");
        }
    }

    /**
     * Rows of term, reading, code (not for GDT) and File box in a scroll pane, then the PDF report, the comment and
     * the buttons.
     */
    private void initializeForm() {
        JLabel title = new JLabel("Spirometry Results");
        // Font style 1 is Font.BOLD.
        title.setFont(new Font("Tahoma", 1, 22));
        JLabel patientName = new JLabel("Patient Name: " + currentPatient.getFirstName() + " " + currentPatient.getSurname());
        JLabel patientDoB = new JLabel("Patient DoB: " + currentPatient.getDOB());
        JLabel testDate = new JLabel("Test date: " + (examDate.isEmpty() ? "n/a" : examDate));

        JPanel rows = new JPanel();
        GroupLayout rowsLayout = new GroupLayout(rows);
        rows.setLayout(rowsLayout);
        rowsLayout.setAutoCreateGaps(true);
        rowsLayout.setAutoCreateContainerGaps(true);
        // There are four columns: test, reading, code and the File box. addRow places a row's
        // cells into them by position.
        GroupLayout.ParallelGroup[] columns = new GroupLayout.ParallelGroup[4];
        GroupLayout.SequentialGroup horizontal = rowsLayout.createSequentialGroup();
        GroupLayout.SequentialGroup vertical = rowsLayout.createSequentialGroup();
        for (int c = 0; c < columns.length; c++) {
            columns[c] = rowsLayout.createParallelGroup();
            if (c > 0) {
                // Fixed 30-pixel gaps separate neighbouring columns.
                horizontal.addGap(30);
            }
            horizontal.addGroup(columns[c]);
        }
        JLabel[] headings = {new JLabel("Test"), new JLabel("Reading"),
            new JLabel(NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT ? "" : "Clinical Code"), new JLabel("File")};
        for (JLabel heading : headings) {
            heading.setFont(new Font("Tahoma", 1, 14));
        }
        addRow(rowsLayout, columns, vertical, headings);
        for (Object[] clinicalCodeRow : clinicalCodesFieldsSet) {
            ClinicalCode tempClinicalCode = (ClinicalCode) clinicalCodeRow[0];
            String reading = tempClinicalCode.reading;
            // A statement row shows no reading. A real reading is followed by its unit, and trim
            // removes the trailing space when the unit is empty, so "2.5" with an empty unit shows
            // as "2.5".
            if (reading.equals("true")) {
                reading = "";
            } else if (!reading.equals("-")) {
                reading = (reading + " " + tempClinicalCode.unit).trim();
            }
            // Clinical system 4 shows CTV3 codes, EMIS Web with SNOMED selected SNOMED description ids, others Read v2.
            String clinicalCodeValue = tempClinicalCode.read2Code;
            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                clinicalCodeValue = tempClinicalCode.ctv3Code;
            } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB && PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                clinicalCodeValue = tempClinicalCode.snomedDescriptionID;
            } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                clinicalCodeValue = "";
            }
            JLabel[] labels = {new JLabel(tempClinicalCode.term), new JLabel(reading), new JLabel(clinicalCodeValue)};
            JCheckBox tempCheckBox = (JCheckBox) clinicalCodeRow[1];
            // Rows without a reading are greyed out and their box is disabled. prepareReadCodes
            // never ticked those boxes, so these codes cannot be filed.
            if (tempClinicalCode.reading.equals("-")) {
                tempCheckBox.setEnabled(false);
                for (JLabel label : labels) {
                    label.setForeground(Color.LIGHT_GRAY);
                }
            }
            addRow(rowsLayout, columns, vertical, labels[0], labels[1], labels[2], tempCheckBox);
        }
        rowsLayout.setHorizontalGroup(horizontal);
        rowsLayout.setVerticalGroup(vertical);
        // The rows scroll vertically only. The width is the rows' preferred width plus 30 pixels,
        // and the height is fixed at 360.
        JScrollPane scrollPane = new JScrollPane(rows, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(rows.getPreferredSize().width + 30, 360));
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        JLabel pdfLabel = new JLabel("PDF Report");
        pdfLabel.setFont(new Font("Tahoma", 1, 14));
        JLabel pdfName = new JLabel(pdfFile.isEmpty() ? "No report available" : new File(pdfFile).getName());
        JButton viewPdf = new JButton("View");
        filePdf = new JCheckBox();
        // The PDF box starts ticked whenever a report exists.
        filePdf.setSelected(!pdfFile.isEmpty());
        if (pdfFile.isEmpty()) {
            viewPdf.setEnabled(false);
            filePdf.setEnabled(false);
        } else {
            // View gets a listener only when there is a report to open.
            viewPdf.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    viewPdfActionPerformed(evt);
                }
            });
        }
        JLabel commentLabel = new JLabel("Comment");
        commentLabel.setFont(new Font("Tahoma", 1, 14));
        commentBox = new JTextField();
        commentBox.setColumns(20);
        // When the comment box is hidden, fileActionPerformed sends an empty comment.
        commentLabel.setVisible(PreferencesManager.isCommentBoxVisible());
        commentBox.setVisible(PreferencesManager.isCommentBoxVisible());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });
        JButton file = new JButton("File");
        file.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fileActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Everything is left-aligned in one column, except the File and Cancel buttons, which sit
        // at the trailing edge.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addComponent(title).addComponent(patientName).addComponent(patientDoB).addComponent(testDate)
                .addComponent(scrollPane)
                .addGroup(layout.createSequentialGroup().addComponent(pdfLabel).addComponent(pdfName).addComponent(viewPdf).addComponent(filePdf))
                .addComponent(commentLabel).addComponent(commentBox)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup().addComponent(file).addComponent(cancel)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(title).addComponent(patientName).addComponent(patientDoB).addComponent(testDate)
                .addComponent(scrollPane)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(pdfLabel).addComponent(pdfName).addComponent(viewPdf).addComponent(filePdf))
                .addComponent(commentLabel).addComponent(commentBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(file).addComponent(cancel)));
    }

    /**
     * Cells go into the columns by position and into one baseline-aligned row. A row may pass at
     * most four cells, and a row with fewer leaves the later columns empty.
     */
    private void addRow(GroupLayout layout, GroupLayout.ParallelGroup[] columns, GroupLayout.SequentialGroup vertical, javax.swing.JComponent... cells) {
        GroupLayout.ParallelGroup row = layout.createParallelGroup(Alignment.BASELINE);
        for (int c = 0; c < cells.length; c++) {
            columns[c].addComponent(cells[c]);
            row.addComponent(cells[c]);
        }
        vertical.addGroup(row);
    }
}
