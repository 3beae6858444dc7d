/*
 * Prepares and reads back ambulatory blood pressure recordings by exchanging GDT text files with
 * the recorder software in the directory held in iemPath. canProcess and selectAction gate the
 * workflow. generatePrepareGDT or generateExportGDT write a patient record to EXPORT.GDT, and
 * generateExportGDT also sets importGdtFileLocation, which getValuesFromGdt opens to parse
 * averages, examination date, time and duration and to pick a matching PDF report. The static
 * fields are shared state across calls, so iemPath must be set before any file method runs, and
 * the cleanup methods delete whatever file names the earlier steps recorded.
 */
package lanrilin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import lanrilin.xml.Patient;

public class IEMOGraph {
	/**
	 * Index returned by showOptionDialog: 0 for Preparing, 1 for Reading, or
	 * JOptionPane.CLOSED_OPTION (-1) if the dialog is dismissed.
	 */
	public static int iemActionId;
	/**
	 * Filled by getValuesFromGdt with the digits of the 8432 (date) and 8439 (time) lines in the
	 * order they appear in the file, for example "143005" for the time.
	 */
	public static String startDateString = "", startTimeString = "";
	public static String iemPath = "";
	/**
	 * pdfFileName keeps the sentinel "No report available" until getValuesFromGdt finds a matching
	 * PDF; cleanUp and isPdfClosed compare against that exact text. tiffFileName is only read in
	 * cleanUp, where null means there is nothing to delete.
	 */
	public static String exportGdtFileLocation, importGdtFileLocation, pdfFileName = "No report available", tiffFileName;
	
	/**
	 * Returns false when the preference is empty or HMS_GDT.exe is absent; the name is appended
	 * directly, so the configured directory must already end with a path separator.
	 */
	public static boolean canProcess(){
		boolean canProcess = true;
		
		String IEMOgraphLocation = PreferencesManager.getIEMOGRAPHDirectory();
		if(IEMOgraphLocation.equals("")){
			canProcess = false;
		}else{
			File executableFile = new File(IEMOgraphLocation+"HMS_GDT.exe");
			if(!executableFile.exists()){
				canProcess = false;
			}
		}
		
		return canProcess;
	}
	
	public static void selectAction(JDialog frame){
		Object[] options = {"Preparing", "Reading"};
		iemActionId = JOptionPane.showOptionDialog(frame,
				"Are you preparing device or reading from it?",
				"Choose action",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null,
				options,
				options[0]);
		// Choosing Preparing in test mode calls Utils.exit instead of returning; Reading, or
		// closing the dialog, returns normally.
		if(iemActionId==0){
			if(GdtBridge.testMode){
				// prepare phase not available in test mode!
				JOptionPane.showMessageDialog(null, "This option is not available during test mode!", "Option not available", JOptionPane.ERROR_MESSAGE);
				Utils.exit();
			}
		}
	}
	
	/**
	 * Each GDT line is a three-digit length, a four-digit field id, the content and CRLF, where
	 * the length counts all of them, hence 7 + content + 2. Example: identifier "12345" gives
	 * 7+5+2 = 14, so the line is "014300012345" plus CRLF, which is 14 characters. Returns false
	 * with globalError set when iemPath is empty or the file cannot be written; createNewFile
	 * failures are only printed here.
	 */
	public static boolean generatePrepareGDT(Patient pat){
		if(iemPath.isEmpty()){
			NumedIntegrationTool.globalError = "IEM O-Graph path: "+iemPath+" is invalid. Please check configuration";
			return false;
		}
		// string for export file
		String content = "";
		String patientNumber = pat.getPatientIdentifier();
		content += "01380006302\r\n";
		// Field 8100 carries a five-digit placeholder, 00154, that is replaced with the real file
		// size once the file has been written.
		content += "014810000154\r\n";
		content += "014921802.00\r\n";
		content += Utils.addPreZeros(Integer.toString(7+patientNumber.length()+2), 3)+"3000"+patientNumber+"\r\n";
		content += Utils.addPreZeros(Integer.toString(7+pat.getSurname().length()+2), 3)+"3101"+pat.getSurname()+"\r\n";
		content += Utils.addPreZeros(Integer.toString(7+pat.getFirstName().length()+2), 3)+"3102"+pat.getFirstName()+"\r\n";
		String dob;
		// Systems numbered above CS_EMIS_LV, other than Vision, supply the DOB with hyphens and
		// its three parts are reversed, so "1980-05-17" style input yields "17051980"; the rest
		// supply slash-separated parts kept in order. Input with fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		if(NumedIntegrationTool.activeClinicalSystem>Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem!=Products.CS_VISION){
			String dob_array[] = pat.getDOB().split("-");
			dob = dob_array[2]+dob_array[1]+dob_array[0];
		}else{
			String dob_array[] = pat.getDOB().split("/");
			dob = dob_array[0]+dob_array[1]+dob_array[2];
		}
		
