package lanrilin;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import lanrilin.exceptions.GdtIOException;
import lanrilin.exceptions.InvalidGdtFileException;
import lanrilin.exceptions.MissingGdtDataException;
import lanrilin.xml.Patient;

public class GdtBridge {
	public static Patient patient;
	public static String outputPath;
	public static String inputPath;
	public static String outputFilename;
	public static String inputFilename;
	public static String outputPdfFilename;
	public static String statusFilename;
	public static String oldStatusFilename;

	// testing variables
	public static String testDataFilePath;
	public static boolean testMode = false;

	/**
	 * Generates patient object from given patient GDT file. It also sets input
	 * path and input filename values
	 * @param gdtFilePath - path to file containing patient data in GDT format
	 * @return patient object containing details parsed from given GDT file
	 * @throws IOException
	 * @throws InvalidGdtFileException
	 */
	public static Patient getPatientFromGdt(String gdtFilePath) throws IOException, InvalidGdtFileException {
		// create file object
		File gdtFile = new File(gdtFilePath);

		return getPatientFromGdt(gdtFile);
	}

	public static Patient getPatientFromGdt(File gdtFile) throws IOException, InvalidGdtFileException {
		// read GDT file
		String gdtFileContent = Utils.readFile(gdtFile);

		// initialise new patient object
		Patient p = new Patient();

		// check the file is addressed to numed-I3
		Pattern pattern = Pattern.compile("8315numed-I3\r\n");
		Matcher matcher = pattern.matcher(gdtFileContent);
		if (!matcher.find()) {
			throw new InvalidGdtFileException("Provided file is not valid Patient GDT.");
		}

		// extract patient id
		pattern = Pattern.compile("(?m)^\\d{3}3000(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			p.setId(matcher.group(1));
		} else {
			throw new InvalidGdtFileException("Patient GDT file is missing Patient ID.");
		}

		// extract patient surname
		pattern = Pattern.compile("(?m)^\\d{3}3101(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			p.setSurname(matcher.group(1));
		} else {
			throw new InvalidGdtFileException("Patient GDT file is missing Patient surname.");
		}

		// extract patient firstname
		pattern = Pattern.compile("(?m)^\\d{3}3102(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			p.setFirstName(matcher.group(1));
		} else {
			throw new InvalidGdtFileException("Patient GDT file is missing Patient firstname.");
		}

		// extract patient date of birth
		pattern = Pattern.compile("(?m)^\\d{3}3103(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			// GDT dates arrive as DDMMYYYY. They are stored as YYYY-MM-DD so the writers can
			// reverse them again. Example: "25121994" is stored as "1994-12-25". A value shorter
			// than four characters throws StringIndexOutOfBoundsException.
			String dob = matcher.group(1);
			String day = dob.substring(0, 2);
			String month = dob.substring(2, 4);
			String year = dob.substring(4);
			p.setDOB(year + "-" + month + "-" + day);
		} else {
			throw new InvalidGdtFileException("Patient GDT file is missing Patient date of birth!");
		}

		// extract patient sex
		pattern = Pattern.compile("(?m)^\\d{3}3110(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			// Only the value "1" maps to male. Any other value, including an empty one, is stored
			// as "F".
			if (matcher.group(1).equals("1")) {
				p.setGender("M");
			} else {
				p.setGender("F");
			}
		} else {
			throw new InvalidGdtFileException("Patient GDT file is missing Patient sex.");
		}

		// extract patient height
		pattern = Pattern.compile("(?m)^\\d{3}3622(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			// Height is optional. A present value that is not numeric throws
			// NumberFormatException, which is not declared and so propagates to the caller.
			p.setHeight(Double.parseDouble(matcher.group(1)));
		}

		// extract patient weight
		pattern = Pattern.compile("(?m)^\\d{3}3623(.*)$");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			p.setWeight(Double.parseDouble(matcher.group(1)));
		}

		// extract ethnic origin
		pattern = Pattern.compile("6227EthnicOrigin=(.*)\r\n");
		matcher = pattern.matcher(gdtFileContent);
		if (matcher.find()) {
			p.setEthnicOrigin(matcher.group(1));
		}

		// set input path and input filename
		inputPath = gdtFile.getParent();
		inputFilename = gdtFile.getName();

