package lanrilin.forms;
import javax.swing.JPanel;
// Compile skeleton: not written yet. Replaced by the real class.
public class productsPanel extends JPanel {
 public productsPanel() { }
}
