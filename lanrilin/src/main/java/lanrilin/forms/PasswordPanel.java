/*
 * Builds the content of the password dialog as one column laid out with GroupLayout: a read-only
 * wrapped explanation, a "Password:" label and the password field. The field registers
 * RequestFocusListener as an ancestor listener, which Swing notifies when the field is added to or
 * removed from a displayed hierarchy.
 */
package lanrilin.forms;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

/**
 * Asks for the Clinical System Amendment password in a JOptionPane. The callers check pf with
 * Utils.isValidCSAPassword; they may replace the explanation in jTextPane1.
 */
class PasswordPanel extends JPanel {

    JTextPane jTextPane1;
    JPasswordField pf;

    PasswordPanel() {
        jTextPane1 = new JTextPane();
        pf = new JPasswordField();
        JLabel jLabel1 = new JLabel("Password:");

        jTextPane1.setText("Changing the clinical system is password protected. Please contact Acme Technical Support on 01632 960000 for the Clinical System Amendment password.");
        // Because it is not editable and not opaque, the text pane reads as a label on the panel's
        // own background.
        jTextPane1.setEditable(false);
        jTextPane1.setOpaque(false);
        // A width first, so that the text wraps and the preferred height counts its lines.
        jTextPane1.setSize(320, 1000);
        pf.addAncestorListener(new RequestFocusListener());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally there is one leading column between the container gaps. The text pane is
        // fixed at 320 wide, the same width as its setSize, and the field is fixed at 220.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.
                createSequentialGroup().addContainerGap().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(jTextPane1, GroupLayout.PREFERRED_SIZE, 320, GroupLayout.PREFERRED_SIZE).
                addComponent(jLabel1).addComponent(pf, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)).
                addContainerGap()));
        // Vertically the order is text, a larger unrelated gap, the label, a small related gap,
        // then the field at its preferred height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.
                createSequentialGroup().addContainerGap().addComponent(jTextPane1).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jLabel1).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(pf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addContainerGap()));
    }
}
