package lanrilin.forms;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
// Compile skeleton: not written yet. Replaced by the real class.
public class RequestFocusListener implements AncestorListener {
 public void ancestorAdded(AncestorEvent e) { }
 public void ancestorRemoved(AncestorEvent e) { }
 public void ancestorMoved(AncestorEvent e) { }
}