		// The fixed length 017 = 7 + 8 + 2 holds only when dob is exactly eight characters.
		content += "0173103"+dob+"\r\n";
		String gender;
		// Any gender value other than "F" is written as 1.
		if(pat.getGender().equals("F")) gender = "2"; else gender = "1";
		content += "0103110"+gender+"\r\n";
		// height
		double height = pat.getHeight();
		// A height of zero means not recorded, so no 3622 line is written.
		if(height!=0){
			// Length is content + 9 (3 + 4 + 2); a height of 175.0 prints as "175.0", giving 14
			// and the line "0143622175.0". The leading "0" pads a two-digit size to three digits.
			int lineSize = String.valueOf(height).length()+9;
			content += "0"+String.valueOf(lineSize)+"3622"+String.valueOf(height)+"\r\n";
		}
		// weight
		double weight = pat.getWeight();
		// Same rule as height: weight 0 is skipped, and the size is the printed double length plus
		// 9.
		if(weight!=0){
			int lineSize = String.valueOf(weight).length()+9;
			content += "0"+String.valueOf(lineSize)+"3623"+String.valueOf(weight)+"\r\n";
		}
		content += "0148402BPM01\r\n";
		// export GDT file path
		exportGdtFileLocation = iemPath+"EXPORT.GDT";
		System.out.println("Export GDT path:"+exportGdtFileLocation);
		File file = new File(exportGdtFileLocation);
		if (!file.exists()) {
			try {
				file.createNewFile();
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// An existing file is deleted and recreated so the write starts from an empty file.
			file.delete();
			try {
				file.createNewFile();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		try{
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);

			bw.close();
		}catch (Exception e) {
			e.printStackTrace();
			NumedIntegrationTool.globalError = "I3 couldn't access "+iemPath+" directory. Please check it's permissions";
			return false;
		}
		
		// reinsert size of file to content
		String filesize = String.valueOf(file.length());
		String newcontent = content.replaceFirst("014810000154", "0148100"+Utils.addPreZeros(filesize,5));
		
		try{
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(newcontent);

			bw.close();
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			NumedIntegrationTool.globalError = "I3 couldn't access "+iemPath+" directory. Please check it's permissions";
			return false;
		}
		
	}
	
	/**
	 * Builds the same record as generatePrepareGDT but also records the IMPORT.GDT path for
	 * getValuesFromGdt. Here a failed createNewFile returns false with globalError set. It returns
	 * true only after the second write, carrying the file size, succeeds.
	 */
	public static boolean generateExportGDT(Patient pat){
		if(iemPath.isEmpty()){
			NumedIntegrationTool.globalError = "IEM O-Graph path: "+iemPath+" is invalid. Please check configuration";
			return false;
		}
		// string for export file
		String content = "";
		content += "01380006302\r\n";
		content += "014810000154\r\n";
		content += "014921802.00\r\n";
		content += Utils.addPreZeros(Integer.toString(7+pat.getPatientIdentifier().length()+2), 3)+"3000"+pat.getPatientIdentifier()+"\r\n";
		content += Utils.addPreZeros(Integer.toString(7+pat.getSurname().length()+2), 3)+"3101"+pat.getSurname()+"\r\n";
		content += Utils.addPreZeros(Integer.toString(7+pat.getFirstName().length()+2), 3)+"3102"+pat.getFirstName()+"\r\n";
		String dob;
		if(NumedIntegrationTool.activeClinicalSystem>Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem!=Products.CS_VISION){
			String dob_array[] = pat.getDOB().split("-");
			dob = dob_array[2]+dob_array[1]+dob_array[0];
		}else{
			String dob_array[] = pat.getDOB().split("/");
			dob = dob_array[0]+dob_array[1]+dob_array[2];
		}
		
		content += "0173103"+dob+"\r\n";
		String gender;
		if(pat.getGender().equals("F")) gender = "2"; else gender = "1";
		content += "0103110"+gender+"\r\n";
		// height
		double height = pat.getHeight();
		if(height!=0){
			int lineSize = String.valueOf(height).length()+9;
			content += "0"+String.valueOf(lineSize)+"3622"+String.valueOf(height)+"\r\n";
		}
		// weight
		double weight = pat.getWeight();
		if(weight!=0){
			int lineSize = String.valueOf(weight).length()+9;
			content += "0"+String.valueOf(lineSize)+"3623"+String.valueOf(weight)+"\r\n";
		}
		content += "0148402BPM01\r\n";
		// export GDT file path
		exportGdtFileLocation = iemPath+"EXPORT.GDT";
		System.out.println("Export GDT path:"+exportGdtFileLocation);
		// import GDT file path
		importGdtFileLocation = iemPath+"IMPORT.GDT";
		System.out.println("Import/Results GDT path:"+importGdtFileLocation);
		File file = new File(exportGdtFileLocation);
		if (!file.exists()) {
			try {
				file.createNewFile();
			}catch (Exception e) {
				e.printStackTrace();
				NumedIntegrationTool.globalError = "I3 couldn't access "+iemPath+" directory. Please check its permissions";
				return false;
			}
		} else {
			file.delete();
			try {
				file.createNewFile();
			}catch (Exception e) {
				e.printStackTrace();
				NumedIntegrationTool.globalError = "I3 couldn't access "+iemPath+" directory. Please check its permissions";
				return false;
			}
		}
		try{
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);

			bw.close();
		}catch (Exception e) {
			e.printStackTrace();
			NumedIntegrationTool.globalError = "I3 couldn't access "+iemPath+" directory. Please check its permissions";
			return false;
		}
		
		// reinsert size of file to content
		String filesize = String.valueOf(file.length());
		String newcontent = content.replaceFirst("014810000154", "0148100"+Utils.addPreZeros(filesize,5));
		
		try{
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(newcontent);
			
			bw.close();
		}catch (Exception e) {
			e.printStackTrace();
			NumedIntegrationTool.globalError = "I3 couldn't access "+iemPath+" directory. Please check its permissions";
			return false;
		}
		
		return true;
	}

