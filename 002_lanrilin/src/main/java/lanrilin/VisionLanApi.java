package lanrilin;
import java.util.ArrayList;
import lanrilin.xml.Patient;
// Compile skeleton: not written yet. Replaced by the real class.
class VisionLanApi {
 VisionLanApi() { }
 void destroyAP() { throw new UnsupportedOperationException("not written yet"); }
 boolean fileRecord(String x, String f) { throw new UnsupportedOperationException("not written yet"); }
 Patient getCurrentPatient() { throw new UnsupportedOperationException("not written yet"); }
 Patient getPatientByNhsChiNo(String n) { throw new UnsupportedOperationException("not written yet"); }
 String[] getPatientHeightWeight(String id) { throw new UnsupportedOperationException("not written yet"); }
 boolean login() { throw new UnsupportedOperationException("not written yet"); }
 ArrayList<Patient> searchPatientsByTerm(String t) { throw new UnsupportedOperationException("not written yet"); }
}
