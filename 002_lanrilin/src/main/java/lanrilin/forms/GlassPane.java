package lanrilin.forms;
import javax.swing.JComponent;
// Compile skeleton: not written yet. Replaced by the real class.
public class GlassPane extends JComponent {
}