	/**
	 * Returns null when neither GDT values nor a matching PDF exist, with globalError set.
	 * Otherwise it returns a map whose "values" entry may be null when only a PDF was found. The
	 * GDT checks are nested: patient id, then test type BDM01, then the "A) Obligate Angaben"
	 * section, then a 6220 line. Each failure shows a dialog or prints a message, and processing
	 * continues to the PDF search.
	 */
	public static HashMap getValuesFromGdt(String patientNumber) {
		HashMap<String, Object> resultMap = null;
		File importFile = new File(importGdtFileLocation);
		String examValues[] = null;
		if (importFile.exists()) {
			String fileContent = "";
			// read file
			try {
				// A read failure is only printed; fileContent then stays empty and the branch
				// below reports an empty file.
				fileContent = Utils.readFile(importFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!fileContent.isEmpty()) {
				// patient identifier
				Pattern p = Pattern.compile("(?m)^\\d{3}3000(.*)$");
				Matcher m = p.matcher(fileContent);
				// check patient identifier if exists - if does, check if
				// matches
				// patient number from CurrentPatient
				String foundPatientId = "not found";
				boolean patientIdMatch = false;
				if (m.find()) {
					// patient id found and check
					foundPatientId = m.group(1);
					foundPatientId = foundPatientId.toUpperCase();
					// Comparison ignores case, and the dialog below shows both ids upper-cased.
					if (foundPatientId.equalsIgnoreCase(patientNumber)) {
						patientIdMatch = true;
					}
				}
				if (patientIdMatch) {
					// patient id match - go on
					// check for type of test
					p = Pattern.compile("(?m)^\\d{3}8402(.*)$");
					m = p.matcher(fileContent);
					boolean correctFile = false;
					if (m.find()) {
						if (m.group(1).equals("BDM01")) {
							// check if contains BP data
							p = Pattern.compile("A\\) Obligate Angaben");
							m = p.matcher(fileContent);
							boolean correctData = false;
							if (m.find()) {
								// check if there is average set
								p = Pattern.compile("(?m)^\\d{3}6220(.*)$");
								m = p.matcher(fileContent);
								if (m.find()) {
									// find all necessary data
									
									examValues = getReadingsFromGdtContent(fileContent);
									// Date, time and duration are read only when averages were
									// found; each later field needs the one before it, so a
									// missing 8432 line leaves slots 8 to 10 null.
									if(examValues==null){
										JOptionPane.showMessageDialog(
												null,
												"No average measurements detected",
												"Error occurred",
												JOptionPane.ERROR_MESSAGE);
									}else {
										// date of examination
										p = Pattern.compile("(?m)^\\d{3}8432(\\d{2})(\\d{2})(\\d{4})\\s*");
										m = p.matcher(fileContent);
										if (m.find()) {
											startDateString = m.group(1) + m.group(2) + m.group(3);
											// Groups of 2, 2 and 4 digits are reversed and joined
											// with hyphens, so the four-digit group comes first.
											examValues[8] = m.group(3) + "-" + m.group(2) + "-" + m.group(1);
											// time of examination
											p = Pattern.compile("(?m)^\\d{3}8439(\\d{2})(\\d{2})(\\d{2})\\s*");
											m = p.matcher(fileContent);
											if (m.find()) {
												startTimeString = m.group(1) + m.group(2) + m.group(3);
												// Seconds are dropped: "143005" becomes "14:30".
												examValues[9] = m.group(1) + ":" + m.group(2);
												// duration of examination
												p = Pattern.compile("(?m)^\\d{3}6220\\s*Durat(io)*\\s+(\\d{1,3}):(\\d{1,2})\\s*");
												m = p.matcher(fileContent);
												if (m.find()) {
													int hours = Integer.parseInt(m.group(2));
													int minutes = Integer.parseInt(m.group(3));			
													examValues[10] = Utils.formatExamTime(hours, minutes);
												}
											}
										}
									}
								}
								// Set as soon as the section header is present, even when no 6220
								// line was found, so the BP-data dialog only appears when the
								// header is missing.
								correctData = true;
							}
							if (!correctData) {
								JOptionPane.showMessageDialog(null,
										"Data file does not contain BP data from Mobil-O-Graph", "Error occurred",
										JOptionPane.ERROR_MESSAGE);
							}
							correctFile = true;
						} else {
							System.out.println("Test type different than BDM01");
						}
					} else {
						System.out.println("Can't find test type");
					}

					if (!correctFile) {
						JOptionPane.showMessageDialog(null,
								"Data file does not contain BP data",
								"Error occurred", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(null,
							"Patient ID from GDT file doesn't match Current Patient ID.\nTried to match PatientID: "
									+ foundPatientId + " with CurrentPatientID: "
									+ patientNumber.toUpperCase(), "Error occurred",
							JOptionPane.ERROR_MESSAGE);
				}
			} else {
				System.out.println("Empty import file");
			}
		} else {
			System.out.println("Import file doesn't exist");
		}

		// checking PDF file
		String tempExDate = null;
		// tempExDate is the date slot, a space and the time with "-" instead of ":", for example
		// "<date> 14-30". It is compared with the first two underscore-separated parts of each PDF
		// name.
		if(examValues!=null && examValues[9]!=null){
			String hourArr[] = examValues[9].split(":");
			tempExDate = examValues[8] + " " + hourArr[0] + "-" + hourArr[1];
		}
		List<String> pdfs = Utils.getFilesFromDirectory(iemPath, Arrays.asList("pdf"));
		String potentialPdfFileName = "";
		if (!pdfs.isEmpty()) {
			boolean timeStampNotMatching = false;
			// loop through all
			for (int i = 0; i < pdfs.size(); i++) {
				// Pattern.quote makes characters in the patient number literal; the number must
				// appear between two underscores in the file name.
				Pattern p = Pattern.compile("_" + Pattern.quote(patientNumber) + "_");
				Matcher m = p.matcher(pdfs.get(i));
				if (m.find()) {
					// pdf found - check for date consistency
					potentialPdfFileName = pdfs.get(i);
					// if there is no examination date - take this PDF
					if(tempExDate==null){
						break;
					}
					String splitedPdfDate[] = potentialPdfFileName.split("_");
					String pdfDate = splitedPdfDate[0] + " " + splitedPdfDate[1];
					if (tempExDate.equals(pdfDate)) {
						break;
					} else {
						// A patient PDF with a different date is rejected, but the loop keeps
						// looking, so a later file with the right date can still be chosen.
						potentialPdfFileName = "";
						timeStampNotMatching = true;
					}
				}
			}
			// check if there was problem with examination time in PDF file
			if (potentialPdfFileName.isEmpty() && timeStampNotMatching) {
				JOptionPane
						.showMessageDialog(null, "PDF filename date code does not match exported data",
								"Error occurred", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		String examinationStart = "";
		String examinationDuration = "";
		// without GDT values a matching PDF is required
		if(examValues!=null){
			examinationStart = examValues[8] + " " + examValues[9];
			examinationDuration = examValues[10];
		}else if(potentialPdfFileName.isEmpty()){
			NumedIntegrationTool.globalError = "No GDT or PDF file is present!";
			return resultMap;
		}
		
		// if pdf is correct and set
		if (!potentialPdfFileName.isEmpty()) {
			// When nothing matches, pdfFileName keeps whatever value it already had.
			pdfFileName = potentialPdfFileName;
		} 
		
		// add values to hashmap to return to logic
		resultMap = new HashMap<String, Object>();
		// With PDF-only results the start and duration entries are empty strings.
		resultMap.put("examinationStart", examinationStart);
		resultMap.put("examinationDuration", examinationDuration);
		resultMap.put("values", examValues);

		return resultMap;
	}

	/**
	 * Returns an 11-slot array whose slots 0 to 7 hold application, removal, and overall, day and
	 * night systolic/diastolic averages. Slots 8 to 10 stay null for the caller to fill. Returns
	 * null if no Average block has a matching systolic line. If several Average blocks match, the
	 * last one wins.
	 */
	public static String[] getReadingsFromGdtContent(String fileContent) {
		String values[] = null;
		// Splitting on the platform separator means that on systems using "\n", each line keeps a
		// trailing "\r".
		String lines[] = fileContent.split(System.getProperty("line.separator"));
		String abpmApplication = "-", abpmRemoval = "-";
		
		Pattern p = Pattern.compile("\\d{3}6220\\s*Start\\s+(\\d{1,2}/\\d{1,2}/\\d{4})\\s+(\\d{1,2}:\\d*)\\s+");
		Matcher m = p.matcher(fileContent);
		if (m.find()) {
			abpmApplication = m.group(1);
			// A time with no minutes, such as "8:", is dropped, while "8:15" is appended after the
			// date.
			if(!m.group(2).endsWith(":")){
				abpmApplication += " " + m.group(2);
			}
		}
		p = Pattern.compile("\\d{3}6220\\s*End\\s+(\\d{1,2}/\\d{1,2}/\\d{4})\\s+(\\d{1,2}:\\d*)\\s+");
		m = p.matcher(fileContent);
		if (m.find()) {
			abpmRemoval = m.group(1);
			if(!m.group(2).endsWith(":")){
				abpmRemoval += " " + m.group(2);
			}
		}
		
		for (int i = 0; i < lines.length; i++) {
			p = Pattern.compile("6220Average:");
			m = p.matcher(lines[i]);
			if (m.find()) {
				// An Average line is expected to be followed directly by the systolic line and
				// then the diastolic line.
				String toSearchIn = lines[i + 1];
				// Columns are "value < limit" pairs: group 2 is the overall average, group 3 the
				// next column, and group 5 an optional third column.
				p = Pattern.compile("\\d{3}6220\\s*Sys(tole)*\\s+mmHg\\s+(\\d{2,3})\\s*<\\s*\\d{2,3}\\s+(\\d{2,3})\\s*<\\s*\\d{2,3}(\\s+(\\d{2,3})\\s*<)?");
				m = p.matcher(toSearchIn);
				if (m.find()) {
					// if everything is ok here, create values array
					values = new String[11];
					// empty values to handle combinations with no level results
					String overallDiast = "";
					String overallSyst = m.group(2);
					String dIntDiast = "";
					String dIntSyst = m.group(3);
					String nIntDiast = "";
					String nIntSyst = m.group(5);
					// With only two columns, a second value whose last position in the line is
					// beyond character 50 is treated as the night column, leaving day empty.
					if (nIntSyst == null) {
						// no night interval - day interval is already filled
						// with night data
						if (toSearchIn.lastIndexOf(dIntSyst) > 50) {
							nIntSyst = dIntSyst;
							dIntSyst = "";
						} else {
							nIntSyst = "";
						}
					}
					// take diastolic blood pressure
					toSearchIn = lines[i + 2];
					p = Pattern.compile("\\d{3}6220\\s*Dia(stol)*\\s+mmHg\\s+(\\d{2,3})\\s*<\\s*\\d{2,3}\\s+(\\d{2,3})\\s*<\\s*\\d{2,3}(\\s+(\\d{2,3})\\s*<)?");
					m = p.matcher(toSearchIn);
					// If the diastolic line does not match, the three diastolic slots stay as
					// empty strings.
					if (m.find()) {
						overallDiast = m.group(2);
						dIntDiast = m.group(3);
						nIntDiast = m.group(5);
						// The diastolic line follows the systolic decision: an empty day systolic
						// means its second column is night.
						if (nIntDiast == null) {
							// no night interval - day interval is already
							// filled
							// with night data
							if (dIntSyst.equals("")) {
								nIntDiast = dIntDiast;
								dIntDiast = "";
							} else {
								nIntDiast = "";
							}
						}
					}
					// fill values array
					values[0] = abpmApplication;
					values[1] = abpmRemoval;
					values[2] = overallSyst;
					values[3] = overallDiast;
					values[4] = dIntSyst;
					values[5] = dIntDiast;
					values[6] = nIntSyst;
					values[7] = nIntDiast;
					// logging to console
					System.out.println(values[0] + ", " + values[1] + ", " + values[2] + ", " + values[3] + ", "
							+ values[4] + ", " + values[5] + ", " + values[6] + ", " + values[7]);
				}
			}
		}

		return values;
	}
	
	/**
	 * Deletes every pdf and gdt file Utils finds in iemPath, whatever patient they belong to.
	 */
	public static void initialCleanUp(){
		List<String> filesToCleanUp = Utils.getFilesFromDirectory(iemPath, Arrays.asList("pdf","gdt"));
		for(String fileLocation : filesToCleanUp){
			Utils.deleteFile(iemPath+fileLocation);
		}
	}
	
	/**
	 * The PDF is skipped while pdfFileName holds the sentinel; failed PDF or TIFF deletions show a
	 * warning asking for manual removal.
	 */
	public static void cleanUp(){
		// clean up gdt files
		cleanUpGdtFiles();
		// clean up pdf file
		if(!pdfFileName.equals("No report available")){
			boolean pdfDeleted = Utils.deleteFile(iemPath+pdfFileName);
			if(!pdfDeleted){
				JOptionPane.showMessageDialog(null, "Could not remove "+iemPath+pdfFileName+".\nPlease remove it manually.", "File access denied", JOptionPane.WARNING_MESSAGE);
			}
		}
		if(tiffFileName!=null){
			boolean tiffDeleted = Utils.deleteFile(iemPath+tiffFileName);
			if(!tiffDeleted){
				JOptionPane.showMessageDialog(null, "Could not remove "+iemPath+tiffFileName+".\nPlease remove it manually.", "File access denied", JOptionPane.WARNING_MESSAGE);
			}
		}
		
	}
	
	/**
	 * Deletion results are ignored, and paths that were never set are skipped.
	 */
	public static void cleanUpGdtFiles(){
		if(exportGdtFileLocation!=null){
			Utils.deleteFile(exportGdtFileLocation);
		}
		if(importGdtFileLocation!=null){
			Utils.deleteFile(importGdtFileLocation);
		}
	}
	
	/**
	 * Returns false only when the chosen PDF exists and Utils reports it still open. No report, or
	 * a file that is already gone, counts as closed.
	 */
	public static boolean isPdfClosed(){
		if(!pdfFileName.equals("No report available")){
			File pdfFile = new File(iemPath+pdfFileName);
			if(pdfFile.exists()){
				if(!Utils.isFileClosed(pdfFile)){
					// pdf still not closed - alert and stop executing
					JOptionPane
					.showMessageDialog(null, "Please close PDF file before proceeding any further",
							"Error occurred", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Eight fixed labels map to short keys. Any other name has spaces, colons and percent signs
	 * turned into underscores and runs collapsed, so "Mean BP: 24h %" becomes "Mean_BP_24h_".
	 */
	public static String formatReadcodeName(String readcodeName){
		switch(readcodeName){
			case "Application of ambulatory blood pressure monitor":
					return "AbpmAplicationDate";
			case "Removal of ambulatory blood pressure monitor":
				return "AbpmRemovalDate";
			case "Average 24hr Blood Pressure Overall - Diastolic":
				return "DiaAvOverall";
			case "Average 24hr Blood Pressure Overall - Systolic":
				return "SysAvOverall";
			case "Average 24hr Blood Pressure Day interval - Diastolic":
				return "DiaAvDay";
			case "Average 24hr Blood Pressure Day interval - Systolic":
				return "SysAvDay";
			case "Average 24hr Blood Pressure Night interval - Diastolic":
				return "DiaAvNight";
			case "Average 24hr Blood Pressure Night interval - Systolic":
				return "SysAvNight";
			default:
				// replace spaces, colons and percentages with single underscores
				return readcodeName.replaceAll("[ :%]", "_").replaceAll("_+", "_");
		}
	}
	
	/**
	 * Indexes 0 to 7 match the slots of the array from getReadingsFromGdtContent; any other index,
	 * including the date, time and duration slots, returns an empty string.
	 */
	public static String getShortReadcodeName(int index){
		String readcodeNameTmp = "";
		switch(index){
			case 0: readcodeNameTmp = "Application of ABPM";
				break;
			case 1: readcodeNameTmp = "Removal of ABPM";
				break;
			case 2: readcodeNameTmp = "Overall - Systolic";
				break;
			case 3: readcodeNameTmp = "Overall - Diastolic";
				break;
			case 4: readcodeNameTmp = "Day interval - Systolic";
				break;
			case 5: readcodeNameTmp = "Day interval - Diastolic";
				break;
			case 6: readcodeNameTmp = "Night interval - Systolic";
				break;
			case 7: readcodeNameTmp = "Night interval - Diastolic";
				break;
			default:
				break;
		}
		
		return readcodeNameTmp;
	}
}
