package lanrilin.forms;
import javax.swing.JPanel;
// Compile skeleton: not written yet. Replaced by the real class.
class VisionSettingsPanel extends JPanel {
 void enableDisableEODSettings() { }
 void hideUnusedPanels() { }
}
