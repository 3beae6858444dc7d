package io.github.jna4usb.purejavahidapi;

/**
 * Stand-in (see PureJavaHidApi): the identifiers of the Seca wireless receiver.
 */
public class HidDeviceInfo {

	public short getVendorId() {
		return 0x1F3F;
	}

	public short getProductId() {
		return 0x0001;
	}
}
