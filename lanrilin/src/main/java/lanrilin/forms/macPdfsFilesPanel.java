/*
 * Shows a table of PDF files paired with patients, lets the user tick the rows to send and pick a
 * patient for unmatched rows, then files the ticked PDFs into the active clinical system on a
 * background thread. fillTable loads the incoming arrays into both the table and the static
 * listOfPatients. updateRow writes NumedIntegrationTool.selectedPatient into row sourceRow of
 * both. The Send handler takes row data only from listOfPatients, listOfComments and
 * listOfNhsNumberUsage, so these lists and the table must keep the same row order. Each of the
 * three send branches ends by calling Utils.exit().
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

import lanrilin.EmisAPI;
import lanrilin.EmisXMLProcessor;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;
import lanrilin.VisionAPI;
import lanrilin.VisionXMLProcessor;

/**
 * Panel meant to sit inside a JDialog: both button handlers cast the window ancestor to JDialog,
 * so any other host window throws ClassCastException.
 */
public class macPdfsFilesPanel extends javax.swing.JPanel {

    /** Creates new form macPdfsFilesPanel */
    public macPdfsFilesPanel(List<Object[]> patients) {
        initComponents();

        // The constructor replaces the static lists, so a newly built panel discards whatever rows
        // an earlier instance left for static readers.
        listOfComments = new ArrayList<>();
        listOfPatients = new ArrayList<>();
        listOfNhsNumberUsage = new ArrayList<>();

        // Runs after initComponents, because fillTable removes the placeholder row that
        // initComponents puts into the model.
        fillTable(patients);
    }

    /**
     * Expects each patient array to hold at least 9 elements, or 10 under CS_SYSTMONE, where index
     * 9 must be a Boolean and index 3 a String patient ID.
     */
    public final void fillTable(List<Object[]> patients){
        for (Object[] patient : patients) {
            // The stored copy puts patient[8] in position 3, where the table row keeps patient[3].
            // For example, a table row showing patient[3] in the Patient ID column sends the value
            // of patient[8] unless updateRow later overwrites position 3.
            Object[] newRow = new Object[]{patient[0], patient[1], patient[2], patient[8], patient[4],
                    patient[5], patient[6], patient[7]};
            // The copy is a new array, so later edits to the table model do not change
            // listOfPatients; only this method and updateRow write to it.
            listOfPatients.add(newRow);

            // 4 = TPP
            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE)
                listOfNhsNumberUsage.add((boolean)patient[9]);
        }

        PatientsTableModel model = (PatientsTableModel)jTable1.getModel();
        // Drops the single empty placeholder row from initComponents so that model row i lines up
        // with patients index i and listOfPatients index i.
        model.removeRow(0);
        // Read once before the loop, so every row gets the same editability for the Comment
        // column.
        boolean commentVisible = false;
        if (PreferencesManager.isCommentBoxVisible()) {
            commentVisible = true;
        }

        for (int i = 0; i < patients.size(); i++) {
            Object[] row = patients.get(i);
            boolean patientComboEnabled = false;
            // Rows arriving with an empty patient ID count as unmatched: the Patient Search button
            // (column 5) is unlocked, and the Send checkbox stays locked with whatever value
            // arrived in row[0].
            String pid = (String) row[3];

            boolean checkboxEnabled = false;
            if (pid.isEmpty()) {
                patientComboEnabled = true;
            } else {
                // This marks the table row and also index 0 of the listOfPatients copy, which is
                // the ticked state that sending reads.
                row[0] = true;
                listOfPatients.get(i)[0] = true;
                checkboxEnabled = true;
            }

            System.out.println(Arrays.toString(row));

            // The row is appended at index i, which the following setCellEditable calls depend on.
            // This only holds because the model is empty when the loop starts.
            model.addRow(row);

            model.setCellEditable(i, 5, patientComboEnabled);
            model.setCellEditable(i, 0, checkboxEnabled);
            // The PDF column (6) is editable on every row so that its button editor can receive
            // clicks.
            model.setCellEditable(i, 6, true);
            model.setCellEditable(i, 7, commentVisible);
        }

