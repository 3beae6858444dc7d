package io.github.jna4usb.purejavahidapi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in (see PureJavaHidApi): the open Seca receiver. Once a listener is set, a thread delivers each "*.seca"
 * file of the receiver's folder, in name order, as one report and renames it "*.seca.delivered".
 */
public class HidDevice {

	private final File folder;
	private volatile boolean open = true;

	/**
	 * Fixed values, unlike purejavahidapi's per-device ones.
	 */
	HidDevice(File folder) {
		this.folder = folder;
	}

	public void setInputReportListener(final InputReportListener listener) {
		Thread receiver = new Thread(new Runnable() {
			public void run() {
				while (open) {
					File[] reports = folder.listFiles((dir, name) -> name.endsWith(".seca"));
					if (reports != null) {
						Arrays.sort(reports);
						for (File report : reports)
							deliver(listener, report);
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "Seca receiver");
		receiver.setDaemon(true);
		receiver.start();
	}

	private void deliver(InputReportListener listener, File report) {
		try {
			String[] hex = new String(Files.readAllBytes(report.toPath()), StandardCharsets.US_ASCII).trim().split("\\s+");
			byte[] data = new byte[hex.length];
			for (int i = 0; i < hex.length; i++)
				data[i] = (byte) Integer.parseInt(hex[i], 16);
			report.renameTo(new File(report.getPath() + ".delivered"));
			listener.onInputReport(this, (byte) 0, data, data.length);
		} catch (Exception e) {
			System.out.println("Seca receiver: cannot send " + report + ": " + e);
		}
	}

	/**
	 * Only ends the polling thread; purejavahidapi also releases the device.
	 */
	public void close() {
		open = false;
	}
}
