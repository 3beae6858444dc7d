package lanrilin.forms;

import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import lanrilin.PreferencesManager;

/**
 * A class that creates a panel of buttons.
 * 
 */
class ButtonsPanel3 extends JPanel {

    public final List<JButton> buttons3 = Arrays.asList(
            new JButton("Add"));

    public ButtonsPanel3() {

        this.setOpaque(true);
      
        for (JButton b : buttons3) {
            b.setFocusable(false);
            b.setRolloverEnabled(false);
            
            // Disable "Add" button if comment box is not visible.
            if (!PreferencesManager.isCommentBoxVisible()) {
            	b.setEnabled(false);
            }
            
            this.add(b);
        }
    }
}
