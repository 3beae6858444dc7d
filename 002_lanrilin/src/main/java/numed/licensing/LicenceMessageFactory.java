package numed.licensing;
import java.util.ArrayList;
// Compile skeleton: not written yet. Replaced by the real class.
public class LicenceMessageFactory {
 public static LicenceMessage createLicenceMessage(int id, ArrayList<Object> r) { throw new UnsupportedOperationException("not written yet"); }
}
