/*
 * Swing panel that shows the licensed measurement products as four module buttons (ECG, BP,
 * spirometry, height/weight) and launches the product the user picks. init fills four
 * product-id-to-flag maps from the active product list and the license checks, then enables each
 * module button or greys it out. Each module handler either lists its enabled products as radio
 * buttons behind a Start button or, when only one is enabled, starts that product at once. Both
 * routes store the id in NumedIntegrationTool.selectedProductID and call startSelectedProduct. For
 * CS_GDT, startSelectedProduct checks the product on the Swing thread and hands over to
 * patientPanel_2. For other systems, startProcess loads the patient on a worker thread and opens a
 * modal dialog.
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import numed.licensing.Licensing;

import lanrilin.CardioSoft;
import lanrilin.CardioView;
import lanrilin.EmisAPI;
import lanrilin.GdtBridge;
import lanrilin.IEMOGraph;
import lanrilin.NddEasyOneConnect;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.ProcessExecutor;
import lanrilin.Products;
import lanrilin.Schiller;
import lanrilin.SpiroConnect;
import lanrilin.TouchECG;
import lanrilin.Utils;
import lanrilin.VisionAPI;
import lanrilin.ecgondemand.ECGOnDemand;
import lanrilin.exceptions.CardioViewException;
import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.exceptions.TouchECGException;
import lanrilin.xml.Patient;

/**
 * The instance state is written by init and then read by the module handlers on the Swing thread
 * and by the startProcess worker thread. The product maps only ever receive true inside init, so
 * every later click on a module button sees the same fixed set of enabled products for the life of
 * the panel.
 */
public class availableProductsPanel extends javax.swing.JPanel {

    /**
     * Holds the patient passed at construction. The startProcess worker may replace it with the
     * patient read from the clinical system. If it is still null when the worker reaches the end,
     * no patient form is opened.
     */
    Patient currentPatient;
    /**
     * startSelectedProduct calls startExamProcess on this panel at the end of the CS_GDT route.
     * The one-argument constructor leaves it null, so the CS_GDT route needs a panel built with
     * the two-argument constructor.
     */
    patientPanel patientPanel_2;
    java.util.ArrayList<javax.swing.JRadioButton> radioButtons;
    /**
     * This is reassigned from the window ancestor each time a product starts. The cast requires
     * this panel to sit inside a JDialog; any other ancestor window makes the cast throw
     * ClassCastException.
     */
    javax.swing.JDialog thisFrame;
    /**
     * The worker thread creates a new one on every start. It is used for the CS_SYSTMONE API setup
     * in several product cases and for runMACLink in the MAC PDF case.
     */
    ProcessExecutor exec;
    /**
     * Maps each ECG product id to a flag that is true only when the id is in the active product
     * list and passed the license check. ecgButtonActionPerformed turns each true entry into a
     * radio button. The keys are fixed by init.
     */
    HashMap<Integer, Boolean> ecgProducts;
    /**
     * Maps the single BP product id to its enabled flag. It is filled by init and read by
     * bpButtonActionPerformed.
     */
    HashMap<Integer, Boolean> bpProducts;
    /**
     * Maps the two spirometry product ids to their enabled flags. It is filled by init and read by
     * spiroButtonActionPerformed.
     */
    HashMap<Integer, Boolean> spiroProducts;
    /**
     * Maps the single height/weight product id to its enabled flag. It is filled by init only when
     * the seca preference is on, and read by secaButtonActionPerformed.
     */
    HashMap<Integer, Boolean> heightWeightProducts;
    /**
     * Becomes true once any ECG entry is set to true. It decides whether init enables the ECG
     * button or greys it out and attaches the info link. The other three module flags below work
     * the same way.
     */
    boolean ecgEnabled = false;
    boolean bpEnabled = false;
    boolean spiroEnabled = false;
    boolean heightWeightEnabled = false;
    /**
     * Records which module list is on screen: 0 before any click, then 1 for ECG, 2 for BP, 3 for
     * spirometry and 4 for height/weight, as set by the handlers. A second click on the module
     * already shown is turned into a Start click instead of rebuilding the list.
     */
    int previouslySelectedNode = 0;

    /**
     * Creates new form availableProductsPanel
     */
    public availableProductsPanel(Patient patient) {
        this.init(patient, null);
    }

    /**
     * Builds the panel with the patientPanel that the CS_GDT route hands over to after its product
     * checks.
     */
    public availableProductsPanel(Patient patient, patientPanel patientPanel) {
        this.init(patient, patientPanel);
    }