        // Pins the checkbox column to 50 pixels and the three button columns to 100 pixels, so
        // resizing the dialog widens only the text columns.
        jTable1.getColumnModel().getColumn(0).setMinWidth(50);
        jTable1.getColumnModel().getColumn(0).setMaxWidth(50);

        jTable1.getColumnModel().getColumn(5).setMinWidth(100);
        jTable1.getColumnModel().getColumn(5).setMaxWidth(100);

        jTable1.getColumnModel().getColumn(6).setMinWidth(100);
        jTable1.getColumnModel().getColumn(6).setMaxWidth(100);

        jTable1.getColumnModel().getColumn(7).setMinWidth(100);
        jTable1.getColumnModel().getColumn(7).setMaxWidth(100);
    }

    /**
     * Intended to run after a patient search has set NumedIntegrationTool.selectedPatient for the
     * row held in sourceRow. sourceRow indexes both the table model and listOfPatients, so it must
     * be a valid row of both.
     */
    public void updateRow() {
        if (NumedIntegrationTool.selectedPatient != null) {
            PatientsTableModel model = (PatientsTableModel)jTable1.getModel();
            model.setValueAt(true, sourceRow, 0);
            // The table shows getPatientIdentifier, while the stored copy below gets the NHS
            // number or the id, so the displayed ID and the sent ID can differ.
            model.setValueAt(NumedIntegrationTool.selectedPatient.getPatientIdentifier(), sourceRow, 3);
            model.setValueAt(NumedIntegrationTool.selectedPatient.getFirstName() + " " + NumedIntegrationTool.selectedPatient.getSurname(), sourceRow, 4);
            // Once a patient is matched, the search button is locked and the Send checkbox is
            // unlocked and ticked, which is the reverse of an unmatched row from fillTable.
            model.setCellEditable(sourceRow, 5, false);
            model.setCellEditable(sourceRow, 0, true);

            Object[] row = listOfPatients.get(sourceRow);

            // Ticking position 0 of the stored copy is what makes the Send handler include this
            // row.
            row[0] = true;
            // 4 = TPP
            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                String patientIdentifier = NumedIntegrationTool.selectedPatient.getNhsNumber();
                boolean usingNhsNumber = true;
                // When no NHS number is present, the id is sent instead and the flag at sourceRow
                // records false. The Send handler passes that flag to updatePatient for this row,
                // so the identifier and the flag must change together.
                if (patientIdentifier == null) {
                    patientIdentifier = NumedIntegrationTool.selectedPatient.getId();
                    usingNhsNumber = false;
                }

                row[3] = patientIdentifier;
                // set rather than add: the list already has an entry per row from fillTable, and
                // this replaces the one at sourceRow.
                listOfNhsNumberUsage.set(sourceRow, usingNhsNumber);
            } else {
                row[3] = NumedIntegrationTool.selectedPatient.getId();
            }
            row[4] = NumedIntegrationTool.selectedPatient.getFirstName() + " " + NumedIntegrationTool.selectedPatient.getSurname();

            // Clears the shared selection so that a later call without a new search falls through
            // to the message below instead of reapplying the same patient.
            NumedIntegrationTool.selectedPatient = null;
        } else {
            System.out.println("User didn't select patient");
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();

        // Column order fixes the indexes used throughout: 0 Send, 3 Patient ID, 4 Patient Name, 5
        // search button, 6 PDF button, 7 comment button.
        String[] columnNames = {"Send",

                "File name",

                "Date",

                "Patient ID",

                "Patient Name",

                "Patient Search",

                "PDF",

                "Comment"};

        // One empty placeholder row; fillTable removes it before adding real rows.
        Object[][] data =

                {
                        {"","","", "", "", "", "", ""}
                };
        PatientsTableModel model = new PatientsTableModel(data, columnNames);
        jTable1 = new javax.swing.JTable();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        setPreferredSize(new java.awt.Dimension(960, 466));

        jLabel3.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        jLabel3.setText("PDF files and matched Patients");

        jTable1.setModel(model);

        jTable1.setColumnSelectionAllowed(true);
        jTable1.getTableHeader().setReorderingAllowed(false);
        // Columns 5, 6 and 7 use custom button renderers and editors that take the table itself,
        // and the 36-pixel row height leaves room for the buttons.
        TableColumn buttonColumn = jTable1.getColumnModel().getColumn(5);
        buttonColumn.setCellRenderer(new ButtonsRenderer());
        buttonColumn.setCellEditor(new ButtonsEditor(jTable1));
        jTable1.setRowHeight(36);
        TableColumn buttonColumn2 = jTable1.getColumnModel().getColumn(6);
        buttonColumn2.setCellRenderer(new ButtonsRenderer2());
        buttonColumn2.setCellEditor(new ButtonsEditor2(jTable1));
        TableColumn buttonColumn3 = jTable1.getColumnModel().getColumn(7);
        buttonColumn3.setCellRenderer(new ButtonsRenderer3());
        buttonColumn3.setCellEditor(new ButtonsEditor3(jTable1));

        jScrollPane1.setViewportView(jTable1);

        jButton1.setText("Cancel");
        jButton1.setToolTipText("");
        jButton1.setActionCommand("");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Send");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 303, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addGap(0, 0, Short.MAX_VALUE)
                                                                .addComponent(jButton2)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(jButton1))
                                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 940, Short.MAX_VALUE))
                                                .addContainerGap())))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButton1)
                                        .addComponent(jButton2))
                                .addGap(14, 14, 14))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancel only disposes the dialog; nothing already filed or deleted is touched.
     */
    private void  jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        thisForm = (javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(this);
        thisForm.dispose();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void  jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        thisForm = (javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(this);

        int activePatientsCount = 0;

        // Counts ticked rows from listOfPatients, not the table, so position 0 of every stored row
        // must be a Boolean or the unboxing cast fails.
        for (Object[] listOfPatient : listOfPatients) {
            if ((boolean) listOfPatient[0]) {
                activePatientsCount++;
            }
        }

        if (activePatientsCount > 0) {

            // Shows the glass pane and a wait cursor while filing runs. Neither is reset
            // afterwards, because every branch ends in Utils.exit().
            thisForm.getGlassPane().setVisible(true);
            thisForm.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            // Filing runs off the event thread so the dialog stays responsive. The worker reads
            // the static lists while it runs, so they must not be changed until it finishes.
            Thread updatePatientsRecords = (new Thread(new Runnable() {
                public void run() {
                    // Row dates must match this pattern. When parsing fails, the consultation date
                    // stays at the current time from Calendar.getInstance().
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    // Strips one trailing backslash so that directory + "\\" + fileName yields a
                    // single separator whether or not the preference ended with one.
                    String directory = PreferencesManager.getMACDirectory().replaceAll("\\\\$", "");
                    // 5 = Vision
                    if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
                        // For version 1 only, COM is released and then initialised as a
                        // single-threaded apartment on this worker thread before login, and
                        // released again after the loop. Other versions make no COM calls in this
                        // branch.
                        if (PreferencesManager.getVisionVersion() == 1) {
                            ComThread.Release();
                            ComThread.InitSTA(); // initialize COM for this thread
                            NumedIntegrationTool.vAPI.login();
                        }

                        ArrayList<String> results = new ArrayList<String>();
                        int itemsFailed = 0;
                        int totalItems = 0;
                        for (int i = 0; i < listOfPatients.size(); i++) {
                            Object[] arr = listOfPatients.get(i);
                            if ((boolean) arr[0]) { // user selected checkbox for this file
                                totalItems++;
                                String comment;
                                try {
                                    // Any exception, such as an index past the end when fewer
                                    // comments than rows exist, falls back to an empty comment.
                                    comment = macPdfsFilesPanel.listOfComments.get(i);
                                } catch (Exception e) {
                                    comment = "";
                                }
                                String fileName = (String) arr[1];
                                boolean attachment = true;
                                // An empty file name still files the record, but attachment is
                                // false, so no file is attached and nothing is deleted afterwards.
                                if (fileName.isEmpty()) {
                                    attachment = false;
                                }

                                Calendar consultationDate = Calendar.getInstance();
                                try {
                                    consultationDate.setTime(sdf.parse((String) arr[2]));
                                } catch (ParseException e) {
                                    if (NumedIntegrationTool.isLoggingEnabled) {
                                        System.out.println("Error occurred while parsing consultation date: " + arr[2]);
                                    }
                                }
                                String xml = VisionXMLProcessor.getECGFilingXml(null, (String) arr[3], comment, attachment, VisionAPI.ECG_ATTACHMENT, consultationDate);

                                // The record is filed with the full path of the PDF. Only a true
                                // result counts as success, and only then is the file deleted.
                                boolean result = NumedIntegrationTool.vAPI.fileRecord(xml, directory + "\\" + fileName);
                                if (NumedIntegrationTool.isLoggingEnabled) {
                                    System.out.println("FilingRecord Result for " + fileName + ": " + result);
                                }

                                if (result) {
                                    results.add(fileName + ": File has been uploaded successfully");

                                    File pdfFile = new File(directory + "\\" + fileName);
                                    // The local PDF is deleted only after a successful filing of
                                    // an attachment. If deletion fails and the file still exists,
                                    // the user is asked to remove it by hand and filing continues
                                    // with the next row.
                                    if (attachment && pdfFile.exists()) {
                                        try {
                                            Files.delete(Paths.get(directory + "\\" + fileName));
                                        } catch (Exception e) {
                                            if (NumedIntegrationTool.isLoggingEnabled)
                                                e.printStackTrace();

                                            if (new File(directory + "\\" + fileName).exists()) {
                                                JOptionPane.showMessageDialog(null, "Could not remove " + directory + "\\" + fileName + ".\nPlease remove it manually.", "File access denied", JOptionPane.WARNING_MESSAGE);
                                            }
                                        }
                                    }
                                } else {
                                    itemsFailed++;
                                    results.add(fileName + ": Uploading file failed");
                                }
                            }
                        }
                        if (PreferencesManager.getVisionVersion() == 1)
                            ComThread.Release();

                        // Summary rules: with no failures a success message is shown. With
                        // failures among several items, a details dialog lists every result and is
                        // titled Error only when all failed, e.g. 1 of 3 failing gives Warning and
                        // 3 of 3 gives Error. A single failed item shows its own result line.
                        if (itemsFailed > 0) {
                            if (totalItems > 1) {
                                String details = "";
                                String windowTitle = "Warning";
                                String windowText = "Uploading has been completed. Some of the files could not be filed into the clinical system.\n" +
                                        "You can find more details in section below.";

                                for (String msg : results) {
                                    if (!details.isEmpty()) details += "\n";
                                    details += msg;
                                }

                                if (totalItems == itemsFailed) {
                                    windowTitle = "Error";
                                    windowText = "Uploading has been completed. I3 failed to upload selected PDF files.\n" +
                                            "You can find more details in section below.";
                                }

                                Utils.showErrorWithDetails(windowText, details, windowTitle);
                            } else {
                                JOptionPane.showMessageDialog(thisForm, results.get(0), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(thisForm, "PDFs have been uploaded successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
                        }
                        Utils.exit();
                    }
                    // 4 = TPP
                    else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                        ArrayList<String> results = new ArrayList<>();
                        int itemsFailed = 0;
                        int totalItems = 0;
                        for (int i = 0; i < listOfPatients.size(); i++) {
                            Object[] arr = listOfPatients.get(i);
                            boolean itemSelected = (boolean) arr[0];

                            if (itemSelected) { // user selected checkbox for this file
                                totalItems++;
                                String comment;
                                try {
                                    comment = macPdfsFilesPanel.listOfComments.get(i);
                                } catch (Exception e) {
                                    comment = "";
                                }

                                String fileName = (String) arr[1];
                                String patientIdentifier = (String) arr[3];
                                // The flag tells updatePatient whether patientIdentifier is an NHS
                                // number or an id, as set by fillTable or updateRow for row i.
                                boolean usingNhsNumber = listOfNhsNumberUsage.get(i);

                                Calendar consultationDate = Calendar.getInstance();
                                try {
                                    consultationDate.setTime(sdf.parse((String) arr[2]));
                                } catch (ParseException e) {
                                    if (NumedIntegrationTool.isLoggingEnabled) {
                                        System.out.println("Error occurred while parsing consultation date: " + arr[2]);
                                    }
                                }

                                // The fifth argument is false on the first attempt. It is true
                                // only on the retry below, which runs when the first attempt fails
                                // and globalError contains "LeaveRecordOpen".
                                boolean result = NumedIntegrationTool.TPPAPI_NEW.updatePatient(patientIdentifier,
                                        directory + "\\" + fileName, comment, usingNhsNumber, false, consultationDate);


                                if (NumedIntegrationTool.isLoggingEnabled) {
                                    System.out.println("FilingRecord Result for " + fileName + ": " + result);
                                }

                                if (!result && NumedIntegrationTool.globalError.contains("LeaveRecordOpen"))
                                    result = NumedIntegrationTool.TPPAPI_NEW.updatePatient(patientIdentifier,
                                            directory + "\\" + fileName, comment, usingNhsNumber, true, consultationDate);

                                if (result) {
                                    results.add(fileName + ": File has been uploaded successfully");

                                    File pdfFile = new File(directory + "\\" + fileName);
                                    // Unlike the CS_VISION branch, there is no attachment check
                                    // here: any existing file at the path is deleted after a
                                    // successful update.
                                    if (pdfFile.exists()) {
                                        try {
                                            Files.delete(Paths.get(directory + "\\" + fileName));
                                        } catch (IOException e) {
                                            if (NumedIntegrationTool.isLoggingEnabled)
                                                e.printStackTrace();

                                            if (new File(directory + "\\" + fileName).exists()) {
                                                JOptionPane.showMessageDialog(null, "Could not remove " + directory + "\\" + fileName + ".\nPlease remove it manually.", "File access denied", JOptionPane.WARNING_MESSAGE);
                                            }
                                        }
                                    }
                                } else {
                                    // globalError is shared state set by the filing call, and it
                                    // is printed only when logging is on and it is not empty.
                                    if (NumedIntegrationTool.isLoggingEnabled)
                                        if (!NumedIntegrationTool.globalError.isEmpty())
                                            System.out.println("Filing " + fileName + " failed. Error: " + NumedIntegrationTool.globalError);

                                    itemsFailed++;
                                    results.add(fileName + ": Uploading file failed");
                                }
                            }
                        }

                        if (itemsFailed > 0) {
                            if (totalItems > 1) {
                                String details = "";
                                String windowTitle = "Warning";
                                String windowText = "Uploading has been completed. Some of the files could not be filed into the clinical system.\n" +
                                        "You can find more details in section below.";

                                for (String msg : results) {
                                    if (!details.isEmpty()) details += "\n";
                                    details += msg;
                                }

                                if (totalItems == itemsFailed) {
                                    windowTitle = "Error";
                                    windowText = "Uploading has been completed. I3 failed to upload selected PDF files.\n" +
                                            "You can find more details in section below.";
                                }

                                Utils.showErrorWithDetails(windowText, details, windowTitle);
                            } else {
                                JOptionPane.showMessageDialog(thisForm, results.get(0), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(thisForm, "PDFs have been uploaded successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
                        }

                        // The socket is closed only after the summary dialog returns, so all rows
                        // have been filed first.
                        NumedIntegrationTool.TPPAPI_NEW.closeSocket();
                        Utils.exit();
                    }
                    else {
                        // Any other active system goes through EmisAPI. COM is initialised on this
                        // worker thread, and the finally block releases it however the try block
                        // ends.
                        EmisXMLProcessor xmlp = new EmisXMLProcessor();
                        try {
                            ComThread.InitSTA(); // initialize COM for this thread
                            EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                            api.requireConnectionToClinicalSystem();
                            Map<String,String> data = null;

                            // The first connection only fetches the user and organisation data.
                            // That map goes into every record's XML, and a fresh EmisAPI with its
                            // own connection does the filing.
                            api.getCurrentUser();
                            api.getOrganisation();
                            data = api.getUserOrganisationData();

                            api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                            api.requireConnectionToClinicalSystem();

                            ArrayList<String> results = new ArrayList<String>();
                            int itemsFailed = 0;
                            int totalItems = 0;
                            for (int i = 0; i < listOfPatients.size(); i++) {
                                Object[] arr = listOfPatients.get(i);
                                if ((boolean) arr[0]) { // user selected checkbox for this file
                                    totalItems++;
                                    String fileName = (String)arr[1];
                                    String comment;
                                    try {
                                        comment = macPdfsFilesPanel.listOfComments.get(i);
                                    } catch (Exception e) {
                                        comment = "";
                                    }
                                    Calendar consultationDate = Calendar.getInstance();
                                    try {
                                        consultationDate.setTime(sdf.parse((String) arr[2]));
                                    } catch (ParseException e) {
                                        if (NumedIntegrationTool.isLoggingEnabled) {
                                            System.out.println("Error occurred while parsing consultation date: " + arr[2]);
                                        }
                                    }
                                    String xml = xmlp.getFileRecordXML((String)arr[3], data, fileName, comment, consultationDate);
                                    // Success is signalled only by the string "1". Any other
                                    // result counts as a failure, and the message from getError is
                                    // quoted in that row's result line.
                                    String result = api.fileRecord(xml, directory, String.valueOf(arr[3]));

                                    String errorMsg = api.getError();

                                    if (NumedIntegrationTool.isLoggingEnabled) {
                                        System.out.println("FilingRecord Result for " + fileName + ": " + result);
                                        System.out.println("FilingRecord Outcome for " + fileName + ": " + api.getOutcome());
                                        System.out.println("FilingRecord Error for " + fileName + ": " + errorMsg);
                                        System.out.println("=============================");
                                    }

                                    if (result.equals("1")) {
                                        results.add(fileName + ": File has been uploaded successfully");

                                        File pdfFile = new File(directory + "\\" + fileName);
                                        // After a successful filing, an existing file is deleted;
                                        // on failure it is left in the directory.
                                        if (pdfFile.exists()) {
                                            try {
                                                Files.delete(Paths.get(directory + "\\" + fileName));
                                            } catch (Exception e) {
                                                if (NumedIntegrationTool.isLoggingEnabled)
                                                    e.printStackTrace();

                                                if (new File(directory + "\\" + fileName).exists()) {
                                                    JOptionPane.showMessageDialog(null, "Could not remove " + directory + "\\" + fileName + ".\nPlease remove it manually.", "File access denied", JOptionPane.WARNING_MESSAGE);
                                                }
                                            }
                                        }
                                    } else {
                                        itemsFailed++;
                                        results.add(fileName + ": Uploading file failed with following error: \"" + errorMsg + "\"");
                                    }
                                }
                            }

                            if (itemsFailed > 0) {
                                if (totalItems > 1) {
                                    String details = "";
                                    String windowTitle = "Warning";
                                    String windowText = "Uploading has been completed. Some of the files could not be filed into the clinical system.\n" +
                                            "You can find more details in section below.";

                                    for (String msg : results) {
                                        if (!details.isEmpty()) details += "\n";
                                        details += msg;
                                    }

                                    if (totalItems == itemsFailed) {
                                        windowTitle = "Error";
                                        windowText = "Uploading has been completed. I3 failed to upload selected PDF files.\n" +
                                                "You can find more details in section below.";
                                    }

                                    Utils.showErrorWithDetails(windowText, details, windowTitle);
                                } else {
                                    JOptionPane.showMessageDialog(thisForm, results.get(0), "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            } else {
                                JOptionPane.showMessageDialog(thisForm, "PDFs have been uploaded successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
                            }
                            Utils.exit();
                        } finally {
                            // release COM resources for this thread
                            ComThread.Release();
                        }
                    }
                }
            }));
            updatePatientsRecords.start();
        } else {
            javax.swing.JOptionPane.showMessageDialog(this, "You need to select at least one Patient to proceed!", "Invalid selection", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public static int sourceRow;
    /**
     * Stored row arrays, one per table row in the same order: 0 Send flag, 1 file name, 2 date
     * text, 3 identifier to send, 4 patient name. sourceRow above is the row index updateRow works
     * on.
     */
    public static List<Object[]> listOfPatients;
    private javax.swing.JDialog thisForm;
    /**
     * Per-row comments read by index in the Send handler. A missing entry means an empty comment,
     * not an error.
     */
    public static List<String> listOfComments;
    /**
     * Per-row flags saying whether position 3 of the matching stored row is an NHS number. The
     * list is filled only under CS_SYSTMONE.
     */
    public static List<Boolean> listOfNhsNumberUsage;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Static, so other classes can reach the table. Only one panel's table is reachable this way
     * at a time.
     */
    public static javax.swing.JTable jTable1;
    // End of variables declaration//GEN-END:variables

}
