/*
 * Shows a patient's stored height and weight, takes new readings from a Seca wireless receiver
 * through two listeners, and on Send files the ticked readings to whichever clinical system is
 * active. The constructor calls initComponents, then buildGui, then startProcess, in that order.
 * initComponents creates the widgets, buildGui fills them from the patient, and startProcess
 * either registers the listeners or exits when no receiver is found. Each accepted reading is
 * written into currentPatient and ticks its File check box. On Send, prepareClinicalCodesToFile
 * reads those patient values back into a static code list, which a background thread hands to the
 * EMIS, Vision, GDT or TPP path. A finished upload, a confirmed Cancel, or confirming to file
 * nothing each end in Utils.exit.
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.EmisAPI;
import lanrilin.EmisXMLProcessor;
import lanrilin.GdtBridge;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;
import lanrilin.VisionXMLProcessor;
import lanrilin.seca.HeightMeasurement;
import lanrilin.seca.HeightMeasurementAdapter;
import lanrilin.seca.Seca;
import lanrilin.seca.WeightMeasurement;
import lanrilin.seca.WeightMeasurementAdapter;
import lanrilin.xml.Patient;

public class SecaFilingScreen extends JPanel {

    /**
     * Becomes true once any reading is accepted and never goes back to false. Cancel asks for
     * confirmation only when it is true.
     */
    private boolean haveDataChanged = false;
    /**
     * Supplies the header labels and the values that get filed. Each accepted reading overwrites
     * its height or weight.
     */
    private Patient currentPatient;
    /**
     * Test-date text in yyyy-MM-dd HH:mm:ss form. It is set when the screen is built and set again
     * each time a reading is accepted.
     */
    private String examDateString;
    /**
     * Rebuilt with the same pattern every time a timestamp is taken, so it holds no state between
     * uses.
     */
    private SimpleDateFormat sdf;
    /**
     * Static, so it is shared by every instance of the screen. It is replaced with a fresh list on
     * each Send, inside the upload thread.
     */
    public static ArrayList<ClinicalCode> clinicalCodesToFile;
    /**
     * Enclosing window, looked up when Send is pressed and used as parent for the upload thread's
     * result dialogs. The cast assumes the panel sits inside a JDialog.
     */
    private JDialog topFrame;

    /** Creates new form SecaFilingScreen */
    public SecaFilingScreen(Patient patient) {
        // Must come first because buildGui and startProcess write to the labels and check boxes
        // created here.
        initComponents();

        //insert patient details into gui
        this.currentPatient = patient;
        // Until a reading is accepted, the test date is the moment the screen was opened.
        Calendar c = Calendar.getInstance();
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        examDateString = sdf.format(c.getTime());
        buildGui();
        // Runs last, so when no receiver is found the screen is already filled before the error
        // dialog and exit.
        startProcess();
    }

    //fill top of page
    private void buildGui() {
        // Stays hidden until startProcess has connected and registered both listeners.
        receivingDataLabel.setVisible(false);
        patientNameLabel.setText(this.currentPatient.getFirstName() + " " + this.currentPatient.getSurname());
        patientDoBLabel.setText(this.currentPatient.getDOB());
        testDateLabel.setText(examDateString);

        // Shows the patient's existing values until a new reading replaces them.
        heightReadingLabel.setText(String.valueOf(this.currentPatient.getHeight()) + " cm");
        weightReadingLabel.setText(String.valueOf(this.currentPatient.getWeight()) + " Kg");
        String heightRecorded = this.currentPatient.getHeightRecordDate();
        // The status line gets the stored record date only when the patient has one. Otherwise it
        // keeps the empty text left by initComponents.
        if(heightRecorded != null){
            heightReadingStatusLabel.setText("recorded: " + heightRecorded);
        }
        String weightRecorded = this.currentPatient.getWeightRecordDate();
        if(weightRecorded != null){
            weightReadingStatusLabel.setText("recorded: " + weightRecorded);
        }
    }

    //prepares a clinicalCodesList to send when filing results
    private void prepareClinicalCodesToFile() {
        // A new list on each call, so pressing Send again cannot duplicate entries.
        clinicalCodesToFile = new ArrayList<ClinicalCode>();
        // Index 0 of this list is used as the height code and index 1 as the weight code, so it
        // must hold at least two entries.
        ArrayList<ClinicalCode> spiroClinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_SPIROCONNECT);

        // Runs exactly twice: z is 0 for height and 1 for weight. Example: only weight ticked with
        // 72.5 stored gives z=0 skipped by continue, z=1 adding one code with reading "72.5" and
        // unit "kg", so the list size is 1.
        for (int z = 0; z <= 1; z++) {

            ClinicalCode tempClinicalCode = spiroClinicalCodes.get(z);
            String reading;
            String unit;

            if (z==0) {
                // Height
                if (!heightReadingFile.isSelected()) {
                    continue;
                }

                reading = String.valueOf(currentPatient.getHeight());
                unit = "cm";
            } else {
                // Weight
                if (!weightReadingFile.isSelected()) {
                    continue;
                }

                reading = String.valueOf(currentPatient.getWeight());
                unit = "kg";
            }

            // Writes into the object taken from the manager's list; no copy is made here.
            tempClinicalCode.reading = reading;
            tempClinicalCode.unit = unit;

            clinicalCodesToFile.add(tempClinicalCode);
        }
    }

    private void startProcess() {
        // Listeners are registered only when the receiver connects. Otherwise the user is told and
        // the application exits.
        if (Seca.connectSecaDevice()) {
            // Height handler: invalid readings are rejected with a message, and valid ones may
            // need confirmation before they replace the shown value.
            Seca.addHeightMeasurementListener(new HeightMeasurementAdapter() {
                @Override
                public void onMeasurementReceived(HeightMeasurement heightMeasurement) {
                    // Check if a valid measurement was received
                    if (heightMeasurement.isValidHeight()) {
                        boolean sendHeight = true;

                        // With zero active, the user must confirm the value. Only Yes (0) accepts
                        // it, while No or closing the dialog (-1) discards the reading.
                        if (heightMeasurement.isUserHasZeroActive()) {
                            // Show warning to user
                            int okCxl = JOptionPane.showConfirmDialog(null, "Zero function is active, please confirm height value " + heightMeasurement.getFormattedMeasurement() + " should be used.", "Height Measurement", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                            sendHeight = (okCxl == 0);
                        }

                        if (sendHeight) {
                            // Marks unsaved data, so Cancel will now ask before discarding.
                            haveDataChanged = true;

                            // Show received height measurement
                            heightReadingLabel.setText(heightMeasurement.getConvertedMeasurement() + " cm");
                            // Enabling and ticking the box makes the new reading filed by default.
                            // Send stays disabled until the first accepted reading.
                            heightReadingFile.setEnabled(true);
                            heightReadingFile.setSelected(true);
                            sendButton.setEnabled(true);

                            // Show status text in green
                            heightReadingStatusLabel.setForeground(new Color(0, 153, 51));
                            heightReadingStatusLabel.setText(Seca.getHeightMeasurementStatusText(heightMeasurement));
                            // Sets the label's height to its preferred height for the new text and
                            // keeps its current width.
                            Dimension d = heightReadingStatusLabel.getPreferredSize();
                            heightReadingStatusLabel.setSize(heightReadingStatusLabel.getWidth(), (int)d.getHeight());

                            // Stores the converted value on the patient as its float text reads
                            // (172.4, not 172.39999389648438); this value is what gets filed.
                            currentPatient.setHeight(Double.parseDouble(String.valueOf(heightMeasurement.getConvertedMeasurement())));
                            // The test date moves to the time the latest accepted reading arrived.
                            Calendar c = Calendar.getInstance();

                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            examDateString = sdf.format(c.getTime());
                            testDateLabel.setText(examDateString);
                        }
                    } else {
                        // A negative height gets its own message. Neither rejection branch changes
                        // the patient, labels or check boxes.
                        if (heightMeasurement.isNegativeHeight()) {
                            JOptionPane.showMessageDialog(null, "Negative height value received, value will not be used.\nPlease send data again.", "Height Measurement", JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(null, "Invalid height value received, please send data again.", "Height Measurement", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

            // Weight handler, built like the height one: only a stable weight is accepted, and an
            // active tare needs confirmation.
            Seca.addWeightMeasurementListener(new WeightMeasurementAdapter() {
                @Override
                public void onMeasurementReceived(WeightMeasurement weightMeasurement) {
                    // Check if a valid measurement was received
                    if (weightMeasurement.isWeightStable()) {
                        boolean sendWeight = true;

                        // With tare active, only Yes (0) keeps the reading. No or closing the
                        // dialog drops it.
                        if (weightMeasurement.isTareActive()) {
                            // Show warning to user
                            int okCxl = JOptionPane.showConfirmDialog(null, "Tare function is active, please confirm weight value " + weightMeasurement.getFormattedMeasurement() + " should be used.", "Weight Measurement", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                            sendWeight = (okCxl == 0);
                        }

                        if (sendWeight) {
                            // Marks unsaved data, so Cancel will confirm before discarding.
                            haveDataChanged = true;

                            // Show received weight measurement
                            weightReadingLabel.setText(weightMeasurement.getConvertedMeasurement() + " Kg");
                            // The weight box becomes tickable and ticked, and Send is enabled,
                            // once a weight is accepted.
                            weightReadingFile.setEnabled(true);
                            weightReadingFile.setSelected(true);
                            sendButton.setEnabled(true);

                            // Show status text in green
                            weightReadingStatusLabel.setForeground(new Color(0, 153, 51));
                            weightReadingStatusLabel.setText(Seca.getWeightMeasurementStatusText(weightMeasurement));
                            // Fits the label's height to the new status text and leaves its width
                            // unchanged.
                            Dimension d = weightReadingStatusLabel.getPreferredSize();
                            weightReadingStatusLabel.setSize(weightReadingStatusLabel.getWidth(), (int)d.getHeight());

                            // The converted value on the patient, as its float text reads, is what
                            // gets filed.
                            currentPatient.setWeight(Double.parseDouble(String.valueOf(weightMeasurement.getConvertedMeasurement())));
                            // The test date now shows when this weight arrived.
                            Calendar c = Calendar.getInstance();

                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            examDateString = sdf.format(c.getTime());
                            testDateLabel.setText(examDateString);
                        }
                    } else {
                        // A weight that is not stable is rejected, and nothing on screen or on the
                        // patient changes.
                        JOptionPane.showMessageDialog(null, "Invalid weight value received, please send data again.", "Weight Measurement", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            // Shown only after both listeners are registered, so the message is accurate when it
            // appears.
            receivingDataLabel.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(null, "No Seca wireless communication receiver found on USB port.\nWireless receiver must be connected to receive height/weight data. Please connect device and restart process.", "Seca Device not found", JOptionPane.ERROR_MESSAGE);
            // Ends the application when no receiver is present. The screen is never usable without
            // one.
            Utils.exit();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        testDateLabel = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        patientDoBLabel = new javax.swing.JLabel();
        patientNameLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        sendButton = new javax.swing.JButton();
        receivingDataLabel = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        heightReadingFile = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();
        heightReadingLabel = new javax.swing.JLabel();
        heightReadingStatusLabel = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        weightReadingLabel = new javax.swing.JLabel();
        weightReadingStatusLabel = new javax.swing.JLabel();
        weightReadingFile = new javax.swing.JCheckBox();

        // The layouts below are sized around this 678 by 470 preferred size.
        setPreferredSize(new java.awt.Dimension(678, 470));

        // Style 0 is Font.PLAIN, used here for the large title.
        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 24));
        jLabel1.setText("SECA Height / Weight");

        // Placeholder texts here are overwritten by buildGui before the screen is shown.
        testDateLabel.setText("jLabel7");

        jLabel6.setText("Date of test:");

        jLabel4.setText("Patient DoB: ");

        patientDoBLabel.setText("jLabel5");

        patientNameLabel.setText("jLabel3");

        jLabel2.setText("Patient Name: ");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel6))
                        .addGap(14, 14, 14))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(testDateLabel)
                    .addComponent(patientDoBLabel)
                    .addComponent(patientNameLabel))
                .addContainerGap(249, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(patientNameLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(patientDoBLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(testDateLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButton1.setText("Cancel");
        // Cancel delegates to jButton1ActionPerformed, which asks first only if a reading was
        // accepted.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        sendButton.setText("Send");
        // Disabled until a listener accepts a reading.
        sendButton.setEnabled(false);
        sendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendButtonActionPerformed(evt);
            }
        });

        // Same green that the listeners apply to the status labels.
        receivingDataLabel.setForeground(new java.awt.Color(0, 153, 51));
        receivingDataLabel.setText("Ready to receive Height / Weight data from Seca measuring equipment");

        // Style 1 is Font.BOLD, used for the "File" column heading.
        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel5.setText("File");

        // Cannot be ticked until a height is accepted, so no stale height can be chosen for
        // filing.
        heightReadingFile.setEnabled(false);

        jLabel7.setText("Height");

        heightReadingLabel.setText("jLabel8");

        // 1 is SwingConstants.TOP, so multi-line status text starts at the top of its
        // 60-pixel-high slot.
        heightReadingStatusLabel.setVerticalAlignment(1);

        jLabel8.setText("Weight");

        weightReadingLabel.setText("jLabel8");

        weightReadingStatusLabel.setVerticalAlignment(1);

        // Stays disabled until a stable weight is accepted.
        weightReadingFile.setEnabled(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 263, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 308, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(sendButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton1))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(receivingDataLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(jLabel5))
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel7)
                                    .addComponent(jLabel8))
                                .addGap(61, 61, 61)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(weightReadingLabel)
                                        .addGap(21, 21, 21)
                                        .addComponent(weightReadingStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(weightReadingFile))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(heightReadingLabel)
                                        .addGap(18, 18, 18)
                                        .addComponent(heightReadingStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(heightReadingFile)))))
                        .addGap(16, 16, 16)))
                .addContainerGap())
        );
        // The stretchable gap (minimum 122) above the buttons keeps Send and Cancel at the bottom
        // as the panel grows.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(receivingDataLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(heightReadingFile)
                    .addComponent(heightReadingStatusLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel7)
                        .addComponent(heightReadingLabel)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(weightReadingFile)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel8)
                        .addComponent(weightReadingLabel))
                    .addComponent(weightReadingStatusLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 122, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(sendButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Files the ticked readings. If none is ticked, the user either confirms and exits without
     * filing, or stays on the screen.
     */
    private void sendButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendButtonActionPerformed
        // Nothing ticked (no reading received, or every received one unticked) asks first.
        if(!heightReadingFile.isSelected() && !weightReadingFile.isSelected()){
            // OK_OPTION and YES_OPTION are both 0, so Yes exits without filing. No or closing the
            // dialog returns and leaves the screen open.
            int okCxl = JOptionPane.showConfirmDialog(null, "No information will be filed in the patient record. Continue?", "Confirm action", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
            if(okCxl == JOptionPane.OK_OPTION){
                // user has OK to exiting without sending result
                Utils.exit();
            }else{
                return;
            }
        }

        //change mouse to waiting cursor, then file results to the clinical system in a background thread
        topFrame = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(this);
        // The glass pane and wait cursor are never reset here, because the upload thread ends in
        // Utils.exit.
        topFrame.getGlassPane().setVisible(true);
        topFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Filing runs off the Swing event thread, so the wait cursor can paint while the clinical
        // system is contacted.
        Thread uploadFiles = new Thread(new Runnable() {

            public void run() {
                boolean uploadResult = false;

                //prepare clinical codes ready for filing
                prepareClinicalCodesToFile();

                // Every system constant up to CS_EMIS_LV takes the EMIS path, so this depends on
                // the numeric order of the Products constants.
                if (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV) {
                    EmisXMLProcessor xml = new EmisXMLProcessor();
                    String xmlContent = xml.generateFileHeightWeightRecordXML(clinicalCodesToFile, currentPatient);

                    try {
                        // Initializes COM on this thread before EmisAPI is created. The finally
                        // block releases it even when filing throws.
                        ComThread.InitSTA();
                        EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);

                        if (api.connectToClinicalSystem()) {
                            api.fileRecord(xmlContent, System.getProperty("user.dir"), String.valueOf(currentPatient.getId()));
                            // Success means the outcome string is exactly "1". Any other value
                            // counts as failure.
                            uploadResult = (api.getOutcome().equals("1")) ? true : false;
                        } else {
                            // When the connection fails, the user sees an error and the
                            // application exits without filing.
                            JOptionPane.showMessageDialog(topFrame, "Uploading results has failed. Please try again", "Error occurred", JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                    } finally {
                        ComThread.Release();
                    }
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
                    String xmlContent = VisionXMLProcessor.getHeightWeightFilingXml(clinicalCodesToFile, currentPatient.getId());
                    // if working with version 1 of Vision we need to re-logon
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                        ComThread.InitSTA();
                        NumedIntegrationTool.vAPI.login();
                    }
                    uploadResult = NumedIntegrationTool.vAPI.fileRecord(xmlContent, "");
                    // after file we can release com thread again
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                    }
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                    // The main frame is minimized, and the patient is set on the static GdtBridge
                    // field, before sending. The send call itself takes only the codes.
                    NumedIntegrationTool.frame.setState(JFrame.ICONIFIED);
                    GdtBridge.patient = currentPatient;

                    //send ready for filing message
                    uploadResult = GdtBridge.sendHeightWeightResultsToGdt(clinicalCodesToFile);
                }
                //TPP
                else {
                    // Prefers the NHS number as identifier and falls back to the patient id when
                    // it is null. Example: no NHS number means the id is sent with usingNhsNumber
                    // false.
                    String patientIdentifier = currentPatient.getNhsNumber();
                    boolean usingNhsNumber = true;
                    if (patientIdentifier == null) {
                        patientIdentifier = currentPatient.getId();
                        usingNhsNumber = false;
                    }

                    uploadResult = NumedIntegrationTool.TPPAPI_NEW.updatePatient(patientIdentifier, "", "", usingNhsNumber);
                    // Closes the socket after each update.
                    NumedIntegrationTool.TPPAPI_NEW.closeSocket();
                }

                // Reports the result either way. Failures of every path except a failed EMIS
                // connection end up here.
                if (uploadResult) {
                    JOptionPane.showMessageDialog(topFrame, "Uploading results to clinical system has been successful.", "Success", JOptionPane.PLAIN_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(topFrame, "Uploading results to clinical system has failed.", "Error occurred", JOptionPane.ERROR_MESSAGE);
                }

                // if xml preview active present user with the xmls sent
                if (PreferencesManager.devModeActive() && NumedIntegrationTool.sentXmls.size() > 0) {
                    Utils.showXMLDialog(topFrame);
                }

                // The application exits after any outcome, success or failure.
                Utils.exit();
            }
        });
        uploadFiles.start();


    }//GEN-LAST:event_sendButtonActionPerformed

    /**
     * Cancel exits at once if no reading was accepted. Otherwise only a Yes (0) answer to the
     * confirmation exits.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        boolean closeApp = true;
        if (haveDataChanged) {
            int okCxl = JOptionPane.showConfirmDialog(null, "Are you sure you want to discard those results?", "Confirm action", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
            closeApp = (okCxl == JOptionPane.OK_OPTION);
        }

        if (closeApp) {
            Utils.exit();
        }
    }//GEN-LAST:event_jButton1ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox heightReadingFile;
    /**
     * Shows the stored height, then each accepted reading, with " cm".
     */
    private javax.swing.JLabel heightReadingLabel;
    /**
     * Holds the record date or the device status text, in green once a reading is accepted.
     */
    private javax.swing.JLabel heightReadingStatusLabel;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel patientDoBLabel;
    private javax.swing.JLabel patientNameLabel;
    private javax.swing.JLabel receivingDataLabel;
    /**
     * Disabled until a listener accepts a reading.
     */
    private javax.swing.JButton sendButton;
    private javax.swing.JLabel testDateLabel;
    /**
     * Its ticked state decides whether weight is filed.
     */
    private javax.swing.JCheckBox weightReadingFile;
    private javax.swing.JLabel weightReadingLabel;
    private javax.swing.JLabel weightReadingStatusLabel;
    // End of variables declaration//GEN-END:variables
}
