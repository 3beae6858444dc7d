package lanrilin.forms;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JPanel;
import lanrilin.ClinicalCode;
import lanrilin.xml.Patient;
// Compile skeleton: not written yet. Replaced by the real class.
public class PostSpiroExamPanel extends JPanel {
 public static ArrayList<ClinicalCode> clinicalCodesToFile;
 public PostSpiroExamPanel(HashMap<String, Object> data, Patient p) { throw new UnsupportedOperationException("not written yet"); }
}
