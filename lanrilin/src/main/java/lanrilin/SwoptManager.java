package lanrilin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CardioSoft SWOPT (software option code) files, one per GE device, kept in the SWOPT folder of the
 * working directory. The file of the device chosen before a CardioSoft run is copied into the
 * CardioSoft configuration directory, so CardioSoft runs with that device's option codes.
 */
public class SwoptManager {

	/**
	 * CardioSoft reads its option codes from this fixed file name in its configuration directory.
	 * Each device file is copied over it under this name, whatever the device file is called.
	 */
	public static final String SWOPT_FILE = "SWOPT.TXT";

	public static String getSWOPTDirectory() {
		return NumedIntegrationTool.workingDirectory + "SWOPT" + File.separator;
	}

	public static void setupSWOPTDirectory() {
		// mkdirs returns false both when the folder already exists and when it cannot be created.
		// The result is ignored, and a missing folder just means there are no devices.
		new File(getSWOPTDirectory()).mkdirs();
	}

	// A device is named after its file, without the extension.
	private static String getDeviceName(File file) {
		String name = file.getName();
		// Only the last extension is cut, so "a.b.txt" gives "a.b". A name with no dot is used
		// whole.
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	private static File[] getSWOPTFiles() {
		// listFiles returns null when the folder is missing or cannot be read.
		File[] files = new File(getSWOPTDirectory()).listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * Names of the devices with an option-code file, in alphabetical order.
	 */
	public static List<String> getDevices() {
		List<String> devices = new ArrayList<String>();
		for (File file : getSWOPTFiles())
			if (file.isFile())
				devices.add(getDeviceName(file));
		// Sorting ignores case, but matching in setSelectedDevice does not, so a name must be
		// passed back exactly as it is returned here.
		Collections.sort(devices, String.CASE_INSENSITIVE_ORDER);
		return devices;
	}

	public static boolean areSWOPTFilesAvailable() {
		return !getDevices().isEmpty();
	}

	public static void setSelectedDevice(String device) {
		for (File file : getSWOPTFiles()) {
			// The first matching file is copied and the loop stops. An unknown device copies
			// nothing and logs nothing.
			if (file.isFile() && getDeviceName(file).equals(device)) {
				if (!Utils.copyFile(file.getPath(), CardioSoft.getConfigDirectory() + SWOPT_FILE) && NumedIntegrationTool.isLoggingEnabled)
					System.out.println("Cannot activate the option codes of " + device);
				return;
			}
		}
	}
}
