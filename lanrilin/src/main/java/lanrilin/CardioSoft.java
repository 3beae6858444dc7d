/*
 * Works with the external program whose folder holds CARDIO.EXE: it checks the install, picks how
 * patient IDs are read from exported PDF file names, writes a patient's details to a GDT file, and
 * later removes the files it made. Settings come from PreferencesManager and are saved back the
 * first time a default is chosen. configureMacFileNamesParsingStrategy must run before
 * getPotentialPatientIdentifierFromFilename, because it fills the static strategy and pattern that
 * the lookup reads. generateExportGDT, getOutputGdtContent and the clean-up methods share the
 * static file-name fields, chiefly processedPatientNumber, pdfPath and the PDF and TIFF names,
 * which callers set between steps.
 */
package lanrilin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.forms.SWOPTPanel;
import lanrilin.xml.Patient;

import org.apache.commons.lang.StringUtils;
import org.ini4j.Wini;

// CardioSoft helper methods and variables
public class CardioSoft {

	// holds the location of the files
	private static String cardioSoftLocation;
	public static String outputFileContent;
	public static String tempPdfFilename="";
	public static String finalPdfFilename="";
	/**
	 * Folder of the temporary and final PDFs; cleanUp joins it to each file name with a backslash.
	 */
	public static String pdfPath="";
	public static String exportGdt;
	/**
	 * cleanUpGdtFiles deletes both '<number>HELL.GDT' and 'HELL<number>.GDT' built from this
	 * value, so the export file is removed only when it equals the Patient identifier given to
	 * generateExportGDT.
	 */
	public static String processedPatientNumber="";
	public static String examDateString;
	public static String tiffFile;

	/**
	 * Holds MAC_FILES_SOURCE_SD_CARD or MAC_FILES_SOURCE_CARDIOSOFT once
	 * configureMacFileNamesParsingStrategy has run, and is null before that.
	 */
	public static String currentMacFileNamesParsingStrategy;
	/**
	 * Comma list read from the PAT_AutoFileNameItems key of the Export section in Cardio.ini; it
	 * is set only under the config-file strategy.
	 */
	public static String macFileNamesPattern;

	public final static String MAC_FILES_SOURCE_SD_CARD = "SD Card";
	public final static String MAC_FILES_SOURCE_CARDIOSOFT = "CardioSoft";

	public final static String MAC_EMIS_PAT_ID_TYPE_EMIS = "EMIS ID";
	public final static String MAC_EMIS_PAT_ID_TYPE_NHS = "NHS/CHI Number";

	// check CardioSoft is installed OK
	public static boolean canProcess() {
		// check to see if cardio soft files are available
		boolean canProcess = true;
		
		// An empty directory preference means no install. Otherwise the folder must hold
		// CARDIO.EXE, and because the location is joined directly to that name it must end with a
		// separator.
		String cardioLocation = getCardioSoftLocation();
		if (cardioLocation.equals("")) {
			canProcess = false;
		} else {
			File cSoftFile = new File(cardioLocation + "CARDIO.EXE");
			if (!cSoftFile.exists()) {
				canProcess = false;
			}
		}
		return canProcess;
	}

