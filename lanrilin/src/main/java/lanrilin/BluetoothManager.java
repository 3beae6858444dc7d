/*
 * Collects the friendly names of Windows Bluetooth devices by running a PowerShell Get-PnpDevice
 * query. Each non-blank output line is stored trimmed in the shared static list.
 */
package lanrilin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lists the Bluetooth devices Windows knows (paired), e.g. "HDplus12345" for a TouchECG HD+ unit.
 */
class BluetoothManager {

	/**
	 * Shared result list, cleared at the start of each query.
	 */
	static ArrayList<String> devicesDiscovered = new ArrayList<String>();

	static void getConnectedDevices() throws IOException, InterruptedException {
		devicesDiscovered.clear();
		Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command",
				"Get-PnpDevice -Class Bluetooth | Select-Object -ExpandProperty FriendlyName").start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null)
				if (!line.trim().isEmpty())
					devicesDiscovered.add(line.trim());
		}
		// Output is read to its end before waitFor, so the process cannot stall on a full output
		// pipe.
		process.waitFor();
	}
}
