/*
 * Shows the licences saved in preferences in a read-only table and lets the user enter a key to
 * activate products, either over the internet or by telephone. drawTable rebuilds the table from
 * three sources: the saved licence of each product id, the demo licence and the pilot-server flag.
 * It runs at construction and again after activations. The internet button first compares the
 * typed key with several special mode keys, and only then treats it as a demo or product key; this
 * work runs on a worker thread while the dialog shows a wait cursor and its glass pane. After
 * activation, notifySettingsPanel tells whichever settings panel is open to refresh itself.
 */
package lanrilin.forms;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;

import numed.licensing.DemoLicense;
import numed.licensing.Licensing;
import numed.licensing.TelephoneActivation;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;
import lanrilin.ecgondemand.ECGOnDemand;
import lanrilin.filters.LicenseKeyFilter;

public class licensePanel extends JPanel {

    //parent dialog
    public JDialog licenseFrame;

    /**
     * Builds the components first, because both drawTable and the key filter below need jTable1
     * and jTextField1 to exist.
     */
    public licensePanel() {
        initComponents();

        //show live support button unless clinical system is 6
        liveSupportButton.setVisible(NumedIntegrationTool.activeClinicalSystem != Products.CS_GDT);

        // Fills the table once at construction; later activations call drawTable again to replace
        // its contents.
        drawTable();

        //filter licence key input
        ((AbstractDocument) jTextField1.getDocument()).setDocumentFilter(new LicenseKeyFilter());

    }

