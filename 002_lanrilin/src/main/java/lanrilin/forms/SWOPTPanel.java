package lanrilin.forms;
import javax.swing.*;
// Compile skeleton: not written yet. Replaced by the real class.
public class SWOPTPanel extends JPanel {
 public JComboBox<String> selectedDevice = new JComboBox<String>();
}