		// assign p to patient object and return it
		patient = p;
		return p;
	}

	/**
	 * Loads contents of the user selected GDT file in the testing mode
	 * @return content of the GDT file with vital data for testing, empty string
	 *         when not in testing mode
	 * @throws IOException
	 */
	public static String getTestGdtContent() throws IOException {
		if (testMode) {
			return Utils.readFile(testDataFilePath);
		} else {
			return "";
		}
	}

	/**
	 * Sets file path for GDT file that is used when Lanrilin is running in test
	 * mode
	 * @param path
	 * @throws GdtIOException
	 */
	public static void setTestFilePath(String path) throws GdtIOException {
		File file = new File(path);

		// check if GDT file exists
		if (!file.isFile()) {
			throw new GdtIOException("Specified file doesn't exist.");
		}

		testDataFilePath = path;
		// Test mode is enabled only after the file is confirmed to exist. A path that fails the
		// check leaves test mode unchanged.
		testMode = true;
	}

	/**
	 * Sets output path for generated files. If desired path doesn't exist it
	 * creates it
	 * @param path
	 * @throws GdtIOException
	 */
	public static void setOutputPath(String path) throws GdtIOException {
		File file = new File(path);
		// When the last path element names a GDT file it is treated as a file name and its parent
		// as the directory; otherwise the whole path is the directory. A GDT file path with no
		// parent gives a null dir, and new File(null) throws NullPointerException.
		String filename = file.getName();
		String dir = filename.toUpperCase().contains(".GDT") ? file.getParent() : file.getPath();

		// create new file object for the output path location
		File outDir = new File(dir);

		if (outDir.exists()) {
			// folder exists, let's check if it's writeable
			if (!outDir.canWrite()) {
				throw new GdtIOException("Specified output directory exists but it's not writeable.");
			}
		} else {
			// folder doesn't exist, let's create it
			boolean createdDir = false;
			try {
				// mkdirs returns false both on failure and when a SecurityException is swallowed.
				// Either case is reported the same way below.
				createdDir = outDir.mkdirs();
			} catch (SecurityException e) {
				// stack trace not required
			}

			// check if it was created successfully
			if (!createdDir) {
				throw new GdtIOException("Creating output directory failed.");
			}
		}

		// if we've made it here output path is writeable, let's store it
		outputPath = dir;

		// also let's save output filename
		if (filename.toUpperCase().contains(".GDT")) {
			outputFilename = filename;
			generatePdfOutputFilename();

			// also create file name for status file
			generateStatusFilename();
		} else {
			generateOutputFilename();
		}
	}

	/**
	 * Generates output path from the input path. If there is problem writing to
	 * the input directory function returns false
	 * @return true if the input directory is writeable and was used as output
	 *         path
	 */
	public static boolean generateOutputPath() {
		// check if we can write in the same folder
		if (!new File(inputPath).canWrite()) {
			return false;
		}

		// generate output path
		outputPath = inputPath;

		// also generate output filename
		generateOutputFilename();

		return true;
	}

	/**
	 * Generates output filename from the input filename. When this function is
	 * called, we already have the input filename saved
	 */
	public static void generateOutputFilename() {
		// generate default output filename
		// remove extension from input filename first
		String inputFile;
		String inputFileExtension;
		// The test lastIndex > 0 treats a leading dot as part of the name rather than an
		// extension. For example, ".gdt" gives ".gdt-results" with no extension. "a.gdt" gives
		// "a-results.gdt".
		int lastIndex = inputFilename.lastIndexOf(".");
		if (lastIndex > 0) {
			inputFile = inputFilename.substring(0, lastIndex);
			inputFileExtension = inputFilename.substring(lastIndex);
		} else {
			inputFile = inputFilename;
			inputFileExtension = "";
		}

		outputFilename = inputFile + "-results" + inputFileExtension;

		// generate PDF filename
		generatePdfOutputFilename();

		// also create file name for status file
		generateStatusFilename();
	}

	/**
	 * Generates name for a PDF file. At the time this function is called we
	 * already have the output filename saved in the global variable
	 */
	public static void generatePdfOutputFilename() {
		String outputFile;
		int lastIndex = outputFilename.lastIndexOf(".");
		if (lastIndex > 0) {
			outputFile = outputFilename.substring(0, lastIndex);
		} else {
			outputFile = outputFilename;
		}

		// Example: "a-results.gdt" gives "a-results.pdf".
		outputPdfFilename = outputFile + ".pdf";
	}

	/**
	 * Generates status file name. At the time this is called we already have
	 * input and output file names saved in global variables
	 */
	public static void generateStatusFilename() {
		// remove extension from output filename
		String outputFile;
		int lastIndex = outputFilename.lastIndexOf(".");
		if (lastIndex > 0) {
			outputFile = outputFilename.substring(0, lastIndex);
		} else {
			outputFile = outputFilename;
		}

		// create the first/old possibility of status filename
		oldStatusFilename = outputFile + "-status.GDT";

		// remove extension from input filename
		String inputFile;
		lastIndex = inputFilename.lastIndexOf(".");
		if (lastIndex > 0) {
			inputFile = inputFilename.substring(0, lastIndex);
		} else {
			inputFile = inputFilename;
		}

		// create new status filename
		statusFilename = inputFile + "-status.GDT";
	}

	/**
	 * Opens confirmation dialog when storing testing data
	 * @return true/false depending on Yes or No answer
	 */
	public static boolean confirmFilingTestData() {
		// show confirmation dialog
		int reply = JOptionPane.showConfirmDialog(null,
				"This is test data only, not clinical data. Continue to file to patient record?\u2019", "GDT Test Mode",
				JOptionPane.YES_NO_OPTION);

		// check the reply
		return reply == JOptionPane.YES_OPTION;
	}

	/**
	 * Generates valid GDT file with test results stored in PDF file and sends
	 * them to external system (HIS) through output path (it waits for status
	 * file which is triggered once test result is stored in patient's medical
	 * record)
	 * @param clinicalCodes
	 * @param gdtResults
	 * @param comment
	 * @return true or false depending if you stored the test results in patient
	 *         medical record
	 */
	public static boolean sendCardioSoftResultsToGdt(ArrayList<ClinicalCode> clinicalCodes, String gdtResults,
			String comment) {
		// check if this is being run in testing mode
		if (testMode) {
			// Declining leaves the application through Utils.exit. Continuing goes on to file the
			// results.
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up and exit
				CardioSoft.cleanUp();
				Utils.exit();
			}
		}

		// create GDT objects
		String outputGdtContent;

		// generate GDT content for CardioSoft
		try {
			outputGdtContent = getGdtContentForCardioSoft(clinicalCodes, gdtResults, comment);
		} catch (IOException e) {
			NumedIntegrationTool.globalError = "Error occurred while trying to move output PDF file!";
			return false;
		} catch (MissingGdtDataException e) {
			e.printStackTrace();
			NumedIntegrationTool.globalError = e.getMessage();
			return false;
		}

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendSpiroResultsToGdt(ArrayList<ClinicalCode> clinicalCodes, boolean attachmentPresent,
			String comment) {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				SpiroConnect.cleanUp();
				Utils.exit();
			}
		}

		// create GDT objects
		String outputGdtContent;

		// generate GDT content for Spiro
		try {
			outputGdtContent = getGdtContentForSpiro(clinicalCodes, attachmentPresent, comment);
		} catch (IOException e) {
			NumedIntegrationTool.globalError = "Error occurred while trying to move output PDF file!";
			return false;
		}

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendHeightWeightResultsToGdt(ArrayList<ClinicalCode> clinicalCodes) {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's exit
				Utils.exit();
			}
		}

		// generate GDT content for Height/Weight
		String outputGdtContent = getGdtContentForHeightWeight(clinicalCodes);

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendIEMOGraphResultsToGdt(ArrayList<ClinicalCode> clinicalCodes, boolean attachmentPresent,
			String comment) {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				IEMOGraph.cleanUp();
				Utils.exit();
			}
		}

		// generate GDT content for IEMO Graph
		String outputGdtContent;
		try {
			outputGdtContent = getGdtContentForIEMOGraph(clinicalCodes, attachmentPresent, comment);
		} catch (IOException e) {
			e.printStackTrace();
			NumedIntegrationTool.globalError = "Error occurred while trying to move output PDF file!";
			return false;
		}

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendAwaitingPostBDInfoToGdt() {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				SpiroConnect.cleanUp();
				Utils.exit();
			}
		}

		// send the result to the caller EHR system without waiting for status
		// file to appear
		return sendResultsToGdt(getGdtContentForAwaitingPostBDInfo(), false);
	}

	public static boolean sendIEMOGraphPreparingInfoToGdt() {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				IEMOGraph.cleanUp();
				Utils.exit();
			}
		}

		// send the result to the caller EHR system without waiting for status
		// file to appear
		return sendResultsToGdt(getGdtContentForPreparingIEMOGraph(), false);
	}

	public static boolean sendCardioViewResultsToGdt(ArrayList<ClinicalCode> clinicalCodes, String comment) {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				CardioView.cleanUp();
				Utils.exit();
			}
		}

		// create GDT objects
		String outputGdtContent;

		// generate GDT content for CardioView
		try {
			outputGdtContent = getGdtContentForCardioView(clinicalCodes, comment);
		} catch (IOException e) {
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Error occurred while trying to move PDF file to output directory. Exception message: "
						+ e.getMessage());
			}
			NumedIntegrationTool.globalError = "Error occurred while trying to move output file!";
			return false;
		}

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendTouchECGResultsToGdt(ArrayList<ClinicalCode> clinicalCodes, String comment) {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				Utils.cleanUpDataExchangeDirectory();
				Utils.exit();
			}
		}

		// create GDT objects
		String outputGdtContent;

		// generate GDT content for TouchECG
		try {
			outputGdtContent = getGdtContentForTouchECG(clinicalCodes, comment);
		} catch (IOException e) {
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Error occurred while trying to move PDF file to output directory. Exception message: "
						+ e.getMessage());
			}
			NumedIntegrationTool.globalError = "Error occurred while trying to move output file!";
			return false;
		}

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendSchillerCS104ResultsToGdt(ArrayList<ClinicalCode> clinicalCodes, String comment) {
		// check if this is being run in testing mode
		if (testMode) {
			if (!confirmFilingTestData()) {
				// if he doesn't want to file to record, let's clean up data
				// folder
				Utils.cleanUpDataExchangeDirectory();
				Utils.exit();
			}
		}

		// create GDT objects
		String outputGdtContent;

		// generate GDT content for Schiller CS104
		try {
			outputGdtContent = getGdtContentForSchillerCS104(clinicalCodes, comment);
		} catch (IOException e) {
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Error occurred while trying to move PDF file to output directory. Exception message: "
						+ e.getMessage());
			}
			NumedIntegrationTool.globalError = "Error occurred while trying to move output file!";
			return false;
		}

		// send the result to the caller EHR system
		return sendResultsToGdt(outputGdtContent);
	}

	public static boolean sendResultsToGdt(String outputGdtContent) {
		// assume we are waiting for the status file by default
		return sendResultsToGdt(outputGdtContent, true);
	}

	public static boolean sendResultsToGdt(String outputGdtContent, boolean waitForStatusFile) {
		// save output GDT file to output folder
		try {
			// The path uses a Windows backslash separator, both here and throughout the class.
			Utils.saveToFile(outputPath + "\\" + outputFilename, outputGdtContent);
		} catch (IOException e) {
			NumedIntegrationTool.globalError = "Error occurred while trying to save output GDT file!";
			return false;
		}

		if (waitForStatusFile) {
			// loop until the status file appears in the output folder
			boolean resultsFileExists = false;
			File uploadResultsFile = null;

			// The loop polls once a second with no timeout, so it blocks forever if no status file
			// appears. Interrupts are swallowed, so they cannot stop it.
			do {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					// interruption is ignored, keep polling
				}

				// The new-style status name is checked first. The old output-based name is only a
				// fallback.
				uploadResultsFile = new File(outputPath + "\\" + statusFilename);
				System.out.println("Checking if " + outputPath + "\\" + statusFilename + " exists");
				resultsFileExists = uploadResultsFile.exists();

				if (!resultsFileExists) {
					// secondary check for old filename
					uploadResultsFile = new File(outputPath + "\\" + oldStatusFilename);
					resultsFileExists = uploadResultsFile.exists();
					System.out.println("Checking if " + outputPath + "\\" + oldStatusFilename + " exists");
				}
			} while (!resultsFileExists);

			// we can read status file now
			String statusFileContent;
			try {
				statusFileContent = Utils.readFile(uploadResultsFile);
			} catch (IOException e) {
				cleanUp();
				NumedIntegrationTool.globalError = "Error occurred while trying to read status GDT file!";
				return false;
			}

			// extract status code from status GDT file
			Pattern pattern = Pattern.compile("6228Status=(.*)$", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(statusFileContent);
			if (matcher.find()) {
				// extract status code
				String statusCode = matcher.group(1).trim();

				// if we have success code let's do clean up and return a
				// positive message
				if (statusCode.equals("1")) {
					cleanUp();
					return true;
				}
			} else {
				cleanUp();
				NumedIntegrationTool.globalError = "Status GDT file doesn't contain status code!";
				return false;
			}

			// get status reason from status GDT file
			pattern = Pattern.compile("6228Message=(.*)$", Pattern.MULTILINE);
			matcher = pattern.matcher(statusFileContent);
			if (matcher.find()) {
				// extract status message
				NumedIntegrationTool.globalError = matcher.group(1);

			}
		}

		// clean up
		cleanUp();

		// return false if you're waiting for status file,
		// or positive otherwise
		return !waitForStatusFile;
	}

	/**
	 * Generates GDT string based on the CardioSoft result GDT and data provided
	 * in clinical codes
	 */
	public static String getGdtContentForCardioSoft(ArrayList<ClinicalCode> clinicalCodes, String gdtResults,
			String comment) throws IOException, MissingGdtDataException {
		// move CardioSoft output PDF file to location that main output GDT
		// points to
		Files.copy(Paths.get(CardioSoft.pdfPath + "\\" + CardioSoft.finalPdfFilename),
				Paths.get(outputPath + "\\" + outputPdfFilename), StandardCopyOption.REPLACE_EXISTING);

		// generate GDT string
		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		// This is a placeholder that is swapped for the real file length once the whole content
		// has been built. It has to be the same width as the final field so that the length
		// measured beforehand stays valid.
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		// Every GDT line begins with a three-digit length: 3 for the length itself, 4 for the
		// field id, the value, and 2 for CRLF. The code writes this as 7 + value length + 2.
		// Example: an id of "ABC" gives 7 + 3 + 2 = 12, so the line starts "012". A value longer
		// than 990 characters would need more than three digits.
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		// DOB is stored as YYYY-MM-DD when it is parsed in getPatientFromGdt. Reversing the split
		// parts gives DDMMYYYY, so "1994-12-25" becomes "25121994". A stored value without two
		// dashes throws ArrayIndexOutOfBoundsException here.
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";

		// add fileform name
		output += "0148402EKG01\r\n";

		// add comment if not empty
		if (!comment.isEmpty()) {
			// add "Comment" constant first
			String comment1Text = "Comment entered by user:";
			recordLength = 7 + comment1Text.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment1Text + "\r\n";

			// and now users entry
			recordLength = 7 + comment.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment + "\r\n";
		}

		// initialise regex objects
		Pattern pattern;
		Matcher matcher;

		// get test date from field 6220
		pattern = Pattern.compile("(?m)^\\d{3}6220(.*)$");
		matcher = pattern.matcher(gdtResults);

		String testDate;
		if (matcher.find()) {
			testDate = matcher.group(1);
			recordLength = 7 + testDate.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6200" + testDate + "\r\n";
		} else {
			// fall back to field 8432
			pattern = Pattern.compile("(?m)^\\d{3}8432(.*)$");
			matcher = pattern.matcher(gdtResults);

			if (matcher.find()) {
				testDate = matcher.group(1);
				recordLength = 7 + testDate.length() + 2;
				output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8432" + testDate + "\r\n";
			} else {
				// if neither above we just put todays date
				Calendar now = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
				testDate = sdf.format(now.getTime());
				recordLength = 7 + testDate.length() + 2;
				output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8432" + testDate + "\r\n";
			}
		}

		// get test time from field 6201
		pattern = Pattern.compile("(?m)^\\d{3}6201(.*)$");
		matcher = pattern.matcher(gdtResults);

		String testTime;
		if (matcher.find()) {
			testTime = matcher.group(1);
			recordLength = 7 + testTime.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6201" + testTime + "\r\n";
		} else {
			// fall back to field 8439
			pattern = Pattern.compile("(?m)^\\d{3}8439(.*)$");
			matcher = pattern.matcher(gdtResults);

			if (matcher.find()) {
				testTime = matcher.group(1);
				recordLength = 7 + testTime.length() + 2;
				output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8439" + testTime + "\r\n";
			} else {
				// generate current system time
				Calendar now = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
				testTime = sdf.format(now.getTime());
				recordLength = 7 + testTime.length() + 2;
				output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8439" + testTime + "\r\n";
			}
		}

		// add clinical codes to GDT
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			// iterate through clinical reading codes
			for (ClinicalCode clinicalCode : clinicalCodes) {
				// ignore clinical code that doesn't contain reading result
				if (clinicalCode.reading == null) {
					continue;
				}

				// The units kg and cm are written as patient weight (3623) or height (3622), not
				// as result lines. A reading of exactly "0.0" means the value was not entered.
				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					recordLength = 7 + clinicalCode.reading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength),
							3) + readingTypeIdentifier + clinicalCode.reading + "\r\n";
				} else {
					// generate billing code section
					recordLength = 7 + clinicalCode.term.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8410" + clinicalCode.term + "\r\n";

					// set readcode
					recordLength = 7 + clinicalCode.term.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8411" + clinicalCode.term + "\r\n";

					// set result
					recordLength = 7 + clinicalCode.reading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8420" + clinicalCode.reading
							+ "\r\n";

					// set measurement unit
					if (clinicalCode.unit != null) {
						recordLength = 7 + clinicalCode.unit.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8421" + clinicalCode.unit
								+ "\r\n";
					}
				}

			}
		}

		// add file attributes
		pattern = Pattern.compile("(?m)^\\d{3}6302(.*)$");
		matcher = pattern.matcher(gdtResults);

		if (matcher.find()) {
			String fileAttribute = matcher.group(1);
			recordLength = 7 + fileAttribute.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6302" + fileAttribute + "\r\n";
		} else {
			throw new MissingGdtDataException("Result GDT file doesn't contain compulsory information");
		}

		// add file type
		pattern = Pattern.compile("(?m)^\\d{3}6303(.*)$");
		matcher = pattern.matcher(gdtResults);

		if (matcher.find()) {
			String fileType = matcher.group(1);
			recordLength = 7 + fileType.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6303" + fileType + "\r\n";
		} else {
			throw new MissingGdtDataException("Result GDT file doesn't contain compulsory information");
		}

		// add file description
		pattern = Pattern.compile("(?m)^\\d{3}6304(.*)$");
		matcher = pattern.matcher(gdtResults);

		if (matcher.find()) {
			String fileDescription = matcher.group(1);
			recordLength = 7 + fileDescription.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6304" + fileDescription + "\r\n";
		} else {
			throw new MissingGdtDataException("Result GDT file doesn't contain compulsory information");
		}

		// add PDF file location
		String pdfFileLocation = outputPath + "\\" + outputPdfFilename;
		recordLength = 7 + pdfFileLocation.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6305" + pdfFileLocation + "\r\n";

		// update GDT file length
		String filesize = String.valueOf(output.length());
		// The header placeholder "014810000124" is exactly 12 characters, as is its replacement
		// "0148100" plus a five-digit size, so the total length measured before the swap stays
		// correct afterwards. Example: a 400-character output becomes "014810000400". The
		// placeholder must stay unique in the output, because replaceFirst would change an earlier
		// match if a field value held the same text.
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForSpiro(ArrayList<ClinicalCode> clinicalCodes, boolean attachmentPresent,
			String comment) throws IOException {
		// move Spirometry output PDF file only when there is one to attach
		if (attachmentPresent) {
			// When the PDF location is null, no file is copied and the attachment block further
			// down is skipped as well.
			if (SpiroConnect.pdfFileLocation != null) {
				Files.copy(Paths.get(SpiroConnect.pdfFileLocation), Paths.get(outputPath + "\\" + outputPdfFilename),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}

		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";

		// add fileform name
		output += "0158402LUFU00\r\n";

		// add test date
		output += "0176200" + SpiroConnect.examDateString + "\r\n";

		// add test time
		output += "0158439" + SpiroConnect.examTimeString + "\r\n";

		// add comment if not empty
		if (!comment.isEmpty()) {
			// add "Comment" constant first
			String comment1Text = "Comment entered by user:";
			recordLength = 7 + comment1Text.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment1Text + "\r\n";

			// and now users entry
			recordLength = 7 + comment.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment + "\r\n";
		}

		// add clinical codes to GDT
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			// iterate through clinical reading codes
			for (ClinicalCode clinicalCode : clinicalCodes) {

				String readcodeName = clinicalCode.term;
				String readcodeReading = clinicalCode.reading;
				String readCodeUnits = clinicalCode.unit;

				// report "FEV1 no post reading" as FEV1
				if (readcodeName.equals("FEV1 no post reading")) {
					readcodeName = "FEV1";
				}
				String formattedReadcodeName = SpiroConnect.formatReadcodeName(readcodeName);

				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					recordLength = 7 + readcodeReading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength),
							3) + readingTypeIdentifier + readcodeReading + "\r\n";
				} else {
					// generate billing code section
					recordLength = 7 + formattedReadcodeName.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8410" + formattedReadcodeName
							+ "\r\n";

					// set readcode
					recordLength = 7 + readcodeName.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8411" + readcodeName + "\r\n";

					// set result and unit unless the reading is only a "true"
					// flag
					if (!readcodeReading.equals("true")) {
						recordLength = 7 + readcodeReading.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8420" + readcodeReading
								+ "\r\n";

						// set measurement unit
						recordLength = 7 + readCodeUnits.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8421" + readCodeUnits + "\r\n";
					}
				}

			}
		}

		// add pdf file as attachment only when attachment present
		if (attachmentPresent && SpiroConnect.pdfFileLocation != null) {
			// add file attributes
			output += "01363024984\r\n";

			// add file type
			output += "0126303PDF\r\n";

			// add file description
			output += "0156304Report\r\n";

			// add PDF file location
			String pdfFileLocation = outputPath + "\\" + outputPdfFilename;
			recordLength = 7 + pdfFileLocation.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6305" + pdfFileLocation + "\r\n";
		}

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForHeightWeight(ArrayList<ClinicalCode> clinicalCodes) {
		// generate GDT string for height/weight

		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		// Here sex is written before DOB, the reverse of the order used in the other builders.
		output += "0103110" + gender + "\r\n";
		output += "0173103" + dob + "\r\n";

		// generate current system date and time
		Calendar now = Calendar.getInstance();

		// add date
		String testDate = new SimpleDateFormat("ddMMyyyy").format(now.getTime());
		recordLength = 7 + testDate.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6200" + testDate + "\r\n";

		// add time
		String testTime = new SimpleDateFormat("HHmmss").format(now.getTime());
		recordLength = 7 + testTime.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6201" + testTime + "\r\n";

		// round to two digits after decimal point
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
		df.applyPattern("#.##");
		df.setRoundingMode(RoundingMode.CEILING);

		// add clinical codes to GDT
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			// iterate through clinical reading codes
			for (ClinicalCode clinicalCode : clinicalCodes) {

				String readcodeName = clinicalCode.term;
				String readcodeReading = clinicalCode.reading;

				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					// round reading to two digits after decimal point
					String formattedReading = df.format(Double.parseDouble(readcodeReading));

					recordLength = 7 + formattedReading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength),
							3) + readingTypeIdentifier + formattedReading + "\r\n";
				} else {
					// generate billing code section
					recordLength = 7 + readcodeName.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8410" + readcodeName + "\r\n";

					// set readcode
					recordLength = 7 + readcodeName.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8411" + readcodeName + "\r\n";

					// set result
					recordLength = 7 + readcodeReading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8420" + readcodeReading + "\r\n";

					// set measurement unit
					if (clinicalCode.unit != null) {
						recordLength = 7 + clinicalCode.unit.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8421" + clinicalCode.unit
								+ "\r\n";
					}
				}

			}
		}

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForIEMOGraph(ArrayList<ClinicalCode> clinicalCodes, boolean attachmentPresent,
			String comment) throws IOException {
		// When attachmentPresent is true, the file is copied and the attachment lines are written
		// later with no null check on the source.
		if (attachmentPresent) {
			// move IEMO Graph PDF file
			Files.copy(Paths.get(IEMOGraph.iemPath + IEMOGraph.pdfFileName),
					Paths.get(outputPath + "\\" + outputPdfFilename), StandardCopyOption.REPLACE_EXISTING);
		}

		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";

		// add fileform name
		output += "0148402BDM01\r\n";

		// add comment if not empty
		if (!comment.isEmpty()) {
			// add "Comment" constant first
			String comment1Text = "Comment entered by user:";
			recordLength = 7 + comment1Text.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment1Text + "\r\n";

			// and now users entry
			recordLength = 7 + comment.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment + "\r\n";
		}

		// add test date
		if (!IEMOGraph.startDateString.isEmpty()) {
			output += "0176200" + IEMOGraph.startDateString + "\r\n";
		}

		// add test time
		if (!IEMOGraph.startTimeString.isEmpty()) {
			output += "0158439" + IEMOGraph.startTimeString + "\r\n";
		}

		// add clinical codes to GDT
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			for (ClinicalCode clinicalCode : clinicalCodes) {

				String readcodeName = clinicalCode.term;
				String formattedReadcodeName = IEMOGraph.formatReadcodeName(readcodeName);
				String readcodeReading = clinicalCode.reading;

				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					recordLength = 7 + readcodeReading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength),
							3) + readingTypeIdentifier + readcodeReading + "\r\n";
				} else {
					// generate billing code section
					recordLength = 7 + formattedReadcodeName.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8410" + formattedReadcodeName
							+ "\r\n";

					// set readcode
					recordLength = 7 + readcodeName.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8411" + readcodeName + "\r\n";

					// set result
					recordLength = 7 + readcodeReading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8420" + readcodeReading + "\r\n";

					// set measurement unit
					if (clinicalCode.unit != null) {
						recordLength = 7 + clinicalCode.unit.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8421" + clinicalCode.unit
								+ "\r\n";
					}
				}

			}
		}

		// add pdf file as attachment only when attachment present
		if (attachmentPresent) {
			// add file attributes
			output += "01363024984\r\n";

			// add file type
			output += "0126303PDF\r\n";

			// add file description
			output += "0156304Report\r\n";

			// add PDF file location
			String pdfFileLocation = outputPath + "\\" + outputPdfFilename;
			recordLength = 7 + pdfFileLocation.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6305" + pdfFileLocation + "\r\n";
		}

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForAwaitingPostBDInfo() {
		// generate GDT string for Spiro post BD info
		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";
		output += "0158402LUFU00\r\n";

		// add comment constant
		output += "0616227" + "Spirometry test \u2013 user chose to file results post BD" + "\r\n";

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForPreparingIEMOGraph() {
		// generate GDT string for IEMO Graph preparing message
		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";
		output += "0148402BDM01\r\n";

		// add comment constant
		output += "0396227" + "BP Device Preparation Complete" + "\r\n";

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForCardioView(ArrayList<ClinicalCode> clinicalCodes, String comment)
			throws IOException {
		// move CardioView output PDF file to location that main output GDT
		// points to
		Files.copy(Paths.get(CardioView.outputPdfJava), Paths.get(outputPath + "\\" + outputPdfFilename),
				StandardCopyOption.REPLACE_EXISTING);

		// generate GDT string for CardioView
		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";

		// add fileform name
		output += "0148402EKG01\r\n";

		// add comment if not empty
		if (!comment.isEmpty()) {
			// add "Comment" constant first
			String comment1Text = "Comment entered by user:";
			recordLength = 7 + comment1Text.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment1Text + "\r\n";

			// and now users entry
			recordLength = 7 + comment.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment + "\r\n";
		}

		// generate current system date and time
		Calendar now = Calendar.getInstance();

		// add date
		String testDate = new SimpleDateFormat("ddMMyyyy").format(now.getTime());
		recordLength = 7 + testDate.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6200" + testDate + "\r\n";

		// add time
		String testTime = new SimpleDateFormat("HHmmss").format(now.getTime());
		recordLength = 7 + testTime.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6201" + testTime + "\r\n";

		// add clinical codes to GDT
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			// iterate through clinical reading codes
			for (ClinicalCode clinicalCode : clinicalCodes) {
				// ignore clinical code that doesn't contain reading result
				if (clinicalCode.reading == null) {
					continue;
				}

				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					recordLength = 7 + clinicalCode.reading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength),
							3) + readingTypeIdentifier + clinicalCode.reading + "\r\n";
				} else {
					// generate billing code section
					recordLength = 7 + clinicalCode.term.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8410" + clinicalCode.term + "\r\n";

					// set readcode
					recordLength = 7 + clinicalCode.term.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8411" + clinicalCode.term + "\r\n";

					// set result
					recordLength = 7 + clinicalCode.reading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8420" + clinicalCode.reading
							+ "\r\n";

					// set measurement unit
					if (clinicalCode.unit != null) {
						recordLength = 7 + clinicalCode.unit.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8421" + clinicalCode.unit
								+ "\r\n";
					}
				}

			}
		}

		// add file attributes
		output += "01363024984\r\n";

		// add file type
		output += "0126303PDF\r\n";

		// add file description
		output += "0156304Report\r\n";

		// add PDF file location
		String pdfFileLocation = outputPath + "\\" + outputPdfFilename;
		recordLength = 7 + pdfFileLocation.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6305" + pdfFileLocation + "\r\n";

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForTouchECG(ArrayList<ClinicalCode> clinicalCodes, String comment)
			throws IOException {
		// move TouchECG output PDF file to location that main output GDT
		// points to
		Files.copy(Paths.get(Utils.getDataExchangePath() + TouchECG.pdfFilename),
				Paths.get(outputPath + "\\" + outputPdfFilename), StandardCopyOption.REPLACE_EXISTING);

		// generate GDT string for TouchECG
		String output = "";
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength;

		// add mandatory data exchange header lines
		output += "01380006310\r\n";
		output += "014810000124\r\n"; // replaced with the actual length at
										// the end
		recordLength = 7 + externalSystemGdtId.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8315" + externalSystemGdtId + "\r\n";
		output += "0178316Numed-I3\r\n";
		output += "014921802.10\r\n";
		output += "0170102Numed-I3\r\n";

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3000" + patientNumber.toUpperCase() + "\r\n";

		recordLength = 7 + surname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3101" + surname.toUpperCase() + "\r\n";

		recordLength = 7 + firstname.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "3102" + firstname.toUpperCase() + "\r\n";

		output += "0173103" + dob + "\r\n";
		output += "0103110" + gender + "\r\n";

		// add fileform name
		output += "0148402EKG01\r\n";

		// add comment if not empty
		if (!comment.isEmpty()) {
			// add "Comment" constant first
			String comment1Text = "Comment entered by user:";
			recordLength = 7 + comment1Text.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment1Text + "\r\n";

			// and now users entry
			recordLength = 7 + comment.length() + 2;
			output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6227" + comment + "\r\n";
		}

		// generate current system date and time
		Calendar now = Calendar.getInstance();

		// add date
		String testDate = new SimpleDateFormat("ddMMyyyy").format(now.getTime());
		recordLength = 7 + testDate.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6200" + testDate + "\r\n";

		// add time
		String testTime = new SimpleDateFormat("HHmmss").format(now.getTime());
		recordLength = 7 + testTime.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6201" + testTime + "\r\n";

		// add clinical codes to GDT
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			// iterate through clinical reading codes
			for (ClinicalCode clinicalCode : clinicalCodes) {
				// ignore clinical code that doesn't contain reading result
				if (clinicalCode.reading == null) {
					continue;
				}

				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					recordLength = 7 + clinicalCode.reading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength),
							3) + readingTypeIdentifier + clinicalCode.reading + "\r\n";
				} else {
					// generate billing code section
					recordLength = 7 + clinicalCode.term.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8410" + clinicalCode.term + "\r\n";

					// set readcode
					recordLength = 7 + clinicalCode.term.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8411" + clinicalCode.term + "\r\n";

					// set result
					recordLength = 7 + clinicalCode.reading.length() + 2;
					output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8420" + clinicalCode.reading
							+ "\r\n";

					// set measurement unit
					if (clinicalCode.unit != null) {
						recordLength = 7 + clinicalCode.unit.length() + 2;
						output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "8421" + clinicalCode.unit
								+ "\r\n";
					}
				}

			}
		}

		// add file attributes
		output += "01363024984\r\n";

		// add file type
		output += "0126303PDF\r\n";

		// add file description
		output += "0156304Report\r\n";

		// add PDF file location
		String pdfFileLocation = outputPath + "\\" + outputPdfFilename;
		recordLength = 7 + pdfFileLocation.length() + 2;
		output += Utils.addPreZeros(Integer.toString(recordLength), 3) + "6305" + pdfFileLocation + "\r\n";

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	public static String getGdtContentForSchillerCS104(ArrayList<ClinicalCode> clinicalCodes, String comment)
			throws IOException {
		// move Schiller PDF file to location that main output GDT points to
		Files.copy(Paths.get(Utils.getDataExchangePath() + Schiller.getPdfFilename()),
				Paths.get(outputPath + "\\" + outputPdfFilename), StandardCopyOption.REPLACE_EXISTING);

		// generate GDT string for Schiller
		String externalSystemGdtId = PreferencesManager.getExternalSystemGdtId();
		int recordLength = 7 + externalSystemGdtId.length() + 2;

		// This builder produces the same layout as the others, using StringBuilder.
		StringBuilder outputBuilder = new StringBuilder();

		// add mandatory data exchange header lines
		outputBuilder.append("01380006310\r\n").append("014810000124\r\n").append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("8315")
				.append(externalSystemGdtId).append("\r\n").append("0178316Numed-I3\r\n").append("014921802.10\r\n")
				.append("0170102Numed-I3\r\n");

		// get required variables from patient object
		String firstname = patient.getFirstName();
		String surname = patient.getSurname();
		String sex = patient.getGender();
		String patientNumber = patient.getPatientIdentifier();

		// patient dob needs to be in format DDMMYYYY (e.g. 25121994)
		String[] dobParts = patient.getDOB().split("-");
		String dob = dobParts[2] + dobParts[1] + dobParts[0];

		// sex code: 1 = male, 2= female
		String gender;
		if (sex.equals("F")) {
			gender = "2";
		} else {
			gender = "1";
		}

		// add patient details
		recordLength = 7 + patientNumber.length() + 2;
		outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("3000").append(patientNumber.toUpperCase())
				.append("\r\n");

		recordLength = 7 + surname.length() + 2;
		outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("3101").append(surname.toUpperCase())
				.append("\r\n");

		recordLength = 7 + firstname.length() + 2;
		outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("3102").append(firstname.toUpperCase())
				.append("\r\n");

		outputBuilder.append("0173103").append(dob).append("\r\n").append("0103110").append(gender).append("\r\n")
				.append("0148402EKG01\r\n");

		// add comment if not empty
		if (!comment.isEmpty()) {
			// add "Comment" constant first
			String comment1Text = "Comment entered by user:";
			recordLength = 7 + comment1Text.length() + 2;
			outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("6227").append(comment1Text)
					.append("\r\n");

			// and now users entry
			recordLength = 7 + comment.length() + 2;
			outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("6227").append(comment)
					.append("\r\n");
		}

		// generate current system date and time
		Calendar now = Calendar.getInstance();

		// add date
		String testDate = new SimpleDateFormat("ddMMyyyy").format(now.getTime());
		recordLength = 7 + testDate.length() + 2;
		outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("6200").append(testDate)
				.append("\r\n");

		// add time
		String testTime = new SimpleDateFormat("HHmmss").format(now.getTime());
		recordLength = 7 + testTime.length() + 2;
		outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("6201").append(testTime)
				.append("\r\n");

		// add clinical codes to string builder
		if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
			// iterate through clinical reading codes
			for (ClinicalCode clinicalCode : clinicalCodes) {
				// ignore clinical code that doesn't contain reading result
				if (clinicalCode.reading == null) {
					continue;
				}

				if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
					// don't include height/weight data if data unentered
					if (clinicalCode.reading.equals("0.0")) {
						continue;
					}

					// generate height/weight section
					// 3622 is identifier for height, 3623 for weight
					String readingTypeIdentifier = "3622";
					if (clinicalCode.unit.equals("kg")) {
						readingTypeIdentifier = "3623";
					}

					recordLength = 7 + clinicalCode.reading.length() + 2;
					outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append(readingTypeIdentifier)
							.append(clinicalCode.reading).append("\r\n");
				} else {
					// generate billing code section
					recordLength = 7 + clinicalCode.term.length() + 2;
					outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("8410").append(clinicalCode.term)
							.append("\r\n");

					// set readcode
					recordLength = 7 + clinicalCode.term.length() + 2;
					outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("8411").append(clinicalCode.term)
							.append("\r\n");

					// set result
					recordLength = 7 + clinicalCode.reading.length() + 2;
					outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("8420")
							.append(clinicalCode.reading).append("\r\n");

					// set measurement unit
					if (clinicalCode.unit != null) {
						recordLength = 7 + clinicalCode.unit.length() + 2;
						outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("8421").append(clinicalCode.unit)
								.append("\r\n");
					}
				}

			}
		}

		// add file attributes
		outputBuilder.append("01363024984\r\n");

		// add file type
		outputBuilder.append("0126303PDF\r\n");

		// add file description
		outputBuilder.append("0156304Report\r\n");

		// add PDF file location
		String pdfFileLocation = outputPath + "\\" + outputPdfFilename;
		recordLength = 7 + pdfFileLocation.length() + 2;
		outputBuilder.append(Utils.addPreZeros(Integer.toString(recordLength), 3)).append("6305").append(pdfFileLocation)
				.append("\r\n");

		// The length is measured on the finished string so that the placeholder replacement below
		// is accurate.
		String output = outputBuilder.toString();

		// update GDT file length
		String filesize = String.valueOf(output.length());
		output = output.replaceFirst("014810000124", "0148100" + Utils.addPreZeros(filesize, 5));

		return output;
	}

	/**
	 * Removes GDT3 status file from data exchange directory
	 * @return TRUE on status file successfully deleted, FALSE otherwise
	 */
	public static boolean cleanUp() {
		// The status file is looked up in outputPath, where polling looks. Both the new-style and
		// the old-style names are removed.
		for (String name : new String[] { statusFilename, oldStatusFilename }) {
			File statusFile = new File(outputPath + "\\" + name);

			// A status file that does not exist counts as success.
			if (statusFile.exists()) {
				try {
					Files.delete(Paths.get(outputPath + "\\" + name));
				} catch (IOException e) {
					System.out.println("Cannot delete status file: " + outputPath + "\\" + name + ". Error: "
							+ e.getMessage());
					if (NumedIntegrationTool.isLoggingEnabled) {
						e.printStackTrace();
					}
					return false;
				}
			}
		}

		return true;
	}

}
