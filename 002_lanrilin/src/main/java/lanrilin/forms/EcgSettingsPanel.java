package lanrilin.forms;
import javax.swing.JPanel;
// Compile skeleton: not written yet. Replaced by the real class.
class EcgSettingsPanel extends JPanel {
 void initForm() { }
 boolean saveSettings() { return true; }
}