    /**
     * Performs the whole setup for both constructors. Being final, it can't be overridden, so a
     * subclass cannot run its own code from the constructor against a half-built object. The order
     * is: seed the maps, build the widgets, apply the licensing, then set the state of each module
     * button.
     */
    public final void init(Patient patient, patientPanel patientPanel) {
        this.patientPanel_2 = patientPanel;
        this.currentPatient = patient;
        this.ecgProducts = new HashMap();
        this.spiroProducts = new HashMap();
        this.bpProducts = new HashMap();
        this.heightWeightProducts = new HashMap();
        // Every known id is seeded with false before licensing is checked. The loops below only
        // set to true keys that are already present, and the handlers show only true entries, so
        // an id that is not seeded here can never be offered in this panel.
        this.ecgProducts.put(1, false);
        this.ecgProducts.put(3, false);
        this.ecgProducts.put(4, false);
        this.ecgProducts.put(5, false);
        this.ecgProducts.put(8, false);
        this.ecgProducts.put(11, false);
        this.spiroProducts.put(2, false);
        this.spiroProducts.put(9, false);
        this.bpProducts.put(6, false);
        this.heightWeightProducts.put(10, false);
        this.radioButtons = new java.util.ArrayList<>();
        // The widgets must exist before the code below enables, greys or attaches listeners to the
        // buttons and labels.
        this.initComponents();
        // The active id list may be null or empty. In that case every flag stays false and all
        // four module buttons end up disabled. Under CS_EMIS_LV the spirometry button keeps the
        // disabled state that initComponents gave it.
        int[] ids = PreferencesManager.getActiveProducts();
        int enabledECGProducts = 0;
        int enabledBPProducts = 0;
        int enabledSpiroProducts = 0;
        int enabledHeightWeightProducts = 0;
        // Enable each licensed active product, at most four per module.
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                // The module shorthand picks which map may accept the id. An id whose shorthand
                // matches none of the four branches is ignored. A "seca" id is also ignored while
                // PreferencesManager.isSecaEnabled() is false.
                String moduleShorthand = Products.getModuleShorthand(id);
                if (moduleShorthand.equals("ecg")) {
                    // Scans the whole map for a key equal to id instead of looking it up, so an id
                    // that was not seeded never matches. Thanks to short-circuit &&,
                    // Licensing.validLicensePresent is only called for the matching key.
                    for (Map.Entry pairs : this.ecgProducts.entrySet()) {
                        int productId = (int) pairs.getKey();
                        if (productId == id && Licensing.validLicensePresent(id, true)) {
                            // Skips two ECG cases: the PR_MAC_PDF id when the clinical system is
                            // CS_GDT, and the PR_QRS_BIOLOG id when CardioView reports
                            // SOFTWARE_OFFICE_MEDIC. Since && binds tighter than ||, each product
                            // is paired only with its own condition.
                            if (productId == Products.PR_MAC_PDF
                                    && NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT
                                    || productId == Products.PR_QRS_BIOLOG
                                    && (CardioView.getSelectedSoftwarePackage() == CardioView.SOFTWARE_OFFICE_MEDIC)) {
                                // continue leaves the flag false, so the skipped id neither counts
                                // toward the cap of four nor sets ecgEnabled on its own.
                                continue;
                            }
                            // The cap counts ids in the order of the ids array. For example, if
                            // all six seeded ECG ids are active and licensed, the first four
                            // become true, the counter stops at 4, and the last two stay false. A
                            // duplicated id in the array is counted a second time.
                            if (enabledECGProducts < 4) {
                                this.ecgEnabled = true;
                                this.ecgProducts.put(id, true);
                                enabledECGProducts++;
                            }
                        }
                    }
                } else if (moduleShorthand.equals("bp")) {
                    for (Map.Entry pairs : this.bpProducts.entrySet()) {
                        int productId = (int) pairs.getKey();
                        if (productId == id && Licensing.validLicensePresent(id, true)) {
                            // The BP map holds one key, so this counter can only pass 1 when the
                            // ids array repeats that id.
                            if (enabledBPProducts < 4) {
                                this.bpEnabled = true;
                                this.bpProducts.put(id, true);
                                enabledBPProducts++;
                            }
                        }
                    }
                } else if (moduleShorthand.equals("spiro")) {
                    for (Map.Entry pairs : this.spiroProducts.entrySet()) {
                        int productId = (int) pairs.getKey();
                        if (productId == id && Licensing.validLicensePresent(id, true)) {
                            // The PR_NDD_EASYONE_CONNECT id is offered only under CS_VISION; under
                            // any other system its flag stays false. The start path repeats this
                            // check.
                            if (productId == Products.PR_NDD_EASYONE_CONNECT
                                    && NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION) {
                                continue;
                            }
                            if (enabledSpiroProducts < 4) {
                                this.spiroEnabled = true;
                                this.spiroProducts.put(id, true);
                                enabledSpiroProducts++;
                            }
                        }
                    }
                } else if (moduleShorthand.equals("seca") && PreferencesManager.isSecaEnabled()) {
                    for (Map.Entry pairs : this.heightWeightProducts.entrySet()) {
                        int productId = (int) pairs.getKey();
                        if (productId == id && Licensing.validLicensePresent(id, true)) {
                            if (enabledHeightWeightProducts < 4) {
                                this.heightWeightEnabled = true;
                                this.heightWeightProducts.put(id, true);
                                enabledHeightWeightProducts++;
                            }
                        }
                    }
                }
            }
        }
        // A single listener is shared by every greyed module button. Only mouseClicked does
        // anything: it opens the product information web page through Utils.openWebPage. init
        // attaches it only to buttons it leaves disabled.
        MouseListener openI3website = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Utils.openWebPage("http://www.acme-medical.example/i3");
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        };
        // Each module button follows the same pattern. If its flag is set, it is enabled.
        // Otherwise its caption label is set to light grey (220, 220, 220), and the button gets
        // the info tooltip and the shared web-page listener.
        this.ecgButton.setEnabled(this.ecgEnabled);
        if (!this.ecgEnabled) {
            this.jLabel2.setForeground(new Color(220, 220, 220));
            this.ecgButton.setToolTipText("Click to find out more about this integrated product.");
            this.ecgButton.addMouseListener(openI3website);
        }
        this.bpButton.setEnabled(this.bpEnabled);
        if (!this.bpEnabled) {
            this.jLabel4.setForeground(new Color(220, 220, 220));
            this.bpButton.setToolTipText("Click to find out more about this integrated product.");
            this.bpButton.addMouseListener(openI3website);
        }
        this.secaButton.setEnabled(this.heightWeightEnabled);
        if (!this.heightWeightEnabled) {
            this.jLabel6.setForeground(new Color(220, 220, 220));
            this.secaButton.setToolTipText("Click to find out more about this integrated product.");
            this.secaButton.addMouseListener(openI3website);
        }
        // Under CS_EMIS_LV the spirometry button is never enabled here, whatever spiroEnabled
        // holds, and it gets only an explanatory tooltip with no web-page listener. It keeps the
        // disabled state set in initComponents.
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_LV) {
            this.jLabel5.setForeground(new Color(220, 220, 220));
            this.spiroButton.setToolTipText("This product is not available for Emis LV");
        } else {
            this.spiroButton.setEnabled(this.spiroEnabled);
            if (!this.spiroEnabled) {
                this.jLabel5.setForeground(new Color(220, 220, 220));
                this.spiroButton.setToolTipText("Click to find out more about this integrated product.");
                this.spiroButton.addMouseListener(openI3website);
            }
        }
        // Start stays hidden until a module handler lists more than one product. The handlers hide
        // it again every time a new module is opened.
        this.startButton.setVisible(false);
        // Under CS_GDT the support button loses its icon and tooltip. This matches
        // liveSupportButtonActionPerformed, which does nothing for CS_GDT.
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
            this.liveSupportButton.setIcon(null);
            this.liveSupportButton.setToolTipText(null);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // This first group stays empty. Each module handler swaps in a new group that holds just
        // its own radio buttons.
        buttonGroup1 = new javax.swing.ButtonGroup();
        jRadioButton2 = new javax.swing.JRadioButton();
        jLabel3 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        startButton = new javax.swing.JButton();
        bpButton = new javax.swing.JButton();
        ecgButton = new javax.swing.JButton();
        spiroButton = new javax.swing.JButton();
        productsListPanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        liveSupportButton = new javax.swing.JButton();
        secaButton = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        // The logo is scaled smoothly to 165 by 48 pixels, the same width and height the main
        // layout reserves for jLabel7. The image is loaded from the classpath under /res, like
        // every other icon in this method.
        jLabel7 = new javax.swing.JLabel(
            new javax.swing.ImageIcon(
                new javax.swing.ImageIcon(
                    getClass().getResource("/res/numed_logo_colour_2.png")
                ).getImage().getScaledInstance(165, 48,
                java.awt.Image.SCALE_SMOOTH))
            );

        jRadioButton2.setLabel("Spirometry Module");

        jButton1.setText("Cancel");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        startButton.setText("Start");
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        bpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_2.png")));
        bpButton.setBorder(null);
        // The grey icon set here is what appears when init disables the button. The ECG,
        // spirometry and height/weight buttons have matching grey icons.
        bpButton.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_2_grey.png")));
        bpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bpButtonActionPerformed(evt);
            }
        });

        ecgButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_1.png")));
        ecgButton.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_1_grey.png")));
        ecgButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ecgButtonActionPerformed(evt);
            }
        });

        spiroButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_3.png")));
        spiroButton.setBorder(null);
        spiroButton.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_3_grey.png")));
        // The spirometry and height/weight buttons start disabled. init then sets their final
        // state, except under CS_EMIS_LV, where the spirometry button keeps this disabled state.
        spiroButton.setEnabled(false);
        spiroButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                spiroButtonActionPerformed(evt);
            }
        });

        // The placeholder layout only reserves space. Every module handler builds a new
        // GroupLayout for this panel with its own radio buttons.
        javax.swing.GroupLayout productsListPanelLayout = new javax.swing.GroupLayout(productsListPanel);
        productsListPanel.setLayout(productsListPanelLayout);
        productsListPanelLayout.setHorizontalGroup(
            productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 293, Short.MAX_VALUE)
        );
        productsListPanelLayout.setVerticalGroup(
            productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 145, Short.MAX_VALUE)
        );

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 16));
        jLabel2.setForeground(new java.awt.Color(15, 112, 183));
        jLabel2.setText("ECG");

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 16));
        jLabel4.setForeground(new java.awt.Color(190, 21, 34));
        jLabel4.setText("BP");

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 16));
        jLabel5.setForeground(new java.awt.Color(18, 161, 154));
        jLabel5.setText("Spirometry");

        liveSupportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/support_btn_small.png")));
        liveSupportButton.setToolTipText("Click to start chat with Acme Medical Technical Support");
        liveSupportButton.setBorder(null);
        liveSupportButton.setBorderPainted(false);
        liveSupportButton.setContentAreaFilled(false);
        liveSupportButton.setFocusPainted(false);
        liveSupportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                liveSupportButtonActionPerformed(evt);
            }
        });

        secaButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_4.png")));
        secaButton.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/res/icon_4_grey.png")));
        secaButton.setEnabled(false);
        secaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                secaButtonActionPerformed(evt);
            }
        });

        jLabel6.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel6.setForeground(new java.awt.Color(133, 102, 159));
        jLabel6.setText("Height/Weight");

        jLabel7.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel7.setAlignmentX(120.0f);
        jLabel7.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        // The layout stacks, from top to bottom: the centred logo, the row of ECG, BP and
        // spirometry buttons (90 pixels each), their captions, the height/weight button and
        // caption, the product list, and then a bottom row with the support button on the left and
        // Start and Cancel on the right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(liveSupportButton, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(startButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton1))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(51, 51, 51)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(ecgButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGap(28, 28, 28)
                                        .addComponent(jLabel2))
                                    .addComponent(jLabel6)
                                    .addComponent(secaButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGap(45, 45, 45)
                                        .addComponent(jLabel4))
                                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(11, 11, 11)
                                        .addComponent(bpButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(spiroButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel5)))
                            .addComponent(productsListPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 49, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(119, 119, 119)
                .addComponent(jLabel7, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, the product list is the only part that stretches. Fixed gaps of 18 and 16
        // pixels separate the logo, the caption row and the bottom buttons, which share a
        // baseline, with the support button 50 pixels tall.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel7, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(ecgButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(bpButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(spiroButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel4)
                        .addComponent(jLabel5))
                    .addComponent(jLabel2))
                .addGap(18, 18, 18)
                .addComponent(secaButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel6)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(productsListPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(16, 16, 16)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButton1)
                        .addComponent(startButton))
                    .addComponent(liveSupportButton, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }

    /**
     * Cancel calls Utils.exit directly, with no confirmation.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        Utils.exit();
    }

    /**
     * Starts the product whose id is already stored in NumedIntegrationTool.selectedProductID, so
     * callers must set that id first. Under CS_GDT it runs the product checks synchronously on the
     * Swing thread and ends with patientPanel_2.startExamProcess. Under every other system it
     * delegates to startProcess.
     */
    private void startSelectedProduct() {
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_GDT) {
            // The glass pane and wait cursor cover the dialog while the checks and the hand-over
            // run on this thread.
            this.thisFrame = (javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(this);
            this.thisFrame.getGlassPane().setVisible(true);
            this.thisFrame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Frame.WAIT_CURSOR));
            // The PR_QRS_BIOLOG product sets the shared static patientPanel.useBiologGlobal flag,
            // as the non-CS_GDT switch also does before its CardioView checks.
            if (NumedIntegrationTool.selectedProductID == Products.PR_QRS_BIOLOG) {
                patientPanel.useBiologGlobal = true;
            }
            // In GdtBridge test mode none of the product checks run. Only IEMOGraph.iemActionId is
            // set to 1 for the IEM product before the hand-over.
            if (GdtBridge.testMode == false) {
                // CardioSoft.runSWOPTSelection runs only after canProcess passes. When the check
                // fails, the user sees an error and Utils.exit is called.
                if (NumedIntegrationTool.selectedProductID == Products.PR_CARDIOSOFT) {
                    if (CardioSoft.canProcess()) {
                        CardioSoft.runSWOPTSelection();
                    } else {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                "In order to use CardioSoftware you need to install it or\n (if you installed CardioSoftware) select correct execution path",
                                "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                } else if (NumedIntegrationTool.selectedProductID == Products.PR_SPIROCONNECT) {
                    // SpiroConnect only needs its directory check on this route; nothing else is
                    // prepared for it before the hand-over.
                    if (!SpiroConnect.canProcess()) {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame, "SpiroConnect directory seems to be incorrect!", "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                } else if (NumedIntegrationTool.selectedProductID == Products.PR_QRS_UNIVERSAL_ECG
                        || NumedIntegrationTool.selectedProductID == Products.PR_QRS_BIOLOG) {
                    // Both QRS products share the CardioView check. The error text names the
                    // package that CardioView reports as selected, and a CardioViewException from
                    // the check is shown with its own message before Utils.exit.
                    try {
                        if (!CardioView.canProcess()) {
                            if (CardioView.getSelectedSoftwarePackage() == CardioView.SOFTWARE_CARDIOVIEW) {
                                javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                        "In order to use CardioView you need to install it or\n (if you installed CardioView) select correct executable path",
                                        "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            } else {
                                javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                        "In order to use Office Medic you need to install it or\n (if you installed Office Medic) select correct executable path",
                                        "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            }
                            Utils.exit();
                        }
                    } catch (CardioViewException ex) {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame, ex.getMessage(),
                                "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                } else if (NumedIntegrationTool.selectedProductID == Products.PR_IEM_OGRAPH) {
                    // IEMOGraph.selectAction gets this dialog as its parent, and it runs only
                    // after canProcess passes.
                    if (IEMOGraph.canProcess()) {
                        IEMOGraph.selectAction(this.thisFrame);
                    } else {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                "In order to use IEM Mobil-O-Graph you need to install it or\n (if you installed IEM Mobil-O-Graph) select correct execution path",
                                "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                } else if (NumedIntegrationTool.selectedProductID == Products.PR_TOUCH_ECG) {
                    // TouchECG setup runs in a fixed order. First the shortcut is copied, then the
                    // local config file must exist, then a device is chosen: either the last used
                    // one, if the user confirms it, or one picked through runDeviceSelection. Each
                    // step that fails shows an error and calls Utils.exit.
                    try {
                        TouchECG.copyTouchEcgShortcut();
                    } catch (TouchECGException ex) {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                    if (TouchECG.doesLocalConfigFileExist() == false) {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                "Local copy of TouchECG config file doesn't exist!\nPlease update configuration settings first.", "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                    String lastUsedDevice = null;
                    boolean runDeviceSelection = true;
                    // A failure to read the last used device is only logged when logging is on.
                    // lastUsedDevice stays null, so device selection runs.
                    try {
                        lastUsedDevice = TouchECG.getLastUsedTouchECGDevice();
                    } catch (TouchECGException ex) {
                        if (NumedIntegrationTool.isLoggingEnabled) {
                            System.out.println("Cannot get list of last used HDPlus device. Exception message: " + ex.getMessage());
                        }
                    }
                    if (lastUsedDevice != null) {
                        Object[] options = {"Yes", "No"};
                        // Option index 0 is "Yes". Answering "No", closing the dialog (which
                        // returns -1) or any other index leaves runDeviceSelection true, so the
                        // device list is shown.
                        int resp = JOptionPane.showOptionDialog(null, "HD+ serial number " + lastUsedDevice + " will be used. Is this correct?", "TouchECG HD+ Device", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
                        if (resp == 0) {
                            runDeviceSelection = false;
                            // The confirmed device is stored before updateRuntimeSettings, which
                            // runs only on this path; runDeviceSelection is skipped.
                            TouchECG.setSelectedDevice(lastUsedDevice);
                            try {
                                TouchECG.updateRuntimeSettings();
                            } catch (TouchECGException ex) {
                                javax.swing.JOptionPane.showMessageDialog(this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                    }
                    if (runDeviceSelection == true) {
                        try {
                            TouchECG.runDeviceSelection();
                        } catch (TouchECGException ex) {
                            javax.swing.JOptionPane.showMessageDialog(this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                    }
                    // Whichever path chose the device, a selection equal to the literal "DEMO"
                    // produces a warning that the trace is not live patient data.
                    // getSelectedDevice is expected to be non-null at this point.
                    if (TouchECG.getSelectedDevice().equals("DEMO")) {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                "Warning: The ECG displayed is for demonstration purposes only\nand does not represent live ECG data from the patient",
                                "TouchECG HD+ Device", javax.swing.JOptionPane.WARNING_MESSAGE);
                    }
                } else if (NumedIntegrationTool.selectedProductID == Products.PR_SCHILLER) {
                    // Schiller.canProcess can either return false or throw GeneralI3Exception.
                    // Both lead to an error dialog and Utils.exit.
                    try {
                        if (!Schiller.canProcess()) {
                            javax.swing.JOptionPane.showMessageDialog(this.thisFrame,
                                    "Schiller CS-104 is not installed or configured!\nPlease go to Settings screen and configure the product.",
                                    "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                    } catch (GeneralI3Exception ex) {
                        javax.swing.JOptionPane.showMessageDialog(this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                }
            } else {
                // Test mode only sets the IEM action id. Every other product goes straight to the
                // hand-over with no checks.
                if (NumedIntegrationTool.selectedProductID == Products.PR_IEM_OGRAPH) {
                    IEMOGraph.iemActionId = 1;
                }
            }
            // This is the CS_GDT hand-over point. It needs the patientPanel passed to the
            // two-argument constructor.
            this.patientPanel_2.startExamProcess();
        } else {
            this.startProcess();
        }
    }

    /**
     * Prepares the dialog and then does all clinical system and product work on a new thread, so
     * this method returns as soon as the thread starts. The thread finishes by opening a modal
     * patient or PDF dialog and then disposing thisFrame. Nothing here waits for it.
     */
    private void startProcess() {
        this.thisFrame = (javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(this);
        // The block flag is cleared on every start, so a block from an earlier run doesn't carry
        // over. The worker sets it again when no usable current patient is found.
        NumedIntegrationTool.blockProductsUsingCurrentPatient = false;
        this.thisFrame.getGlassPane().setVisible(true);
        this.thisFrame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Frame.WAIT_CURSOR));
        // Connect to the clinical system and load the current patient off the UI thread.
        Thread initializeClinicalSystem = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every clinical system id numerically at or below CS_EMIS_LV takes the EmisAPI
                // route. This comparison depends on the order of the Products constants.
                if (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV) {
                    try {
                        // Jacob needs COM initialised on each thread that makes COM calls. InitSTA
                        // here and Release in the finally block pair up on this worker thread,
                        // whether the patient calls succeed or throw.
                        ComThread.InitSTA();
                        EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                        api.requireConnectionToClinicalSystem();
                        try {
                            // Each API call leaves a result code that getOutcome reads back. Code
                            // "1" means success, "2" or "3" block only the products that need a
                            // patient, and any other code ends the run with an error dialog.
                            api.getCurrentPatientId();
                            String outcome = api.getOutcome();
                            // The session id is stored before the outcome is checked, so it is
                            // recorded even when the patient lookup then fails.
                            NumedIntegrationTool.session = api.getSessionID();
                            if (outcome.equals("1")) {
                                api.getPatientDemographics();
                                outcome = api.getOutcome();
                                if (outcome.equals("1")) {
                                    // On success, the patient from the clinical system replaces
                                    // the one given at construction. The user and organisation
                                    // data fetched next are attached to it.
                                    currentPatient = api.getPatientDemographicsObject();
                                    api.getCurrentUser();
                                    api.getOrganisation();
                                    Map<String, String> data = api.getUserOrganisationData();
                                    currentPatient.setUserOrganisationData(data);
                                    api.getPatientHeightWeight();
                                    // Dropping the reference here and on the other branches leaves
                                    // nothing of the API held past the COM Release in the finally
                                    // block.
                                    api = null;
                                } else {
                                    thisFrame.getGlassPane().setVisible(false);
                                    thisFrame.setCursor(java.awt.Cursor.getDefaultCursor());
                                    javax.swing.JOptionPane.showMessageDialog(thisFrame,
                                            "Application could not access Patient data.",
                                            "Error accessing Patient Demographics", javax.swing.JOptionPane.ERROR_MESSAGE);
                                    // After the message the run continues with the block flag set.
                                    // The product switch below then refuses any product that needs
                                    // a patient.
                                    NumedIntegrationTool.blockProductsUsingCurrentPatient = true;
                                    api = null;
                                }
                            } else if (outcome.equals("3") || outcome.equals("2")) {
                                NumedIntegrationTool.blockProductsUsingCurrentPatient = true;
                                api = null;
                            } else {
                                thisFrame.getGlassPane().setVisible(false);
                                thisFrame.setCursor(java.awt.Cursor.getDefaultCursor());
                                String msg = "";
                                // Code "-1" gets the technical-error text and any other unexpected
                                // code gets the generic text. Both paths show the dialog and call
                                // Utils.exit.
                                switch (outcome) {
                                    case "-1":
                                        msg = "Application could not access Current Patient data - technical error.";
                                        break;
                                    default:
                                        msg = "Application could not access Current Patient data - unexpected error.";
                                        break;
                                }
                                javax.swing.JOptionPane.showMessageDialog(thisFrame,
                                        msg, "Error accessing Current Patient",
                                        javax.swing.JOptionPane.ERROR_MESSAGE);
                                System.out.println("Error accessing Patient");
                                Utils.exit();
                            }
                        } catch (Exception e) {
                            if (NumedIntegrationTool.isLoggingEnabled) {
                                e.printStackTrace();
                            }
                            NumedIntegrationTool.blockProductsUsingCurrentPatient = true;
                        }
                    } finally {
                        ComThread.Release();
                    }
                } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
                    // The new VisionAPI is kept in a static field, because the MAC PDF case later
                    // logs in again with this same object.
                    NumedIntegrationTool.vAPI = new VisionAPI();
                    try {
                        // COM is set up only for Vision version 1. The finally block tests the
                        // same preference, so InitSTA and Release are paired for that version.
                        if (PreferencesManager.getVisionVersion() == 1) {
                            ComThread.InitSTA();
                        }

                        // A failed login shows a connection error and calls Utils.exit. Otherwise
                        // the run continues, using the session that the login established.
                        if (NumedIntegrationTool.vAPI.login() == false) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "Failed to initialise with clinical system \u2013 please check connection details",
                                    "Clinical System Connection Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                            System.out.println("Error 101: Clinical system not open");
                            Utils.exit();
                        }
                        // MAC PDF needs no current patient, so it skips the patient and
                        // height/weight reads. The patient from construction is left as it was.
                        if (NumedIntegrationTool.selectedProductID != Products.PR_MAC_PDF) {
                            availableProductsPanel.this.currentPatient = NumedIntegrationTool.vAPI.getCurrentPatient();
                            availableProductsPanel.this.currentPatient
                                    = NumedIntegrationTool.vAPI.getPatientHeightWeight(availableProductsPanel.this.currentPatient);
                        }
                    } finally {
                        if (PreferencesManager.getVisionVersion() == 1) {
                            ComThread.Release();
                        }
                    }
                    // A null patient always sets the block flag. The user sees a message only when
                    // the product is not MAC PDF, because that product does not use the patient.
                    if (availableProductsPanel.this.currentPatient == null) {
                        if (NumedIntegrationTool.selectedProductID != Products.PR_MAC_PDF) {
                            thisFrame.getGlassPane().setVisible(false);
                            thisFrame.setCursor(java.awt.Cursor.getDefaultCursor());
                            javax.swing.JOptionPane.showMessageDialog(thisFrame,
                                    "Application could not access Patient data.",
                                    "Error accessing Patient Demographics", javax.swing.JOptionPane.ERROR_MESSAGE);
                        }
                        NumedIntegrationTool.blockProductsUsingCurrentPatient = true;
                    }
                }
                exec = new ProcessExecutor();
                // Most cases follow the same shape: refuse to run if the block flag is set, check
                // that the product is installed or configured, then under CS_SYSTMONE create the
                // API through exec and read the patient from TPPAPI_NEW, calling Utils.exit if it
                // comes back null.
                switch (NumedIntegrationTool.selectedProductID) {
                    case Products.PR_CARDIOSOFT:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (!CardioSoft.canProcess()) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "In order to use CardioSoftware you need to install it or\n (if you installed CardioSoftware) select correct execution path",
                                    "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        CardioSoft.runSWOPTSelection();
                        // Under CS_SYSTMONE the patient is read here. The code above only loads
                        // patients for the EmisAPI and CS_VISION routes, so for this system the
                        // patient comes from TPPAPI_NEW.
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            // In developer mode, any XML messages already recorded in
                            // NumedIntegrationTool.sentXmls are shown in a dialog before the
                            // patient check.
                            if (PreferencesManager.devModeActive() && NumedIntegrationTool.sentXmls.size() > 0) {
                                Utils.showXMLDialog(availableProductsPanel.this.thisFrame);
                            }
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    case Products.PR_SPIROCONNECT:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (!SpiroConnect.canProcess()) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "SpiroConnect directory seems to be incorrect!",
                                    "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    // PR_QRS_BIOLOG sets the static Biolog flag and then falls through into the
                    // checks for the universal ECG product, which it shares.
                    case Products.PR_QRS_BIOLOG:
                        patientPanel.useBiologGlobal = true;
                        // falls through
                    case Products.PR_QRS_UNIVERSAL_ECG:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        try {
                            if (!CardioView.canProcess()) {
                                if (CardioView.getSelectedSoftwarePackage() == CardioView.SOFTWARE_CARDIOVIEW) {
                                    javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                            "In order to use CardioView you need to install it or\n (if you installed CardioView) select correct executable path",
                                            "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                                } else {
                                    javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                            "In order to use Office Medic you need to install it or\n (if you installed Office Medic) select correct executable path",
                                            "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                                }
                                Utils.exit();
                            }
                        } catch (CardioViewException ex) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame, ex.getMessage(),
                                    "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    case Products.PR_IEM_OGRAPH:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (!IEMOGraph.canProcess()) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "In order to use IEM Mobil-O-Graph you need to install it or\n (if you installed IEM Mobil-O-Graph) select correct execution path",
                                    "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        // The IEM action is chosen in its dialog before the CS_SYSTMONE patient
                        // read. A missing patient then exits after that choice has been made.
                        IEMOGraph.selectAction(availableProductsPanel.this.thisFrame);
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    // Runs the same TouchECG shortcut, config and device sequence as the CS_GDT
                    // route in startSelectedProduct, followed by the CS_SYSTMONE patient read.
                    case Products.PR_TOUCH_ECG:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        try {
                            TouchECG.copyTouchEcgShortcut();
                        } catch (TouchECGException ex) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (TouchECG.doesLocalConfigFileExist() == false) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "Local copy of TouchECG config file doesn't exist!\nPlease update configuration settings first.", "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        String lastUsedDevice = null;
                        boolean runDeviceSelection = true;
                        try {
                            lastUsedDevice = TouchECG.getLastUsedTouchECGDevice();
                        } catch (TouchECGException ex) {
                            if (NumedIntegrationTool.isLoggingEnabled) {
                                System.out.println("Cannot get list of last used HDPlus device. Exception message: " + ex.getMessage());
                            }
                        }
                        if (lastUsedDevice != null) {
                            Object[] options = {"Yes", "No"};
                            int resp = JOptionPane.showOptionDialog(null, "HD+ serial number " + lastUsedDevice + " will be used. Is this correct?", "TouchECG HD+ Device", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
                            if (resp == 0) {
                                runDeviceSelection = false;
                                TouchECG.setSelectedDevice(lastUsedDevice);
                                try {
                                    TouchECG.updateRuntimeSettings();
                                } catch (TouchECGException ex) {
                                    javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                                    Utils.exit();
                                }
                            }
                        }
                        if (runDeviceSelection == true) {
                            try {
                                TouchECG.runDeviceSelection();
                            } catch (TouchECGException ex) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame, ex.getMessage(), "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        if (TouchECG.getSelectedDevice().equals("DEMO")) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "Warning: The ECG displayed is for demonstration purposes only\nand does not represent live ECG data from the patient",
                                    "TouchECG HD+ Device", javax.swing.JOptionPane.WARNING_MESSAGE);
                        }
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    // EasyOne Connect has no CS_SYSTMONE patient read. It requires CS_VISION, the
                    // same condition init uses to offer it, and then a valid product directory.
                    case Products.PR_NDD_EASYONE_CONNECT:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (NumedIntegrationTool.activeClinicalSystem != Products.CS_VISION) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "EasyOne Connect is not available for selected clinical system!",
                                    "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (!NddEasyOneConnect.canProcess()) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "EasyOne Connect directory seems to be incorrect!",
                                    "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        break;
                    // The MAC PDF case ignores the block flag. It needs at least one PDF in the
                    // configured MAC directory; an empty list shows an error and calls Utils.exit.
                    case Products.PR_MAC_PDF:
                        String directory = PreferencesManager.getMACDirectory();
                        List<String> files = Utils.getFilesFromDirectory(directory, Arrays.asList("pdf"));
                        if (files.isEmpty()) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame, "No PDFs found in the selected directory.", "No MAC PDFs found", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            if (PreferencesManager.devModeActive() && NumedIntegrationTool.sentXmls.size() > 0) {
                                Utils.showXMLDialog(availableProductsPanel.this.thisFrame);
                            }
                        }
                        try {
                            // For Vision version 1, this thread re-enters COM and logs in again
                            // before linking, because the COM section earlier in the worker was
                            // already released. The finally block releases COM under the same
                            // condition.
                            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION && PreferencesManager.getVisionVersion() == 1) {
                                ComThread.InitSTA();
                                NumedIntegrationTool.vAPI.login();
                            }
                            // runMACLink returns one row per entry for macPdfsFilesPanel. The
                            // panel is also published as NumedIntegrationTool.pdfsForm so that
                            // other code can reach it.
                            List<Object[]> rows = exec.runMACLink(files);
                            macPdfsFilesPanel f = new macPdfsFilesPanel(rows);
                            // Because the dialog is APPLICATION_MODAL, setVisible(true) below
                            // blocks this worker until the PDF dialog closes. Only then is
                            // thisFrame disposed and COM released in the finally block.
                            javax.swing.JDialog patientFormDialog = new javax.swing.JDialog(NumedIntegrationTool.frame, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
                            patientFormDialog.add(f);
                            NumedIntegrationTool.pdfsForm = f;
                            patientFormDialog.pack();
                            patientFormDialog.setResizable(false);
                            patientFormDialog.setIconImage(NumedIntegrationTool.iconImage);
                            patientFormDialog.setLocationRelativeTo(null);
                            patientFormDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                            patientFormDialog.setTitle(NumedIntegrationTool.applicationName);
                            // Registering listeners on the glass pane, even empty ones, makes it
                            // receive mouse events instead of passing them to the components
                            // beneath while it is visible. This lets the dialog block input during
                            // later work.
                            patientFormDialog.setGlassPane(new GlassPane());
                            patientFormDialog.getGlassPane().addMouseListener(new MouseAdapter() {
                            });
                            patientFormDialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
                            });
                            patientFormDialog.getGlassPane().addKeyListener(new KeyAdapter() {
                            });
                            patientFormDialog.setVisible(true);
                            availableProductsPanel.this.thisFrame.dispose();
                        } finally {
                            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION && PreferencesManager.getVisionVersion() == 1) {
                                ComThread.Release();
                            }
                        }
                        break;
                    // The height/weight product needs no installation check. Only the block flag
                    // and the CS_SYSTMONE patient read apply.
                    case Products.PR_SECA:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    // The Schiller case repeats the CS_GDT route's check: a false result or a
                    // GeneralI3Exception both end the run. The CS_SYSTMONE patient read follows.
                    case Products.PR_SCHILLER:
                        if (NumedIntegrationTool.blockProductsUsingCurrentPatient) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                    "You cannot use this product without Current Patient selected!",
                                    "Current Patient selection", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        try {
                            if (!Schiller.canProcess()) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Schiller CS-104 is not installed or configured!\nPlease go to Settings screen and configure the product.",
                                        "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        } catch (GeneralI3Exception ex) {
                            javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame, ex.getMessage(),
                                    "Error occurred", javax.swing.JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE) {
                            exec.initNewSystmOneApi();
                            currentPatient = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
                            if (currentPatient == null) {
                                javax.swing.JOptionPane.showMessageDialog(availableProductsPanel.this.thisFrame,
                                        "Couldn't retrieve current Patient from SystmOne application.",
                                        "Critical Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }
                        break;
                    // Any other product id skips all product checks and goes straight to the
                    // patient form step below.
                    default:
                        break;
                }
                // The patient form opens for every product except MAC PDF, as long as a patient is
                // set. When currentPatient is null this step is skipped.
                if (NumedIntegrationTool.selectedProductID != Products.PR_MAC_PDF && currentPatient != null) {
                    patientPanel patientForm = new patientPanel(currentPatient);
                    javax.swing.JDialog patientFormDialog = new javax.swing.JDialog(NumedIntegrationTool.frame, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
                    patientFormDialog.add(patientForm);
                    // setParent runs after add, so the form is already inside patientFormDialog
                    // when it is called.
                    patientForm.setParent();
                    patientFormDialog.pack();
                    patientFormDialog.setResizable(false);
                    patientFormDialog.setIconImage(NumedIntegrationTool.iconImage);
                    patientFormDialog.setLocationRelativeTo(null);
                    patientFormDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                    patientFormDialog.setTitle(NumedIntegrationTool.applicationName);
                    patientFormDialog.setGlassPane(new GlassPane());
                    patientFormDialog.getGlassPane().addMouseListener(new MouseAdapter() {
                    });
                    patientFormDialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
                    });
                    patientFormDialog.getGlassPane().addKeyListener(new KeyAdapter() {
                    });
                    // The dialog is modal, so this worker waits here until the patient form closes
                    // and then disposes the window that holds this panel.
                    patientFormDialog.setVisible(true);
                    availableProductsPanel.this.thisFrame.dispose();
                }
            }
        });
        // From here the worker owns the flow. This method returns while the glass pane and wait
        // cursor are still showing.
        initializeClinicalSystem.start();
    }

    /**
     * Reads the chosen product from the radio buttons of the module currently shown. Each button's
     * action command holds its product id as a decimal string, so a selected button with command
     * "6" yields 6. A result of 0 means nothing is selected.
     */
    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Enumeration<AbstractButton> allRadioButtons = this.buttonGroup1.getElements();
        int productId = 0;
        while (allRadioButtons.hasMoreElements()) {
            JRadioButton temp = (JRadioButton) allRadioButtons.nextElement();
            if (temp.isSelected()) {
                productId = Integer.parseInt(temp.getActionCommand());
                break;
            }
        }
        // With nothing selected the user gets a prompt and the panel stays as it is; no id is
        // stored.
        if (productId == 0) {
            JOptionPane.showMessageDialog(this, "Please select product you want to work with.", "Product Selection Error", JOptionPane.PLAIN_MESSAGE);
            return;
        }
        // ECG On-Demand setup runs only when the product uses it, the feature is on in preferences
        // and its licence checks out. The three tests short-circuit in that order, so the licence
        // is only checked for products that use the feature.
        if (ECGOnDemand.doesProductUseEOD(productId) && PreferencesManager.isEODEnabled() && ECGOnDemand.checkIfLicenceValid(false, false)) {
            ECGOnDemand.setUseN3Connection(PreferencesManager.isEODthroughN3());
            // If either the site id or the symptom list can't be fetched, failedToContactServer is
            // set and the user is told the ECG will be filed but not uploaded. The start goes
            // ahead either way.
            if (ECGOnDemand.retrieveSiteID() == false || ECGOnDemand.retrieveSymptoms() == false) {
                ECGOnDemand.failedToContactServer = true;
                javax.swing.JOptionPane.showMessageDialog(
                        null,
                        "The ECG On-Demand server could not be contacted.\nThe ECG will be filed to the clinical system but not uploaded to the ECG On-Demand service.",
                        "ECG On-Demand\u00ae",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
        // The id must be stored before startSelectedProduct runs, because that method and the
        // worker read it from this static field.
        NumedIntegrationTool.selectedProductID = productId;
        this.startSelectedProduct();
    }

    /**
     * Opens the ECG module. It lists the enabled ECG products as radio buttons, or, when only one
     * is enabled, starts that product at once.
     */
    private void ecgButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The ECG list is already on screen, so the click is treated as Start. doClick fires the
        // Start handler even while that button is hidden.
        if (this.previouslySelectedNode == 1) {
            this.startButton.doClick();
            return;
        }
        this.previouslySelectedNode = 1;
        this.startButton.setVisible(false);
        int lastCheckedProductId = 0;
        // The old radio buttons are removed and a new GroupLayout is built each time. The parallel
        // group aligns the buttons on the left, and the sequential group stacks them vertically
        // with an unrelated gap after each one.
        this.productsListPanel.removeAll();
        javax.swing.GroupLayout productsListPanelLayout = new javax.swing.GroupLayout(this.productsListPanel);
        this.productsListPanel.setLayout(productsListPanelLayout);
        javax.swing.GroupLayout.ParallelGroup parallelGroup = productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);
        javax.swing.GroupLayout.SequentialGroup sequentialGroup = productsListPanelLayout.createSequentialGroup();
        sequentialGroup.addContainerGap();
        Iterator it = this.ecgProducts.entrySet().iterator();
        int activeCount = 0;
        // A new group replaces the previous one, so startButtonActionPerformed only scans this
        // module's buttons and a selection left from another module can't be read.
        buttonGroup1 = new javax.swing.ButtonGroup();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            int productId = (int) pairs.getKey();
            boolean active = (boolean) pairs.getValue();
            if (active) {
                activeCount++;
                javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
                radioButton.setActionCommand(String.valueOf(productId));
                radioButton.setText(Products.getIndividualProductName(productId));
                parallelGroup.addComponent(radioButton);
                sequentialGroup.addComponent(radioButton);
                this.buttonGroup1.add(radioButton);
                sequentialGroup.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED);
                // With exactly one true entry this holds that product's id, which is the only case
                // where the else branch uses it. With several true entries it holds the last one
                // in HashMap iteration order and is not used.
                lastCheckedProductId = productId;
            }
        }
        // The gap after the last radio button is at least 46 pixels and stretches to fill the rest
        // of the panel.
        sequentialGroup.addContainerGap(46, Short.MAX_VALUE);
        // For example, two true entries give activeCount 2, so both radios are laid out and Start
        // appears. A single true entry gives activeCount 1, so the product starts without the list
        // ever being shown.
        if (activeCount > 1) {
            productsListPanelLayout.setHorizontalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(productsListPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(parallelGroup)
                            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );

            productsListPanelLayout.setVerticalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(sequentialGroup)
            );
            this.startButton.setVisible(true);
        } else {
            // Clears the single radio button that the loop added to the panel, so no one-item list
            // is left behind.
            this.productsListPanel.removeAll();
            NumedIntegrationTool.selectedProductID = lastCheckedProductId;
            // On this single-product path the ECG On-Demand setup runs here, because the Start
            // handler that normally does it is bypassed.
            if (ECGOnDemand.doesProductUseEOD(NumedIntegrationTool.selectedProductID) && PreferencesManager.isEODEnabled() && ECGOnDemand.checkIfLicenceValid(false, false)) {
                ECGOnDemand.setUseN3Connection(PreferencesManager.isEODthroughN3());
                if (ECGOnDemand.retrieveSiteID() == false || ECGOnDemand.retrieveSymptoms() == false) {
                    ECGOnDemand.failedToContactServer = true;
                    javax.swing.JOptionPane.showMessageDialog(
                            null,
                            "The ECG On-Demand server could not be contacted.\nThe ECG will be filed to the clinical system but not uploaded to the ECG On-Demand service.",
                            "ECG On-Demand\u00ae",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }

            this.startSelectedProduct();
        }
    }

    /**
     * Follows the same flow as the ECG handler over the BP map and marks node 2. On the
     * single-product path no ECG On-Demand check runs before the product starts.
     */
    private void bpButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.previouslySelectedNode == 2) {
            this.startButton.doClick();
            return;
        }
        this.previouslySelectedNode = 2;
        this.startButton.setVisible(false);
        int lastCheckedProductId = 0;
        this.productsListPanel.removeAll();
        javax.swing.GroupLayout productsListPanelLayout = new javax.swing.GroupLayout(this.productsListPanel);
        this.productsListPanel.setLayout(productsListPanelLayout);
        javax.swing.GroupLayout.ParallelGroup parallelGroup = productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);
        javax.swing.GroupLayout.SequentialGroup sequentialGroup = productsListPanelLayout.createSequentialGroup();
        sequentialGroup.addContainerGap();
        Iterator it = this.bpProducts.entrySet().iterator();
        int activeCount = 0;

        // This new group keeps the Start scan limited to BP radio buttons.
        buttonGroup1 = new javax.swing.ButtonGroup();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            int productId = (int) pairs.getKey();
            boolean active = (boolean) pairs.getValue();
            if (active) {
                activeCount++;
                javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
                radioButton.setActionCommand(String.valueOf(productId));
                radioButton.setText(Products.getIndividualProductName(productId));
                parallelGroup.addComponent(radioButton);
                sequentialGroup.addComponent(radioButton);
                this.buttonGroup1.add(radioButton);
                sequentialGroup.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED);
                lastCheckedProductId = productId;
            }
        }
        sequentialGroup.addContainerGap(46, Short.MAX_VALUE);

        if (activeCount > 1) {
            productsListPanelLayout.setHorizontalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(productsListPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(parallelGroup)
                            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );

            productsListPanelLayout.setVerticalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(sequentialGroup)
            );
            this.startButton.setVisible(true);
        } else {
            this.productsListPanel.removeAll();
            // With the single BP entry enabled, this is its id. It is stored before the start, as
            // startSelectedProduct requires.
            NumedIntegrationTool.selectedProductID = lastCheckedProductId;
            this.startSelectedProduct();
        }
    }

    /**
     * Follows the same flow as the ECG handler over the spirometry map and marks node 3. With one
     * enabled product it starts directly, without the ECG On-Demand check.
     */
    private void spiroButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.previouslySelectedNode == 3) {
            this.startButton.doClick();
            return;
        }
        this.previouslySelectedNode = 3;
        this.startButton.setVisible(false);
        int lastCheckedProductId = 0;
        this.productsListPanel.removeAll();
        javax.swing.GroupLayout productsListPanelLayout = new javax.swing.GroupLayout(this.productsListPanel);
        this.productsListPanel.setLayout(productsListPanelLayout);
        javax.swing.GroupLayout.ParallelGroup parallelGroup = productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);
        javax.swing.GroupLayout.SequentialGroup sequentialGroup = productsListPanelLayout.createSequentialGroup();
        sequentialGroup.addContainerGap();
        Iterator it = this.spiroProducts.entrySet().iterator();
        int activeCount = 0;
        // This new group keeps the Start scan limited to spirometry radio buttons.
        buttonGroup1 = new javax.swing.ButtonGroup();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            int productId = (int) pairs.getKey();
            boolean active = (boolean) pairs.getValue();
            if (active) {
                activeCount++;
                javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
                radioButton.setActionCommand(String.valueOf(productId));
                radioButton.setText(Products.getIndividualProductName(productId));
                parallelGroup.addComponent(radioButton);
                sequentialGroup.addComponent(radioButton);
                this.buttonGroup1.add(radioButton);
                sequentialGroup.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED);
                lastCheckedProductId = productId;
            }
        }
        sequentialGroup.addContainerGap(46, Short.MAX_VALUE);

        if (activeCount > 1) {
            productsListPanelLayout.setHorizontalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(productsListPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(parallelGroup)
                            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );

            productsListPanelLayout.setVerticalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(sequentialGroup)
            );

            this.startButton.setVisible(true);
        } else {
            this.productsListPanel.removeAll();
            // Stores the id of the single enabled spirometry product before starting it.
            NumedIntegrationTool.selectedProductID = lastCheckedProductId;
            this.startSelectedProduct();
        }
    }

    /**
     * Does nothing under CS_GDT, where init has also stripped this button's icon. Otherwise it
     * asks for confirmation and opens the support chat page only when the user answers Yes.
     */
    private void liveSupportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (NumedIntegrationTool.activeClinicalSystem != Products.CS_GDT) {
            int selectedOption = JOptionPane.showConfirmDialog(null,
                    "This will attempt to start a Live Chat session with Acme Medical Technical Support. Continue?",
                    "Support Chat",
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (selectedOption == JOptionPane.YES_OPTION) {
                Utils.openWebPage("https://livechat.acme-medical.example");
            }
        }
    }

    /**
     * Follows the same flow as the ECG handler over the height/weight map and marks node 4. With
     * its one seeded id, the list normally never shows and the product starts directly.
     */
    private void secaButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.previouslySelectedNode == 4) {
            this.startButton.doClick();
            return;
        }
        this.previouslySelectedNode = 4;
        this.startButton.setVisible(false);
        int lastCheckedProductId = 0;
        this.productsListPanel.removeAll();
        javax.swing.GroupLayout productsListPanelLayout = new javax.swing.GroupLayout(this.productsListPanel);
        this.productsListPanel.setLayout(productsListPanelLayout);
        javax.swing.GroupLayout.ParallelGroup parallelGroup = productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);
        javax.swing.GroupLayout.SequentialGroup sequentialGroup = productsListPanelLayout.createSequentialGroup();
        sequentialGroup.addContainerGap();
        Iterator it = this.heightWeightProducts.entrySet().iterator();
        int activeCount = 0;
        // This new group keeps the Start scan limited to height/weight radio buttons.
        buttonGroup1 = new javax.swing.ButtonGroup();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            int productId = (int) pairs.getKey();
            boolean active = (boolean) pairs.getValue();
            if (active) {
                activeCount++;
                javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
                radioButton.setActionCommand(String.valueOf(productId));
                radioButton.setText(Products.getIndividualProductName(productId));
                parallelGroup.addComponent(radioButton);
                sequentialGroup.addComponent(radioButton);
                this.buttonGroup1.add(radioButton);
                sequentialGroup.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED);
                lastCheckedProductId = productId;
            }
        }
        sequentialGroup.addContainerGap(46, Short.MAX_VALUE);

        if (activeCount > 1) {
            productsListPanelLayout.setHorizontalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(productsListPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(parallelGroup)
                            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );

            productsListPanelLayout.setVerticalGroup(
                    productsListPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(sequentialGroup)
            );
            this.startButton.setVisible(true);
        } else {
            this.productsListPanel.removeAll();
            // Stores the height/weight id before starting, because startSelectedProduct and the
            // worker read it from the static field.
            NumedIntegrationTool.selectedProductID = lastCheckedProductId;
            this.startSelectedProduct();
        }
    }

    private javax.swing.JButton bpButton;
    /**
     * Replaced on every module click; startButtonActionPerformed reads whichever group is current.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton ecgButton;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JButton liveSupportButton;
    /**
     * Its contents and layout are rebuilt by each module handler, which discards the placeholder
     * layout from initComponents.
     */
    private javax.swing.JPanel productsListPanel;
    private javax.swing.JButton secaButton;
    private javax.swing.JButton spiroButton;
    private javax.swing.JButton startButton;
}
