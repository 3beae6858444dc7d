/*
 * Builds the start screen as a centred GroupLayout column: logo, title, Start, Settings, the
 * loading label and the build line. Its static fields are shared with other classes.
 * loadingPatientLabel is visible at creation only while a GDT process is active. settingsDialog
 * holds the latest settings dialog, which productsPanel refreshes. When settingsOpened is true, no
 * settings dialog is built. Start branches on the active clinical system. Settings picks the
 * settings panel class for the active clinical system and shows it in a fixed-size,
 * application-modal dialog.
 */
package lanrilin.forms;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import lanrilin.GdtBridge;
import lanrilin.NumedIntegrationTool;
import lanrilin.Products;

/**
 * Start screen of the main window: Start runs an examination, Settings opens the settings of the
 * active clinical system. Both buttons stay disabled until init has made its start-up checks.
 */
public class homePanel extends JPanel {

    // Shown while a GDT session prepares its patient; init hides it when the patient dialog closes.
    public static JLabel loadingPatientLabel;
    /**
     * The field is reassigned each time Settings opens a dialog and is never cleared here, so it
     * may point at a dialog that has already closed.
     */
    public static JDialog settingsDialog;
    /**
     * Only read in this class: while true, Settings does nothing.
     */
    public static boolean settingsOpened = false;
    /**
     * Both buttons are public and created disabled; nothing in this class enables them.
     */
    public JButton jButton1, jButton2;

    private final NumedIntegrationTool nit;

    public homePanel(NumedIntegrationTool nit) {
        this.nit = nit;
        // startProcess creates the list of sent XMLs, but a GDT session never runs it.
        if (NumedIntegrationTool.sentXmls == null)
            NumedIntegrationTool.sentXmls = new ArrayList<String>();
        initComponents();
    }

    private void initComponents() {
        JLabel logo = new JLabel(new ImageIcon(getClass().getResource("/res/numed_logo_colour_2.png")));
        JLabel title = new JLabel(NumedIntegrationTool.applicationName);
        title.setFont(new Font("Utsaah", Font.BOLD, 24));
        JLabel version = new JLabel("Build " + NumedIntegrationTool.buildVersion);
        loadingPatientLabel = new JLabel("Loading patient details, please wait...");
        // The label is visible from the start only if a GDT process is already active when the
        // panel is built.
        loadingPatientLabel.setVisible(NumedIntegrationTool.gdtProcessActive);

        jButton1 = new JButton("Start");
        jButton1.setFont(new Font("Tahoma", Font.BOLD, 18));
        jButton1.setEnabled(false);
        jButton1.addActionListener(this::jButton1ActionPerformed);

        jButton2 = new JButton("Settings");
        jButton2.setIcon(new ImageIcon(getClass().getResource("/res/systems.png")));
        jButton2.setEnabled(false);
        jButton2.addActionListener(this::jButton2ActionPerformed);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The 40-pixel minimum gaps on both sides stretch equally, which keeps the column centred;
        // both buttons are fixed at 220 pixels wide.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER).addGroup(layout.
                createSequentialGroup().addGap(40, 40, Short.MAX_VALUE).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).
                addComponent(logo).addComponent(title).addComponent(loadingPatientLabel).
                addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE).
                addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE).
                addComponent(version)).addGap(40, 40, Short.MAX_VALUE)));
        // Start is fixed at 60 pixels high. The gap above the build label starts at 24 pixels and
        // stretches, which pushes the label to the bottom.
        layout.setVerticalGroup(
                layout.createSequentialGroup().addContainerGap().addComponent(logo).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(title).
                addGap(24, 24, 24).addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jButton2).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(loadingPatientLabel).
                addGap(24, 24, Short.MAX_VALUE).addComponent(version).addContainerGap());
    }

    /**
     * Start: after the licence, product and settings checks, an examination. A GDT practice
     * system starts I3 with its patient itself; then the patient dialog opens as init opens it.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        // When canRun returns false, the click has no effect at all.
        if (!NumedIntegrationTool.canRun())
            return;
        // Every clinical system other than GDT starts through startProcess with this panel and the
        // tool.
        if (NumedIntegrationTool.activeClinicalSystem != Products.CS_GDT) {
            NumedIntegrationTool.startProcess(this, nit);
        } else if (!NumedIntegrationTool.gdtProcessActive) {
            JOptionPane.showMessageDialog(this, "With the GDT interface I3 is started by your practice system with the patient's details.\nPlease start the examination from your practice system.", "GDT interface", JOptionPane.INFORMATION_MESSAGE);
        } else {
            // With a GDT process active, the patient already in GdtBridge.patient is shown
            // directly, without startProcess.
            patientPanel patientForm = new patientPanel(GdtBridge.patient);
            JDialog dialog = new JDialog(NumedIntegrationTool.frame, Dialog.ModalityType.APPLICATION_MODAL);
            dialog.add(patientForm);
            // setParent is called once the form is inside the dialog and before pack.
            patientForm.setParent();
            dialog.pack();
            dialog.setResizable(false);
            dialog.setIconImage(NumedIntegrationTool.iconImage);
            dialog.setLocationRelativeTo(null);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setTitle(NumedIntegrationTool.applicationName);
            // A glass pane with mouse and motion listeners receives those events instead of the
            // components below it while it is visible, even though the listeners are empty.
            dialog.setGlassPane(new GlassPane());
            dialog.getGlassPane().addMouseListener(new MouseAdapter() {
            });
            dialog.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() {
            });
            dialog.getGlassPane().addKeyListener(new KeyAdapter() {
            });
            // The call blocks until the application-modal dialog closes.
            dialog.setVisible(true);
        }
    }

    /**
     * Settings: the settings panel of the active clinical system, in the dialog settingsPanel
     * builds when the clinical system changes.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        // This guard stops a second settings dialog while settingsOpened is set elsewhere.
        if (settingsOpened)
            return;
        JPanel settingsForm;
        // Any system not listed here, including GDT, gets the base settingsPanel.
        switch (NumedIntegrationTool.activeClinicalSystem) {
            case Products.CS_EMIS_WEB:
                settingsForm = new EmisSettingsPanel();
                break;
            case Products.CS_EMIS_PCS:
                settingsForm = new PcsSettingsPanel();
                break;
            case Products.CS_EMIS_LV:
                settingsForm = new LvSettingsPanel();
                break;
            case Products.CS_VISION:
                settingsForm = new VisionSettingsPanel();
                break;
            default:
                settingsForm = new settingsPanel();
        }
        // A new dialog is built on each click, and settingsDialog then points at it.
        settingsDialog = new JDialog(NumedIntegrationTool.frame, Dialog.ModalityType.APPLICATION_MODAL);
        settingsDialog.add(settingsForm);
        // The dialog has a fixed 680x520 size and is not packed, so the panel must fit within it.
        settingsDialog.setSize(680, 520);
        settingsDialog.setResizable(false);
        settingsDialog.setIconImage(NumedIntegrationTool.iconImage);
        settingsDialog.setLocationRelativeTo(null);
        settingsDialog.addWindowListener(new SettingsCloseListener());
        settingsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        settingsDialog.setTitle(NumedIntegrationTool.applicationName);
        // The call blocks until the application-modal dialog closes.
        settingsDialog.setVisible(true);
    }
}