	public static void runSWOPTSelection() {
		// let the user choose the SWOPT option code device
		if (PreferencesManager.getChooseSWOPT()) {
			if (!SwoptManager.areSWOPTFilesAvailable()) {
				// Message type 2 is JOptionPane.WARNING_MESSAGE; nothing is changed, so the device
				// options already set stay in effect.
				JOptionPane.showMessageDialog (null, "No Option Code files detected. The Option Codes currently set in CardioSoft will be used" , "No SWOPT Files", 2);
			} else {
				// The panel is shown in a modal dialog with a single OK button, so the combo box
				// is read only after the user closes it; that choice is saved as the last
				// selection and handed to SwoptManager.
				SWOPTPanel pf = new SWOPTPanel();
				String[] options={"OK"};
				JOptionPane.showOptionDialog(null,pf,"Choose device",JOptionPane.YES_NO_CANCEL_OPTION ,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
				String selectedOption = (String) pf.selectedDevice.getSelectedItem();
				PreferencesManager.setLastSelectedSWOPT(selectedOption);
				SwoptManager.setSelectedDevice(selectedOption);
			}
		}
	}

	// returns the location (including trailing backslash) of cardio soft
	public static String getCardioSoftLocation (){
		// Read from preferences on first use and then cached for the life of the process, so later
		// changes to the preference are not seen here.
		if (cardioSoftLocation==null)
			cardioSoftLocation=PreferencesManager.getCardioSoftDirectory();
		return cardioSoftLocation;
	}

	public static String getConfigDirectory (){
		String path = PreferencesManager.getPreference("cardioSoftConfigDir");
		if(path==null){
			// The default is saved back so that later calls see the same value.
			path = "C:\\Cardio\\"; // setting default path
			setConfigDirectory(path);
		}
		return path;
	}

	public static void setConfigDirectory (String path){
		PreferencesManager.setPreference("cardioSoftConfigDir", path);
	}

	public static String getMacPdfFilesSource (){
		String pdfsSource = PreferencesManager.getPreference("macPdfFilesSource");
		if(pdfsSource==null){
			// With no saved choice, the config-file strategy is used when Cardio.ini exists in the
			// config directory, and the SD card otherwise; the choice is persisted, so this
			// detection runs only once.
			pdfsSource = isConfigPresentInConfiguredPath()? MAC_FILES_SOURCE_CARDIOSOFT : MAC_FILES_SOURCE_SD_CARD;
			setMacPdfFilesSource(pdfsSource);
		}
		return pdfsSource;
	}

	public static void setMacPdfFilesSource (String pdfsSource){
		PreferencesManager.setPreference("macPdfFilesSource", pdfsSource);
	}

	public static boolean isConfigPresentInConfiguredPath(){

		File configFile = new File (CardioSoft.getConfigDirectory()+"Cardio.ini");
		return configFile.exists();

	}

	public static void configureMacFileNamesParsingStrategy(){
		currentMacFileNamesParsingStrategy = getMacPdfFilesSource();
		if (currentMacFileNamesParsingStrategy.equals(MAC_FILES_SOURCE_CARDIOSOFT)){
			// A config-file strategy without Cardio.ini asks the user. YES (0) switches to the SD
			// card both in preferences and for this run; any other answer shows a support message
			// and calls Utils.exit.
			if (!isConfigPresentInConfiguredPath()){
				int okCxl = JOptionPane.showConfirmDialog(null, "Cardiosoft initialisation file not found in "+getConfigDirectory()+".\nUse SD card instead?", "MAC PDF Filer", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (okCxl==0){
					setMacPdfFilesSource(MAC_FILES_SOURCE_SD_CARD);
					currentMacFileNamesParsingStrategy = MAC_FILES_SOURCE_SD_CARD;
				}
				else{
					JOptionPane.showMessageDialog(null, "Please contact Numed Technical Support for assistance.", "MAC PDF Filer", JOptionPane.PLAIN_MESSAGE);
					Utils.exit();
				}
			}
			// Checked again because the prompt above may have switched to the SD card, in which
			// case no pattern is read.
			if(currentMacFileNamesParsingStrategy.equals(MAC_FILES_SOURCE_CARDIOSOFT)){
				try {

					Wini ini = new Wini(new File(getConfigDirectory()+"Cardio.ini"));
					macFileNamesPattern = ini.get("Export", "PAT_AutoFileNameItems");

				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, "Could not access CardioSoft config file. Please make sure it is accessible", "MAC PDF Filer", JOptionPane.PLAIN_MESSAGE);
					Utils.exit();
				}
				// The pattern must name PatID or no identifier can be found in file names; a
				// missing ini key gives null and takes this path too.
				if(macFileNamesPattern==null || !macFileNamesPattern.contains("PatID")){
					if(NumedIntegrationTool.isLoggingEnabled)
						System.out.println("Invalid filename pattern set for CardioSoft export file: "+macFileNamesPattern);
					JOptionPane.showMessageDialog(null, "Patient ID has not been defined as a field name in the Cardiosoft Export settings.\nAutomatic patient look-up will not be possible without a Patient ID.", "MAC PDF Filer", JOptionPane.PLAIN_MESSAGE);
					Utils.exit();
				}
			}
		}
	}

	public static String getPotentialPatientIdentifierFromFilename(String filename){
		return getPotentialPatientIdentifierFromFilename(filename, null);
	}

	public static String getPotentialPatientIdentifierFromFilename(String filename, String emisPatientIdType){

		// Classic prefix parsing is used for SD-card files and for a pattern whose only field is
		// PatID, with the other thirteen slots empty. Any other pattern is turned into a regular
		// expression.
		if(currentMacFileNamesParsingStrategy.equals(MAC_FILES_SOURCE_SD_CARD) || macFileNamesPattern.equals("PatID,,,,,,,,,,,,,")){
			return getPPIdFromFilenameUsingClassicPattern(filename, emisPatientIdType);
		}
		else {
			String potentialIdentifier = "";

			String filenamePattern = "";
			try {
				// The regex is rebuilt from macFileNamesPattern on every call; a configuration
				// error is shown to the user before Utils.exit is called.
				filenamePattern = getRegexPatternFromCardioSoftPattern();
			} catch (GeneralI3Exception e) {
				JOptionPane.showMessageDialog(null, "Cardiosoft PDF Export filename configuration error: "+e.getMessage()+"\nPlease contact Numed Technical Support for assistance.", "MAC PDF Filer", JOptionPane.PLAIN_MESSAGE);
				Utils.exit();
			}
			Pattern p = Pattern.compile(filenamePattern);
			Matcher m = p.matcher(filename);
			// Group 1 is the PatID capture; with no match the identifier stays empty.
			if (m.find())
			{
				potentialIdentifier = m.group(1);
			}

			// Integer.MAX_VALUE has ten digits, so only longer strings can overflow. A value above
			// it, or text BigInteger cannot parse such as 'A123456789', becomes empty:
			// '3000000000' is cleared, while '123456789' is kept without parsing.
			if(emisPatientIdType!=null && emisPatientIdType.equals("EMIS ID") && potentialIdentifier.length()>9){
				try{
					BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
					BigInteger value = new BigInteger(potentialIdentifier);
					if (value.compareTo(maxInt)>0){
						throw new Exception("Potential PID is bigger than INT max value");
					}
				}
				catch(Exception e){
					potentialIdentifier="";
				}
			}
			return potentialIdentifier;
		}
	}

	/**
	 * The CardioSoft pattern is a comma list in which even indexes are fields and odd indexes are
	 * separators. For example "LastName,_,PatID,-" gives ^[a-zA-Z0-9\-]+\Q_\E([a-zA-Z0-9]+)\Q-\E\.
	 */
	public static String getRegexPatternFromCardioSoftPattern() throws GeneralI3Exception{

		// The pattern has at most fourteen slots and so thirteen commas; more commas can only mean
		// a comma was typed as a separator.
		if(StringUtils.countMatches(macFileNamesPattern, ",")>13){
			throw new GeneralI3Exception("Comma cannot be used as a separator character.");
		}

		StringBuilder sb = new StringBuilder("^");

		// split drops trailing empty strings, so a pattern ending in empty slots yields fewer
		// elements; indexes still alternate field, separator, field.
		String[] patternElements = macFileNamesPattern.split(",");
		int patientIdPosition = 0;
		int lastNonEmptyElementIndex = 0;
		for (int elementIndex=0; elementIndex<patternElements.length; elementIndex++){
			// Odd indexes (1, 3, 5 and so on) are separators, and even ones are fields.
			boolean isSeparatorField = (elementIndex+1)%2==0;
			String element = patternElements[elementIndex];
			// Only non-empty fields count here, so lastNonEmptyElementIndex is the last field that
			// adds text to the name.
			if (!isSeparatorField && element.length()>0){
				lastNonEmptyElementIndex = elementIndex;
			}
			// Known fields become fixed-shape patterns; for example, 'RecDate' needs four, two and
			// two digits, then '#', then three two-digit groups joined by underscores.
			switch (element) {
			case "PatID":
				sb.append("([a-zA-Z0-9]+)");
				patientIdPosition = elementIndex;
				break;
			case "RecDate":
				sb.append("\\d{4}_\\d{2}_\\d{2}#\\d{2}_\\d{2}_\\d{2}");
				break;
			case "Birthday":
				sb.append("\\d{4}_\\d{2}_\\d{2}");
				break;
			case "ExpDate":
				sb.append("\\d{15}");
				break;
			default:
				if(isSeparatorField)
					sb.append(Pattern.quote(element)); // In a separator field match EXACTLY
				else
					sb.append("[a-zA-Z0-9\\-]+");// might contain LastName and/or FirstName and/or letters
				break;
			}
		}

		// When PatID is not first, the loop walks back to the nearest non-empty slot: a separator
		// passes, while a field or only empty slots fails. For 'LastName,,PatID', slot 1 is empty
		// and slot 0 is a field, so it throws, since two adjacent runs of letters and digits could
		// not be told apart.
		if(patientIdPosition>0){
			boolean hasSeparatorBeforePatIdField = false;
			for (int elementIndex=patientIdPosition-1; elementIndex>=0; elementIndex--){
				boolean isSeparatorField = (elementIndex+1)%2==0;
				String element = patternElements[elementIndex];
				if (isSeparatorField){
					if (element.length()>0){
						hasSeparatorBeforePatIdField=true;
						break;
					}
				}
				else{
					if(element.length()>0){
						break;
					}
				}
			}

			if(!hasSeparatorBeforePatIdField){
				throw new GeneralI3Exception("Patient ID requires a separator character before the field name.");
			}
		}

		// The same check runs forward, but only when a non-empty field follows PatID:
		// 'PatID,-,LastName' passes and 'PatID,,LastName' throws.
		if(patientIdPosition<lastNonEmptyElementIndex){
			boolean hasSeparatorAfterPatIdField = false;
			for (int elementIndex=patientIdPosition+1; elementIndex<patternElements.length; elementIndex++){
				boolean isSeparatorField = (elementIndex+1)%2==0;
				String element = patternElements[elementIndex];
				if (isSeparatorField){
					if (element.length()>0){
						hasSeparatorAfterPatIdField=true;
						break;
					}
				}
				else{
					if(element.length()>0){
						break;
					}
				}
			}
			if(!hasSeparatorAfterPatIdField){
				throw new GeneralI3Exception("Patient ID requires a separator character after the field name.");
			}
		}

		// A literal dot must follow the last slot, so the match runs from the start of the name up
		// to a dot.
		sb.append("\\.");

		return sb.toString();

	}

	public static String getPPIdFromFilenameUsingClassicPattern(String filename, String emisPatientIdType){
		String potentialIdentifier = "";

		// Systems numbered up to Products.CS_EMIS_LV take the leading run of digits;
		// '1234567_ECG.pdf' gives '1234567'.
		if (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV){
			for (int z=0; z<filename.length(); z++){
				// Reached only when the first 17 characters are all digits and more follow; the
				// result is then empty even if the 18th is not a digit.
				if(z>16) {
					potentialIdentifier = ""; // This is bigger than an INT can hold, not likely to be either a valid EMIS or a NHS number
					break;
				}
				if (!Character.isDigit(filename.charAt(z)))
					break;
				else
					potentialIdentifier += filename.charAt(z);
			}
			// For EMIS IDs the same ten-digit overflow rule as the regex path applies, while
			// NHS/CHI numbers keep up to 17 digits.
			if(!potentialIdentifier.isEmpty() && MAC_EMIS_PAT_ID_TYPE_EMIS.equals(emisPatientIdType)){
				if(potentialIdentifier.length()>9){
					try{
						BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
						BigInteger value = new BigInteger(potentialIdentifier);
						if (value.compareTo(maxInt)>0){
							throw new Exception("Potential PID is bigger than INT max value");
						}
					}
					catch(Exception e){
						potentialIdentifier="";
					}
				}
			}
		}
		else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION){
			for (int z=0; z<filename.length(); z++){
				if (Character.isDigit(filename.charAt(z)) || Character.isAlphabetic(filename.charAt(z)) || Character.isWhitespace(filename.charAt(z)))
					potentialIdentifier+=filename.charAt(z);
				else
					break;
			}
		}
		else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE){
			// Same as above, but zeros are skipped until the first kept character; '00120
			// AB-1.pdf' gives '120 AB'.
			boolean leadingZero=true;
			for (int z=0; z<filename.length(); z++){
				if (Character.isDigit(filename.charAt(z)) || Character.isAlphabetic(filename.charAt(z)) || Character.isWhitespace(filename.charAt(z))){
					if (!(filename.charAt(z)=='0' && leadingZero==true)){
						potentialIdentifier+=filename.charAt(z);
						leadingZero=false;
					}
				}
				else
					break;
			}
		}
		// Any other clinical system returns an empty string.
		return potentialIdentifier;
	}

	public static String getMacEmisPatientIdType(){
		String patientIdType = PreferencesManager.getPreference("macEmisPatientIdType");
		if(patientIdType == null){
			// Fresh installations default to NHS/CHI numbers and existing ones to EMIS IDs; the
			// choice is persisted on the first call.
			patientIdType = PreferencesManager.isThisFreshInstallation()? MAC_EMIS_PAT_ID_TYPE_NHS : MAC_EMIS_PAT_ID_TYPE_EMIS;
			setMacEmisPatientIdType(patientIdType);
		}
		return patientIdType;
	}

	public static void setMacEmisPatientIdType(String patientIdType){
		PreferencesManager.setPreference("macEmisPatientIdType", patientIdType);
	}

	public static boolean doesOutputFileExist() {
		// Looks for '<processedPatientNumber>HELL.GDT' under the JVM's current directory, the
		// reverse of the 'HELL<number>.GDT' name written by generateExportGDT.
		File processedFile = new File (System.getProperty("user.dir")+"\\"+processedPatientNumber+"HELL.GDT");
		return processedFile.exists();
	}

    public static boolean generateExportGDT(Patient p) {
		
		String firstname = p.getFirstName();
		String surname = p.getSurname();
		String dob_temp = p.getDOB();
		// EMIS Stores DOB in DD/MM/YYYY but NUMED is expecting DDMMYYYY
		String sex = p.getGender();
		String patientNumber = p.getPatientIdentifier();
		String gender;
		// Any gender other than 'F' is written as 1.
		if(sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}
		String dob;
		// other clinical systems supply the DOB as YYYY-MM-DD
		if(NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV || NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
			String[] dob_array = dob_temp.split("/");
			dob = dob_array[0] + dob_array[1] + dob_array[2];
		} else {
			String[] dob_array = dob_temp.split("-");
			dob = dob_array[2] + dob_array[1] + dob_array[0];
		}

		// first add each line manually 
		String content="";
		content += "01380006302\r\n";
		content += "014810000124\r\n";
		content += "014921802.00\r\n";
		// Each GDT line starts with a three-digit length that covers the length field, the
		// four-digit field code, the content and CRLF; patient number '12345' gives 7+5+2=14,
		// written as '014300012345'.
		int recordLength = 7+patientNumber.length()+2;
		content += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";
		recordLength = 7+surname.length()+2;
		content += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";
		recordLength = 7+firstname.length()+2;
		content += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";
		content += "0173103" + Utils.stripNonNumeric(dob) + "\r\n";
		content += "0103110" + gender + "\r\n"; 
		
		double height = p.getHeight();
		double weight = p.getWeight();
		
		// The length gets a single leading '0' rather than padding, so it holds only for a
		// two-digit total; a height of 172.5 prints as '172.5', giving 5+9=14 and '0143622172.5'.
		int lineSize;
		if (height != 0) {
			lineSize = String.valueOf(height).length() + 9;
			content += "0" + String.valueOf(lineSize) + "3622" + String.valueOf(height) + "\r\n";
		}
		if (weight != 0) {
			lineSize = String.valueOf(weight).length() + 9;
			content += "0" + String.valueOf(lineSize) + "3623" + String.valueOf(weight) + "\r\n";
		}
		
		// add last line
		content += "0148402EKG01\r\n";
		
		// create the file (including working directory)
		exportGdt = NumedIntegrationTool.workingDirectory+"\\HELL"+patientNumber+".GDT";
		// exportGdt keeps the full path for callers after this method returns.
		File file = new File(exportGdt);
		
		// if file doesn't exist, then create it
		if (!file.exists()) {
			// A creation failure returns false before anything is written.
			try {
				file.createNewFile();

			} catch (IOException e) {
				return false;
			}
		}

		// write the content to the file
		try {
			// FileWriter overwrites the file using the platform default charset; this first write
			// exists only to learn the byte size.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);
			bw.close();
		} catch (IOException e) {
			return false;
		}
		
		// measure the size of the written file
		String filesize = String.valueOf(file.length());
		
		// add file size to existing content
		String newcontent = content.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));
		
		// now write this new content to file
		try {
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(newcontent);
			bw.close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}
	
	public static String getOutputGdtContent() throws IOException{
		
		// In GdtBridge test mode, canned content is returned and no file is read.
		if(GdtBridge.testMode) return GdtBridge.getTestGdtContent();
		// Reads '<processedPatientNumber>HELL.GDT' from the working directory; an IOException from
		// the read reaches the caller.
		return Utils.readFile(NumedIntegrationTool.workingDirectory+"\\"+processedPatientNumber+"HELL.GDT");
		
	}

	/***
	 * Deletes the PDF and GDT files in the working directory
	 */
	public static void initialCleanUp() {
		// File names found for the pdf and gdt extensions are appended directly to
		// workingDirectory before deletion.
		List<String> filesToCleanUp = Utils.getFilesFromDirectory(NumedIntegrationTool.workingDirectory,Arrays.asList("pdf","gdt") );
		for (String fileLocation : filesToCleanUp) {
			Utils.deleteFile(NumedIntegrationTool.workingDirectory+fileLocation);
		}
	}

	public static void cleanUp(){
		try {
			// The two-second wait and the forced TASKKILL of images starting with AcroRd or
			// Acrobat close any reader still holding the PDFs before they are deleted; exec starts
			// each command without waiting for it.
			Thread.sleep(2000);
			Runtime.getRuntime().exec("TASKKILL /F /IM AcroRd*");
			Runtime.getRuntime().exec("TASKKILL /F /IM Acrobat*");
			Utils.deleteFile(pdfPath+"\\"+tempPdfFilename);
			Utils.deleteFile(pdfPath+"\\"+finalPdfFilename);
			cleanUpGdtFiles();
		} catch (InterruptedException|IOException e) {
			e.printStackTrace();
		}
		// tiffFile is optional; if it cannot be deleted, the user is shown its path.
		if(tiffFile!=null){
			boolean tiffFileDeleted = Utils.deleteFile(tiffFile);
			if (!tiffFileDeleted)
				JOptionPane.showMessageDialog (null, "Could not remove "+tiffFile+".\nPlease remove it manually.", "File access denied", JOptionPane.WARNING_MESSAGE);	
		}
	}

	public static void cleanUpGdtFiles(){
		
		// Removes both name forms: the file read back by getOutputGdtContent and the file written
		// by generateExportGDT.
		Utils.deleteFile(NumedIntegrationTool.workingDirectory+processedPatientNumber+"HELL.GDT");
		Utils.deleteFile(NumedIntegrationTool.workingDirectory+"HELL"+processedPatientNumber+".GDT");
		
	}

}
