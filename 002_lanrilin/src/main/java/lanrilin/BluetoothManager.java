package lanrilin;
import java.io.IOException;
import java.util.ArrayList;
// Compile skeleton: not written yet. Replaced by the real class.
class BluetoothManager {
 static ArrayList<String> devicesDiscovered = new ArrayList<String>();
 static void getConnectedDevices() throws IOException, InterruptedException { throw new UnsupportedOperationException("not written yet"); }
}
