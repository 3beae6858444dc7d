/*
 * Builds a Swing settings screen that loads stored preferences into its fields, shows tabs only
 * for the product groups in use, and writes the fields back to PreferencesManager on Save. The
 * constructor must create the components before loading settings or pruning tabs, because both of
 * those steps read fields that initComponents creates. Button handlers open modal helper dialogs,
 * run the updater, browse for install folders or close the hosting JDialog. Choosing another
 * clinical system saves first, then swaps the hosting dialog for the panel that matches the new
 * choice. The panel shares homePanel.settingsOpened, homePanel.settingsDialog and
 * NumedIntegrationTool.activeClinicalSystem with the rest of the program.
 */
package lanrilin.forms;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import numed.updater.Updater;

import lanrilin.DllsManager;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;
import lanrilin.seca.Seca;

public class settingsPanel extends javax.swing.JPanel implements SettingsScreenInterface {

    /**
     * The steps run in a fixed order. initComponents creates and adds every tab, getSettings fills
     * them from preferences, and hideUnusedPanels then removes the tabs that no active product
     * needs.
     */
    public settingsPanel() {
        initComponents();
        getSettings();
        hideUnusedPanels();        
        
        // Marks the screen as open for the shared homePanel state. Only the Cancel and Save
        // handlers set this flag back to false.
        homePanel.settingsOpened = true;        
    }     
    
    /**
     * Method to hide unnecessary panels.
     * Display only active requested products as tabbed panel.
     */
    @Override
    public void hideUnusedPanels() {        
        
        // A null array leaves all three flags false, so the ECG, BP and Spirometry tabs are all
        // removed and only General Settings stays.
        int[] ids = PreferencesManager.getActiveProducts();
        boolean ecg = false, bp = false, spiroMetry = false;

        if (ids != null) {
            // Each id sets at most one flag, because the product checks are tried in the order
            // ECG, spirometry, BP.
            for (int id : ids) {
                if (Products.isEcgProduct(id)) {
                    ecg = true;
                } else if (Products.isSpiroProduct(id)) {
                    spiroMetry = true;
                } else if (Products.isBpProduct(id)) {
                    bp = true;
                }
            }
        }

        // now hide the unused tabs
        if (!ecg) {
            // The ECG tab was already added in initComponents. Here it is either removed or added
            // again under the same title.
            tabsPane.remove(ecgPane);
        }
        else
            tabsPane.addTab("ECG Settings", ecgPane);
        
        // The BP tab follows the same remove-or-add-again pattern as the ECG tab above.
        if (!bp) {
            tabsPane.remove(bpPane);
        }
        else
            tabsPane.addTab("BP Settings", bpPane);
        
        // The Spirometry tab follows the same remove-or-add-again pattern.
        if (!spiroMetry) {
            tabsPane.remove(spiroPane);
        }
        else
            tabsPane.addTab("Spirometry Settings", spiroPane);
        
        // now hide the unused tabs
        tabsPane.remove(docmanPane);
        // Both the Docman and ECG On-Demand tabs are removed whatever products are active, so
        // their panels are built but never shown.
        tabsPane.remove(ecgOnDemandPane);
    }
    
    public void enableDisableEODSettings() {
    }
    
    /**
     * Method to fetch saved settings for different products
     */
    @Override
    public void getSettings() {
        // The GDT ID row is shown only when the active clinical system is the GDT one. For any
        // other system its label and field are hidden, and saveSettings skips them as well.
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
            externalSystemGdtIdField.setText(PreferencesManager.getExternalSystemGdtId());
        } else {
            externalSystemGdtIdField.setVisible(false);
            externalSystemGdtIdLabel.setVisible(false);
        }
        
        jCheckBox1.setSelected(PreferencesManager.isCommentBoxVisible());
        // The stored value is used directly as a combo index: 0 is Never, 1 is Always, 2 is When
        // updated.
        filePatientDetailsSelector.setSelectedIndex(PreferencesManager.getFilePatientDetails());
        enableSeca.setSelected(PreferencesManager.isSecaEnabled());


        // for BP products
        String iemographDir = PreferencesManager.getIEMOGRAPHDirectory();

