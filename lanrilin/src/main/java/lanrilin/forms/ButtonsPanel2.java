/*
 * Opaque panel holding one "View" button, made non-focusable with rollover off; the public list
 * lets code in this package reach the button.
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
class ButtonsPanel2 extends JPanel {

    public final List<JButton> buttons2 = Arrays.asList(
            new JButton("View"));

    public ButtonsPanel2() {

        this.setOpaque(true);
      
        for (JButton b : buttons2) {
            b.setFocusable(false);
            b.setRolloverEnabled(false);
            this.add(b);
        }
    }
}
