/*
 * Builds a scrollable editor for the spirometry clinical codes returned by ClinicalCodesManager
 * and saves the edited values through the same manager. buildGui, called from the constructor,
 * splits the code list by fixed index ranges into six titled sections: relaxed blow 0-2, forced
 * blow 3-20, post blow 21-36, supplementary 37-41, COPD 42-51 and asthma 52-57. Each code gets a
 * checkbox, a wrapped term area and two code fields. Every code, shown or not, is recorded in
 * clinicalCodesFieldsSet in index order, so a position in that list equals the code's index, and
 * the save handler relies on this for the COPD rule at fixed positions. Text stays disabled until
 * the amend handler accepts a password, and the static readcodePanel.useSnomedCodes flag decides
 * whether the SNOMED fields or the term, Read and CTV3 fields are shown and saved.
 */
package lanrilin.forms;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.Products;
import lanrilin.Utils;

/**
 *
 * Readcodes panel for spirometry
 *
 */
public class spiroReadCodesPanel extends javax.swing.JPanel {

    /**
     * One entry per clinical code, in code index order: [0] the ClinicalCode, [1] its active
     * checkbox, [2] the term JTextArea, [3] the first code JTextField and [4] the second code
     * JTextField. The save handler casts each slot back by this fixed position, so the element
     * order inside each array must not change.
     */
    private ArrayList<Object[]> clinicalCodesFieldsSet;
    /**
     * Code fields that the amend handler enables after a valid password; each code adds its two
     * fields, except deprecated post blow codes, which are left out.
     */
    private ArrayList<JTextField> allTextFields;
    /**
     * Term areas that the amend handler enables and makes opaque; membership follows the same rule
     * as allTextFields.
     */
    private ArrayList<JTextArea> allTextAreas;
    /**
     * Checkboxes of the COPD codes at indexes 48 to 51, which are set to follow the index 47
     * checkbox whenever that box changes.
     */
    private ArrayList<JCheckBox> copdCheckboxes;
    /**
     * Active state of the COPD code at index 47, taken when the panel is built and again during
     * save; codes 48 to 51 copy it at both points.
     */
    private boolean mrcEnabled;
    /**
     * Forced blow checkbox for index 10, driven by a listener on the post blow checkbox for index
     * 28.
     */
    private JCheckBox dependent28;
    /**
     * Forced blow checkbox for index 17, driven by a listener on the post blow checkbox for index
     * 35.
     */
    private JCheckBox dependent35;

    /**
     * initComponents installs a placeholder layout that buildGui then replaces. The three lists
     * must exist before buildGui runs, because every code row is appended to them; copdCheckboxes
     * is created inside buildGui instead.
     */
    public spiroReadCodesPanel() {
        initComponents();
        allTextFields = new ArrayList<JTextField>();
        allTextAreas = new ArrayList<JTextArea>();
        clinicalCodesFieldsSet = new ArrayList<Object[]>();
        buildGui();       //All gui additions are performed at runtime
    }

