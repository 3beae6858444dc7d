package numed.licensing;
// Compile skeleton: not written yet. Replaced by the real class.
public class LicenceMessage {
 public String getMessage() { throw new UnsupportedOperationException("not written yet"); }
 public String getTitle() { throw new UnsupportedOperationException("not written yet"); }
 public boolean shouldBeDisplayed() { throw new UnsupportedOperationException("not written yet"); }
}
