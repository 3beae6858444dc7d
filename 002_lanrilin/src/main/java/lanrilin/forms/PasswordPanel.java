package lanrilin.forms;
import javax.swing.*;
// Compile skeleton: not written yet. Replaced by the real class.
class PasswordPanel extends JPanel {
 JTextPane jTextPane1 = new JTextPane();
 JPasswordField pf = new JPasswordField();
 PasswordPanel() { }
}