    /**
     * Collects one row per distinct saved module, then clears the table model and refills it.
     * After those rows it may add a demo licence row, a placeholder row when nothing valid exists,
     * and a pilot-server row at the end.
     */
    private void drawTable() {

        ArrayList<String[]> rows = new ArrayList<>();
        ArrayList<String> displayedModules = new ArrayList<>();
        // Product ids run from 1 up to and including MAX_PRODUCT_ID.
        for (int i = 1; i <= Products.MAX_PRODUCT_ID; i++) {

            //skip products 9 and 10
            if (i != Products.PR_NDD_EASYONE_CONNECT && i != Products.PR_SECA) {
                // Only products with at least one saved entry produce a row, and only the first
                // entry (index 0) is shown.
                ArrayList<String[]> tempRow = PreferencesManager.getFullSavedLicenseAsStrings(i);

                if (tempRow.size() > 0) {

                    //don't show duplicates
                    String moduleShorthand = Products.getModuleShorthand(i);
                    // Several product ids can map to the same module shorthand. The first id
                    // reached in the ascending loop supplies the row, so a higher id sharing that
                    // shorthand is skipped.
                    if (!displayedModules.contains(moduleShorthand)) {
                        displayedModules.add(moduleShorthand);

                        String productName = Products.getProductName(i);
                        // Entry layout as read here: index 0 is the licence key, index 1 the
                        // expiry date in yyyy/MM/dd form, and index 2 the grace period in days.
                        String[] tempArr = tempRow.get(0);
                        //licencekey
                        String[] licenseKeyParts = tempArr[0].split("-");

                        // Requires a key of at least four dash-separated groups and shows only the
                        // first and fourth. For example, AAAA-BBBB-CCCC-DDDD is displayed as
                        // AAAA-****-****-DDDD.
                        String licenseKey = licenseKeyParts[0] + "-****-****-" + licenseKeyParts[3];

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

                        // The calendar starts at the current time. If the saved expiry date fails
                        // to parse, expireDate keeps that current time and the shown date becomes
                        // today plus the grace days.
                        Calendar expireDateAndGracePeriod = Calendar.getInstance();
                        Date expireDate = expireDateAndGracePeriod.getTime();
                        try {
                            //expire date
                            expireDate = formatter.parse(tempArr[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Grace period used when the saved value is missing or not an integer.
                        int graceDays = 21;

                        try {
                            //grace period
                            graceDays = Integer.parseInt(tempArr[2]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The Valid Until column shows expiry plus grace, not the bare expiry. For
                        // example, an expiry on the 10th of a 31-day month with the default 21
                        // grace days is shown as the 31st of that month.
                        expireDateAndGracePeriod.setTime(expireDate);
                        expireDateAndGracePeriod.add(Calendar.DATE, graceDays);

                        String[] addArr = {
                            productName, licenseKey, formatter.format(expireDateAndGracePeriod.getTime())
                        };
                        rows.add(addArr);
                    }
                }
            }
        }

        //get number of rows already on table
        DefaultTableModel tableModel = (DefaultTableModel) jTable1.getModel();
        // The count is read once before removal, because removeRow shifts later rows up. Removing
        // index 0 that many times empties the model; with three rows, index 0 is removed three
        // times.
        int rowCount = tableModel.getRowCount();

        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                //keep removing element 0
                tableModel.removeRow(0);
            }
        }

        // Saved licence rows go in first, in ascending product id order, ahead of any demo,
        // placeholder or pilot rows.
        if (!rows.isEmpty()) {
            for (String[] row : rows) {
                tableModel.addRow(row);
            }

        }

        //demo mode checks
        boolean validDemoLicensePresent = false;

        DemoLicense demoLicense = PreferencesManager.getDemoLicense();

        if (demoLicense != null) {

            // A demo licence counts as invalid when Licensing reports its expiry date as past, or
            // when it is already flagged expired. Either case adds no row.
            if (!Licensing.isDemoStillValid(demoLicense.getExpiryDate()) || demoLicense.isExpired()) {
                // Flags the demo as expired only once; a demo that already carries the flag is not
                // set again.
                if (!demoLicense.isExpired()) {
                    demoLicense.setExpired(true, true);
                }

            } else {
                validDemoLicensePresent = true;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

                String[] licenseKeyParts = demoLicense.getLicenseKey().split("-");

                String licenseKey = licenseKeyParts[0] + "-****-****-" + licenseKeyParts[3];

                // The demo row covers every product and shows the demo expiry date without any
                // grace period added.
                String[] data = {"All products", licenseKey, sdf.format(demoLicense.getExpiryDate().getTime())};
                tableModel.addRow(data);

            }
        }

        // The placeholder appears only when neither a saved licence row nor a valid demo row was
        // added. The pilot-server row below is appended regardless and does not count as a
        // licence.
        if (rows.isEmpty() && !validDemoLicensePresent) {

            String[] tempRow = {
                "-", "No valid key found", "-"
            };
            tableModel.addRow(tempRow);
        }

        if (PreferencesManager.pilotServerModeActive()) {
            String[] tempRow = {
                "Pilot Server Mode enabled!", "-", "-"
            };
            tableModel.addRow(tempRow);
        }
    }

    /**
     * Refreshes the settings dialog if one is open. It inspects the first component of that
     * dialog's content pane and, for each of five known panel types, calls hideUnusedPanels and
     * then enableDisableEODSettings. Any other component type, or a null settingsDialog, leaves
     * everything unchanged.
     */
    private void notifySettingsPanel() {
        if (homePanel.settingsDialog != null) {
            Component panel = homePanel.settingsDialog.getContentPane().getComponent(0);
            if(panel instanceof settingsPanel){
                settingsPanel optionsPanel = ((settingsPanel) panel);
                optionsPanel.hideUnusedPanels();
                optionsPanel.enableDisableEODSettings();
            }else if(panel instanceof VisionSettingsPanel){
                VisionSettingsPanel optionsPanel = ((VisionSettingsPanel)panel);
                optionsPanel.hideUnusedPanels();
                optionsPanel.enableDisableEODSettings();            
            }else if(panel instanceof PcsSettingsPanel){
                PcsSettingsPanel optionsPanel = ((PcsSettingsPanel)panel);
                optionsPanel.hideUnusedPanels();
                optionsPanel.enableDisableEODSettings();
            }else if(panel instanceof LvSettingsPanel){
                LvSettingsPanel optionsPanel = ((LvSettingsPanel)panel);
                optionsPanel.hideUnusedPanels();
                optionsPanel.enableDisableEODSettings();
            }else if(panel instanceof EmisSettingsPanel){
                EmisSettingsPanel optionsPanel = ((EmisSettingsPanel)panel);
                optionsPanel.hideUnusedPanels();
                optionsPanel.enableDisableEODSettings();
            }
        }
    }

    /**
     * Creates and lays out every child component and connects each button and the text field to
     * its handler method below.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jPanel1 = new JPanel();
        jButton3 = new JButton();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jLabel4 = new JLabel();
        liveSupportButton = new JButton();

        jLabel1.setFont(new Font("Utsaah", 1, 18));
        jLabel1.setText("Active Licences");

        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });

        jButton1.setText("Internet Activation");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Close");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        // jPanel1 holds no components; it only reserves a 23-pixel-high area beside the key field
        // in the layout.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, 32767)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 23, 32767)
        );

        jButton3.setText("Telephone Activation");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        // The model has three String columns and no starting rows. isCellEditable returns false
        // for every column, so users cannot edit the table and only drawTable changes its
        // contents.
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Product", "Licence Key", "Valid Until"
            }
        ) {
            Class[] types = new Class [] {
                String.class, String.class, String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane1.setViewportView(jTable1);

        jLabel4.setFont(new Font("Utsaah", 1, 24));
        jLabel4.setText("Add Licence");

        // The icon is loaded from the classpath, so the image must be packaged under /res.
        liveSupportButton.setIcon(new ImageIcon(getClass().getResource("/res/support_btn_small.png")));
        liveSupportButton.setToolTipText("Click to start chat with Contoso Technical Support");
        liveSupportButton.setBorder(null);
        liveSupportButton.setBorderPainted(false);
        liveSupportButton.setContentAreaFilled(false);
        liveSupportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                liveSupportButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, 32767)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jTextField1)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel2)
                                .addComponent(jLabel1)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(jButton1)
                                    .addGap(18, 18, 18)
                                    .addComponent(jButton3))))
                        .addGap(87, 87, 87)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(8, 8, 8)
                                .addComponent(jLabel3))
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                        .addGap(60, 60, 60))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(0, 0, 32767))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(liveSupportButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, 32767)
                        .addComponent(jButton2)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(16, 16, 16)
                .addComponent(jLabel4)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(41, 41, 41)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jButton3)
                            .addComponent(jButton1))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 18, 32767)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(liveSupportButton, GroupLayout.Alignment.TRAILING)
                    .addComponent(jButton2, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Internet activation handler: takes the enclosing window as a JDialog, shows its glass pane
     * with a wait cursor, and does all key handling on a new thread. The same thread restores the
     * glass pane and cursor at the end.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Assumes the panel is placed inside a JDialog; the cast fails for any other window type.
        licenseFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
        licenseFrame.getGlassPane().setVisible(true);
        licenseFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        Thread processLicense = new Thread(new Runnable() {
            @Override
            public void run() {

                String activationKey = jTextField1.getText();

                // Keys shorter than four characters are rejected before any comparison with the
                // special mode keys.
                if (activationKey.length() < 4) {
                    JOptionPane.showMessageDialog(licenseFrame, "Invalid licence code. Please try again.", "Product Activation Error", JOptionPane.ERROR_MESSAGE);
                } else if (activationKey.equals(NumedIntegrationTool.devModeKey)) {
                    // Each toggle returns 1 when the mode is now on, and the message reports the
                    // new state.
                    if (PreferencesManager.toggleDevMode() == 1) {
                        JOptionPane.showMessageDialog(licenseFrame, "Developer mode has been enabled!", "Developer Mode", JOptionPane.PLAIN_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(licenseFrame, "Developer mode has been disabled!", "Developer Mode", JOptionPane.PLAIN_MESSAGE);
                    }
                } else if (activationKey.equals(NumedIntegrationTool.pilotServerModeKey)) {
                    if (PreferencesManager.togglePilotServerMode() == 1) {
                        JOptionPane.showMessageDialog(licenseFrame, "Pilot Server Mode has been enabled!", "Pilot Server Mode", JOptionPane.PLAIN_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(licenseFrame, "Pilot Server Mode has been disabled!", "Pilot Server Mode", JOptionPane.PLAIN_MESSAGE);
                    }
                } else if (activationKey.equals(NumedIntegrationTool.loggingModeKey)) {
                    if (PreferencesManager.toggleLoggingMode() == 1) {
                        JOptionPane.showMessageDialog(licenseFrame, "Saving logs to file has been enabled!", "Logging Mode", JOptionPane.PLAIN_MESSAGE);

                        boolean append = false;
                        // If logging was already enabled earlier in this run, output is appended
                        // to the existing log instead of starting a new one. The flag is then set
                        // so that later toggles also append.
                        if (NumedIntegrationTool.wasLoggingEnabled) {
                            append = true;
                        }

                        Utils.redirectOutputToFile(append);

                        NumedIntegrationTool.wasLoggingEnabled = true;

                    } else {
                        JOptionPane.showMessageDialog(licenseFrame, "Saving logs to file has been disabled!", "Logging Mode", JOptionPane.PLAIN_MESSAGE);

                        // Turning logging off sends stdout and stderr back to the saved console
                        // stream, but only when such a stream was stored.
                        if (NumedIntegrationTool.console != null) {
                            System.setOut(NumedIntegrationTool.console);
                            System.setErr(NumedIntegrationTool.console);

                        }
                    }

                } else if (activationKey.equals(NumedIntegrationTool.suppressLicenseWarningsKeyECG)) {
                    // The suppression keys only ever set their flag to true; entering the same key
                    // again does not turn suppression off.
                    PreferencesManager.setSuppressLicenseWarnings("ecg", true);
                    JOptionPane.showMessageDialog(licenseFrame, "Licence expiration warnings for ECG module have been suppressed!", "Licence Warnings Suppression", JOptionPane.PLAIN_MESSAGE);
                } else if (activationKey.equals(NumedIntegrationTool.suppressLicenseWarningsKeyBP)) {
                    PreferencesManager.setSuppressLicenseWarnings("bp", true);

                    JOptionPane.showMessageDialog(licenseFrame, "Licence expiration warnings for BP module have been suppressed!", "Licence Warnings Suppression", JOptionPane.PLAIN_MESSAGE);
                } else if (activationKey.equals(NumedIntegrationTool.suppressLicenseWarningsKeySpiro)) {
                    PreferencesManager.setSuppressLicenseWarnings("spiro", true);

                    JOptionPane.showMessageDialog(licenseFrame, "Licence expiration warnings for Spiro module have been suppressed!", "Licence Warnings Suppression", JOptionPane.PLAIN_MESSAGE);
                } else {

                    //is it demo mode?
                    DemoLicense license = Licensing.isDemoLicense(activationKey);
                    // A demo key is saved and then enables every product id from 1 to
                    // MAX_PRODUCT_ID, passed as strings. The ECG-on-demand check follows, and its
                    // result is not used here.
                    if (license != null && license.getResult()) {
                        PreferencesManager.saveDemoLicense(license);

                        //enable all products
                        ArrayList<String> toEnable = new ArrayList<>();

                        for (int i = 1; i <= Products.MAX_PRODUCT_ID; i++) {
                            toEnable.add(String.valueOf(i));
                        }

                        PreferencesManager.addProductToActive(toEnable);

                        //check with ECGOD
                        ECGOnDemand.checkIfLicenceValid(true, true);

                        JOptionPane.showMessageDialog(licenseFrame, "Demo mode has been enabled!", "Demo Mode", JOptionPane.PLAIN_MESSAGE);

                    } else {

                        // A first element of 0 means the key maps to no product. Otherwise only
                        // the first product id is passed to activateProductByKey.
                        int[] validProducts = Licensing.getProductIdFromProductKey(activationKey);

                        if (validProducts[0] == 0) {
                            JOptionPane.showMessageDialog(licenseFrame, "Incorrect licence code. Please try again.", "Product Activation Error", JOptionPane.ERROR_MESSAGE);
                        } else {

                            boolean result = Licensing.activateProductByKey(validProducts[0], activationKey, null);
                            if (result) {
                                // For this product id, ECGOnDemand.checkIfLicenceValid runs right
                                // after a successful activation, the same call the demo path
                                // makes.
                                if (validProducts[0] == 7) {
                                    ECGOnDemand.checkIfLicenceValid(true, true);
                                }
                                JOptionPane.showMessageDialog(licenseFrame, "Congratulations. Product(s) successfully activated.", "Product Activation Success", JOptionPane.PLAIN_MESSAGE);

                            } else {
                                String msg = "Entered Licence Key isn't valid or there is a problem with the activation facility.\n Please contact Contoso if you're sure your product key is valid and has not expired.";
                                // Any non-empty error text left in Licensing.activationError
                                // replaces the generic failure message.
                                if (!Licensing.activationError.equals("")) {
                                    msg = Licensing.activationError;
                                }
                                JOptionPane.showMessageDialog(licenseFrame, msg, "Product Activation Failed", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }

                //clear and redraw table
                jTextField1.setText("");

                drawTable();
                notifySettingsPanel();

                // The glass pane and cursor are restored last, so the dialog stays in its wait
                // state until the redraw and the settings refresh are done.
                licenseFrame.getGlassPane().setVisible(false);
                licenseFrame.setCursor(Cursor.getDefaultCursor());

            }

        });
        processLicense.start();

    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Close handler: finds the enclosing dialog again and disposes it, which also closes this
     * panel.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        //close window
        licenseFrame = (JDialog) SwingUtilities.getWindowAncestor(this);
        licenseFrame.dispose();
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Telephone activation runs on the calling thread and does not check the special mode keys or
     * demo keys. An empty field is the only input rejected before the product lookup.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        String activationKey = jTextField1.getText();

        if (activationKey.equals("")) {
            JOptionPane.showMessageDialog(licenseFrame, "Please add your licence code in the box above before attempting telephone activation.", "Product Activation Error", JOptionPane.ERROR_MESSAGE);
        } else {
            int[] productIds = Licensing.getProductIdFromProductKey(activationKey);
            if (productIds[0] == 0) {
                JOptionPane.showMessageDialog(licenseFrame, "Incorrect licence code. Please try again.", "Product Activation Error", JOptionPane.ERROR_MESSAGE);
            } else {

                // The full list of product ids goes to Licensing before the telephone dialog
                // starts; the dialog itself receives only the first id.
                Licensing.setValidProducts(productIds);
                boolean result = TelephoneActivation.startWithActivationDialog(productIds[0], activationKey);
                if (result) {
                    //if ECGOD was activated, quick check the licence
                    if (productIds[0] == 7) {
                        ECGOnDemand.checkIfLicenceValid(true, true);
                    }

                    JOptionPane.showMessageDialog(licenseFrame, "Congratulations. Product(s) successfully activated.", "Product Activation Success", JOptionPane.PLAIN_MESSAGE);
                    // On this path the field is cleared and the table redrawn only after success.
                    // A failed attempt leaves the typed key in place.
                    jTextField1.setText("");
                    drawTable();

                } else {
                    JOptionPane.showMessageDialog(licenseFrame, "Entered Licence Key isn't valid or there is a problem with the activation facility.\n Please contact Contoso if you're sure your product key is valid and has not expired.", "Product Activation Failed", JOptionPane.ERROR_MESSAGE);
                }

            }
        }

        // Runs whatever the outcome, including for an empty or unrecognised key.
        notifySettingsPanel();

    }//GEN-LAST:event_jButton3ActionPerformed

    private void jTextField1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextField1ActionPerformed
    }//GEN-LAST:event_jTextField1ActionPerformed

    /**
     * Asks for confirmation in a dialog with no parent window and opens the live chat web page
     * only when the user picks Yes.
     */
    private void liveSupportButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_liveSupportButtonActionPerformed
                            int selectedOption = JOptionPane.showConfirmDialog(null,
                                "This will attempt to start a Live Chat session with Contoso Technical Support. Continue?",
                                "Support Chat",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.PLAIN_MESSAGE);
                            if (selectedOption == JOptionPane.YES_OPTION) {
                                Utils.openWebPage("https://livechat.contoso.example");
                            }
    }//GEN-LAST:event_liveSupportButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    /**
     * Its rows come only from drawTable, which replaces the full contents each time it runs.
     */
    private JTable jTable1;
    /**
     * Input is limited by the LicenseKeyFilter set in the constructor. Both activation buttons
     * read their key from this field.
     */
    private JTextField jTextField1;
    private JButton liveSupportButton;
    // End of variables declaration//GEN-END:variables
}
