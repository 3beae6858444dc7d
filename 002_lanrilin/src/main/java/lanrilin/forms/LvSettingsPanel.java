package lanrilin.forms;
import javax.swing.JPanel;
// Compile skeleton: not written yet. Replaced by the real class.
class LvSettingsPanel extends JPanel {
 void enableDisableEODSettings() { }
 void hideUnusedPanels() { }
}
