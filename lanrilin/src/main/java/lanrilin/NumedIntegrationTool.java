/*
 * Starts the desktop application and keeps its shared state in public static fields that the form
 * panels and helper managers read and write. main sets the look and feel and takes an optional
 * numeric config identifier from the arguments. It then runs the settings and clinical-code
 * conversions, reads the active clinical system, registers a shutdown hook and calls init. init
 * handles logging, updates, an optional GDT command-line launch that loads a patient from a file,
 * daily licence refresh, the main frame and licence warnings. startProcess and UacLoginDialog open
 * modal dialogs for other code, and canRun gates use on licences, active products and clinical
 * system settings.
 */
package lanrilin;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import numed.licensing.LicenceMessage;
import numed.licensing.LicenceMessageFactory;
import numed.licensing.Licensing;
import numed.updater.Updater;

import lanrilin.exceptions.GdtIOException;
import lanrilin.exceptions.InvalidGdtFileException;
import lanrilin.forms.GlassPane;
import lanrilin.forms.availableProductsPanel;
import lanrilin.forms.homePanel;
import lanrilin.forms.licensePanel;
import lanrilin.forms.macPdfsFilesPanel;
import lanrilin.forms.patientPanel;
import lanrilin.forms.productsPanel;
import lanrilin.jreupdate.JreUpdate;
import lanrilin.xml.Patient;

public class NumedIntegrationTool {

    public static final int buildVersion = 239; // Make sure this is incremented every release

    public static String xmlResult = null;
    public static String session = "";
    public static String password = "";
    public static Patient selectedPatient = null;
    public static homePanel startScreen;
    public static macPdfsFilesPanel pdfsForm;
    public static JFrame frame;
    /**
     * activeClinicalSystem is set once in main from preferences and compared against Products
     * constants in init, the shutdown hook, startProcess and canRun.
     */
    public static int selectedProductID,
            activeClinicalSystem;
    public static Image iconImage;
    public static String globalError;
    /**
     * Filled only by UacLoginDialog, which resets both to empty at the start of each call, so they
     * stay empty after a cancel.
     */
    public static String adminLogin, adminPassword;

    public static boolean devMode = false; // Set to true during development

    public static String devModeKey = "DEV-MODE-KEY-PLACEHOLDER"; // TODO: This should be an md5 hash, not a license key.
    public static String loggingModeKey = "LOGGING-MODE-KEY-PLACEHOLDER"; // This enables logging into file for debugging
    public static String pilotServerModeKey = "PILOT-SERVER-MODE-KEY-PLACEHOLDER"; // This enables pilot server mode

    public static String suppressLicenseWarningsKeyECG = "SUPPRESS-WARNINGS-ECG-KEY-PLACEHOLDER";
    public static String suppressLicenseWarningsKeyBP = "SUPPRESS-WARNINGS-BP-KEY-PLACEHOLDER";
    public static String suppressLicenseWarningsKeySpiro = "SUPPRESS-WARNINGS-SPIRO-KEY-PLACEHOLDER";

    public static SystmOneApiNew TPPAPI_NEW;

    public static boolean blockProductsUsingCurrentPatient = false;
    /**
     * Replaced with a new empty list on every startProcess call, so it only holds entries from the
     * current run of the products dialog.
     */
    public static ArrayList<String> sentXmls;

    public static String applicationName = "Intelligent Integration Interface";

    public static int versionNumber;

    // Logging
    public static boolean isLoggingEnabled = false;
    public static PrintStream console = null;
    /**
     * Set true in init when preferences have logging mode on.
     */
    public static boolean wasLoggingEnabled = false;

    // for Vision Clinical System
    public static VisionAPI vAPI;

    // GDT Bridge
    public static boolean gdtProcessActive = false;
    public static String workingDirectory = "";
    /**
     * Defaults to "1" and is replaced by the digits of the first argument shaped like "-N" in
     * main.
     */
    public static String configFilePathsIdentifier = "1";

