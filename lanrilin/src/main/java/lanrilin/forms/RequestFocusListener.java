package lanrilin.forms;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the focus to a field once it is shown, e.g. in a JOptionPane (which would otherwise focus
 * its OK button). It does so only the first time.
 */
public class RequestFocusListener implements AncestorListener {

    @Override
    public void ancestorAdded(AncestorEvent e) {
        // Runs when the field or one of its ancestors becomes visible, the earliest point at which
        // a focus request in the window can take effect.
        e.getComponent().requestFocusInWindow();
        e.getComponent().removeAncestorListener(this);
    }

    @Override
    public void ancestorRemoved(AncestorEvent e) {
    }

    @Override
    public void ancestorMoved(AncestorEvent e) {
    }
}
