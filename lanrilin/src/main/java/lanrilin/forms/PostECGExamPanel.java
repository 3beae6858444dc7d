/*
 * Shows the result of a finished ECG test and files it into the patient record of the active
 * clinical system. The constructor first builds clinicalCodesFieldsSet, a list of rows that each
 * pair a ClinicalCode with a JCheckBox. It then fills the patient header, finds the PDF report
 * and, outside GDT, lays those rows out as ticked or unticked choices. Send reads the ticked rows
 * into the static clinicalCodesToFile list and files them on a background thread through the EMIS,
 * Vision, GDT or TPPAPI_NEW path, and may also upload the PDF to Docman. Send, after filing, and
 * Cancel, on confirmation, both clean up the product's temporary files and call Utils.exit().
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import lanrilin.CardioSoft;
import lanrilin.CardioView;
import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.EmisAPI;
import lanrilin.EmisXMLProcessor;
import lanrilin.GdtBridge;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Schiller;
import lanrilin.TouchECG;
import lanrilin.Utils;
import lanrilin.VisionAPI;
import lanrilin.VisionXMLProcessor;
import lanrilin.docman.Docman;
import lanrilin.xml.Patient;

/**
 * Built for one patient and one exam. The panel must sit inside a JDialog, because the Send
 * handler casts its window ancestor to that type.
 */
public class PostECGExamPanel extends javax.swing.JPanel {
    
    /**
     * Source of the name, DoB, height, weight and identifiers shown here and sent when filing.
     */
    private Patient currentPatient;
    /**
     * examDateString is parsed into consultationDate and also shown as typed. An empty
     * pdfFileLocation means "no PDF", and every handler tests it with isEmpty().
     */
    private String examDateString, pdfFileLocation;
    /**
     * Static, so it holds the codes from the latest Send. prepareClinicalCodesToFile replaces it
     * with a new list each time, and the same list is passed to every filing call and to Docman.
     */
    public static ArrayList<ClinicalCode> clinicalCodesToFile;
    /**
     * Each entry of clinicalCodesFieldsSet is Object[]{ClinicalCode, JCheckBox}. buildGui and
     * prepareClinicalCodesToFile cast index 0 and index 1 to these types, so new rows must keep
     * that shape and order.
     */
    private ArrayList<Object[]> clinicalCodesFieldsSet, symptomsList;
    private javax.swing.JDialog topFrame;
    /**
     * Date stamped on the filed record and on the Docman upload. If the exam date is missing or
     * cannot be parsed, it falls back to the time the panel was built.
     */
    private Calendar consultationDate;
    
    /**
     * Order matters: initComponents creates the widgets that buildGui fills in, and
     * prepareReadcodes must run before buildGui, which lays out its rows.
     */
    public PostECGExamPanel(Patient p, String examDate) {
        initComponents();
        
        currentPatient = p;
        examDateString = examDate;
        
        // Parses the date and builds clinicalCodesFieldsSet. Under GDT this adds only the height
        // and weight rows; otherwise it adds the product's codes and then those two rows.
        prepareReadcodes();
        buildGui();
    }
    
