package lanrilin.forms;
import javax.swing.JPanel;
// Compile skeleton: not written yet. Replaced by the real class.
class readcodePanel extends JPanel {
 static boolean useSnomedCodes;
 readcodePanel() { }
}
