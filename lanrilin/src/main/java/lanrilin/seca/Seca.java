/*
 * Reads height and weight readings from a USB HID device (vendor 0x1F3F, product 0x0001), or in
 * fake mode from files in the working directory. It turns each reading into a HeightMeasurement or
 * WeightMeasurement. Both sources pass a 64-entry list of two-character hex strings to
 * parseReceivedData. That method reads the device type from entry 3 and the measurement type from
 * entry 5, then calls the height or weight parser. Each parser builds a new object, stores it in a
 * shared static field, sets status flags from entry 9 and then calls every registered listener of
 * that kind. All state is static, so the class holds one connection at a time, opened by
 * connectSecaDevice and ended by closeConnection.
 */
package lanrilin.seca;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lanrilin.NumedIntegrationTool;
import lanrilin.Utils;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.InputReportListener;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class Seca {

    /**
     * Compared against the IDs of each enumerated HID device, both when probing and when
     * connecting.
     */
    private static final short VENDOR_ID = 0x1F3F;
    private static final short PRODUCT_ID = 0x0001;

    /**
     * Internal device type codes chosen by parseReceivedData from entry 3 ("01", "02", "07"); 0
     * there means the type was not recognised.
     */
    public static final int PERSONAL_SCALE = 1;
    public static final int MEASURING_ROD = 2;
    public static final int BABY_SCALE = 3;

    /**
     * Open HID handle; it stays null in fake mode or when no matching device was found.
     */
    private static HidDevice device;

    /**
     * Most recently parsed readings; each parse replaces the object rather than updating it, and
     * nothing resets these to null.
     */
    private static HeightMeasurement heightMeasurement;
    private static WeightMeasurement weightMeasurement;
    private static ArrayList<HeightMeasurementListener> heightMeasurementListeners = new ArrayList<HeightMeasurementListener>();
    private static ArrayList<WeightMeasurementListener> weightMeasurementListeners = new ArrayList<WeightMeasurementListener>();

    /**
     * Reader thread used only in fake mode; closeConnection checks it first to decide which
     * connection kind to end.
     */
    private static Thread listenForTestReadings;
    
    /**
     * Scans all HID devices and stops at the first vendor/product match, so it returns false when
     * none is attached.
     */
    public static boolean isSecaDeviceAvailable(){
        boolean isSecaDeviceAvailable = false;
        List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
        for(HidDeviceInfo info : devList){
            if(info.getVendorId() == VENDOR_ID && info.getProductId() == PRODUCT_ID){
                isSecaDeviceAvailable = true;
                break;
            }
        }
        return isSecaDeviceAvailable;
    }
    
    public static boolean connectSecaDevice() {
    	return connectSecaDevice(false);
    }

    /**
     * In fake mode a background thread replaces the USB device and true is returned at once, with
     * no check that any file ever arrives.
     */
    public static boolean connectSecaDevice(boolean useFakeDevice) {
        // Clears the reference from any earlier call so a failed connect leaves device null.
        device = null;
        if(useFakeDevice) {
	        listenForTestReadings = new Thread(new Runnable() {
				public void run() {
					while (!Thread.currentThread().isInterrupted()) {
	        			// Rescans the working directory on every pass, so files dropped in later
	        			// are still picked up.
	        			List<String> filenames = Utils.getFilesFromDirectory(System.getProperty("user.dir"), Arrays.asList("seca"));
	        			if(filenames.size() > 0) {
	        				for(String filename : filenames) {
	        					try {
									// Each file's lines are used as the byte list, so a valid test
									// file has 64 lines of two-character hex strings.
									List<String> fileContent = Utils.readFileIntoList(System.getProperty("user.dir") + "\\" + filename);
									// The file is deleted before parsing, so a file that fails to
									// parse is reported once and not retried on the next scan.
									Utils.deleteFile(System.getProperty("user.dir") + "\\" + filename);
									Seca.parseReceivedData(fileContent);
								} catch (IOException e) {
									System.out.println(e.getMessage());
								} catch (Exception e) {
									System.out.println(e.getMessage());
								}
	        				}
	        			}
	        			try {
							// Polls every 2000 ms; an interrupt during the sleep sets the flag
							// again and leaves the loop, which is how closeConnection stops this
							// thread.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			});
	        listenForTestReadings.start();
	        return true;
        }
        
    	boolean isConnected = false;
        List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
        HidDeviceInfo devInfo = null;
        for(HidDeviceInfo info : devList){
            if(info.getVendorId() == VENDOR_ID && info.getProductId() == PRODUCT_ID){
                devInfo = info;
                break;
            }
        }

        if (devInfo != null) {
            try {
                // Only the first matching device is opened; an IOException here leaves isConnected
                // false and device null.
                device = PureJavaHidApi.openDevice(devInfo);
                isConnected = true;
                if(NumedIntegrationTool.isLoggingEnabled) System.out.println("Started listening for data from Seca device");
                device.setInputReportListener(new InputReportListener() {
                    // Called by the HID library for each input report, so parsing and listener
                    // notification run on that library's thread.
                    public void onInputReport(HidDevice source, byte Id, byte[] data, int len) {
                        if(NumedIntegrationTool.isLoggingEnabled) System.out.printf("onInputReport: id %d len %d data ", Id, len);
                        ArrayList<String> dataBytes = new ArrayList<String>();
                        StringBuilder sb = new StringBuilder();
                        // Only the first len bytes become uppercase hex strings, e.g. byte 0xA1
                        // becomes "A1"; a report whose len is not 64 is rejected by the length
                        // check.
                        for (int i = 0; i < len; i++) {
                        	sb.append(String.format("%02X", data[i]));
                        	dataBytes.add(String.format("%02X", data[i]));
                        }
						try {
							// Any parse failure is swallowed here and printed only when logging is
							// on. The success line below is printed only after a successful parse.
							Seca.parseReceivedData(dataBytes);
							if(NumedIntegrationTool.isLoggingEnabled) System.out.println("Received data from Seca device: " + sb.toString());
						} catch (Exception e) {
							if(NumedIntegrationTool.isLoggingEnabled) System.out.println(e.getMessage());
						}
                    }
                });
            } catch (IOException e) {
                if(NumedIntegrationTool.isLoggingEnabled) System.out.println(e.getMessage());
            }
        }
        return isConnected;
    }

    /**
     * Fake mode wins: if the reader thread exists, it is interrupted and the method returns
     * without touching the HID device.
     */
    public static boolean closeConnection() {
    	if(listenForTestReadings != null) {
    		listenForTestReadings.interrupt();
    		listenForTestReadings = null;
    		return true;
    	}
    	// Returns false when neither a fake reader nor a device was ever connected.
    	if (device == null) return false;
        device.close();
        if(NumedIntegrationTool.isLoggingEnabled) System.out.println("Connection to Seca device has been closed");
        return true;
    }
    
    /**
     * Returns the stored height field after parsing. If the bytes hold a weight reading, the
     * previous height object (or null) comes back. Parse errors propagate as exceptions.
     */
    public static HeightMeasurement testParsingHeightMeasurement(ArrayList<String> bytes) throws Exception {
    	parseReceivedData(bytes);
    	return heightMeasurement;
    }
    
    public static WeightMeasurement testParsingWeightMeasurement(ArrayList<String> bytes) throws Exception {
    	parseReceivedData(bytes);
    	return weightMeasurement;
    }
    
    /**
     * Entry 3 selects the device type and entry 5 the measurement kind; entries 6 to 9 are read by
     * the parsers below.
     */
    private static void parseReceivedData(List<String> bytes) throws Exception {
    	if(bytes.size() != 64) throw new Exception("Invalid data length!");
    	String id_bytes = bytes.get(3);
    	int device_id = 0;
    	// The match is case-sensitive but uses digits only, so the uppercase strings from the HID
    	// listener match directly.
    	switch(id_bytes) {
	    	case "01":
	    		device_id = PERSONAL_SCALE;
	    		break;
	    	case "02":
	    		device_id = MEASURING_ROD;
	    		break;
	    	case "07":
	    		device_id = BABY_SCALE;
	    		break;
    	}
    	if(device_id == 0) throw new Exception("Invalid device type!");

    	// Lowercased so that "A1" from the HID listener's uppercase formatting matches "a1".
    	String measurement_type_bytes = bytes.get(5).toLowerCase();
    	switch(measurement_type_bytes) {
	    	case "a1":
	    		/*
	    		 * Weight measurement
	    		 */
	    		parseWeightData(device_id, bytes);
	    		break;
	    	case "a4":
	    		/*
	    		 * Height measurement
	    		 */
	    		parseHeightData(device_id, bytes);
	    		break;
	    	default:
	    		throw new Exception("Invalid measurement type!");
    	}
    }
    
    /**
     * Entries 6 and 7 give four display digits and entry 8 is the display mask. A digit that is
     * not decimal makes parseFloat throw NumberFormatException, which reaches the caller.
     */
    private static void parseHeightData(int device_id, List<String> bytes) throws Exception {
    	HeightMeasurement h = new HeightMeasurement();
    	h.setDeviceId(device_id);
    	// The result is shown in the display's own units and also converted to centimetres.
    	String mask = bytes.get(8);
    	String digits = bytes.get(6) + bytes.get(7);
		String digitsFormatted = "";
		float heightCMs = 0;
		float measurement = 0;
		boolean areUnitsConverted = true;
		
    	switch(mask) {
	    	case "01":
	    		/*
	    		 * e.g. 200 cm
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 3) + "." + digits.substring(3));
	    		heightCMs = measurement;
	    		digitsFormatted = String.valueOf(measurement) + " cm";
	    		// Only centimetre readings count as unconverted; the feet, fraction and metre
	    		// masks leave the flag true.
	    		areUnitsConverted = false;
	    		break;
	    	case "02":
	    		/*
	    		 * e.g. 6'7"
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 1));
	    		float measurement_dec = Float.parseFloat(digits.substring(1, 3) + "." + digits.substring(3));
	    		heightCMs = Utils.ftToCm(measurement) + Utils.inToCm(measurement_dec);
	    		digitsFormatted = String.format("%.0f", measurement) + "\'" + String.valueOf(measurement_dec) + "\"";
	    		break;
	    	case "03":
	    		/*
	    		 * No longer available
	    		 */
	    		throw new Exception("Selected display map is no longer available!");
	    	case "04":
	    		/*
	    		 * e.g. 6'2 3/8"
	    		 */
	    		String fullInches = digits.substring(1, 3);
	    		measurement = Float.parseFloat(digits.substring(0, 1));
	    		measurement_dec = Float.parseFloat(fullInches + ".0");
	    		int inchFraction = Integer.parseInt(digits.substring(3));
	    		String formattedInches = "";
	    		switch(inchFraction) {
	    			// Fraction 0 adds nothing and no fraction glyph; 8 and above are rejected.
	    			case 0: break;
	    			case 1: measurement_dec += 0.125; formattedInches = "\u215B" + "\""; break;
	    			case 2: measurement_dec += 0.25; formattedInches = "\u00BC" + "\""; break;
	    			case 3: measurement_dec += 0.375; formattedInches = "\u215C" + "\""; break;
	    			case 4: measurement_dec += 0.5; formattedInches = "\u00BD" + "\""; break;
	    			case 5: measurement_dec += 0.625; formattedInches = "\u215D" + "\""; break;
	    			case 6: measurement_dec += 0.75; formattedInches = "\u00BE" + "\""; break;
	    			case 7: measurement_dec += 0.875; formattedInches = "\u215E" + "\""; break;
	    			default: throw new Exception("Inch fraction invalid!");
	    		}
	    		heightCMs = Utils.ftToCm(measurement) + Utils.inToCm(measurement_dec);
	    		digitsFormatted = String.format("%.0f", measurement) + "\'" + String.valueOf(fullInches) + formattedInches;
	    		break;
	    	case "05":
	    		/*
	    		 * e.g. 2.00 m
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 1) + "." + digits.substring(1));
	    		heightCMs = measurement * 100;
	    		digitsFormatted = String.valueOf(measurement) + " m";
	    		break;
	    	default:
	    		throw new Exception("Invalid display mask!");
    	}

    	h.setMeasurement(measurement);
    	h.setFormattedMeasurement(digitsFormatted);
    	h.setConvertedMeasurement(heightCMs);
    	// The timestamp is the time of parsing on this machine, not a time sent by the device.
    	h.setMeasurementTime(Calendar.getInstance());
    	h.setConvertedFromDifferentUnit(areUnitsConverted);
    	// The object must be stored before the status is parsed, because the status parser works
    	// on this field and throws while it is null.
    	heightMeasurement = h;

    	parseHeightMeasurementStatus(bytes.get(9));
    	
		// Listeners run after the flags are set, so they see the complete object.
		notifyHeightMeasurementListeners();
    }
    
    /**
     * Five digits come from entries 6 and 7 plus the high character of entry 8, and the low
     * character of entry 8 is the display mask.
     */
    private static void parseWeightData(int device_id, List<String> bytes) throws Exception {
    	WeightMeasurement w = new WeightMeasurement();
    	w.setDeviceId(device_id);
    	String digitAndMask = bytes.get(8);
    	String digits = bytes.get(6) + bytes.get(7) + digitAndMask.substring(0, 1);
    	// Parsed as decimal, so masks "8" and "9" reach the default case and a hex letter throws
    	// NumberFormatException.
    	int mask = Integer.parseInt(digitAndMask.substring(1));
		String digitsFormatted = "";
		float weightKgs = 0;
		float measurement = 0;
		boolean areUnitsConverted = true;

    	switch(mask) {
	    	case 0:
	    		/*
	    		 * e.g. 120 kg
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 3) + "." + digits.substring(3));
	    		weightKgs = measurement;
	    		digitsFormatted = String.valueOf(measurement) + " kg";
	    		areUnitsConverted = false;
	    		break;
	    	case 1:
	    		/*
	    		 * e.g. 120 kg
	    		 */
	    		measurement = Float.parseFloat(digits.substring(1, 4) + "." + digits.substring(4));
	    		weightKgs = measurement;
	    		digitsFormatted = String.valueOf(measurement) + " kg";
	    		areUnitsConverted = false;
	    		break;
	    	case 2:
	    		/*
	    		 * e.g. 120 kg
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 2) + "." + digits.substring(2));
	    		weightKgs = measurement;
	    		digitsFormatted = String.valueOf(measurement) + " kg";
	    		areUnitsConverted = false;
	    		break;
	    	case 3:
	    		/*
	    		 * e.g. 120.5 lbs
	    		 */
	    		measurement = Float.parseFloat(digits.substring(1, 4) + "." + digits.substring(4));
	    		weightKgs = Utils.lbsToKg(measurement);
	    		digitsFormatted = String.valueOf(measurement) + " lbs";
	    		break;
	    	case 4:
	    		/*
	    		 * e.g. 120 lbs
	    		 */
	    		measurement = Float.parseFloat(digits.substring(2));
	    		weightKgs = Utils.lbsToKg(measurement);
	    		digitsFormatted = String.format("%.0f", measurement) + " lbs";
	    		break;
	    	case 5:
	    		/*
	    		 * e.g. 19 lbs 6 oz
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 3));
	    		float measurement_dec = Float.parseFloat(digits.substring(3));
	    		weightKgs = Utils.lbsToKg(measurement) + Utils.ozToKg(measurement_dec);
	    		digitsFormatted = String.format("%.0f", measurement) + " lbs " + String.format("%.0f", measurement_dec) + " oz";
	    		break;
	    	case 6:
	    		/*
	    		 * e.g. 19 st 5 lbs
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 2));
	    		measurement_dec = Float.parseFloat(digits.substring(2, 4) + "." + digits.substring(4));
	    		weightKgs = Utils.stToKg(measurement) + Utils.lbsToKg(measurement_dec);
	    		digitsFormatted = String.format("%.0f", measurement) + " st " + String.valueOf(measurement_dec) + " lbs";
	    		break;
	    	case 7:
	    		/*
	    		 * e.g. 19 lb 5 oz
	    		 */
	    		measurement = Float.parseFloat(digits.substring(0, 2));
	    		measurement_dec = Float.parseFloat(digits.substring(2, 4) + "." + digits.substring(4));
	    		weightKgs = Utils.lbsToKg(measurement) + Utils.ozToKg(measurement_dec);
	    		// Built from the raw digits, so leading zeros stay, e.g. "19055" gives "19 lbs
	    		// 05.5 oz".
	    		digitsFormatted = digits.substring(0, 2) + " lbs " + digits.substring(2, 4) + "." + digits.substring(4) + " oz";
	    		break;
	    	default:
	    		throw new Exception("Invalid display mask!");
    	}

    	w.setMeasurement(measurement);
    	w.setFormattedMeasurement(digitsFormatted);
    	w.setConvertedMeasurement(weightKgs);
    	w.setMeasurementTime(Calendar.getInstance());
    	w.setConvertedFromDifferentUnit(areUnitsConverted);
    	weightMeasurement = w;
    	
    	// Uses the field set just above; for masks 0 to 2 the converted flag stays false.
    	parseWeightMeasurementStatus(bytes.get(9));
		notifyWeightMeasurementListeners();
    }

    /**
     * Each hex character of the status byte is turned into a binary string by
     * Utils.convertHexToBin. Each '1' at positions 0 to 3 of that string sets one flag. Flags are
     * only ever set to true, never cleared.
     */
    private static void parseWeightMeasurementStatus(String statusBytes) throws Exception {
    	if(weightMeasurement == null) throw new Exception("Cannot find initialised weight measurement object!");
    	// The status must be exactly two hex characters: one character for the high part and one
    	// for the low part.
    	if(statusBytes.length() != 2) throw new Exception("Invalid length of STATUS_1 byte!");
    	String statusMsb = Character.toString(statusBytes.charAt(0));
    	String statusLsb = Character.toString(statusBytes.charAt(1));
    	
    	// A "0" character is skipped because it carries no set flags.
    	if(!statusMsb.equals("0")) {
    		String statusConverted = Utils.convertHexToBin(statusMsb);
    		char[] statusChars = statusConverted.toCharArray();
    		for(int x=0; x<statusChars.length; x++) {
    			char statusChar = statusChars[x];
    			if(statusChar == '1') {
    				switch(x) {
    					case 0:
    						weightMeasurement.setZeroPointWhenScaleSwitchingOn(true); break;
    					case 1:
    						weightMeasurement.setTemparatureDifferenceGreaterThan3Degress(true); break;
    					case 2:
    						weightMeasurement.setValueMayNotBeUsed(true); break;
    					case 3:
    						weightMeasurement.setTareActive(true); break;
    				}
    			}
    		}
    	}
    	
    	if(!statusLsb.equals("0")) {
    		String statusConverted = Utils.convertHexToBin(statusLsb);
    		char[] statusChars = statusConverted.toCharArray();
    		for(int x=0; x<statusChars.length; x++) {
    			char statusChar = statusChars[x];
    			if(statusChar == '1') {
    				switch(x) {
    					case 0:
    						weightMeasurement.setNegativeValue(true); break;
    					case 1:
    						weightMeasurement.setHoldActive(true); break;
    					case 2:
    						weightMeasurement.setLowBattery(true); break;
    					case 3:
    						weightMeasurement.setWeightStable(true); break;
    				}
    			}
    		}
    	}
    }

    /**
     * Works like the weight status parser but on the height object. In the high character, only
     * positions 1 and 3 set a flag.
     */
    private static void parseHeightMeasurementStatus(String statusBytes) throws Exception {
    	if(heightMeasurement == null) throw new Exception("Cannot find initialised height measurement object!");
    	if(statusBytes.length() != 2) throw new Exception("Invalid length of STATUS_1 byte!");
    	String statusMsb = Character.toString(statusBytes.charAt(0));
    	String statusLsb = Character.toString(statusBytes.charAt(1));
    	
    	if(!statusMsb.equals("0")) {
    		String statusConverted = Utils.convertHexToBin(statusMsb);
    		char[] statusChars = statusConverted.toCharArray();
    		for(int x=0; x<statusChars.length; x++) {
    			char statusChar = statusChars[x];
    			if(statusChar == '1') {
    				switch(x) {
    					case 1:
    						heightMeasurement.setHoldActive(true); break;
    					case 3:
    						heightMeasurement.setNegativeHeight(true); break;
    				}
    			}
    		}
    	}
    	
    	if(!statusLsb.equals("0")) {
    		String statusConverted = Utils.convertHexToBin(statusLsb);
    		char[] statusChars = statusConverted.toCharArray();
    		for(int x=0; x<statusChars.length; x++) {
    			char statusChar = statusChars[x];
    			if(statusChar == '1') {
    				switch(x) {
    					case 0:
    						heightMeasurement.setSensorModuleOn(true); break;
    					case 1:
    						heightMeasurement.setUserHasZeroActive(true); break;
    					case 2:
    						heightMeasurement.setPeriodicHeight(true); break;
    					case 3:
    						heightMeasurement.setValidHeight(true); break;
    				}
    			}
    		}
    	}
    }

    /**
     * Listeners are called in the order they were added, on the thread that parsed the data; a
     * listener added twice is called twice.
     */
    private static void notifyHeightMeasurementListeners() {
    	if(!heightMeasurementListeners.isEmpty()) {
    		for(HeightMeasurementListener listener : heightMeasurementListeners) {
        		listener.onMeasurementReceived(heightMeasurement);
    		}
    	}
    }
    
    private static void notifyWeightMeasurementListeners() {
    	if(!weightMeasurementListeners.isEmpty()) {
    		for(WeightMeasurementListener listener : weightMeasurementListeners) {
        		listener.onMeasurementReceived(weightMeasurement);
    		}
    	}
    }

    /**
     * Listeners cannot be removed and stay registered across reconnects.
     */
    public static void addHeightMeasurementListener(HeightMeasurementListener listener) {
    	heightMeasurementListeners.add(listener);
    }
    
    public static void addWeightMeasurementListener(WeightMeasurementListener listener) {
    	weightMeasurementListeners.add(listener);
    }

	/**
	 * Maps the internal type codes to labels; 0 and any other value give "Unknown Device".
	 */
	public static String getDeviceName(int deviceId) {
		switch(deviceId) {
			case PERSONAL_SCALE: return "Personal Scale";
			case MEASURING_ROD: return "Length Measuring Rod";
			case BABY_SCALE: return "Baby Scale";
			default: return "Unknown Device";
		}
	}

	/**
	 * Builds an HTML fragment with the source device, the parse time as HH:mm and active flags.
	 * For non-centimetre readings it adds the original display string, e.g. "Converted from 2.005
	 * m".
	 */
	public static String getHeightMeasurementStatusText(HeightMeasurement h) {
		String text = "<html>received from " + getDeviceName(h.getDeviceId());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		text += " at " + sdf.format(h.getMeasurementTime().getTime()) + ".<br>";
		if(h.isHoldActive()) text += "Hold active. ";
		if(h.isUserHasZeroActive()) text += "Zero active. ";
		if(h.isConvertedFromDifferentUnit()) text += "Converted from " + h.getFormattedMeasurement();
		return text + "<br><br></html>";
	}
	
	/**
	 * Like the height text, but a low-battery warning in red follows the time, and the hold and
	 * tare flags are listed.
	 */
	public static String getWeightMeasurementStatusText(WeightMeasurement w) {
		String text = "<html>received from " + getDeviceName(w.getDeviceId());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		text += " at " + sdf.format(w.getMeasurementTime().getTime()) + ".";
		if(w.isLowBattery()) text += " <font color='red'>Low battery detected.</font>";
		text += "<br>";
		if(w.isHoldActive()) text += "Hold active. ";
		if(w.isTareActive()) text += "Tare active. ";
		if(w.isConvertedFromDifferentUnit()) text += "Converted from " + w.getFormattedMeasurement();
		return text + "<br><br></html>";
	}
}