    /**
     * Under GDT only height and weight rows are built. For any other system, every active code of
     * the selected product is added pre-ticked first, followed by the height and weight rows.
     * Those rows use entries 0 and 1 of the PR_SPIROCONNECT code list, so that list must hold at
     * least two entries.
     */
    private void prepareReadcodes() {
        // Starts at the current time, so a null, empty or unparsable exam date still leaves a
        // usable date.
        consultationDate = Calendar.getInstance();
        if (examDateString != null && !examDateString.isEmpty()) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The string must match "yyyy-MM-dd HH:mm:ss". On a ParseException the current
                // time is kept, and the failure is printed only when logging is on.
                consultationDate.setTime(sdf.parse(examDateString));
            } catch(ParseException e) {
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Failed to parse consultation date from following string: " + examDateString);
                }
            }
        }
        
        // Rebuilt from scratch, so the rows depend only on this patient and the current
        // preferences.
        clinicalCodesFieldsSet = new ArrayList<>();
        
        int filePatDetails;
        String reading, unit;
        
        // Under GDT no product codes are listed; only the height and weight readings can be filed
        // as codes.
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
            /* Prepare Height and Weight readcodes, if applicable */
            filePatDetails = PreferencesManager.getFilePatientDetails();
            // Index 0 is treated as the height code and index 1 as the weight code; the loop below
            // depends on that order.
            ArrayList<ClinicalCode> spiroClinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_SPIROCONNECT);
            ClinicalCode tempClinicalCode;
            JCheckBox tempCheckBox;
            // Two passes: z = 0 makes the height row and z = 1 the weight row. A code that is not
            // active adds no row at all.
            for (int z = 0; z <= 1; z++) {
                tempClinicalCode = spiroClinicalCodes.get(z);
                // A new JCheckBox starts unticked and enabled, so any case not matched below
                // leaves the row offered but not ticked.
                if (tempClinicalCode.active) {
                    tempCheckBox = new JCheckBox();
                    if (z == 0) {
                        // The reading is the patient's value as a string, so a zero reading shows
                        // up as "0.0".
                        reading = String.valueOf(currentPatient.getHeight());
                        unit = "cm";
                        // Ticking rule: a "0.0" reading is unticked and disabled, so it can never
                        // be filed. filePatDetails 1 ticks any non-zero reading; 2 ticks it only
                        // if hasHeightChanged() is true. For example, with 2 and an unchanged
                        // 172.0 the box stays enabled but unticked; any other setting also leaves
                        // it unticked.
                        if (reading.equals("0.0")) {
                            tempCheckBox.setSelected(false);
                            tempCheckBox.setEnabled(false);
                        } else if ((filePatDetails == 1) ||
                                ((filePatDetails == 2) && currentPatient.hasHeightChanged())) {
                            tempCheckBox.setSelected(true);
                        }    
                    } else {
                        // Same ticking rule as height, but the changed test is hasWeightChanged().
                        reading = String.valueOf(currentPatient.getWeight());
                        unit = "kg";
                        if (reading.equals("0.0")) {
                            tempCheckBox.setSelected(false);
                            tempCheckBox.setEnabled(false);
                        } else if ((filePatDetails == 1) ||
                                ((filePatDetails == 2) && currentPatient.hasWeightChanged())) {
                            tempCheckBox.setSelected(true);
                        }    
                    }
                    
                    // The reading and unit are stored on the ClinicalCode itself. buildGui appends
                    // them to the row label, and they travel with the code when it is filed.
                    tempClinicalCode.reading = reading;
                    tempClinicalCode.unit = unit;
                    clinicalCodesFieldsSet.add(new Object[]{tempClinicalCode, tempCheckBox});
                }
            }
        } else {
            // Codes of the selected product come first in the list, so they appear above height
            // and weight.
            ArrayList<ClinicalCode> clinicalCodes = ClinicalCodesManager.getClinicalCodes(NumedIntegrationTool.selectedProductID);
            if (!clinicalCodes.isEmpty()) {
                for (ClinicalCode tempClinicalCode : clinicalCodes) {
                    if (tempClinicalCode.active) {
                        // Product codes are always offered pre-ticked and enabled; the user can
                        // untick them before sending.
                        clinicalCodesFieldsSet.add(new Object[]{tempClinicalCode, new JCheckBox("", true)});
                    }
                }
            }
            
            /* Prepare Height and Weight readcodes, if applicable */
            filePatDetails = PreferencesManager.getFilePatientDetails();
            ArrayList<ClinicalCode> spiroClinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_SPIROCONNECT);
            ClinicalCode tempClinicalCode;
            JCheckBox tempCheckBox;
            // Same two height and weight passes as the GDT branch, with the same ticking rule,
            // appended after the product codes.
            for (int z = 0; z <= 1; z++) {
                tempClinicalCode = spiroClinicalCodes.get(z);
                if (tempClinicalCode.active) {
                    tempCheckBox = new JCheckBox();
                    if (z == 0) {
                        reading = String.valueOf(currentPatient.getHeight());
                        unit = "cm";
                        if (reading.equals("0.0")) {
                            tempCheckBox.setSelected(false);
                            tempCheckBox.setEnabled(false);
                        } else if ((filePatDetails == 1) ||
                                ((filePatDetails == 2) && currentPatient.hasHeightChanged())) {
                            tempCheckBox.setSelected(true);
                        }    
                    } else {
                        reading = String.valueOf(currentPatient.getWeight());
                        unit = "kg";
                        if (reading.equals("0.0")) {
                            tempCheckBox.setSelected(false);
                            tempCheckBox.setEnabled(false);
                        } else if ((filePatDetails == 1) ||
                                ((filePatDetails == 2) && currentPatient.hasWeightChanged())) {
                            tempCheckBox.setSelected(true);
                        }    
                    }
                    
                    tempClinicalCode.reading = reading;
                    tempClinicalCode.unit = unit;
                    clinicalCodesFieldsSet.add(new Object[]{tempClinicalCode, tempCheckBox});
                }
            }
        }
    }
    
    /**
     * Fills the header labels and resolves the PDF path from the selected product's class. Outside
     * GDT it also replaces jPanel2's placeholder layout with one row per entry of
     * clinicalCodesFieldsSet.
     */
    private void buildGui() {
        patientNameLabel.setText(currentPatient.getFirstName() + " " + currentPatient.getSurname());
        patientDoBLabel.setText(currentPatient.getDOB());
        testDateLabel.setText(examDateString);
        
        // A hidden comment preference only disables the field here. The Send thread separately
        // sends an empty comment when the preference is off.
        if (!PreferencesManager.isCommentBoxVisible()) {
            commentField.setEnabled(false);
        }
        
        // Each product keeps its PDF in its own place: CardioSoft joins a folder and a file name
        // with a backslash, CardioView gives a full path, and TouchECG and Schiller sit in the
        // data exchange folder.
        switch (NumedIntegrationTool.selectedProductID) {
            case Products.PR_CARDIOSOFT:
                pdfFileLocation = CardioSoft.pdfPath + "\\" + CardioSoft.finalPdfFilename;
                break;
            case Products.PR_QRS_UNIVERSAL_ECG:
            case Products.PR_QRS_BIOLOG:
                pdfFileLocation = CardioView.outputPdfFull;
                break;
            case Products.PR_TOUCH_ECG:
                pdfFileLocation = Utils.getDataExchangePath() + TouchECG.pdfFilename;
                break;
            case Products.PR_SCHILLER:
                pdfFileLocation = Utils.getDataExchangePath() + Schiller.getPdfFilename();
                break; 
            default:
                break;
        }
        
        // A missing file is turned into the empty-string "no PDF" state and the View button is
        // disabled. The user is still told, and can file codes without the report.
        if (!(new File(pdfFileLocation)).exists()) {
            pdfFileLocation = "";
            viewPdfButton.setEnabled(false);
            JOptionPane.showMessageDialog(this, "PDF report specified cannot be found", "PDF Report", JOptionPane.ERROR_MESSAGE);
        } else {
            pdfFileLabel.setText(pdfFileLocation);
        }
        
        // Under GDT the code rows are never shown, so the tick states chosen in prepareReadcodes
        // alone decide what gets filed.
        if (NumedIntegrationTool.activeClinicalSystem != Products.CS_GDT) {
            /* Readcodes */
            javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
            jPanel2.setLayout(jPanel2Layout);

            // Two columns: labelGroup holds the header title and the code labels, and
            // checkboxGroup holds the "File" title and the checkboxes. Index i of one column lines
            // up with index i of the other through the vertical rows built below.
            javax.swing.GroupLayout.ParallelGroup labelGroup = jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(readcodesTitle);

            javax.swing.GroupLayout.ParallelGroup checkboxGroup = jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fileTitle);

            // The vertical sequence starts with a header row aligned on the baseline, followed by
            // a small gap.
            javax.swing.GroupLayout.SequentialGroup verticalGroup = jPanel2Layout.createSequentialGroup();
            verticalGroup.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(readcodesTitle).addComponent(fileTitle));
            verticalGroup.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED);

            // Each pass adds one label to the left column, its checkbox to the right column and a
            // row pairing the two. For example, three codes give: header, gap, row 1, gap, row 2,
            // gap, row 3.
            for (int i = 0; i < clinicalCodesFieldsSet.size(); i++) {
                // ClinicalCode, JCheckbox
                Object[] clinicalCodeRow = clinicalCodesFieldsSet.get(i); 
                ClinicalCode clinicalCode = (ClinicalCode) clinicalCodeRow[0];
                String clinicalCodeValue = clinicalCode.read2Code;
                String clinicalCodeTerm = clinicalCode.term;

                // Which code is shown depends on the system: CS_SYSTMONE uses ctv3Code, EMIS Web
                // with the SNOMED setting uses the SNOMED description ID and text, and every other
                // case keeps read2Code and term.
                if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                    clinicalCodeValue = clinicalCode.ctv3Code;
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB 
                          && PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED ) {
                    clinicalCodeValue = clinicalCode.snomedDescriptionID;
                    clinicalCodeTerm = clinicalCode.snomedDescriptionText;
                    
                    // A missing SNOMED ID is shown as an empty string rather than the text "null".
                    if (clinicalCodeValue == null) {
                        clinicalCodeValue = "";
                    }
                }

                JLabel tempLabel = new JLabel();
                // A code with a reading (height or weight) shows it with its unit. For example,
                // value X, term Y, reading 172.0 and unit cm give "X Y: 172.0 cm"; product codes
                // show only "X Y".
                if (clinicalCode.reading != null ) {
                    tempLabel.setText(clinicalCodeValue + " " + clinicalCodeTerm + ": " + clinicalCode.reading + " " + clinicalCode.unit);
                } else {
                    tempLabel.setText(clinicalCodeValue + " " + clinicalCodeTerm);
                }

                JCheckBox readcodeCheckbox = (JCheckBox) clinicalCodeRow[1];

                labelGroup.addComponent(tempLabel);
                checkboxGroup.addComponent(readcodeCheckbox);

                verticalGroup.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(tempLabel).addComponent(readcodeCheckbox) );
                // The gap is added only between rows, so no gap follows the last row.
                if (i < clinicalCodesFieldsSet.size() - 1) {
                    verticalGroup.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED);
                }
            }
            // A stretchable gap at the end pushes all the rows to the top of jPanel2 when there is
            // spare height.
            verticalGroup.addGap(0, 0, Short.MAX_VALUE);

            // The gap between the columns prefers 138 and can grow without limit, and a fixed 88
            // gap follows the checkbox column.
            jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addGroup(labelGroup)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 138, Short.MAX_VALUE)
                    .addGroup(checkboxGroup)
                    .addGap(88, 88, 88))
            );

            jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(verticalGroup) );

            // Puts the rebuilt jPanel2 back into the scroll pane so that the new rows are
            // displayed.
            jScrollPane1.setViewportView(jPanel2);
        }
    }
                            
    /**
     * Creates every widget and sets the fixed layout. Labels that hold patient data get
     * placeholder text that buildGui overwrites, and jPanel2 gets an empty layout that buildGui
     * replaces outside GDT.
     */
    private void initComponents() {

        jTextPane1 = new javax.swing.JTextPane();
        jPanel3 = new javax.swing.JPanel();
        fileTitle = new javax.swing.JLabel();
        readcodesTitle = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jButton4 = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        testDateLabel = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        patientDoBLabel = new javax.swing.JLabel();
        patientNameLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jLabel14 = new javax.swing.JLabel();
        pdfFileLabel = new javax.swing.JLabel();
        viewPdfButton = new javax.swing.JButton();
        jLabel16 = new javax.swing.JLabel();
        commentField = new javax.swing.JTextField();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();

        jTextPane1.setEditable(false);
        jTextPane1.setBorder(null);
        // The pane is made read-only, borderless, unfocusable and transparent, so it reads as
        // plain wrapped text.
        jTextPane1.setText("To aid with the interpretation, please tick any applicable symptoms or information statements about this patient from the list below:");
        jTextPane1.setFocusable(false);
        jTextPane1.setOpaque(false);

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 454, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 105, Short.MAX_VALUE)
        );

        // Font style 1 is Font.BOLD; style 0, used for jLabel1 below, is Font.PLAIN.
        fileTitle.setFont(new java.awt.Font("Tahoma", 1, 12));
        fileTitle.setText("File");

        readcodesTitle.setFont(new java.awt.Font("Tahoma", 1, 12));
        readcodesTitle.setText("Clinical codes to be filed");
        readcodesTitle.setToolTipText("");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 380, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 59, Short.MAX_VALUE)
        );

        // The icon is loaded from the classpath resource "/res/eod_small_logo.png". The button has
        // no border or fill, so only the image can be seen and clicked.
        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/eod_small_logo.png"))); // NOI18N
        jButton4.setBorder(null);
        jButton4.setContentAreaFilled(false);
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jLabel5.setForeground(new java.awt.Color(153, 153, 153));
        jLabel5.setText("ECG On-Demand Service not activated.");

        jLabel7.setForeground(new java.awt.Color(153, 153, 153));
        jLabel7.setText("Click the logo for more information.");

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5)
                    .addComponent(jLabel7))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 176, Short.MAX_VALUE)
                .addComponent(jButton4))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jButton4, javax.swing.GroupLayout.PREFERRED_SIZE, 58, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jLabel5)
                .addGap(1, 1, 1)
                .addComponent(jLabel7))
        );

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 24));
        jLabel1.setText("ECG Results");

        // This placeholder and the two below it are replaced by buildGui with the real date, DoB
        // and name.
        testDateLabel.setText("jLabel7");

        jLabel6.setText("Date of test:");

        jLabel4.setText("Patient DoB: ");

        patientDoBLabel.setText("jLabel5");

        patientNameLabel.setText("jLabel3");

        jLabel2.setText("Patient Name: ");

        jScrollPane1.setBorder(null);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel4)
                                    .addComponent(jLabel6))
                                .addGap(14, 14, 14))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)))
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(testDateLabel)
                            .addComponent(patientDoBLabel)
                            .addComponent(patientNameLabel))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(patientNameLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(patientDoBLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(testDateLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel14.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel14.setText("PDF Report");

        pdfFileLabel.setText("No PDF Report available");

        viewPdfButton.setText("View");
        viewPdfButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewPdfButtonActionPerformed(evt);
            }
        });

        jLabel16.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel16.setText("Comment");

        jButton2.setText("Cancel");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setText("Send");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(commentField)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButton3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton2))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 263, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel14)
                            .addComponent(jLabel16)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(pdfFileLabel)
                                .addGap(101, 101, 101)
                                .addComponent(viewPdfButton)))
                        .addGap(0, 155, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel14)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pdfFileLabel)
                    .addComponent(viewPdfButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                .addComponent(jLabel16)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(commentField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(51, 51, 51)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton2)
                    .addComponent(jButton3))
                .addContainerGap())
        );
    }

    /**
     * Opens the report in the desktop's default application. Nothing happens when there is no PDF,
     * and open errors are only printed.
     */
    private void viewPdfButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        if (!pdfFileLocation.isEmpty()) {
            File pdfFile = new File(pdfFileLocation);
            // Checked again because the file may have been removed since buildGui found it.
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
     * Send handler. It refuses while the PDF is still open, blocks the dialog, and then files on a
     * background thread so the event thread stays free to repaint the wait state.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {                                         
        // Utils.isFileClosed is asked about the report first. If it reports the file as open,
        // nothing is filed until the user closes it.
        if (!pdfFileLocation.isEmpty() && !Utils.isFileClosed(new File(pdfFileLocation)) ) {
            JOptionPane.showMessageDialog(topFrame, "Please close PDF file before proceeding any further", "Error occurred", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The cast throws ClassCastException if the panel is not hosted in a JDialog.
        topFrame = (javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(PostECGExamPanel.this);
        // A visible glass pane catches mouse input, so the buttons cannot be pressed again while
        // the upload runs; the wait cursor shows that work is under way.
        topFrame.getGlassPane().setVisible(true);
        topFrame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

        /* Background thread */
        Thread uploadFiles = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false unless the chosen branch reports success, so a product or system
                // that no branch handles counts as a failure.
                boolean uploadResult = false;
                
                String pdf = "";
                if (!pdfFileLocation.isEmpty()) {
                    pdf = pdfFileLocation;
                }
                
                // The comment is sent only when the comment box preference is on, matching the
                // field being disabled in buildGui.
                String comment = "";
                if (PreferencesManager.isCommentBoxVisible()) {
                    comment = commentField.getText();
                }
                
                /* Clinical Codes */
                prepareClinicalCodesToFile();
                // Snapshots the checkboxes into clinicalCodesToFile before any branch reads it.
                if (NumedIntegrationTool.isLoggingEnabled) {
                    System.out.println("Clinical codes to file: " + PostECGExamPanel.clinicalCodesToFile.size());
                }

                /* Nothing to file: ask before exiting */
                if (pdf.isEmpty() && !isThereAnyClinicalCodeToFile()) {
                    // With no PDF and no ticked code there is nothing to file. No restores the
                    // glass pane and cursor and returns so the user can change the choices; Yes
                    // cleans up and calls Utils.exit().
                    int okCxl = JOptionPane.showConfirmDialog(topFrame, "No information will be filed in the patient record. Continue?", "Confirm action", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                    if (okCxl != JOptionPane.YES_OPTION) {
                        topFrame.getGlassPane().setVisible(false);
                        topFrame.setCursor(java.awt.Cursor.getDefaultCursor());
                        return;
                    } else {
                        cleanUp();
                        Utils.exit();
                    }
                }


                // This branch takes every system whose constant is at or below
                // Products.CS_EMIS_LV.
                if (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV) {
                    System.out.println("Emis");
                    EmisXMLProcessor xml = new EmisXMLProcessor();

                    String pdfLocation, pdfName;
                    // The EMIS call takes the folder and the file name separately: the folder goes
                    // to fileRecord and the name into the XML. Unknown products fall back to the
                    // working directory and an empty name.
                    switch (NumedIntegrationTool.selectedProductID) {
                        case Products.PR_CARDIOSOFT:
                            pdfLocation = CardioSoft.pdfPath;
                            pdfName = CardioSoft.finalPdfFilename;
                            break;
                        case Products.PR_QRS_UNIVERSAL_ECG:
                        case Products.PR_QRS_BIOLOG:
                            pdfLocation = CardioView.uploadPath;
                            pdfName = CardioView.outputPdfName;
                            break;
                        case Products.PR_TOUCH_ECG:
                            pdfLocation = Utils.getDataExchangePath();
                            pdfName = TouchECG.pdfFilename;
                            break;
                        case Products.PR_SCHILLER:
                            pdfLocation = Utils.getDataExchangePath();
                            pdfName = Schiller.getPdfFilename();
                            break;
                        default:
                            pdfName = "";
                            pdfLocation = System.getProperty("user.dir");
                            break;
                    }

                    // With no PDF the name is blanked, so the generated XML refers to no
                    // attachment.
                    if (pdf.isEmpty()) { //if PDF not present then keep the attachment name empty
                        pdfName = "";
                    }

                    // Builds the filing XML from the ticked codes, the patient, the attachment
                    // name, the comment and the consultation date.
                    String xmlContent = xml.generateECGFileRecordXML(clinicalCodesToFile, currentPatient, pdfName, comment, consultationDate);  
                    try {
                        // The COM calls to EmisAPI need this thread to enter a single-threaded
                        // apartment first. The finally block releases it even when the connect or
                        // filing call throws.
                        ComThread.InitSTA();
                        EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                        if (api.connectToClinicalSystem()) {
                            String result = api.fileRecord(xmlContent, pdfLocation, String.valueOf(currentPatient.getId()));
                            if (NumedIntegrationTool.isLoggingEnabled) {
                                System.out.println("fileRecord Result: " + result);
                                System.out.println("fileRecord Error: " + api.getError());
                                System.out.println("fileRecord Outcome: " + api.getOutcome());
                            }

                            // Only an outcome of exactly "1" counts as success. The result text
                            // and error are printed when logging is on but do not affect
                            // uploadResult.
                            if (api.getOutcome().equals("1")) {
                                uploadResult = true;
                            }
                        } else {
                            // If the connection fails, the user is told and the program exits at
                            // once, before any Docman upload or cleanup.
                            JOptionPane.showMessageDialog(topFrame, "Uploading examination results has failed. Please try again", "Error occurred", JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                    } finally {
                        ComThread.Release();
                    }
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {                   
                    // Vision takes a flag for whether an attachment exists rather than a file
                    // name, plus the VisionAPI.ECG_ATTACHMENT constant.
                    boolean attachmentPresent = !pdf.isEmpty();
                    String xmlContent = VisionXMLProcessor.getECGFilingXml(clinicalCodesToFile, currentPatient.getId(), comment, attachmentPresent, VisionAPI.ECG_ATTACHMENT, consultationDate);

                    // With Vision version 1 the COM apartment is released and re-entered, and vAPI
                    // logs in again before each filing; the apartment is released again
                    // afterwards.
                    if (PreferencesManager.getVisionVersion() == 1) {
                        ComThread.Release();
                        ComThread.InitSTA();
                        /* Must login to Vision Gateway every time */
                        NumedIntegrationTool.vAPI.login();
                    }
                    
                    // The full PDF path, or "" when there is none, is passed along with the XML.
                    uploadResult = NumedIntegrationTool.vAPI.fileRecord(xmlContent, pdf);      
                    
                    if (PreferencesManager.getVisionVersion() == 1) {                  
                        ComThread.Release();
                    }
                    
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                    
                    /* Minimise the main window */
                    NumedIntegrationTool.frame.setState(Frame.ICONIFIED);
                    
                    // Each product has its own GdtBridge sender. Only CardioSoft also passes its
                    // raw output content; an unknown product leaves uploadResult false.
                    switch (NumedIntegrationTool.selectedProductID) {
                        case Products.PR_CARDIOSOFT:
                            uploadResult = GdtBridge.sendCardioSoftResultsToGdt(clinicalCodesToFile, CardioSoft.outputFileContent, comment);
                            break;
                        case Products.PR_QRS_UNIVERSAL_ECG: case Products.PR_QRS_BIOLOG:
                            uploadResult = GdtBridge.sendCardioViewResultsToGdt(clinicalCodesToFile, comment); 
                            break;
                        case Products.PR_TOUCH_ECG: 
                            uploadResult = GdtBridge.sendTouchECGResultsToGdt(clinicalCodesToFile, comment); 
                            break;
                        case Products.PR_SCHILLER: 
                            uploadResult = GdtBridge.sendSchillerCS104ResultsToGdt(clinicalCodesToFile, comment); 
                            break;
                        default:
                            break;
                    }
                } else {
                    // The NHS number is used when present; otherwise the internal patient ID is
                    // used and usingNhsNumber is set to false to say which kind is sent.
                    String patientIdentifier = currentPatient.getNhsNumber();
                    boolean usingNhsNumber = true;

                    if (patientIdentifier == null) {
                        patientIdentifier = currentPatient.getId();
                        usingNhsNumber = false;
                    }

                    uploadResult = 
                        NumedIntegrationTool.TPPAPI_NEW.updatePatient(
                        patientIdentifier, 
                        pdf, 
                        comment, 
                        usingNhsNumber, 
                        false, 
                        consultationDate);

                    // The socket is closed after each update, whether it succeeded or failed.
                    NumedIntegrationTool.TPPAPI_NEW.closeSocket();
                }
                
                /* Construct message box texts */
                String processStatusTitle = "Success";
                String csFilingStatusMsg = "";
                String eodUploadStatusMsg = "";
                int messageDialogType = JOptionPane.PLAIN_MESSAGE;
                
                // The message text and title are built now and shown only after cleanup. The
                // dialog type starts as PLAIN_MESSAGE.
                if (uploadResult) {
                    csFilingStatusMsg = "Uploading examination results to clinical system has been successful.";
                } else {
                    // A non-empty globalError is shown in place of the generic failure text. In
                    // that case the dialog type stays PLAIN_MESSAGE, and only the title marks the
                    // error.
                    if (!NumedIntegrationTool.globalError.isEmpty()) {
                        csFilingStatusMsg = NumedIntegrationTool.globalError;
                    } else {
                        csFilingStatusMsg = "Uploading examination results to clinical system has failed.";
                        messageDialogType = JOptionPane.ERROR_MESSAGE;
                    }
                        
                    processStatusTitle = "Error occurred";
                }

                // A PDF filed on EMIS or Vision goes to Docman too when that is the default.
                if (uploadResult && !pdf.isEmpty() && (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV || NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) && PreferencesManager.isDocmanUploadByDefaultEnabled()) {
                    // Authentication runs before the enabled check. A Docman error is added to the
                    // message but does not turn a successful clinical filing into a failure.
                    Docman.authenticate();
                    try {
                        if (Docman.isDocmanEnabled()) {
                            // Docman gets the PDF path, a fixed title, the consultation date as
                            // yyyy-MM-dd, the patient and the same ticked codes.
                            Docman.sendDocument(pdf, "ECG Test. PDF Report", new SimpleDateFormat("yyyy-MM-dd").format(consultationDate.getTime()), currentPatient, clinicalCodesToFile);
                            csFilingStatusMsg += "\nThe report has been uploaded to Docman.";
                        }
                    } catch (Exception e) {
                        csFilingStatusMsg += "\nUploading the report to Docman has failed: " + e.getMessage();
                    }
                }
                
                /* Clean up, show the outcome and exit */
                cleanUp();
                
                // Cleanup runs before the result is shown. A GDT success goes through
                // Utils.showMessageForXSeconds with 10; every other outcome uses a normal modal
                // dialog.
                if (uploadResult && NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
                    Utils.showMessageForXSeconds(csFilingStatusMsg + eodUploadStatusMsg, processStatusTitle, messageDialogType, 10);
                } else {
                    JOptionPane.showMessageDialog(topFrame, csFilingStatusMsg + eodUploadStatusMsg, processStatusTitle, messageDialogType);
                }

                /* Show XML if dev mode enabled */
                if (PreferencesManager.devModeActive() && NumedIntegrationTool.sentXmls.size() > 0) {
                    // In developer mode, when any XML was recorded in
                    // NumedIntegrationTool.sentXmls, it is shown before exit.
                    Utils.showXMLDialog(topFrame);
                } 

                // Every path that reaches the end calls Utils.exit(), whether filing succeeded or
                // failed.
                Utils.exit();
            }
        });
        // Starting the thread returns control to the event thread, so the glass pane and wait
        // cursor can paint while filing runs.
        uploadFiles.start();
    }                                        

    /**
     * Cancel handler. It refuses while the PDF is open and asks for confirmation; only Yes
     * discards the product's files and exits, and No leaves the panel as it was.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {                                         
        // Same open-file check as Send, but the error dialog here has no parent window.
        if (!pdfFileLocation.isEmpty() && !Utils.isFileClosed(new File(pdfFileLocation)) ) {
            JOptionPane.showMessageDialog(null, "Please close PDF file before proceeding any further", "Error occurred", JOptionPane.ERROR_MESSAGE);
        } else {
            int okCxl = JOptionPane.showConfirmDialog(this, "Are you sure you want to discard those results?", "Confirm action", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (okCxl==JOptionPane.YES_OPTION) {
                cleanUp();
                Utils.exit();
            }
        }
    }                                        

    /**
     * Opens the service information page that the notice next to the logo refers to.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {                                         
        Utils.openWebPage("http://www.ecg-vendor.example/ecgondemand");
    }                                        

    /**
     * Removes the temporary exam files for the selected product. Both Send and Cancel call it
     * before Utils.exit().
     */
    private void cleanUp() {
        switch (NumedIntegrationTool.selectedProductID) {
            case Products.PR_CARDIOSOFT:
                CardioSoft.cleanUp();
                break;
            case Products.PR_QRS_UNIVERSAL_ECG: case Products.PR_QRS_BIOLOG:
                // For the CardioView products, whether OfficeMedic is in use decides which files
                // go: the data exchange folder, or CardioView's own cleanup.
                if (CardioView.isOfficeMedicInUse()) {
                    Utils.cleanUpDataExchangeDirectory();                  
                } else {
                    CardioView.cleanUp();
                }
                break;
            case Products.PR_TOUCH_ECG: case Products.PR_SCHILLER:
                Utils.cleanUpDataExchangeDirectory();
                break; 
            default:
                break;
        }
    }
    
    /**
     * Rebuilds the static list from the current checkbox states, keeping the order of
     * clinicalCodesFieldsSet.
     */
    private void prepareClinicalCodesToFile() {
        // A new list each time, so codes from an earlier Send attempt never carry over.
        clinicalCodesToFile = new ArrayList<>();
        
        for (Object[] clinicalCodeRow : clinicalCodesFieldsSet) {
            JCheckBox fileCheckbox = (JCheckBox) clinicalCodeRow[1];
            // A disabled checkbox, such as a 0.0 height, was forced unticked in prepareReadcodes
            // and so is never filed.
            if (fileCheckbox.isSelected()) {
                clinicalCodesToFile.add((ClinicalCode) clinicalCodeRow[0]);
            }
        }
    }
    
    /**
     * Null-safe, so it can be called before prepareClinicalCodesToFile has ever run.
     */
    private boolean isThereAnyClinicalCodeToFile() {
        return clinicalCodesToFile != null && clinicalCodesToFile.size() > 0; 
    }
    
    /**
     * Widget fields created in initComponents. The fields that buildGui and the handlers read (the
     * labels, commentField, viewPdfButton, jPanel2 and jScrollPane1) must be set before buildGui
     * runs.
     */
    private javax.swing.JTextField commentField;
    private javax.swing.JLabel fileTitle;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    /**
     * jPanel2 is the panel that holds the code rows; buildGui gives it a new layout and places it
     * in jScrollPane1.
     */
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextPane jTextPane1;
    private javax.swing.JLabel patientDoBLabel;
    private javax.swing.JLabel patientNameLabel;
    private javax.swing.JLabel pdfFileLabel;
    private javax.swing.JLabel readcodesTitle;
    private javax.swing.JLabel testDateLabel;
    private javax.swing.JButton viewPdfButton;
}
