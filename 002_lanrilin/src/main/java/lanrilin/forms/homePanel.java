package lanrilin.forms;
import javax.swing.*;
import lanrilin.NumedIntegrationTool;
// Compile skeleton: not written yet. Replaced by the real class.
public class homePanel extends JPanel {
 public static JLabel loadingPatientLabel = new JLabel();
 public static JDialog settingsDialog;
 public static boolean settingsOpened;
 public JButton jButton1 = new JButton(), jButton2 = new JButton();
 public homePanel(NumedIntegrationTool nit) { }
}