    /**
     * Steps run in a fixed order: migrations and clean-ups finish before activeClinicalSystem is
     * read, and that value is set before init needs it.
     */
    public static void main(String[] args) {
        try {
            // Set before any Swing component is created so every component uses the system look;
            // on failure only the message is printed and the default look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        Utils.setWorkingDirectory();

        if (args.length > 0) {
            for (String arg : args) {
                // Only a dash followed by digits matches: "-2" gives identifier "2" and "-12"
                // gives "12", while "2" or "-x" are ignored. The break keeps the first match.
                if (arg.matches("^-\\d+$")) {
                    configFilePathsIdentifier = arg.replace("-", "");
                    break;
                }
            }
        }

        // These conversions and default settings run before the active clinical system is read
        // below, so that read sees the converted settings.
        PreferencesManager.convertSettingsFile();

        ClinicalCodesManager.defaultSettings();
        ClinicalCodesManager.convertClinicalCodes();
        PreferencesManager.fixLargeSettingsFile();
        ClinicalCodesManager.updateSnomedCodes();

        EmisAPI.cleanUpLogs();

        activeClinicalSystem = PreferencesManager.getActiveClinicalSystem();

        // Add a shutdown hook to ensure VisionAP closes when the application is closed
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // The hook reads the static fields when the JVM shuts down, so a vAPI assigned after
            // startup is still closed.
            @Override
            public void run() {
                // Close VisionAP if active clinical system is Vision
                if (activeClinicalSystem == Products.CS_VISION && vAPI != null)
                    vAPI.closeAP();
            }
        });