        // An empty stored path starts a search of the two default install folders for HMS_GDT.exe,
        // trying the x86 Program Files folder first. A non-empty stored path is shown as it is,
        // without checking it.
        if (iemographDir.equals("")) {
            iemographDir = "C:\\Program Files (x86)\\HMS\\";
            // If the executable is in the x86 folder, this path stays in the field and is stored
            // only when saveSettings runs.
            File tmpFile = new File(iemographDir + "HMS_GDT.exe");
            if (!tmpFile.exists()) {
                iemographDir = "C:\\Program Files\\HMS\\";
                tmpFile = new File(iemographDir + "HMS_GDT.exe");
                // Neither default folder holds the executable, so the field stays empty and the
                // PDF export button is disabled.
                if (!tmpFile.exists()) {
                    iemographDir = "";
                    jButton11.setEnabled(false);
                } else {
                    // If the executable is found in the second, non-x86 folder, that path is
                    // stored in preferences right away.
                    PreferencesManager.setIEMOGRAPHDirectory(iemographDir);
                }
                tmpFile = null;
            }
        }
        // Whatever path was found or stored, or an empty string, goes into the field that
        // jButton10 edits and saveSettings reads.
        jTextField1.setText(iemographDir);

        // for spirometry
        String spiroConnectDir = PreferencesManager.getSpiroConnectDirectory();

        // Searches for the SpiroConnect executable the same way as the BP search above. The
        // difference is that no button is disabled when nothing is found.
        if (spiroConnectDir.equals("")) {
            spiroConnectDir = "C:\\Program Files (x86)\\SpiroConnect\\SpiroConnect Data Manager\\";
            File tmpFile = new File(spiroConnectDir + "SpiroConnectPcSoftware.exe");
            if (!tmpFile.exists()) {
                spiroConnectDir = "C:\\Program Files\\SpiroConnect\\SpiroConnect Data Manager\\";
                tmpFile = new File(spiroConnectDir + "SpiroConnectPcSoftware.exe");
                if (!tmpFile.exists()) {
                    // An empty result leaves the field blank. saveSettings skips blank paths, so
                    // no empty path is written back.
                    spiroConnectDir = "";
                } else {
                    PreferencesManager.setSpiroConnectDirectory(spiroConnectDir);
                }
                tmpFile = null;
            }
        }
        // The spirometry path field is filled in the same way as the BP field.
        jTextField4.setText(spiroConnectDir);
        
