package numed.licensing;
// Compile skeleton: not written yet. Replaced by the real class.
public class TelephoneActivation {
 public static boolean startWithActivationDialog(int id, String key) { throw new UnsupportedOperationException("not written yet"); }
}
