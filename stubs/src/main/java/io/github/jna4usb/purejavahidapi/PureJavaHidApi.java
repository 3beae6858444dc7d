package io.github.jna4usb.purejavahidapi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for purejavahidapi on a machine without the Seca wireless USB receiver (called members only). One
 * receiver 1F3F:0001 is plugged in while the program's setting "secaReceiverFolder" names an existing folder; each
 * "*.seca" file dropped there (64 hex bytes, one per line, as the scales send them) is an input report it receives.
 */
public class PureJavaHidApi {

	/**
	 * Lists at most one receiver; purejavahidapi lists every attached HID device.
	 */
	public static List<HidDeviceInfo> enumerateDevices() {
		List<HidDeviceInfo> devices = new ArrayList<HidDeviceInfo>();
		if (receiverFolder() != null)
			devices.add(new HidDeviceInfo());
		return devices;
	}

	public static HidDevice openDevice(HidDeviceInfo deviceInfo) throws IOException {
		File folder = receiverFolder();
		if (folder == null)
			throw new IOException("The Seca receiver has been unplugged");
		return new HidDevice(folder);
	}

	// the setting, read through the program's own PreferencesManager
	private static File receiverFolder() {
		try {
			Object folder = Class.forName("lanrilin.PreferencesManager").getMethod("getPreference", String.class).invoke(null, "secaReceiverFolder");
			return folder != null && new File((String) folder).isDirectory() ? new File((String) folder) : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
