package io.github.jna4usb.purejavahidapi;

/**
 * Stand-in (see PureJavaHidApi): receives the reports of an open device.
 */
public interface InputReportListener {

	void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength);
}
