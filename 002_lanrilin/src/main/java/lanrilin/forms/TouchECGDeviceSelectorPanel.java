package lanrilin.forms;
import java.awt.Dimension;
import javax.swing.*;
// Compile skeleton: not written yet. Replaced by the real class.
public class TouchECGDeviceSelectorPanel extends JPanel {
 public JComboBox<String> selectedDevice = new JComboBox<String>();
 public TouchECGDeviceSelectorPanel(Dimension d) { }
}