        // let the ECG form load its settings
        ecgSettingsPanel.initForm();        
    }
    /**
     * jFileChooser1 is set up for folders only and is shared by both Change buttons, so it reopens
     * with the folder it last pointed at unless a handler sets another.
     */
    private JFileChooser jFileChooser1, jFileChooser2;
    private JButton jButton1, jButton10, jButton11, jButton13, jButton2, jButton3, jButton4, jButton5, jButton6;
    private JCheckBox jCheckBox1;
    private JComboBox jComboBox1;
    private JLabel jLabel1, jLabel14, jLabel17, jLabel2, jLabel3;
    private JPanel jPanel1, jPanel3, jPanel4;
    private JTextField jTextField1, jTextField4;
    /**
     * These panes are package-visible. The rest of this class adds and removes them from tabsPane
     * by reference.
     */
    JTabbedPane tabsPane;
    JScrollPane generalPane, ecgPane, bpPane, spiroPane, docmanPane, ecgOnDemandPane;
    private JCheckBox enableSeca;
    private JComboBox filePatientDetailsSelector;
    /**
     * This child panel loads and saves its own ECG fields. This class only calls its initForm and
     * saveSettings methods.
     */
    private EcgSettingsPanel ecgSettingsPanel;
    DocmanSettingsPanel docmanSettingsPanel;
    EcgOnDemandSettingsPanel ecgOnDemandSettingsPanel;
    private JTextField externalSystemGdtIdField;
    private JLabel externalSystemGdtIdLabel;    
    
    /**
     * Creates every component, wires each button to its handler and lays out all six tabs. Tabs
     * that no product needs are removed later by hideUnusedPanels.
     */
    private void initComponents() {
        jFileChooser1 = new JFileChooser();
        jFileChooser2 = new JFileChooser();
        jLabel1 = new JLabel();
        jButton3 = new JButton();
        jButton4 = new JButton();
        jButton6 = new JButton();
        jButton5 = new JButton();
        jButton2 = new JButton();
        jButton1 = new JButton();
        tabsPane = new JTabbedPane();
        generalPane = new JScrollPane();
        jPanel1 = new JPanel();
        jComboBox1 = new JComboBox();
        jLabel14 = new JLabel();
        jLabel2 = new JLabel();
        jCheckBox1 = new JCheckBox();
        filePatientDetailsSelector = new JComboBox();
        enableSeca = new JCheckBox();
        externalSystemGdtIdLabel = new JLabel();
        externalSystemGdtIdField = new JTextField();
        ecgPane = new JScrollPane();

        bpPane = new JScrollPane();
        jPanel3 = new JPanel();
        jLabel3 = new JLabel();
        jTextField1 = new JTextField();
        jButton10 = new JButton();
        jButton11 = new JButton();

        spiroPane = new JScrollPane();
        jPanel4 = new JPanel();
        jLabel17 = new JLabel();
        jTextField4 = new JTextField();
        jButton13 = new JButton();
        ecgOnDemandPane = new JScrollPane();
        docmanPane = new JScrollPane();

        // With the accept-all filter turned off and DIRECTORIES_ONLY set, this chooser returns
        // only folders. The folder handlers then add a trailing backslash to the chosen path.
        jFileChooser1.setAcceptAllFileFilterUsed(false);
        jFileChooser1.setApproveButtonText("Choose");
        jFileChooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        jFileChooser2.setAcceptAllFileFilterUsed(false);
        jFileChooser2.setApproveButtonText("Import");
        jFileChooser2.setApproveButtonToolTipText("");

        // Minimum and preferred size are both 630 by 526. The clinical-system handler itself sizes
        // its replacement dialog to 680 by 520.
        setMinimumSize(new java.awt.Dimension(630, 526));
        setPreferredSize(new java.awt.Dimension(630, 526));

        jLabel1.setFont(new Font("Utsaah", Font.BOLD, 24)); // NOI18N
        jLabel1.setText("Settings");

        // getResource looks the icon up on the classpath. If /res/keys.png is missing, the
        // ImageIcon constructor receives null.
        jButton3.setIcon(new ImageIcon(getClass().getResource("/res/keys.png")));
        jButton3.setText("Add licence");
        jButton3.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton4.setIcon(new ImageIcon(getClass().getResource("/res/systems.png")));
        jButton4.setText("Manage products");
        jButton4.setToolTipText("");
        jButton4.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jButton6.setIcon(new ImageIcon(getClass().getResource("/res/readcodes.png")));
        jButton6.setText("Manage Clinical Codes");
        jButton6.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });

        jButton5.setText("Check for Software Update");
        jButton5.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        jButton2.setText("Cancel");
        jButton2.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton1.setText("Save");
        jButton1.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        
        //general
        generalPane.setBorder(null);

        // Clinical system ids start at 1 and combo indexes start at 0. The list order in
        // Products.CLINICAL_SYSTEMS decides which index stands for which system.
        jComboBox1.setModel(new DefaultComboBoxModel(Products.CLINICAL_SYSTEMS));
        // Converts the 1-based active system id to a 0-based index, so id 3 selects index 2. This
        // runs before the listener below is added, so it does not fire jComboBox1ActionPerformed.
        jComboBox1.setSelectedIndex(NumedIntegrationTool.activeClinicalSystem - 1);
        jComboBox1.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        jLabel14.setText("File Patient Height and Weight");

        jLabel2.setText("Select your clinical system");

        jCheckBox1.setText("Display Comments box");

        // The index of this choice is stored as the file-patient-details preference, and
        // getSettings restores it by index. Reordering these entries changes what stored values
        // mean.
        filePatientDetailsSelector.setModel(
                new DefaultComboBoxModel(new String[]{"Never", "Always", "When updated"}));

        enableSeca.setText("Enable Seca height/weight wireless receiver");
        enableSeca.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                enableSecaActionPerformed(evt);
            }
        });

        externalSystemGdtIdLabel.setText("External System GDT ID");

        // The General tab stacks its controls in a single column: clinical system, height/weight
        // filing, GDT ID, comments box and Seca option.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.
                createSequentialGroup().addContainerGap().
                addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(jLabel2).addComponent(enableSeca).addComponent(jCheckBox1).
                addComponent(externalSystemGdtIdLabel).
                addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).
                addComponent(jComboBox1, GroupLayout.Alignment.LEADING, 0, -1, Short.MAX_VALUE).
                addComponent(externalSystemGdtIdField, GroupLayout.Alignment.LEADING).
                addComponent(jLabel14, GroupLayout.Alignment.LEADING).
                addComponent(filePatientDetailsSelector, GroupLayout.Alignment.LEADING, 0, 168, Short.MAX_VALUE))).
                addContainerGap(364, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.
                createSequentialGroup().addContainerGap().addComponent(jLabel2).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(jLabel14).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(filePatientDetailsSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(externalSystemGdtIdLabel).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(externalSystemGdtIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(jCheckBox1).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(enableSeca).addContainerGap(131, Short.MAX_VALUE)));
        
        // The General panel sits inside a scroll pane with no border, like every other tab.
        generalPane.setViewportView(jPanel1);

        tabsPane.addTab("General Settings", generalPane);


        //ecg
        ecgPane.setBorder(null);
        // This tab is added even when no ECG product is active. hideUnusedPanels removes it later
        // in that case.
        tabsPane.addTab("ECG Settings", ecgPane);
        // The ECG panel is created here but does not load its values until getSettings calls
        // initForm.
        ecgSettingsPanel = new EcgSettingsPanel();
        ecgPane.setViewportView(ecgSettingsPanel);

        bpPane.setBorder(null);

        jLabel3.setText("IEM Mobil-O-Graph executable path");

        jButton10.setText("Change");
        jButton10.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });

        jButton11.setText("Update PDF Export Settings");
        jButton11.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton11ActionPerformed(evt);
            }
        });       

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel3Layout.
                createSequentialGroup().addContainerGap().addGroup(jPanel3Layout.
                createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(jLabel3).addGroup(jPanel3Layout.createSequentialGroup().
                addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE).
                addGap(18, 18, 18).addComponent(jButton10)).addComponent(jButton11)).
                addContainerGap(238, Short.MAX_VALUE)));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel3Layout.
                createSequentialGroup().addContainerGap().addComponent(jLabel3).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addComponent(jButton10)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(jButton11).addContainerGap(263, Short.MAX_VALUE)));

        bpPane.setViewportView(jPanel3);

        // The BP tab holds the IEM Mobil-O-Graph folder row, its Change button and the PDF export
        // button.
        tabsPane.addTab("BP Settings", bpPane);
        
        // spiro
        spiroPane.setBorder(null);

        jLabel17.setText("SpiroConnect executable path");

        jButton13.setText("Change");
        jButton13.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent evt) {
                jButton13ActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.
                createSequentialGroup().addContainerGap().
                addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(jLabel17).addGroup(GroupLayout.Alignment.TRAILING,
                jPanel4Layout.createSequentialGroup().addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE).
                addGap(17, 17, 17).addComponent(jButton13))).addContainerGap(239,
                Short.MAX_VALUE)));
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.
                createSequentialGroup().addContainerGap().addComponent(jLabel17).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addComponent(jButton13)).addContainerGap(297, Short.MAX_VALUE)));

        spiroPane.setViewportView(jPanel4);
        
        // The Spirometry tab holds only the SpiroConnect folder row and its Change button.
        tabsPane.addTab("Spirometry Settings", spiroPane);


        // ecg-on-demand
        ecgOnDemandPane.setBorder(null);
        // This tab and the Docman tab below are always removed again by hideUnusedPanels.
        tabsPane.addTab("ECG On‐Demand®", ecgOnDemandPane);
        ecgOnDemandSettingsPanel = new EcgOnDemandSettingsPanel();
        ecgOnDemandPane.setViewportView(ecgOnDemandSettingsPanel);         
        
        // docman
        docmanPane.setBorder(null);
        tabsPane.addTab("Docman", docmanPane);
        docmanSettingsPanel = new DocmanSettingsPanel();
        docmanPane.setViewportView(docmanSettingsPanel);
        
        // The panel's own layout puts the title at the top, then the tabs, then the
        // licence/products/codes row, then Update, Cancel and Save at the bottom.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.
                createSequentialGroup().addContainerGap().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().
                addComponent(jButton5).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButton2).
                addGap(18, 18, 18).addComponent(jButton1)).addGroup(layout.createSequentialGroup().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(jLabel1).addGroup(layout.createSequentialGroup().
                addComponent(jButton3).addGap(18, 18, 18).addComponent(jButton4).addGap(18, 18, 18).
                addComponent(jButton6))).addGap(0, 0, Short.MAX_VALUE)).
                addComponent(tabsPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)).
                addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(tabsPane).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jButton6).addComponent(jButton4).addComponent(jButton3)).addGap(19, 19, 19).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jButton1).addComponent(jButton2).addComponent(jButton5)).addContainerGap()));
    }

    /**
     * Runs each time the combo fires an action. It asks for the change password when needed, saves
     * the current settings and rebuilds the dialog for the newly chosen system.
     */
    private void jComboBox1ActionPerformed(ActionEvent evt) {

        // Example: choosing index 0 gives system id 1.
        int newSelectedClinicalSystem = jComboBox1.getSelectedIndex() + 1;

        // Choosing the active system again does nothing. This also stops the revert in the else
        // branch below from starting a second prompt, because setting the original index selects
        // the active system again.
        if (newSelectedClinicalSystem == NumedIntegrationTool.activeClinicalSystem) {
            return;
        }

        // ask for password if selected system is not already selected
        boolean clinicalSystemChangeAllowed = false;

        // No password is asked the first time a clinical system is chosen. Every later change
        // needs a password that Utils.isValidCSAPassword accepts.
        if (Utils.isThisFirstClinicalSystemSelection()) {
            clinicalSystemChangeAllowed = true;
        } else {
            // Cancelling the dialog or entering a wrong password leaves the change not allowed, so
            // the combo goes back to the active system.
            PasswordPanel pp = new PasswordPanel();
            int okCxl = JOptionPane.showConfirmDialog(null, pp, "Enter Clinical System Amendment Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (okCxl == JOptionPane.OK_OPTION) {
                // The password characters are copied out of the panel's password field into a
                // String before they are checked.
                String password = new String(pp.pf.getPassword());
                if (Utils.isValidCSAPassword(password)) {
                    clinicalSystemChangeAllowed = true;
                }
            }
        }

        if (clinicalSystemChangeAllowed) {
            // open another settings frame now
            if (jComboBox1.getSelectedIndex() >= 0) {
                // saveSettings persists the newly chosen clinical system and the other fields
                // before the panel is replaced. The new panel then reads the updated preferences
                // when it builds. A refused save keeps the current panel.
                if (!this.saveSettings()) return;

                // Each combo index maps to its own panel class. Indexes 3 and 5 both open a new
                // instance of this class.
                JPanel settingsForm = null;

                switch (jComboBox1.getSelectedIndex()) {
                    case 0:
                        settingsForm = new EmisSettingsPanel();
                        break;
                    case 1:
                        settingsForm = new PcsSettingsPanel();
                        break;
                    case 2:
                        settingsForm = new LvSettingsPanel();
                        break;
                    case 3:
                    case 5:
                        settingsForm = new settingsPanel();
                        break;
                    case 4:
                        settingsForm = new VisionSettingsPanel();
                        break;
                }

                // The new dialog is stored in homePanel.settingsDialog and uses the same modality,
                // size and close behaviour as before.
                homePanel.settingsDialog = new JDialog(NumedIntegrationTool.frame, Dialog.ModalityType.APPLICATION_MODAL);
                homePanel.settingsDialog.add(settingsForm);
                homePanel.settingsDialog.setSize(680, 520);
                homePanel.settingsDialog.setResizable(false);
                homePanel.settingsDialog.setIconImage(NumedIntegrationTool.iconImage);
                homePanel.settingsDialog.setLocationRelativeTo(null);
                homePanel.settingsDialog.addWindowListener(new SettingsCloseListener());
                homePanel.settingsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                homePanel.settingsDialog.setTitle(NumedIntegrationTool.applicationName);
                // The cast needs this panel to be hosted in a JDialog. The old dialog is disposed
                // before the new one is shown.
                JDialog topFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
                topFrame.dispose();
                // The new dialog is application-modal, so this call blocks inside the handler
                // until the new settings dialog is closed.
                homePanel.settingsDialog.setVisible(true);
            }
        } else {
            // reselect the original value
            jComboBox1.setSelectedIndex(NumedIntegrationTool.activeClinicalSystem - 1);
        }
    }
    
       

    /**
     * Starts the folder chooser at the folder typed in the field, or at C:\ when that path does
     * not exist. An empty field also counts as not existing.
     */
    private void jButton10ActionPerformed(ActionEvent evt) {
        File directory = new File(jTextField1.getText());

        if (!directory.exists()) {
            directory = new File("C:\\");
        }

        jFileChooser1.setCurrentDirectory(directory);
        int returnVal = jFileChooser1.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Adds a trailing backslash to the chosen folder, so choosing C:\HMS stores C:\HMS\.
            // getSettings later appends the executable name to this path.
            jTextField1.setText(jFileChooser1.getSelectedFile().getAbsolutePath() + "\\");
        }
    }   

    /**
     * Opens the licence panel in a modal dialog sized by pack(). The call returns only after that
     * dialog is closed.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        JPanel licensePanel1 = new licensePanel();
        JDialog dialog = new JDialog(NumedIntegrationTool.frame, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(licensePanel1);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setIconImage(NumedIntegrationTool.iconImage);
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(NumedIntegrationTool.applicationName);
        // make sure all other windows remain inactive
        dialog.getGlassPane().addMouseListener(new MouseAdapter() {
        });
        dialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
        });
        dialog.getGlassPane().addKeyListener(new KeyAdapter() {
        });

        dialog.setVisible(true);
    }

    /**
     * Opens the products panel in a modal dialog built the same way as the licence dialog. Product
     * changes made there do not rebuild this panel's tabs while it stays open.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {
        JPanel productsPanel1 = new productsPanel();
        JDialog dialog = new JDialog(NumedIntegrationTool.frame, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(productsPanel1);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setIconImage(NumedIntegrationTool.iconImage);
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(NumedIntegrationTool.applicationName);
        dialog.setVisible(true);
    }

    /**
     * Opens the clinical codes panel in a modal dialog with the same setup as the other helper
     * dialogs.
     */
    private void jButton6ActionPerformed(ActionEvent evt) {
        JPanel readcodePanel1 = new readcodePanel();
        JDialog dialog = new JDialog(NumedIntegrationTool.frame, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(readcodePanel1);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setIconImage(NumedIntegrationTool.iconImage);
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(NumedIntegrationTool.applicationName);
        dialog.setVisible(true);
    }

    /**
     * The message is shown only when runUpdate returns false and Updater.noError is still true.
     * Other outcomes show nothing here.
     */
    private void jButton5ActionPerformed(ActionEvent evt) {
        if (!Updater.runUpdate() && Updater.noError) {
            JOptionPane.showMessageDialog(this, "There is no new update available at the moment.", "Manual Update", JOptionPane.PLAIN_MESSAGE);
        }

        // Resets the shared flag after every check, so the next manual check starts with noError
        // set to true.
        Updater.noError = true;
    }   

    /**
     * Closes the hosting dialog without saving anything. Values already typed into the fields are
     * thrown away.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        homePanel.settingsOpened = false;
        JDialog topFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
        topFrame.dispose();
    }

    /**
     * The dialog stays open when saveSettings returns false, for example when the GDT ID is empty,
     * so the user can correct the field.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        if (this.saveSettings()) {
            homePanel.settingsOpened = false;
            JDialog topFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
            topFrame.dispose();
        }
    }    

    /**
     * Asks Utils to update the BP software's PDF export setup and reports the result in a message
     * box.
     */
    private void jButton11ActionPerformed(ActionEvent evt) {
        if (Utils.updateHmsPdfExportConf()) {
            JOptionPane.showMessageDialog(this, "PDF Export from BP software updated successfully", "Success", JOptionPane.PLAIN_MESSAGE);
        } else if (NumedIntegrationTool.globalError != null && !NumedIntegrationTool.globalError.equals("")) {
            JOptionPane.showMessageDialog(this, NumedIntegrationTool.globalError, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Unexpected error occurred", "Critical Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Works like jButton10ActionPerformed, but for the SpiroConnect field. It shares the same
     * jFileChooser1 instance.
     */
    private void jButton13ActionPerformed(ActionEvent evt) {
        File directory = new File(jTextField4.getText());

        if (!directory.exists()) {
            directory = new File("C:\\");
        }

        jFileChooser1.setCurrentDirectory(directory);
        int returnVal = jFileChooser1.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            jTextField4.setText(jFileChooser1.getSelectedFile().getAbsolutePath() + "\\");
        }
    }
    
    /**
     * Only warns when no receiver is found. The box stays ticked, and saveSettings stores its
     * state as it is.
     */
    private void enableSecaActionPerformed(ActionEvent evt) {
        if (enableSeca.isSelected()) {
            if (!Seca.isSecaDeviceAvailable()) {
                JOptionPane.showMessageDialog(this, "No Seca wireless communication receiver found on USB port.\nWireless receiver must be connected to receive height/weight data.",
                        "Seca Device not found", JOptionPane.WARNING_MESSAGE);
            }
        }
    }
    
    /**
     * Save all settings of all the products (even not active)
     * @return true if settings are saved, otherwise false
     */
    @Override
    public boolean saveSettings() {        
        // Save external system GDT ID
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
            // When GDT is active, this check runs before anything else. An empty ID therefore
            // makes the method return false before any preference is written.
            String externalSystemGdtId = externalSystemGdtIdField.getText();
            if (externalSystemGdtId.isEmpty()) {
                JOptionPane.showMessageDialog(null,
                        "No value has been specified for External System GDT ID!\nPlease provide it before you continue.",
                        "Error", JOptionPane.ERROR_MESSAGE);

                return false;
            }
            PreferencesManager.setExternalSystemGdtId(externalSystemGdtId);
        }        
        
        // ECG settings are saved before the clinical system and the General and path fields below.
        ecgSettingsPanel.saveSettings();       

        // Finds the 1-based id of the selected system by walking CLINICAL_SYSTEMS and counting
        // from 1. The third name, for example, gives id 3.
        String systemName = (String) jComboBox1.getSelectedItem();
        int id = 1;
        for (String sysname : Products.CLINICAL_SYSTEMS) {
            if (sysname.equals(systemName)) {
                // System id 2 is refused on Windows Vista. The error is shown, but the method goes
                // on and still returns true.
                if (id == 2 && Utils.ifOSisWinVista()) {
                    JOptionPane.showMessageDialog(this, "Emis PCS is not available for your Operating System", "Incompatible OS", JOptionPane.ERROR_MESSAGE);
                } else if (id != NumedIntegrationTool.activeClinicalSystem) {
                    Boolean success = true;
                    // Id 1 needs no DLL registration. Ids 2 and 3 must register a DLL first, and
                    // ids above 3 keep success set to true.
                    if (id == 1) {
                        success = true;
                    } else if (id <= 3) {
                        success = DllsManager.registerDllForCurrentCSystem(id, false);
                    }

                    // A failed DLL registration leaves the stored active system unchanged. The
                    // later fields are still saved, and the method still returns true.
                    if (success) {
                        // Now change the selected clinical system
                        PreferencesManager.setActiveClinicalSystem(id);

                        // if its a first clinical system selection then create the selection files
                        if (Utils.isThisFirstClinicalSystemSelection()) {
                            // The selection files are created only on the first clinical system
                            // selection. jComboBox1ActionPerformed checks the same condition to
                            // skip the password prompt.
                            Utils.createClinicalSystemSelectionFiles();
                        }
                    }
                }
                // Stops after the matching name, so id keeps the 1-based position of the selected
                // system.
                break;
            }
            id++;
        }


        // The preference can only be toggled, so it is flipped only when the checkbox differs from
        // the stored value.
        if (jCheckBox1.isSelected() != PreferencesManager.isCommentBoxVisible()) {
            PreferencesManager.toogleCommentBox();
        }

        // Stores the combo index directly: 0, 1 or 2.
        PreferencesManager.setFilePatientDetails(filePatientDetailsSelector.getSelectedIndex());
        // Stores the Seca checkbox state directly, whatever warning enableSecaActionPerformed
        // showed earlier.
        PreferencesManager.toggleEnableSeca(enableSeca.isSelected());

        // save BP location
        String directory = jTextField1.getText();
        // A blank field is skipped, so clearing the field keeps the previously stored folder.
        if (!directory.equals("")) {
            // Makes sure the path ends with a backslash, so D:\HMS is stored as D:\HMS\. The
            // non-empty check above keeps length - 1 from going below 0.
            if (!directory.substring(directory.length() - 1).equals("\\")) {
                directory = directory + "\\";
            }
            
            PreferencesManager.setIEMOGRAPHDirectory(directory);
        }
        
        // save SpiroConnect
        directory = jTextField4.getText();
        // The SpiroConnect path gets the same skip-if-blank rule and trailing backslash.
        if (!directory.equals("")) {
            if (!directory.substring(directory.length() - 1).equals("\\")) {
                directory = directory + "\\";
            }
            PreferencesManager.setSpiroConnectDirectory(directory);
        }
        
        // Returns true here in every case except the empty-GDT-ID check, including when the
        // clinical system change was refused.
        return true;
    }    
}