    /**
     * Builds all six sections and the outer layout in one pass, reading the code list once. A
     * second call would append another full set of entries to the shared lists and replace this
     * panel's layout again.
     */
    public void buildGui() {
        int i;
        // Changes the Look and Feel default globally, so every JTextArea created afterwards,
        // including the term areas below, uses the text field font and matches the code fields
        // beside it.
        UIManager.getDefaults().put("TextArea.font", UIManager.getFont("TextField.font"));

        // Holds the container panel with all six sections. Horizontal scrolling is turned off just
        // below, so content wider than the viewport is clipped rather than scrolled sideways, and
        // only vertical scrolling is offered.
        JScrollPane jScrollPane1 = new JScrollPane();
        JPanel jPanel1 = new JPanel();

        JPanel relaxedBPanel = new JPanel();
        JLabel jLabel84 = new JLabel();
        JLabel jLabel85 = new JLabel();
        // The fileLabel labels are never given text; each one heads its section's checkbox column,
        // so the header row keeps one cell per column.
        JLabel fileLabel1 = new JLabel();
        JLabel jLabel86 = new JLabel();
        JLabel jLabel87 = new JLabel();

        JPanel forcedBPanel = new JPanel();
        JLabel jLabel24 = new JLabel();
        JLabel fileLabel2 = new JLabel();
        JLabel jLabel81 = new JLabel();
        JLabel jLabel82 = new JLabel();
        JLabel jLabel83 = new JLabel();

        JPanel sCodesPanel = new JPanel();
        JLabel fileLabel4 = new JLabel();
        JLabel jLabel75 = new JLabel();
        JLabel jLabel76 = new JLabel();
        JLabel jLabel77 = new JLabel();
        JLabel jLabel78 = new JLabel();

        JPanel copdCodesPanel = new JPanel();
        JLabel fileLabel5 = new JLabel();
        JLabel jLabel22 = new JLabel();
        JLabel jLabel27 = new JLabel();
        JLabel jLabel45 = new JLabel();
        JLabel jLabel21 = new JLabel();

        JPanel postBlowPanel = new JPanel();
        JLabel fileLabel3 = new JLabel();
        JLabel jLabel108 = new JLabel();
        JLabel jLabel109 = new JLabel();
        JLabel jLabel110 = new JLabel();

        JPanel asthmaCodesPanel = new JPanel();

        JLabel fileLabel6 = new JLabel();
        JLabel jLabel48 = new JLabel();

        JLabel jLabel49 = new JLabel();
        JLabel jLabel56 = new JLabel();
        JLabel jLabel57 = new JLabel();
        JLabel jLabel1 = new JLabel();

        JButton jButton1 = new JButton();
        JButton jButton2 = new JButton();

        // With this policy the view never gets a horizontal bar, which is why the section columns
        // use fixed gaps and capped widths.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        //RELAXED BLOW READCODES***************************************************

        jLabel84.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel84.setText("Relaxed Blow");

        // Font style 1 is Font.BOLD for the column headers, and style 0 is Font.PLAIN for the
        // section titles.
        jLabel85.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel86.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel87.setFont(new java.awt.Font("Tahoma", 1, 11));

        // The header captions follow the static readcodePanel.useSnomedCodes flag. The same flag
        // picks which ClinicalCode fields fill the rows and which fields the save handler writes,
        // so the captions and the contents always describe the same code system.
        if (readcodePanel.useSnomedCodes) {
            jLabel85.setText("Description");
            jLabel86.setText("DescriptionID");
            jLabel87.setText("ConceptID");
        } else {
            jLabel85.setText("Term");
            jLabel86.setText("EMIS/Vision Code");
            jLabel87.setText("TPP Code");
        }

        jLabel86.setToolTipText("");

        GroupLayout relaxedBPanelLayout = new GroupLayout(relaxedBPanel);
        relaxedBPanel.setLayout(relaxedBPanelLayout);

        // Four column groups (checkbox, term, first code, second code) start with their header
        // cell, and the loops add each row's components to them. Passing false makes a group
        // non-resizable, so its width stays at the widest preferred size of its members. In this
        // section that includes the term column, which the other sections leave resizable.
        GroupLayout.ParallelGroup parallel2_1 = relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(fileLabel1);
        GroupLayout.ParallelGroup parallel2_4 = relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel85);
        GroupLayout.ParallelGroup parallel2_2 = relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel86);
        GroupLayout.ParallelGroup parallel2_3 = relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel87);

        // The vertical sequence is: title, a 10 px gap, the header row, then one baseline-aligned
        // row for each placed code, appended by the loop. The closing container gap is added only
        // after the loop, so it ends the sequence.
        GroupLayout.SequentialGroup sequential2 = relaxedBPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel84)
                .addGap(10, 10, 10)
                .addGroup(relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileLabel1)
                .addComponent(jLabel85)
                .addComponent(jLabel86)
                .addComponent(jLabel87)
                );

        // Every loop below reads this list by a fixed index up to 57, so it must hold at least 58
        // codes or get throws IndexOutOfBoundsException.
        ArrayList<ClinicalCode> clinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_SPIROCONNECT);

        //Codes 0-1 are kept for saving but not added to the layout
        //Relaxed Blow
        for (i = 0; i <= 1; i++) {
            // Each code builds the same five-element entry described at the field list; the
            // sections differ only in where, and whether, that entry is placed in the layout.
            ClinicalCode clinicalCode = clinicalCodes.get(i);
            //checkbox
            JCheckBox tempChk = new JCheckBox("", clinicalCode.active);

            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            // The fields start with the term, Read and CTV3 values; the SNOMED branch overrides
            // all three, so each row shows one code system only.
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }
            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);
            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            // A hidden code keeps invisible text components but still joins the lists and the
            // field set, so the amend and save handlers treat it like any other row.
            if (!clinicalCode.display) {
                tempTermField.setVisible(false);
                //Checkbox hidden only in post blow section.
                tempVal.setVisible(false);
                tempValTpp.setVisible(false);
            }

            // Fields start disabled; only the amend handler's valid-password path enables them.
            tempTermField.setEnabled(false);
            allTextAreas.add(tempTermField);
            tempVal.setEnabled(false);
            allTextFields.add(tempVal);
            tempValTpp.setEnabled(false);
            allTextFields.add(tempValTpp);
            // The entry is recorded even though the code is never placed, which keeps list
            // position equal to code index for positions 0 and 1.
            clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

        }

        // A single-pass loop for index 2, the only relaxed blow code that can appear in the panel.
        for (i = 2; i <= 2; i++) {
            ClinicalCode clinicalCode = clinicalCodes.get(i);

            //checkbox
            JCheckBox tempChk = new JCheckBox("", clinicalCode.active);

            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }
            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);

            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            if (!clinicalCode.display) {
                tempTermField.setVisible(false);
                //Checkbox hidden only in post blow section.
                tempVal.setVisible(false);
                tempValTpp.setVisible(false);
            }

            tempTermField.setEnabled(false);
            allTextAreas.add(tempTermField);
            tempVal.setEnabled(false);
            allTextFields.add(tempVal);
            tempValTpp.setEnabled(false);
            allTextFields.add(tempValTpp);
            clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

            // Deprecated codes stay in the field set and are still saved, but get no row. A code
            // with display false is still placed; its invisible text components take no space
            // because GroupLayout honours visibility by default, so only the checkbox shows on
            // that row.
            if (!clinicalCode.isDeprecated) {
                parallel2_1.addComponent(tempChk);
                // The term column has a 180 px minimum and preferred width and an unbounded
                // maximum. The code columns use the default minimum, a 91 px preferred width and
                // an unbounded maximum, though a non-resizable group holds them at the preferred
                // width.
                parallel2_4.addComponent(tempTermField, 180, 180, Short.MAX_VALUE);
                parallel2_2.addComponent(tempVal, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                parallel2_3.addComponent(tempValTpp, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                sequential2.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
                // Each component's height is pinned to its preferred size. A term that wraps onto
                // more lines makes its row taller, while the code fields keep their single-line
                // height and align on the baseline.
                sequential2.addGroup(relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(tempChk)
                        .addComponent(tempTermField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tempVal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tempValTpp, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                );
            }
        }

        // Horizontally, the four columns sit in one sequence with gaps of 13, 27 and 27 px and a
        // flexible right margin of at least 20 px. The title runs in parallel with them, so it
        // starts at the left edge whatever the column widths are.
        relaxedBPanelLayout.setHorizontalGroup(
                relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(relaxedBPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parallel2_1)
                .addGap(13, 13, 13)
                .addGroup(parallel2_4)
                .addGap(27, 27, 27)
                .addGroup(parallel2_2)
                .addGap(27, 27, 27)
                .addGroup(parallel2_3)
                .addContainerGap(20, Short.MAX_VALUE)
                )
                .addGroup(relaxedBPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel84)
                )
        );
        // The vertical sequence is closed only after every row has been appended, so the bottom
        // margin follows the last row.
        sequential2.addContainerGap(20, Short.MAX_VALUE);
        relaxedBPanelLayout.setVerticalGroup(
                relaxedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sequential2)
        );

        //FORCED BLOW READCODES*****************************************************

        jLabel24.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel81.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel82.setFont(new java.awt.Font("Tahoma", 1, 11));

        if (readcodePanel.useSnomedCodes) {
            jLabel24.setText("Description");
            jLabel81.setText("DescriptionID");
            jLabel82.setText("ConceptID");
        } else {
            jLabel24.setText("Term");
            jLabel81.setText("EMIS/Vision Code");
            jLabel82.setText("TPP Code");
        }

        jLabel81.setToolTipText("");

        jLabel83.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel83.setText("Forced Blow");

        GroupLayout forcedBPanelLayout = new GroupLayout(forcedBPanel);
        forcedBPanel.setLayout(forcedBPanelLayout);

        // Unlike the relaxed section, the checkbox and term groups here are resizable; only the
        // two code columns stay fixed at their preferred width.
        GroupLayout.ParallelGroup parallel3_1 = forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(fileLabel2);
        GroupLayout.ParallelGroup parallel3_4 = forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel24);
        GroupLayout.ParallelGroup parallel3_2 = forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel81);
        GroupLayout.ParallelGroup parallel3_3 = forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel82);

        // The vertical sequence has the same shape as in the relaxed section and is extended in
        // the loop below, one row or one gap per non-deprecated code.
        GroupLayout.SequentialGroup sequential3 = forcedBPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel83)
                .addGap(10, 10, 10)
                .addGroup(forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileLabel2)
                .addComponent(jLabel24)
                .addComponent(jLabel81)
                .addComponent(jLabel82)
                );

        // Indexes 3 to 20. Unlike the other sections, a hidden code is left out of the columns
        // entirely and replaced by a fixed vertical gap.
        for (i = 3; i <= 20; i++) {
            ClinicalCode clinicalCode = clinicalCodes.get(i);

            //checkbox
            JCheckBox tempChk = new JCheckBox("", clinicalCode.active);

            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }
            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);

            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            // The entry is recorded before any placement decision, so every index from 3 to 20
            // reaches the save handler, whether deprecated, hidden or shown.
            clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

            // Keeps the checkboxes for indexes 10 and 17 in fields. The post blow loop, which runs
            // after this one, attaches listeners that set these boxes.
            if (i == 10) {
                dependent28 = tempChk;
            } else if (i == 17) {
                dependent35 = tempChk;
            }

            tempTermField.setEnabled(false);
            allTextAreas.add(tempTermField);
            tempVal.setEnabled(false);
            allTextFields.add(tempVal);
            tempValTpp.setEnabled(false);
            allTextFields.add(tempValTpp);

            // Deprecated codes get neither a row nor a gap, but their fields are still enabled by
            // the amend handler.
            if (!clinicalCode.isDeprecated) {
                // A hidden code's components are never added to the layout, so they are not placed
                // in the panel at all, and no setVisible call is needed for them.
                if (clinicalCode.display) {
                    parallel3_1.addComponent(tempChk);
                    parallel3_4.addComponent(tempTermField, 180, 180, Short.MAX_VALUE);
                    parallel3_2.addComponent(tempVal, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                    parallel3_3.addComponent(tempValTpp, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                }

                // Each non-deprecated code first adds the unrelated-spacing gap; a hidden code
                // then adds a fixed 33 px gap instead of a row. For example, a hidden code between
                // two shown ones leaves a blank of the unrelated gap plus 33 px where its row
                // would be.
                sequential3.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
                if (!clinicalCode.display) {
                    sequential3.addGap(33, 33, 33);
                } else {
                    sequential3.addGroup(forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(tempChk)
                            .addComponent(tempTermField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                            .addComponent(tempVal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                            .addComponent(tempValTpp, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    );
                }
            }
        }

        // The column gaps (13, 27 and 27 px) and the margins match the relaxed section.
        forcedBPanelLayout.setHorizontalGroup(
                forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(forcedBPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parallel3_1)
                .addGap(13, 13, 13)
                .addGroup(parallel3_4)
                .addGap(27, 27, 27)
                .addGroup(parallel3_2)
                .addGap(27, 27, 27)
                .addGroup(parallel3_3)
                .addContainerGap(20, Short.MAX_VALUE)
                )
                .addGroup(forcedBPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel83)
                )
        );
        sequential3.addContainerGap(20, Short.MAX_VALUE);
        forcedBPanelLayout.setVerticalGroup(
                forcedBPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sequential3)
        );

        //POST BLOW READCODES*****************************************************
        JLabel jLabel107 = new JLabel();
        jLabel107.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel108.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel109.setFont(new java.awt.Font("Tahoma", 1, 11));

        if (readcodePanel.useSnomedCodes) {
            jLabel107.setText("Description");
            jLabel108.setText("DescriptionID");
            jLabel109.setText("ConceptID");
        } else {
            jLabel107.setText("Term");
            jLabel108.setText("EMIS/Vision Code");
            jLabel109.setText("TPP Code");
        }

        jLabel108.setToolTipText("");

        jLabel110.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel110.setText("Post Blow");

        GroupLayout postBlowPanelLayout = new GroupLayout(postBlowPanel);
        postBlowPanel.setLayout(postBlowPanelLayout);

        GroupLayout.ParallelGroup parallel6_1 = postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(fileLabel3);
        GroupLayout.ParallelGroup parallel6_4 = postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel107);
        GroupLayout.ParallelGroup parallel6_2 = postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel108);
        GroupLayout.ParallelGroup parallel6_3 = postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel109);

        GroupLayout.SequentialGroup sequential6 = postBlowPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel110)
                .addGap(10, 10, 10)
                .addGroup(postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileLabel3)
                .addComponent(jLabel107)
                .addComponent(jLabel108)
                .addComponent(jLabel109)
                );
        // Height of the blank left for a hidden post blow code: 35 px for indexes 21 to 23 and 32
        // px from index 24 on. Once lowered to 32, it is never raised again in this loop.
        int basicGap = 35;
        // Indexes 21 to 36. Here, unlike in other sections, a deprecated code is left out of the
        // lists that the amend handler enables, and a hidden code hides its checkbox as well.
        for (i = 21; i <= 36; i++) {
            ClinicalCode clinicalCode = clinicalCodes.get(i);

            //checkbox
            JCheckBox tempChk = new JCheckBox("", clinicalCode.active);

            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }

            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);
            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            // A deprecated code is recorded for saving only. It gets no row and no gap, is not
            // enabled by the amend handler, and gets no mirroring listener, even at index 28 or
            // 35.
            if (clinicalCode.isDeprecated) {
                clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});
            } else {
                // A hidden code gets a fixed blank instead of a row, with no unrelated-spacing gap
                // before it. For example, a hidden code at index 22 leaves 35 px and one at index
                // 30 leaves 32 px.
                if (!clinicalCode.display) {
                    tempTermField.setVisible(false);
                    tempChk.setVisible(false);
                    tempVal.setVisible(false);
                    tempValTpp.setVisible(false);
                    // The threshold is checked before the gap is added, so index 24 already gets
                    // 32 px.
                    if (i > 23) {
                        basicGap = 32;
                    }
                    sequential6.addGap(basicGap, basicGap, basicGap);
                } else {
                    parallel6_1.addComponent(tempChk);
                    parallel6_4.addComponent(tempTermField, 180, 180, Short.MAX_VALUE);
                    parallel6_2.addComponent(tempVal, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                    parallel6_3.addComponent(tempValTpp, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                    sequential6.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
                    sequential6.addGroup(postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(tempChk)
                            .addComponent(tempTermField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                            .addComponent(tempVal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                            .addComponent(tempValTpp, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    );
                }

                // A hidden but non-deprecated code still joins the enabled lists, so a valid
                // password also enables fields that are not on screen.
                tempTermField.setEnabled(false);
                allTextAreas.add(tempTermField);
                tempVal.setEnabled(false);
                allTextFields.add(tempVal);
                tempValTpp.setEnabled(false);
                allTextFields.add(tempValTpp);
                clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

                // the matching forced blow checkbox follows this one
                if (i == 28) {
                    // Copies this checkbox's state onto the forced blow checkbox for index 10:
                    // selecting or clearing it here sets that box the same way. The link runs one
                    // way only, so toggling the forced blow box leaves this one alone. When the
                    // panel is built, the two boxes take their own stored active flags and are not
                    // aligned; only a later change here copies the state across.
                    tempChk.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            AbstractButton abstractButton = (AbstractButton) e.getSource();
                            ButtonModel buttonModel = abstractButton.getModel();
                            if (buttonModel.isSelected()) {
                                dependent28.setSelected(true);
                            } else {
                                dependent28.setSelected(false);
                            }
                        }
                    });
                } else if (i == 35) {
                    // Works the same one-way way as the mirror for index 28, but copies the state
                    // of index 35 onto the forced blow checkbox for index 17.
                    tempChk.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            AbstractButton abstractButton = (AbstractButton) e.getSource();
                            ButtonModel buttonModel = abstractButton.getModel();
                            if (buttonModel.isSelected()) {
                                dependent35.setSelected(true);
                            } else {
                                dependent35.setSelected(false);
                            }
                        }
                    });
                }
            }

        }

        postBlowPanelLayout.setHorizontalGroup(
                postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(postBlowPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parallel6_1)
                .addGap(13, 13, 13)
                .addGroup(parallel6_4)
                .addGap(27, 27, 27)
                .addGroup(parallel6_2)
                .addGap(27, 27, 27)
                .addGroup(parallel6_3)
                .addContainerGap(20, Short.MAX_VALUE)
                )
                .addGroup(postBlowPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel110)
                )
        );
        sequential6.addContainerGap(20, Short.MAX_VALUE);
        postBlowPanelLayout.setVerticalGroup(
                postBlowPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sequential6)
        );

        //SUPPLEMENTARY CODES****************************************************
        jLabel75.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel76.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel77.setFont(new java.awt.Font("Tahoma", 1, 11));
        if (readcodePanel.useSnomedCodes) {
            jLabel75.setText("Description");
            jLabel76.setText("DescriptionID");
            jLabel77.setText("ConceptID");
        } else {
            jLabel75.setText("Term");
            jLabel76.setText("EMIS/Vision Code");
            jLabel77.setText("TPP Code");
        }

        jLabel76.setToolTipText("");

        jLabel78.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel78.setText("Supplementary Codes");

        GroupLayout sCodesPanelLayout = new GroupLayout(sCodesPanel);
        sCodesPanel.setLayout(sCodesPanelLayout);

        GroupLayout.ParallelGroup parallel4_1 = sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(fileLabel4);
        GroupLayout.ParallelGroup parallel4_4 = sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel75);
        GroupLayout.ParallelGroup parallel4_2 = sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel76);
        GroupLayout.ParallelGroup parallel4_3 = sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel77);

        GroupLayout.SequentialGroup sequential4 = sCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel78)
                .addGap(10, 10, 10)
                .addGroup(sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileLabel4)
                .addComponent(jLabel75)
                .addComponent(jLabel76)
                .addComponent(jLabel77)
                );

        // Indexes 37 to 41, handled like the relaxed blow row: every code is recorded and made
        // editable, deprecated codes get no row, and a hidden code keeps its checkbox on screen.
        for (i = 37; i <= 41; i++) {

            ClinicalCode clinicalCode = clinicalCodes.get(i);
            //checkbox
            JCheckBox tempChk = new JCheckBox("", clinicalCode.active);
            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }
            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);
            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            if (!clinicalCode.display) {
                tempTermField.setVisible(false);
                //Checkbox hidden only in post blow section.
                tempVal.setVisible(false);
                tempValTpp.setVisible(false);
            }

            tempTermField.setEnabled(false);
            allTextAreas.add(tempTermField);
            tempVal.setEnabled(false);
            allTextFields.add(tempVal);
            tempValTpp.setEnabled(false);
            allTextFields.add(tempValTpp);
            clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

            // Placement matches the relaxed section: baseline rows whose term column is 180 px
            // wide, and nothing for deprecated codes.
            if (!clinicalCode.isDeprecated) {
                parallel4_1.addComponent(tempChk);
                parallel4_4.addComponent(tempTermField, 180, 180, Short.MAX_VALUE);
                parallel4_2.addComponent(tempVal, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                parallel4_3.addComponent(tempValTpp, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
                sequential4.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
                sequential4.addGroup(sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(tempChk)
                        .addComponent(tempTermField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tempVal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tempValTpp, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                );
            }
        }

        sCodesPanelLayout.setHorizontalGroup(
                sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parallel4_1)
                .addGap(13, 13, 13)
                .addGroup(parallel4_4)
                .addGap(27, 27, 27)
                .addGroup(parallel4_2)
                .addGap(27, 27, 27)
                .addGroup(parallel4_3)
                .addContainerGap(20, Short.MAX_VALUE)
                )
                .addGroup(sCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel78)
                )
        );
        sequential4.addContainerGap(20, Short.MAX_VALUE);
        sCodesPanelLayout.setVerticalGroup(
                sCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sequential4)
        );

        //COPD CODES**************************************************************
        jLabel22.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel27.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel45.setFont(new java.awt.Font("Tahoma", 1, 11));
        if (readcodePanel.useSnomedCodes) {
            jLabel22.setText("Description");
            jLabel27.setText("DescriptionID");
            jLabel45.setText("ConceptID");
        } else {
            jLabel22.setText("Term");
            jLabel27.setText("EMIS/Vision Code");
            jLabel45.setText("TPP Code");
        }

        jLabel27.setToolTipText("");

        jLabel21.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel21.setText("COPD Codes");

        GroupLayout copdCodesPanelLayout = new GroupLayout(copdCodesPanel);
        copdCodesPanel.setLayout(copdCodesPanelLayout);

        GroupLayout.ParallelGroup parallel5_1 = copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(fileLabel5);
        GroupLayout.ParallelGroup parallel5_4 = copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel22);
        GroupLayout.ParallelGroup parallel5_2 = copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel27);
        GroupLayout.ParallelGroup parallel5_3 = copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel45);

        GroupLayout.SequentialGroup sequential5 = copdCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel21)
                .addGap(10, 10, 10)
                .addGroup(copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileLabel5)
                .addComponent(jLabel22)
                .addComponent(jLabel27)
                .addComponent(jLabel45)
                );
        // Created here, before the loop that fills it and before any change to the index 47
        // checkbox can fire its listener.
        copdCheckboxes = new ArrayList<JCheckBox>();

        // Indexes 42 to 51. Every code here gets a row; the deprecated flag is ignored, and
        // display false only hides the text components, not the checkbox.
        for (i = 42; i <= 51; i++) {
            ClinicalCode clinicalCode = clinicalCodes.get(i);
            // Index 47 sets mrcEnabled from its own active flag, and indexes 48 to 51 ignore their
            // stored flags and start with index 47's state. This depends on the loop reaching 47
            // before 48. For example, if code 47 is active and code 49 is stored inactive, the
            // checkbox for 49 starts selected.
            boolean active = clinicalCode.active;
            if (i == 47) {
                mrcEnabled = active;
            } else if (i > 47) {
                active = mrcEnabled;
            }
            //checkbox
            JCheckBox tempChk = new JCheckBox("", active);
            if (i == 47) {
                // Pushes this checkbox's new state onto every box in copdCheckboxes (indexes 48 to
                // 51), whichever way it changed. Those boxes can still be toggled on their own
                // afterwards, but the save handler overrides them with index 47's state.
                tempChk.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        AbstractButton abstractButton = (AbstractButton) e.getSource();
                        ButtonModel buttonModel = abstractButton.getModel();
                        boolean selected = false;
                        if (buttonModel.isSelected()) {
                            selected = true;
                        }
                        //set all other checks to match this value
                        for (JCheckBox cb : copdCheckboxes) {
                            cb.setSelected(selected);
                        }
                    }
                });
            }

            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }
            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);
            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            if (!clinicalCode.display) {
                tempTermField.setVisible(false);
                //Checkbox hidden only in post blow section.
                tempVal.setVisible(false);
                tempValTpp.setVisible(false);
            }

            // Only indexes 48 to 51 are collected, so the index 47 listener never sets its own
            // checkbox.
            if (i > 47) {
                copdCheckboxes.add(tempChk);
            }

            tempTermField.setEnabled(false);
            allTextAreas.add(tempTermField);
            tempVal.setEnabled(false);
            allTextFields.add(tempVal);
            tempValTpp.setEnabled(false);
            allTextFields.add(tempValTpp);
            clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

            parallel5_1.addComponent(tempChk);
            parallel5_4.addComponent(tempTermField, 180, 180, Short.MAX_VALUE);
            parallel5_2.addComponent(tempVal, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
            parallel5_3.addComponent(tempValTpp, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
            sequential5.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
            sequential5.addGroup(copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tempChk)
                    .addComponent(tempTermField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tempVal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tempValTpp, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
            );
        }

        copdCodesPanelLayout.setHorizontalGroup(
                copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(copdCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parallel5_1)
                .addGap(13, 13, 13)
                .addGroup(parallel5_4)
                .addGap(27, 27, 27)
                .addGroup(parallel5_2)
                .addGap(27, 27, 27)
                .addGroup(parallel5_3)
                .addContainerGap(20, Short.MAX_VALUE)
                )
                .addGroup(copdCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel21)
                )
        );
        sequential5.addContainerGap(20, Short.MAX_VALUE);
        copdCodesPanelLayout.setVerticalGroup(
                copdCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sequential5)
        );

        //ASTHMA CODES************************************************************
        jLabel48.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel48.setText("Asthma Codes");

        jLabel49.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel56.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel57.setFont(new java.awt.Font("Tahoma", 1, 11));

        if (readcodePanel.useSnomedCodes) {
            jLabel49.setText("Description");
            jLabel56.setText("DescriptionID");
            jLabel57.setText("ConceptID");
        } else {
            jLabel49.setText("Term");
            jLabel56.setText("EMIS/Vision Code");
            jLabel57.setText("TPP Code");
        }

        jLabel56.setToolTipText("");

        GroupLayout asthmaCodesPanelLayout = new GroupLayout(asthmaCodesPanel);
        asthmaCodesPanel.setLayout(asthmaCodesPanelLayout);

        GroupLayout.ParallelGroup parallel7_1 = asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(fileLabel6);
        GroupLayout.ParallelGroup parallel7_4 = asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel49);
        GroupLayout.ParallelGroup parallel7_2 = asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel56);
        GroupLayout.ParallelGroup parallel7_3 = asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel57);

        GroupLayout.SequentialGroup sequential7 = asthmaCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel48)
                .addGap(10, 10, 10)
                .addGroup(asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileLabel6)
                .addComponent(jLabel49)
                .addComponent(jLabel56)
                .addComponent(jLabel57)
                );

        // Indexes 52 to 57. As in the COPD section, every code gets a row whatever its deprecated
        // flag, and display false only hides the text components.
        for (i = 52; i <= 57; i++) {
            ClinicalCode clinicalCode = clinicalCodes.get(i);
            //checkbox
            JCheckBox tempChk = new JCheckBox("", clinicalCode.active);
            //get text description
            String clinicalCodeDescription = clinicalCode.term;
            String clinicalCodeValue = clinicalCode.read2Code;
            String clinicalCodeValue2 = clinicalCode.ctv3Code;
            if (readcodePanel.useSnomedCodes) {
                clinicalCodeDescription = clinicalCode.snomedDescriptionText;
                clinicalCodeValue = clinicalCode.snomedDescriptionID;
                clinicalCodeValue2 = clinicalCode.snomedConceptID;
            }
            //term field
            JTextArea tempTermField = generateTextArea(clinicalCodeDescription);
            //Value field
            JTextField tempVal = new JTextField(clinicalCodeValue);
            //Second Value field
            JTextField tempValTpp = new JTextField(clinicalCodeValue2);

            if (!clinicalCode.display) {
                tempTermField.setVisible(false);
                //Checkbox hidden only in post blow section.
                tempVal.setVisible(false);
                tempValTpp.setVisible(false);
            }

            tempTermField.setEnabled(false);
            allTextAreas.add(tempTermField);
            tempVal.setEnabled(false);
            allTextFields.add(tempVal);
            tempValTpp.setEnabled(false);
            allTextFields.add(tempValTpp);
            clinicalCodesFieldsSet.add(new Object[]{clinicalCode, tempChk, tempTermField, tempVal, tempValTpp});

            // The asthma section uses the same column sizes as the other sections; the container
            // sizes it only at its preferred size.
            parallel7_1.addComponent(tempChk);
            parallel7_4.addComponent(tempTermField, 180, 180, Short.MAX_VALUE);
            parallel7_2.addComponent(tempVal, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
            parallel7_3.addComponent(tempValTpp, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE);
            sequential7.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
            sequential7.addGroup(asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tempChk)
                    .addComponent(tempTermField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tempVal, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tempValTpp, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
            );
        }

        asthmaCodesPanelLayout.setHorizontalGroup(
                asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(asthmaCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parallel7_1)
                .addGap(13, 13, 13)
                .addGroup(parallel7_4)
                .addGap(27, 27, 27)
                .addGroup(parallel7_2)
                .addGap(27, 27, 27)
                .addGroup(parallel7_3)
                .addContainerGap(20, Short.MAX_VALUE)
                )
                .addGroup(asthmaCodesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel48)
                )
        );
        sequential7.addContainerGap(20, Short.MAX_VALUE);
        asthmaCodesPanelLayout.setVerticalGroup(
                asthmaCodesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(sequential7)
        );

        //************************************************************************
        //CONTAINER PANEL
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        // Two columns. Relaxed, forced, supplementary and COPD share the left column, whose
        // non-resizable group gives all four the same width. Post blow, followed by a fixed 332 px
        // gap, and asthma share the right column.
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(copdCodesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(relaxedBPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(forcedBPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(sCodesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(postBlowPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(332, 332, 332))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(asthmaCodesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                )
                )
        );
        // Vertically, relaxed blow is at the top, forced blow above supplementary sits beside post
        // blow, and COPD sits beside asthma. The sequence is trailing-aligned with a flexible top
        // gap starting at 0 px, so any spare height goes above the sections.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(0, 12, Short.MAX_VALUE)
                .addComponent(relaxedBPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(forcedBPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(sCodesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .addComponent(postBlowPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(copdCodesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(asthmaCodesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .addGap(16, 16, 16)
                )
        );

        // Only the container goes into the scroll pane. The title and buttons are laid out outside
        // it, so they stay in view while the sections scroll.
        jScrollPane1.setViewportView(jPanel1);
        //************************************************************************


        //Further components
        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 24));
        jLabel1.setText("Spirometry Clinical Codes");

        jButton1.setText("Amend Codes");
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Save");
        jButton2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Replaces the placeholder layout from initComponents. The title is on top, then the
        // scroll pane with a preferred size of 935 by 369 px that grows with the panel, then Amend
        // on the left with Save pushed to the right by a flexible gap.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addGap(0, 0, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                .addComponent(jButton1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton2))
                )
                .addContainerGap())
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 935, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jButton1)
                .addComponent(jButton2))
                .addContainerGap())
        );

    }

    /**
     * Asks for the administration password in a modal OK/Cancel dialog built around a
     * PasswordPanel. Only OK followed by a password that Utils.isValidCSAPassword accepts enables
     * the text. Cancelling, closing the dialog or a rejected password changes nothing and shows no
     * message. Checkboxes are unaffected, since they are never disabled.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        PasswordPanel pp = new PasswordPanel();
        pp.jTextPane1.setText("Code amendment is password protected. Please contact Example Technical Support on 01632 960000 for assistance.");
        int okCxl = JOptionPane.showConfirmDialog(null, pp, "Enter Administration Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (okCxl == JOptionPane.OK_OPTION) {
            String password = new String(pp.pf.getPassword());
            if (Utils.isValidCSAPassword(password)) {
                // Enables only the components registered while the panel was built, which includes
                // the fields of hidden codes and leaves out deprecated post blow codes.
                for (JTextField textField : allTextFields) {
                    textField.setEnabled(true);
                }
                for (JTextArea textArea : allTextAreas) {
                    textArea.setEnabled(true);
                    // Making the areas opaque restores the normal editable background that
                    // generateTextArea turned off.
                    textArea.setOpaque(true);
                }
            }
        }
    }

    /**
     * Writes each row's checkbox state and text back into its ClinicalCode, passes the whole list
     * in index order to ClinicalCodesManager.saveClinicalCodes, prints the row count to standard
     * output and closes the enclosing window. Text is read from disabled fields too, so saving
     * without amending writes back the values shown when the panel was built, with the term
     * trimmed.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {

        //Create an ArrayList of clinical codes
        System.out.println("No of clinical codes: " + clinicalCodesFieldsSet.size());

        ArrayList<ClinicalCode> clinicalCodes = new ArrayList<ClinicalCode>();

        // Position x equals the code index, because buildGui records every code from 0 to 57 in
        // order; the checks at 47 and at 48 to 51 depend on that.
        for (int x = 0; x < clinicalCodesFieldsSet.size(); x++) {
            Object[] clinicalCodeSet = clinicalCodesFieldsSet.get(x);
            JCheckBox tempCheckBox = (JCheckBox) clinicalCodeSet[1];
            boolean active = tempCheckBox.isSelected();
            // Applies the COPD rule again: index 47's checkbox decides the state of 48 to 51,
            // whatever their own boxes show. For example, with 47 cleared and 50 ticked, code 50
            // is saved as inactive.
            if (x == 47) {
                mrcEnabled = active;
            } else if (x > 47 && x <= 51) {
                active = mrcEnabled;
            }
            ClinicalCode tempClinicalCode = (ClinicalCode) clinicalCodeSet[0];
            // Updates the ClinicalCode object that was stored when the panel was built, in place,
            // rather than creating a new one.
            tempClinicalCode.active = active;
            // Only the fields of the code system in use are overwritten; the other system's values
            // on the object are left as they were loaded.
            if (readcodePanel.useSnomedCodes) {

                // The description is trimmed, but the two code fields are saved exactly as typed,
                // including any surrounding spaces.
                tempClinicalCode.snomedDescriptionText = ((JTextArea) clinicalCodeSet[2]).getText().trim();
                tempClinicalCode.snomedDescriptionID = ((JTextField) clinicalCodeSet[3]).getText();
                tempClinicalCode.snomedConceptID = ((JTextField) clinicalCodeSet[4]).getText();
            } else {
                tempClinicalCode.term = ((JTextArea) clinicalCodeSet[2]).getText().trim();
                tempClinicalCode.read2Code = ((JTextField) clinicalCodeSet[3]).getText();
                tempClinicalCode.ctv3Code = ((JTextField) clinicalCodeSet[4]).getText();
            }
            clinicalCodes.add(tempClinicalCode);
        }

        ClinicalCodesManager.saveClinicalCodes(Products.PR_SPIROCONNECT, clinicalCodes);

        // The window ancestor is cast to JDialog, so the panel must be shown inside a JDialog; in
        // any other window the cast throws ClassCastException after the codes are saved but before
        // dispose.
        JDialog topFrame = (JDialog) SwingUtilities.getWindowAncestor(spiroReadCodesPanel.this);
        topFrame.dispose();
    }

    /**
     * Creates a term area styled to match the code fields: word-wrapped, using a new JTextField's
     * border, and transparent until the amend handler makes it opaque.
     */
    private JTextArea generateTextArea(String content) {
        JTextArea textArea = new JTextArea(content);
        textArea.setLineWrap(true);
        // With this document property set, the PlainDocument behind a JTextArea turns inserted
        // line breaks into spaces, so typed or pasted text cannot split a term over several lines;
        // wrapping happens only visually.
        textArea.getDocument().putProperty("filterNewlines", Boolean.TRUE);
        textArea.setBorder(new JTextField().getBorder());
        // Transparent while disabled, so a read-only term shows the panel background; the amend
        // handler sets it opaque again.
        textArea.setOpaque(false);
        textArea.setWrapStyleWord(true);

        return textArea;
    }

    /**
     * Gives the panel a placeholder GroupLayout with a preferred size of 960 by 474 px. buildGui
     * installs a new layout on this panel straight afterwards, so these sizes do not last beyond
     * construction.
     */
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 960, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 474, Short.MAX_VALUE)
        );
    }
}