        NumedIntegrationTool nit = new NumedIntegrationTool();
        nit.init(args);
    }

    /**
     * Runs once from main after the static setup and drives the rest of startup on the calling
     * thread, ending with the main frame and, for a GDT launch, the patient dialog.
     */
    public void init(String[] args) {
        if (PreferencesManager.loggingModeActive()) {
            Utils.redirectOutputToFile(false);
            wasLoggingEnabled = true;
        }

        // The warning appears only if isLoggingEnabled is already true when this line runs.
        if (isLoggingEnabled)
            JOptionPane.showMessageDialog(null, "Saving logs to file is active! Don't forget to disable it.", "Logging Mode enabled", JOptionPane.WARNING_MESSAGE);

        Updater.replaceUpdaterIfNewVersionAvailable();
        JreUpdate jreu = new JreUpdate();
        jreu.start();

        // GDT launch needs at least "clistart" plus one more argument. With
        // ["clistart","-2","in.gdt","out"], argsOffset is 1, so the input is index 2 and the
        // output index 3. Without the "-2" the same values sit at indexes 1 and 2.
        if (activeClinicalSystem == Products.CS_GDT && args.length > 1 && args[0].equals("clistart")) {
            int argsOffset = 0;
            if (args[1].matches("^-\\d+$"))
                argsOffset = 1;
            // If no argument follows the optional identifier, gdtProcessActive stays false and
            // startup continues as a normal launch.
            if (args.length > argsOffset + 1) {
                gdtProcessActive = true;

                File patientGdtFile = new File(args[argsOffset + 1]);

                try {
                    // Every failure here shows a message and calls Utils.exit(). The specific
                    // exceptions are caught before the generic one so each gets its own message.
                    GdtBridge.getPatientFromGdt(patientGdtFile);
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    JOptionPane.showMessageDialog(null, "Patient input file not found", "GDT interface", JOptionPane.ERROR_MESSAGE);
                    Utils.exit();
                } catch (InvalidGdtFileException e) {
                    System.out.println(e.getMessage());
                    JOptionPane.showMessageDialog(null, "Patient input file contains invalid data", "GDT interface", JOptionPane.ERROR_MESSAGE);
                    Utils.exit();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    JOptionPane.showMessageDialog(null, "Fatal error occurred while parsing Patient input file", "GDT interface", JOptionPane.ERROR_MESSAGE);
                    Utils.exit();
                }

                // The argument after the input file is either a "/test=" path or an output path,
                // and in the second case a "/test=" path may follow it. Example:
                // ["clistart","in.gdt","/test=C:\t"] gives testpath "C:\t", and outputPathPresent
                // becomes false, so an output path is generated.
                boolean outputPathPresent = false;
                String testpath = "";
                if (args.length > argsOffset + 2) {
                    outputPathPresent = true;
                    if (args[argsOffset + 2].startsWith("/test=")) {
                        testpath = args[argsOffset + 2];
                        outputPathPresent = false;
                    } else if (args.length > argsOffset + 3 && args[argsOffset + 3].startsWith("/test=")) {
                        testpath = args[argsOffset + 3];
                    }
                    // Strips the prefix; an argument that never started with "/test=" leaves
                    // testpath empty, so no test path is set.
                    testpath = testpath.replaceFirst("/test=", "");
                    if (!testpath.isEmpty()) {
                        try {
                            GdtBridge.setTestFilePath(testpath);
                        } catch (GdtIOException e) {
                            JOptionPane.showMessageDialog(null, "Error occurred while verifying GDT test file path. " + e.getMessage(), "GDT interface", JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                    }
                }

                if (isLoggingEnabled)
                    System.out.println("Is it test mode? " + GdtBridge.testMode);

                // An explicit output path is checked by setOutputPath; otherwise
                // generateOutputPath picks one, and a false result means the location is not
                // writeable.
                if (outputPathPresent) {
                    try {
                        GdtBridge.setOutputPath(args[argsOffset + 2]);
                    } catch (GdtIOException e) {
                        JOptionPane.showMessageDialog(null, "Error occurred while setting output path. " + e.getMessage(), "GDT interface", JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                } else {
                    if (!GdtBridge.generateOutputPath()) {
                        JOptionPane.showMessageDialog(null, "Error occurred while setting output path - it's not writeable!", "GDT interface", JOptionPane.ERROR_MESSAGE);
                        Utils.exit();
                    }
                }

                // A failed clean-up only warns; startup continues with the old status file still
                // present.
                if (!GdtBridge.cleanUp())
                    JOptionPane.showMessageDialog(null, "Found old status file for GDT interface in following location:\n" + GdtBridge.outputPath + "\\" + GdtBridge.statusFilename + "\nI3 failed to remove it. Please remove the status file before proceeding any further.", "GDT interface", JOptionPane.WARNING_MESSAGE);

                // Exceptions from delete are swallowed and leave deleteResult false. A missing
                // file also returns false, so both cases lead to the warning.
                boolean deleteResult = false;
                try {
                    deleteResult = patientGdtFile.delete();
                } catch (Exception e) {

                }
                if (!deleteResult)
                    JOptionPane.showMessageDialog(null, "Cannot delete " + args[argsOffset + 1] + " file. Please remove it manually.", "GDT interface", JOptionPane.WARNING_MESSAGE);
            }
        }

        Utils.setupSoftwarePaths();
        SwoptManager.setupSWOPTDirectory();
        ProcessExecutor.cleanUpAllDataDirectories();

        // Set before any licence refresh or check below, so those calls use the custom server.
        Licensing.customLicensingServer = Utils.getCustomLicensingServer();

        // Run the updater at least once per day
        if (!Updater.wasDailyUpdatePerformed())
            Updater.runUpdate();

        // The refresh is marked done only after refreshLicenses returns, so an exception there
        // leaves it pending for the next start.
        if (!PreferencesManager.wasDailyLicenseRefreshPerformed()) {
            Licensing.refreshLicenses();
            PreferencesManager.setDailyLicenseRefreshPerformed();
        }

        Toolkit kit = Toolkit.getDefaultToolkit();
        URL imageUrl = NumedIntegrationTool.class.getResource("/res/i3_icon.png");
        // Kept in a static field because every dialog below reuses it as its window icon.
        iconImage = kit.createImage(imageUrl);

        // Global Error
        globalError = "";

        frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The home panel gets this instance, and startScreen keeps it reachable for the message
        // dialogs and button changes below.
        startScreen = new homePanel(this);
        frame.add(startScreen);

        frame.setIconImage(iconImage);

        frame.setTitle(applicationName);
        frame.setSize(500, 400);
        // pack resizes the frame to the home panel's preferred size, so the setSize values do not
        // set the final size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setGlassPane(new GlassPane());
        // Registering listeners, even empty ones, makes the glass pane take mouse events while it
        // is shown, so clicks do not reach the components beneath it.
        frame.getGlassPane().addMouseListener(new MouseAdapter() {
        });
        frame.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
        });
        frame.getGlassPane().addKeyListener(new KeyAdapter() {
        });
        frame.setResizable(false);
        frame.setVisible(true);

        if (PreferencesManager.devModeActive()) {
            JOptionPane.showMessageDialog(startScreen, "Developer mode is active! Don't forget to disable it.", "Developer Mode enabled", JOptionPane.WARNING_MESSAGE);
        }

        // Only warns; startup goes on under a 64-bit JVM.
        if (System.getProperty("sun.arch.data.model").equals("64"))
            JOptionPane.showMessageDialog(startScreen, "We've detected you're using incorrect Java (JRE) version. In order to use this tool install latest 32bit JRE version.", "Java Compatibility Error", JOptionPane.ERROR_MESSAGE);

        // Check licenses and show popups where needed
        Licensing.saveLastRecordedDate();
        // Keys are product ids and each value is the licence data passed unchanged to the message
        // factory.
        HashMap<Integer, ArrayList<Object>> expiringLicenses = Licensing.getAllExpiringLicenses();
        if (!expiringLicenses.isEmpty()) {
            for (int productId : expiringLicenses.keySet()) {
                if (productId == Products.PR_SECA)
                    continue; // No expiry warning is shown for product 10
                ArrayList<Object> licence = expiringLicenses.get(productId);
                LicenceMessage licenceMessage = LicenceMessageFactory.createLicenceMessage(productId, licence);
                // The factory's message decides whether it is shown, so an expiring licence does
                // not always produce a popup.
                if (licenceMessage.shouldBeDisplayed())
                    JOptionPane.showMessageDialog(startScreen, licenceMessage.getMessage(), licenceMessage.getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        }

        // The buttons are enabled only here, after the blocking startup popups have been
        // dismissed.
        startScreen.jButton1.setEnabled(true);
        startScreen.jButton2.setEnabled(true);

        if (gdtProcessActive)
            startScreen.jButton2.setVisible(false);

        // On a failed restart, a non-empty "message" from the result replaces the generic text; a
        // missing or empty one keeps the generic text.
        if (PreferencesManager.isGEServiceEnabled()) {
            HashMap result = Utils.restartGEService();
            boolean succeeded = (Boolean) result.get("succeed");
            if (!succeeded) {
                String errorMessage = "Unexpected error occurred. Please contact Numed Support!";
                if (result.containsKey("message")) {
                    String msg = (String) result.get("message");
                    if (!msg.isEmpty())
                        errorMessage = msg;
                }
                JOptionPane.showMessageDialog(startScreen, errorMessage, "GE Connectivity Server Mode", JOptionPane.ERROR_MESSAGE);
            }
        }

        // A GDT launch opens the patient form for the patient read from the input file, but only
        // when canRun passes its licence, product and settings checks.
        if (activeClinicalSystem == Products.CS_GDT && gdtProcessActive) {
            if (canRun()) {
                patientPanel patientForm = new patientPanel(GdtBridge.patient);
                JDialog dialog = new JDialog(frame, Dialog.ModalityType.APPLICATION_MODAL);
                dialog.add(patientForm);
                // Called after the panel is added, so the panel is already inside the dialog when
                // setParent runs.
                patientForm.setParent();
                dialog.pack();
                dialog.setResizable(false);
                dialog.setIconImage(iconImage);
                dialog.setLocationRelativeTo(null);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setTitle(applicationName);
                dialog.setGlassPane(new GlassPane());
                dialog.getGlassPane().addMouseListener(new MouseAdapter() {
                });
                dialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
                });
                dialog.getGlassPane().addKeyListener(new KeyAdapter() {
                });
                // The dialog is application-modal, so this call blocks until it closes and the
                // label below is hidden afterwards.
                dialog.setVisible(true);
            }
            // Hidden whether or not canRun succeeded.
            homePanel.loadingPatientLabel.setVisible(false);
        }
    }

    /**
     * Opens the available-products dialog for a new run after clearing sentXmls. The
     * multiple-instances check only warns and never stops the dialog from opening.
     */
    public static void startProcess(JPanel panel, NumedIntegrationTool nit) {

        sentXmls = new ArrayList<String>();

        if (Utils.isThereMultipleCSInstances(activeClinicalSystem)) {
            JOptionPane.showMessageDialog(startScreen, "You have multiple instances of " + Products.getClinicalSystemName(activeClinicalSystem) + " running.\n Please leave only one of these instances or make sure you have only one patient selected when using any of the products.", "Clinical System multiple instances", JOptionPane.WARNING_MESSAGE);
        }

        // Display Available Products form.
        JPanel apForm = new availableProductsPanel(null);
        JDialog dialog = new JDialog(frame, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(apForm);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setIconImage(iconImage);
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(applicationName);
        dialog.setGlassPane(new GlassPane());
        dialog.getGlassPane().addMouseListener(new MouseAdapter() {
        });
        dialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
        });
        dialog.getGlassPane().addKeyListener(new KeyAdapter() {
        });
        // Blocks until the dialog is closed because the dialog is application-modal.
        dialog.setVisible(true);
    }

    /**
     * Returns nothing, so callers read adminLogin and adminPassword afterwards. Both are empty
     * after a cancel, but after OK with one field empty the other keeps what was typed, so callers
     * must check both.
     */
    public static void UacLoginDialog(Component parentComponent) {
        JPanel dialogPanel = new JPanel();
        JLabel loginLabel = new JLabel("Enter System Administrator login:");
        JTextField loginField = new JTextField();
        JLabel passwordLabel = new JLabel("Enter System Administrator password:");
        JPasswordField pf = new JPasswordField();
        // Initialize with default values
        adminPassword = "";
        adminLogin = "";
        // Prepare universally top aligned layout
        GroupLayout layout = new GroupLayout(dialogPanel);
        dialogPanel.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(loginLabel)
                                        .addComponent(loginField, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                                        .addComponent(passwordLabel)
                                        .addComponent(pf))));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(loginLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(loginField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(passwordLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(20, Short.MAX_VALUE)));
        // Ask for username/password
        int okCxl = JOptionPane.showConfirmDialog(null, dialogPanel, "System Administrator Login Required", JOptionPane.OK_CANCEL_OPTION, -1);
        if (okCxl == JOptionPane.OK_OPTION) {
            adminPassword = new String(pf.getPassword());
            adminLogin = loginField.getText();
            if (adminPassword.equals("") || adminLogin.equals("")) {
                JOptionPane.showMessageDialog(parentComponent, "Please enter a valid system administrator username and password.", "Login Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(parentComponent, "In order to continue you need to login as System Administrator.", "Login Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs three checks in order: a valid licence, at least one active product, and complete
     * clinical system settings. The first failure shows its form or message and returns false.
     */
    public static boolean canRun() {
        // Returns false after the licence dialog closes, even if a valid licence was entered in
        // it; the caller must call canRun again to go on.
        if (!Licensing.isAnyLicenseValid()) {
            // Display license form.
            JPanel licenseForm = new licensePanel();
            JDialog dialog = new JDialog(frame, Dialog.ModalityType.APPLICATION_MODAL);
            dialog.add(licenseForm);
            dialog.pack();
            dialog.setResizable(false);
            dialog.setIconImage(iconImage);
            dialog.setLocationRelativeTo(null);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setTitle(applicationName);
            dialog.getGlassPane().addMouseListener(new MouseAdapter() {
            });
            dialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
            });
            dialog.getGlassPane().addKeyListener(new KeyAdapter() {
            });
            dialog.setVisible(true);

            return false;
        }

        // If no products defined then we are obviously not okay to run.
        int[] activeProducts = PreferencesManager.getActiveProducts();
        boolean fail = false;

        // A null and an empty product list both count as no products and open the products form.
        if (activeProducts == null || activeProducts.length == 0)
            fail = true;

        if (fail) {
            JPanel productsForm = new productsPanel();
            final JDialog dialog = new JDialog(frame, Dialog.ModalityType.APPLICATION_MODAL);
            dialog.add(productsForm);
            dialog.pack();
            dialog.setResizable(false);
            dialog.setIconImage(iconImage);
            dialog.setLocationRelativeTo(null);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setTitle(applicationName);
            dialog.setVisible(true);
            return false;
        } else {
            // Reached only with a valid licence and at least one active product.
            if (!EmisAPI.areAllSettingsSet(activeClinicalSystem)) {
                JOptionPane.showMessageDialog(null, "Please fill all required details for selected Clinical System!", "Incorrect settings", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }
}
