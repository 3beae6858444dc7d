/*
 * Holds the single Search button that ButtonsEditor wires up; being opaque lets the editor's
 * background colour show around it.
 */
package lanrilin.forms;

import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A class that creates a panel of buttons.
 * 
 */
class ButtonsPanel extends JPanel {

    public final List<JButton> buttons = Arrays.asList(
            new JButton("Search"));

    public ButtonsPanel() {

        this.setOpaque(true);
      
        for (JButton b : buttons) {
            // Not focusable and no rollover, so clicking the button does not take focus from the
            // table.
            b.setFocusable(false);
            b.setRolloverEnabled(false);
            this.add(b);
        }
    }
}
