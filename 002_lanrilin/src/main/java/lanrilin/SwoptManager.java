package lanrilin;
// Compile skeleton: not written yet. Replaced by the real class.
class SwoptManager {
 static boolean areSWOPTFilesAvailable() { throw new UnsupportedOperationException("not written yet"); }
 static void setSelectedDevice(String d) { throw new UnsupportedOperationException("not written yet"); }
 static void setupSWOPTDirectory() { throw new UnsupportedOperationException("not written yet"); }
}
