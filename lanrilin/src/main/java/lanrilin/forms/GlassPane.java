package lanrilin.forms;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Busy overlay of a window: a translucent layer with the wait cursor. The hosts register empty
 * mouse and key listeners on it, so while it is visible it takes the input; it also takes the
 * focus, so keys do not reach the button underneath.
 */
public class GlassPane extends JComponent {

    public GlassPane() {
        // Not opaque, so Swing paints what lies below before the translucent fill is drawn.
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible)
            requestFocusInWindow();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Alpha 100 of 255 covers the window with white at about 39 %, so the content stays
        // visible but faded.
        g.setColor(new Color(255, 255, 255, 100));
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
