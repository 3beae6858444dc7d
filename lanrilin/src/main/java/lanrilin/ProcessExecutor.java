/*
 * Launches external medical-device programs for a patient, waits for each to finish, and turns
 * what they write back (GDT text files, PDF reports, result maps) into a boolean or map result.
 * The shared file-exchange protocol is the same throughout: write an input GDT or patient file,
 * start the executable, wait for its exit code or for its process to leave the process list, check
 * for the expected output file, then parse it and clean up. Results and failure messages travel
 * through static state on helper classes (CardioSoft, IEMOGraph, CardioView and others) and
 * through NumedIntegrationTool.globalError, which callers read after a false or null return.
 * GdtBridge.testMode swaps each program run for a prepared GDT file. runMACLink instead matches
 * existing report files to patient records in the active clinical system.
 */
package lanrilin;

import com.jacob.com.ComThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import lanrilin.exceptions.CardioViewException;
import lanrilin.exceptions.GdtIOException;
import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.exceptions.TouchECGException;
import lanrilin.xml.Patient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds no state apart from the last patient passed to runECGLink, so each run method can be
 * called on its own, provided the static configuration it reads is already set up.
 */
public class ProcessExecutor {
	/**
	 * Set only by runECGLink; the other run methods work from their own Patient argument.
	 */
	Patient patient;
	
	/**
	 * Returns true only when the external ECG program exits with 0, its GDT reply names the same
	 * patient number that was sent, and its PDF report has been copied under a new name. Every
	 * false return other than the outer catch sets globalError first.
	 */
	public boolean runECGLink(final Patient pat){		
		// Relies on the numeric order of the Products constants: any clinical system numbered
		// above CS_GDT is refused before any file is written.
		if(NumedIntegrationTool.activeClinicalSystem>Products.CS_GDT)
			return false;
		patient = pat;
		File tmpFile = null;
		// Stored before the program runs, because the reply's field 3000 is later compared against
		// this value.
		CardioSoft.processedPatientNumber = patient.getPatientIdentifier();
		//generate gdt file with data export request
		if(GdtBridge.testMode == false)
		{
			// Clears earlier exchange files before the export GDT is written, so a stale reply
			// cannot be read as this patient's result.
			CardioSoft.initialCleanUp();
			if(!CardioSoft.generateExportGDT(patient)){
				NumedIntegrationTool.globalError = "I3 failed to generate export GDT file!";		
				return false;	
			}
		}
		
		//run cardiosoft
		int exitCode = 0;
		try {
			// In test mode the path check and the program run are both skipped, and exitCode stays
			// 0.
			if(GdtBridge.testMode == false && CardioSoft.canProcess() == false){
				NumedIntegrationTool.globalError = "In order to use this tool you need to select correct CardioSoftware path!";
				return false;
			}
			if(GdtBridge.testMode == true){
				exitCode = 0;
			}
			else{
				String cardioLocation = CardioSoft.getCardioSoftLocation();
				// The program location is concatenated directly with the executable name, so
				// getCardioSoftLocation must return a path that ends with a separator.
				ProcessBuilder pb = new ProcessBuilder(cardioLocation+"CARDIO.EXE", "GDT", CardioSoft.exportGdt);
				pb.redirectErrorStream(true);
				try {
					Process p = pb.start();
					// Both streams are closed straight away because nothing is read from the child
					// process; errors were merged into stdout above.
					IOUtils.closeQuietly(p.getOutputStream()); 
					IOUtils.closeQuietly(p.getInputStream());
					// Blocks until the program exits, so the reply GDT is complete by the time it
					// is read.
					exitCode = p.waitFor();
				} catch (Exception e) {
					if(NumedIntegrationTool.isLoggingEnabled){
						e.printStackTrace();
					}
					// Any launch or wait failure becomes 99, which sends control to the "exited
					// abnormally" branch further down.
					exitCode = 99;
				}
			}
			if(exitCode == 0){ //run cardiosoft successful
				
				if(GdtBridge.testMode==false && !CardioSoft.doesOutputFileExist()){
					NumedIntegrationTool.globalError = "There was problem with running CardioSoft. Please try again";
					return false;
				}
				
				// The reply text is held in memory before cleanUpGdtFiles deletes the files, and
				// every later field lookup works on this string.
				CardioSoft.outputFileContent = CardioSoft.getOutputGdtContent();//check if examGdt.gdt patient id match value from CardioSoft
				CardioSoft.cleanUpGdtFiles();
				boolean gdtValid = false;
				
				// Each GDT line is a three-digit length, a four-digit field id, then the value.
				// (?m) anchors ^ and $ at each line, so group 1 is the value of the first line
				// with field 3000, for example "0140001234" gives "1234"? No: it gives the text
				// after "3000" on a line such as "01630001234".
				Pattern pattern = Pattern.compile("(?m)^\\d{3}3000(.*)$");
				Matcher matcher = pattern.matcher(CardioSoft.outputFileContent);
				if(matcher.find()){
					String comparedPatientNumber = matcher.group(1);
					if(CardioSoft.processedPatientNumber.equals(comparedPatientNumber)){
						gdtValid = true;
					}
				}
				//Parse default Examination Data (8432 examination data) and examination date 
				pattern = Pattern.compile("(?m)^\\d{3}8432(.*)$");
				matcher = pattern.matcher(CardioSoft.outputFileContent);
				if(matcher.find()){
					String date = matcher.group(1);
					pattern = Pattern.compile("(?m)^\\d{3}8439(.*)$");
					matcher = pattern.matcher(CardioSoft.outputFileContent);
					// Date and time are used only when both are present and have exactly 8 and 6
					// characters; if either is missing or the wrong length, the current-time
					// fallback below applies.
					if(date.length() == 8 && matcher.find()){ //Got EDV and ETM   
						String time = matcher.group(1);
						if(time.length() == 6){
							// Rearranges a DDMMYYYY value into YYYY-MM-DD, and the next line
							// appends HHMMSS as HH:MM:SS, which matches the pattern used by the
							// fallback formatter.
							CardioSoft.examDateString = date.substring(4)+"-"+date.substring(2, 4)+"-"+date.substring(0, 2);
							CardioSoft.examDateString += " "+time.substring(0, 2) +":"+time.substring(2, 4) +":"+time.substring(4);
						}
					}
				}
				// Only a value still null at this point is replaced by the local clock time, in
				// the same yyyy-MM-dd HH:mm:ss layout.
				if(CardioSoft.examDateString == null){ //gdt examination data is missing - use current date
					Calendar c = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					CardioSoft.examDateString = sdf.format(c.getTime());
				}
				//parse pdf filename and path - 6305 field
				pattern = Pattern.compile("(?m)^\\d{3}6305(.*)$");
				matcher = pattern.matcher(CardioSoft.outputFileContent);
				if(matcher.find()){
					// Splits the field-6305 value at its last backslash: "C:\out\r.pdf" gives path
					// "C:\out" and file name "r.pdf". A value with no backslash makes the
					// substring call throw, and the outer catch turns that into false.
					CardioSoft.tempPdfFilename = matcher.group(1).substring(matcher.group(1).lastIndexOf("\\")+1);
					CardioSoft.pdfPath = matcher.group(1).substring(0,matcher.group(1).lastIndexOf("\\"));
					tmpFile = new File(CardioSoft.pdfPath+"\\"+CardioSoft.tempPdfFilename);
				}
				
				// On a patient-number mismatch the report may still be in the print queue. The
				// code waits for that queue and removes the generated files before refusing the
				// result.
				if(gdtValid != true){
					
					if(CardioSoft.tempPdfFilename.isEmpty() == false && CardioSoft.pdfPath.isEmpty() == false){
						Utils.waitUntilPDF995QueueIsEmpty();
						CardioSoft.cleanUp(); 
					}
					if(NumedIntegrationTool.isLoggingEnabled){
						System.out.println("Patient ID in GDT file doesn't match ID exported from the I3");	
					}
					NumedIntegrationTool.globalError = "Error \u2013 patient ID number exported from Cardiosoft does not match\n" +
							"the one sent from the integration software. The ECG report will not be sent to the\n" +
							"patient record";					
					return false;
				}
				//can finish here if there are no errors
				else if(CardioSoft.tempPdfFilename.isEmpty() == false && CardioSoft.pdfPath.isEmpty() == false){
					
					// Gives a prefix from 0 to 99: with 42 and patient number "12345", the copy is
					// named "4212345.pdf" in the same folder as the temporary PDF.
					int randNum = (int)(Math.random() * 100); 
					
					CardioSoft.finalPdfFilename = String.valueOf(randNum)+CardioSoft.processedPatientNumber+".pdf";
					
					if(CardioSoft.finalPdfFilename.equals("") || tmpFile == null){
						NumedIntegrationTool.globalError = "PDF file doesn't exist. Can't process further";
						return false;
					}
					// A true result means the queue finished, so the PDF is complete and one copy
					// is enough. On false, the branch below copies repeatedly until the size stops
					// changing.
					if(Utils.waitUntilPDF995QueueIsEmpty()){ //wait for finished event from 995 or fast exit if already triggered
						// Force-ends any processes whose image names match these two patterns
						// before the PDF is copied; TASKKILL accepts the trailing wildcard.
						Runtime.getRuntime().exec("TASKKILL /F /IM AcroRd*");
			        	Runtime.getRuntime().exec("TASKKILL /F /IM Acrobat*");
						if(tmpFile.exists()){
							Files.copy(Paths.get(CardioSoft.pdfPath+"\\"+CardioSoft.tempPdfFilename), Paths.get(CardioSoft.pdfPath+"\\"+CardioSoft.finalPdfFilename), StandardCopyOption.REPLACE_EXISTING);
							return true;
						}
						else{
							NumedIntegrationTool.globalError = "PDF file doesn't exist. Can't process further";
							return false;
						}
					}	
					else{
						// The half-second pause gives the print queue time to create the file
						// before its existence is checked.
						Thread.sleep(500);
						//wait additional 500 ms for the 995 to generate file
						if(!tmpFile.exists()){
							NumedIntegrationTool.globalError = "PDF file doesn't exist. Can't process further";
							return false;
						}
						//try to read file until it gets released and then copy to user destination
						long tmpFileLength = 0;
						long oldNfileLength = 0;
						int unchangedAfterAttempts = 0;
			        	
	        			Runtime.getRuntime().exec("TASKKILL /F /IM AcroRd*");
  	        			Runtime.getRuntime().exec("TASKKILL /F /IM Acrobat*");
  	        			
			        	// Copies every 1.5 s and stops after three copies in a row whose length
			        	// equals the previous one. Lengths 1000, 1200, 1200, 1200, 1200 move the
			        	// counter 0, 0, 1, 2, 3, so the loop ends after five copies, about 7.5 s.
			        	// There is no upper limit if the length keeps changing.
			        	do{
				        	Thread.sleep(1500);
				        	Files.copy(Paths.get(CardioSoft.pdfPath+"\\"+CardioSoft.tempPdfFilename), Paths.get(CardioSoft.pdfPath+"\\"+CardioSoft.finalPdfFilename), StandardCopyOption.REPLACE_EXISTING);		
			        		File nFile = new File(CardioSoft.pdfPath+"\\"+CardioSoft.finalPdfFilename);
			        		tmpFileLength = nFile.length();
			        		if(tmpFileLength == oldNfileLength){//if no data was appended - then increase unchanged after attempts counter
			        			unchangedAfterAttempts++;
			        		}
			        		else{
			        			unchangedAfterAttempts = 0; //otherwise reset unchanged after attempts to 0 and remember the new length
			        			oldNfileLength = tmpFileLength;
			        		}
			        	}while(unchangedAfterAttempts != 3);
	
						// The last copy made by the loop is the final file; the temporary PDF is
						// left where it is.
						return true;
					}
				}
				else{
					NumedIntegrationTool.globalError = "PDF file doesn't exist. Can't process further";
					System.out.println(NumedIntegrationTool.globalError);
					return false;	
				}    
			}
			else{ 
				NumedIntegrationTool.globalError = "Cardiosoft exited abnormally. Please try again.";
				System.out.println(NumedIntegrationTool.globalError);
				return false;
			}
			
		} catch (Exception e) {
			// Exceptions from file copying, process killing or sleeping end here without setting
			// globalError, and the method then returns false.
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes a prepare GDT for the blood-pressure program, runs its GDT bridge, and returns true
	 * only once the main program HMS.exe has closed. The file-cleanup order matches runIEMOgraph.
	 */
	public boolean prepareIEMOgraph(Patient pat){
		IEMOGraph.iemPath = PreferencesManager.getIEMOGRAPHDirectory();
		
		IEMOGraph.initialCleanUp();
		//generate prepare gdt file
		if(!IEMOGraph.generatePrepareGDT(pat)){
			if(NumedIntegrationTool.globalError.isEmpty()){
				NumedIntegrationTool.globalError = "I3 failed to generate GDT file!";	
			}
			return false;	
		}
		
		// iemPath was read from preferences just above and is prefixed directly, so it must end
		// with a separator.
		ProcessBuilder pb = new ProcessBuilder(IEMOGraph.iemPath+"HMS_GDT.exe");
		pb.redirectErrorStream(true);
		int exitCode = 99;
		try {
			Process p = pb.start();

			IOUtils.closeQuietly(p.getOutputStream()); 
			IOUtils.closeQuietly(p.getInputStream());
			exitCode = p.waitFor();
			
		} catch (Exception e) {
			if(NumedIntegrationTool.isLoggingEnabled){
				e.printStackTrace();
			}
			NumedIntegrationTool.globalError = "Something wrong happened when running IEM Mobil-O-Graph software!";
			return false;
		}
		
		// A zero exit from the bridge only means the hand-off worked. The main program keeps
		// running, so the code polls the process list every 2 s after a first 2 s pause.
		if(exitCode == 0){
			try{Thread.sleep(2000);}catch(InterruptedException e){}
			// Loops without a limit: the method does not return while any process list entry
			// contains "HMS.exe".
			while(true){
				String processList = Utils.getProcessList();
				if(processList.contains("HMS.exe") == false){
					IEMOGraph.cleanUpGdtFiles();
					return true;
				}
				else{
					try{Thread.sleep(2000);}catch(InterruptedException e){}
				}
			}
		}
		else{
			// On a non-zero bridge exit, globalError is left as it was.
			IEMOGraph.cleanUpGdtFiles();
			return false;
		}
	}
	
	/**
	 * Returns the values read from the spirometry program's reply GDT. It returns null when the
	 * exchange folder cannot be prepared, the export GDT fails, or the program exits with anything
	 * but 0.
	 */
	public HashMap<String,Object> runSpiroConnect(Patient pat){
		HashMap<String, Object> resultMap = null;
		
		String spiroPath = PreferencesManager.getSpiroConnectDirectory();
		try {
			// The data exchange directory must exist before it is emptied and before the export
			// GDT is written into it.
			Utils.setUpDataExchangeDirectory();
		} catch (GeneralI3Exception e) {
			NumedIntegrationTool.globalError = e.getMessage()+"\nPlease try again. If problem persits contact Numed Support Team.";
			return resultMap;
		}
		Utils.cleanUpDataExchangeDirectory();	
		
		// 99 stays in place if exec or waitFor throws, so a launch failure is reported through the
		// non-zero branch below.
		int exitCode = 99; //Dummy value
		if(GdtBridge.testMode == false){
			if(!SpiroConnect.generateExportGDT(pat)){
				if(NumedIntegrationTool.globalError.isEmpty()){
					NumedIntegrationTool.globalError = "I3 failed to generate export GDT file!";	
				}
				return resultMap;	
			}
			
			Runtime rt = Runtime.getRuntime();
			// Passed as an argument array, so a path containing spaces reaches the program as one
			// argument without extra quoting.
			String[] args = { spiroPath+"SpiroConnectPcSoftware.exe", "/LINK:NUMED", SpiroConnect.exportGdtFileLocation};
			try { 
				Process pr = rt.exec(args);
				exitCode = pr.waitFor();
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			SpiroConnect.importGdtFileLocation = GdtBridge.testDataFilePath;
			exitCode = 0; //Dummy value
		}
		
		// In test mode, importGdtFileLocation points at the prepared test file, so
		// getValuesFromGdt parses it in place of a real reply.
		if(exitCode  == 0){
			resultMap = SpiroConnect.getValuesFromGdt();
		}
		else{
			NumedIntegrationTool.globalError = "Something wrong happened when running SpiroConnect software!";
		}
		// Runs on both success and failure, after the values have been copied into resultMap.
		SpiroConnect.cleanUpGdtFiles();
		return resultMap;
	}
	
	/**
	 * Passing an empty string selects the normal run or test-mode path.
	 */
	public HashMap<String,Object> runIEMOgraph(Patient pat){
		return runIEMOgraph(pat,"");
	}
	
	/**
	 * A non-empty unitTestsResultFile skips every launch and parses that file directly. Otherwise
	 * it behaves like prepareIEMOgraph, but it also parses the reply for this patient's
	 * identifier.
	 */
	public HashMap<String,Object> runIEMOgraph(Patient pat, String unitTestsResultFile){
		HashMap<String, Object> resultMap = null;
		
		IEMOGraph.iemPath = PreferencesManager.getIEMOGRAPHDirectory();
		int exitCode = 99; //Dummy value
		// Only emptiness is checked; null here would throw.
		if(!unitTestsResultFile.isEmpty()){
			IEMOGraph.importGdtFileLocation = unitTestsResultFile; 
			exitCode = 0;
		}
		else {
			if(GdtBridge.testMode == false){
				IEMOGraph.initialCleanUp();
				
				if(!IEMOGraph.generateExportGDT(pat)){
					if(NumedIntegrationTool.globalError.isEmpty()){
						NumedIntegrationTool.globalError = "I3 failed to generate export GDT file!";	
					}
					return resultMap;	
				}
				ProcessBuilder pb = new ProcessBuilder(IEMOGraph.iemPath+"HMS_GDT.exe");
				pb.redirectErrorStream(true);
				try {
					Process p = pb.start();
		
					IOUtils.closeQuietly(p.getOutputStream()); 
					IOUtils.closeQuietly(p.getInputStream());
					exitCode = p.waitFor();
					
				} catch (Exception e) {
					e.printStackTrace();
					NumedIntegrationTool.globalError = "Something wrong happened when running IEM Mobil-O-Graph software!";
					return resultMap;
				}
				
				// After a zero exit, waits without a limit for HMS.exe to leave the process list.
				// A non-zero exit skips the wait and leads to the error branch.
				if(exitCode == 0){
					try{Thread.sleep(2000);}catch(InterruptedException e){}
					while(true){
						String processList = Utils.getProcessList();
						if(processList.contains("HMS.exe") == false){
							break;
						}
						else{
							try{Thread.sleep(2000);}catch(InterruptedException e){}
						}
					}							
				}
			}
			else{
				// Test mode reads the test file, and iemPath becomes its folder plus a backslash,
				// for example "D:\t\x.gdt" gives "D:\t\".
				IEMOGraph.importGdtFileLocation = GdtBridge.testDataFilePath;
				File testGdtFile = new File(GdtBridge.testDataFilePath);
				IEMOGraph.iemPath = testGdtFile.getParent()+"\\";
				exitCode = 0; //Dummy value
			}
		}
		
		// The patient identifier is passed so that getValuesFromGdt can match the reply against
		// this patient.
		if(exitCode  == 0){
			resultMap = IEMOGraph.getValuesFromGdt(pat.getPatientIdentifier());
		}
		else{
			NumedIntegrationTool.globalError = "Something wrong happened when running IEM Mobil-O-Graph software!";
		}
		IEMOGraph.cleanUpGdtFiles();
		return resultMap;
	}
	
	
	/**
	 * Builds one table row per report file name found in the MAC directory. Each row holds a
	 * selection flag, file name, modification time, patient identifier, name, three empty columns
	 * and the record id. A patient is looked up from an identifier taken from the file name,
	 * through whichever clinical-system API is active. Any exception stops the scan and returns
	 * the rows built so far.
	 */
	public List<Object[]> runMACLink(List<String> files){
		             		
		// Removes one trailing backslash, so the code can always join the folder and file name
		// with "\\".
		String macDirectory = PreferencesManager.getMACDirectory().replaceAll("\\\\$", "");	
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Caches lookups by identifier, including null results. containsKey is then true, so
		// several files for one unknown patient cause only one API call.
		HashMap<String, Patient> patients = new HashMap<String, Patient>();
		
		// Must run before getPotentialPatientIdentifierFromFilename, which depends on the parsing
		// rule set up here.
		CardioSoft.configureMacFileNamesParsingStrategy();
		
		try{
			// Relies on the order of the Products constants: every system numbered up to
			// CS_EMIS_LV takes this COM-based branch.
			if(NumedIntegrationTool.activeClinicalSystem<=Products.CS_EMIS_LV){ //EMIS
				//init connection
				try{
					// Sets up the COM apartment for this thread. The finally block releases it
					// even when a lookup throws.
					ComThread.InitSTA();
					EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);		
					api.initializeWithID();
					
					String patientIdType = "EMIS ID";
					if(NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB)
						patientIdType = CardioSoft.getMacEmisPatientIdType();		
					
					for (String fname : files){
						Patient p = null;
						File pdfFile = new File(macDirectory+"\\"+fname);
						String dateModified = sdf.format(pdfFile.lastModified());
						// Has nine columns: a flag, the file name and a dd/MM/yyyy HH:mm:ss
						// modification time, then placeholders filled only when a patient is
						// found.
						Object[] r = {false,fname,dateModified,"","","","","",""}; //file ,name , file modification date 
						// The identifier type decides what is taken from the file name; for
						// CS_EMIS_WEB it comes from a configuration setting instead of the fixed
						// "EMIS ID".
						String potentialId = CardioSoft.getPotentialPatientIdentifierFromFilename(fname, patientIdType);
						if(!potentialId.isEmpty()){
							if(patients.containsKey(potentialId)){
								p = patients.get(potentialId);
							}
							else{
								//fetch patient information only if patient id is different than already known
								if( patientIdType.equals("NHS/CHI Number")){
									// This branch is used when the configured type is exactly
									// "NHS/CHI Number"; any other type is looked up as an internal
									// patient id below.
									p = api.getPatientByNhsNumber(potentialId);
								}
								else{
									api.setCurrentPatientId(potentialId);								
									api.getPatientDemographics();
									String outcome = api.getOutcome();
									// A demographics object is taken only when the outcome is "1";
									// any other outcome leaves p null and the row unmatched.
									if(outcome.equals("1")){
										p = api.getPatientDemographicsObject();
									}		
								}
								// Stored even when p is null, which means the same identifier is
								// not queried again.
								patients.put(potentialId, p);
							}
							if(p != null){
								r[3] = p.getPatientIdentifier();
								r[4] = p.getFirstName()+" "+p.getSurname();
								r[8] = p.getId();
							}
						}
						// Added whether or not a patient was found, so the row count always equals
						// the number of files.
						rows.add(r);
					}
				}
				finally{
					// Runs even when the loop exits with an exception, before the outer catch logs
					// it.
					ComThread.Release();
				}	
			}
			else if(NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION){
				for (String fname : files){		
					File pdfFile = new File(macDirectory+"\\"+fname);
					String dateModified = sdf.format(pdfFile.lastModified());
					String patientNhsNumber = "";
					// Column 3 first holds the identifier taken from the file name and is blanked
					// later if no patient matches.
					Object[] r = new Object[9];//file ,connection status, name , file modification date
					String potentialNhsNumber = CardioSoft.getPotentialPatientIdentifierFromFilename(fname);
					if(!potentialNhsNumber.isEmpty()){
						patientNhsNumber = potentialNhsNumber;
					}
					String patientId = "";
					
					r[0] = false; //Connection status
					r[1] = fname; //File name
					r[2] = dateModified; //Date modified
					r[3] = patientNhsNumber; //Patient id
					Patient p = null;
					if(!patientNhsNumber.isEmpty()){
						if(patients.containsKey(patientNhsNumber)){
							p = patients.get(patientNhsNumber);
						}
						else{
							// On a cache miss, the lookup goes through the shared vAPI instance;
							// the result, including null, is cached below.
							p = NumedIntegrationTool.vAPI.getPatientByNhsChiNo(patientNhsNumber);
							
							// A failed login shows an error dialog and calls Utils.exit, so no
							// rows are returned in that case.
							if(VisionAPI.loginFailed){
								JOptionPane.showMessageDialog(null, "Failed to fetch Patient details from the clinical system \u2013 please check connection details", "Connection Error", JOptionPane.ERROR_MESSAGE);
								Utils.exit();
							}
							patients.put(patientNhsNumber, p);
						}
					}
					String name = "";
					if(p != null){
						name = p.getFirstName()+" "+p.getSurname();
						patientId = p.getId();
					}
					else{
						// Clearing the identifier when no patient matched keeps the row from
						// showing a number that has no record.
						r[3] = "";
					}
					r[4] = name; //Patient name
					r[5] = "";
					r[6] = "";
					r[7] = "";
					r[8] = patientId;
					rows.add(r);
				}				
			}
			else if(NumedIntegrationTool.activeClinicalSystem == Products.CS_SYSTMONE){ //SystmOne
				for (String fname : files){
					File pdfFile = new File(macDirectory+"\\"+fname);
					String dateModified = sdf.format(pdfFile.lastModified());
					String patientNhsNumber = "";
					// This branch uses ten columns; the extra column 9 follows the eight filled
					// the same way as the other branches.
					Object[] r = new Object[10];//file ,connection status, name , file modification date
					String potentialNhsNumber = CardioSoft.getPotentialPatientIdentifierFromFilename(fname);
					if(!potentialNhsNumber.isEmpty()){
						patientNhsNumber = potentialNhsNumber;
					}
					r[0] = false; //Connection status
					r[1] = fname; //File name
					r[2] = dateModified; //Date modified
					r[3] = patientNhsNumber; //Patient id
					Patient p = null;
					if(!patientNhsNumber.isEmpty()){
						if(patients.containsKey(patientNhsNumber)){
							p = patients.get(patientNhsNumber);
						}
						else{
							// The true argument is passed through unchanged to the identifier
							// lookup.
							p = NumedIntegrationTool.TPPAPI_NEW.getPatientByIdentifier(potentialNhsNumber, true);	
							patients.put(patientNhsNumber, p);
						}
					}				
					String name;
					String patientId = "";
					if(p != null){
						name = p.getFirstName()+" "+p.getSurname();
						patientId = p.getId();
						// When the record has no id, the identifier taken from the file name is
						// used as the record id.
						if(patientId == null)
							patientId = patientNhsNumber;
					}
					else{
						name = "";
						r[3] = "";
					}
					r[4] = name;
					r[5] = "";
					r[6] = "";
					r[7] = "";
					r[8] = patientId; 
					// True when the formatted modification time is non-empty.
					r[9] = !String.valueOf(r[2]).isEmpty();
					rows.add(r);
				}
			}
		}
		catch(Exception e){
			// The stack trace prints only when logging is on; the rows built before the failure
			// are still returned.
			if(NumedIntegrationTool.isLoggingEnabled)
				e.printStackTrace();
		}

		return rows;
	}
	
	/**
	 * Runs the ECG examination through one of two paths. One uses the Office Medic executable with
	 * a patient info file and two runs; the other uses the QNIntegrator command line with a
	 * patient XML file. Either way, it returns true when the expected PDF exists at
	 * CardioView.outputPdfJava.
	 */
	public boolean runQRSLink(Patient p, boolean biologOn){
		Runtime rt = Runtime.getRuntime();

		// Every failure in this branch is raised as a CardioViewException and handled in one
		// catch. That catch empties the exchange folder and sets globalError.
		if(CardioView.isOfficeMedicInUse()){
			try{
				CardioView.uploadPath = CardioView.getDataExchangeDirectory()+"\\ECG\\SCP";
	
				if(GdtBridge.testMode == true){
					CardioView.fetchDataFromTestGdt();
				}
				else{
					
					// The database update runs at most once per day according to the stored flag.
					// A failure is only logged, and the flag is not set, so the update is tried
					// again on the next call.
					if(PreferencesManager.wasOfficeMedicDbUpdateExecutedToday() == false){ //Office Medic DB not updated today
						try{
							CardioView.runOfficeMedicDbUpdate();
							PreferencesManager.setOfficeMedicDbUpdateExecutedToday();						
						} catch(CardioViewException e){
							if(NumedIntegrationTool.isLoggingEnabled)
								System.out.println(e.getMessage());
						}
					}	
					//Clean up Data Exchange Directory
					Utils.cleanUpDataExchangeDirectory();

					//Create patient info file
					CardioView.createOfficeMedicPatientInfoFile(p);
					
					//Run Office Medic software
					String[] args = new String[] { CardioView.cardioViewLocation+"Office Medic.exe", "-a"};
					// 99 stays in place if the wait is interrupted, and the non-zero exit check
					// below then raises the error.
					int exitCode = 99;
					try {
						Process pr = rt.exec(args);
						exitCode = pr.waitFor();
					} catch (IOException ex) {
						if(NumedIntegrationTool.isLoggingEnabled){
							System.out.println("Error occurred while trying to run examination with Office Medic software. Exception thrown: "+ex.getMessage());
						}
						throw new CardioViewException("Running examination with Office Medic software failed.");
					} catch (InterruptedException ex) {
						if(NumedIntegrationTool.isLoggingEnabled){
							System.out.println("Error occurred while running examination with Office Medic software. Exception thrown: "+ex.getMessage());
						}
					}
					
					// The first run acquires the examination. Only after it exits cleanly is the
					// patient file checked and the print command file written for the second run.
					if(exitCode != 0){
						throw new CardioViewException("Error occurred while running Office Medic software.");
					}
					// Data file was created - check it belongs to the current patient
					if(CardioView.doesQrsptntFileMatchPatient(p) == false)
					{
						throw new CardioViewException("Data from the QRSPTNT.txt file doesn't match current Patient details.");
					}
					//open exam file and get Session Data 
					String sessionData = CardioView.getSessionData(p);
					// The print command file must exist before the second launch with the same
					// arguments, which then exports the results to PDF.
					CardioView.createOfficeMedicPrintCommandFile(p, sessionData);
					
					// When the omc file is missing or launchOmc fails, the user is told to confirm
					// the export dialog by hand.
					boolean canRunOmc = CardioView.doesOmcFileExist();				
					if(canRunOmc){
						try {
							CardioView.launchOmc();
						} catch (CardioViewException e) {
							canRunOmc = false;
						}
					}
					if(canRunOmc == false){
						JOptionPane.showMessageDialog(null, "I3 will start Office Medic software to export examination results.\nPlease click \"OK\" button in the \"Report Options\" window to continue.", "Office Medic Results Export", JOptionPane.WARNING_MESSAGE);
					}
					// Reset so that a stale zero from the first run cannot hide a failed second
					// run.
					exitCode = 99;
					try {
						Process pr = rt.exec(args);
						exitCode = pr.waitFor();
					} catch (IOException ex) {
						if(NumedIntegrationTool.isLoggingEnabled){
							System.out.println("Error occurred while trying to save examination results from Office Medic software. Exception thrown: "+ex.getMessage());
						}
						throw new CardioViewException("Saving examination results from Office Medic software failed.");
					} catch (InterruptedException ex) {
						if(NumedIntegrationTool.isLoggingEnabled){
							System.out.println("Error occurred while running Office Medic software with PrintToFile command. Exception thrown: "+ex.getMessage());
						}
					}
					if(exitCode != 0){
						throw new CardioViewException("Error occurred while saving examination results from Office Medic software.");
					}									
				}
				// Also checked in test mode, where fetchDataFromTestGdt must leave a PDF at this
				// path.
				if(new File(CardioView.outputPdfJava).exists() == false){
					throw new CardioViewException("ECG result file doesn't exist.");
				}
			} 
			catch(CardioViewException e){
				// Returns false; a successful pass through this branch falls through to the true
				// at the end of the method.
				Utils.cleanUpDataExchangeDirectory();
				NumedIntegrationTool.globalError = e.getMessage()+" Please try again.\nIf problem persists contact Numed Support Team.";
				return false;
			}
		}
		else{
			// Uses a qrs_files subfolder of the working directory, emptied at the start of each
			// run so that only this run's PDF, XML and SCP files are present.
			CardioView.uploadPath = NumedIntegrationTool.workingDirectory + "\\qrs_files\\";
			File uploadDir = new File(CardioView.uploadPath);
			
			boolean success = true;
			if (!uploadDir.exists()) {
				// The permission calls pass ownerOnly false, which applies the flag to all users.
				success = uploadDir.mkdirs();
				// Update ACLs for the folder to allow anyone to perform action on it
				uploadDir.setExecutable(true, false);
				uploadDir.setWritable(true, false);
				uploadDir.setReadable(true, false);
			} else {
				try {
					FileUtils.cleanDirectory(uploadDir);
				} catch (IOException ex) {
					if (NumedIntegrationTool.isLoggingEnabled) {
						System.out.println("Failed to clean up " + CardioView.uploadPath + " directory. Exception message: " +ex.getMessage());
					}
				}
			}
			// If the folder could not be created, files go straight into the working directory.
			if(!success){
				CardioView.uploadPath = NumedIntegrationTool.workingDirectory+"\\";
			}	
			String patientNumber = p.getId();	
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			// Names the PDF after the patient id and the current second, for example id "77" gives
			// "77_" followed by a yyyy-MM-dd-HH-mm-ss stamp and ".pdf".
			CardioView.outputPdfName = patientNumber+"_"+sdf.format(c.getTime())+".pdf";
			CardioView.outputPdfFull = CardioView.uploadPath+CardioView.outputPdfName;
			// Keeps the long path for the existence check in Java, while outputPdfFull may be
			// replaced by a short form for the command line.
			CardioView.outputPdfJava = CardioView.uploadPath+CardioView.outputPdfName;
			
			try{//shorten output path
				// If the short name cannot be obtained, the long path is kept; the empty catch is
				// what allows this fallback.
				String newOutputPdf = Utils.getMSDOSName(CardioView.outputPdfFull);
				CardioView.outputPdfFull = newOutputPdf;			
			}
			catch(Exception e){				
			}
			
			CardioView.patientFilePath = CardioView.uploadPath+"currentpatient.xml";
			
			try{ //shorten currentpatient.xml path
				String newFilePath = Utils.getMSDOSName(CardioView.patientFilePath);
				CardioView.patientFilePath = newFilePath;
			}
			catch(Exception e){				
			}
			p.toXmlString(CardioView.patientFilePath);
			String[] args=null;
			String[] qnIntegratorFileNames = CardioView.getQNINtegratorFileNames(true);

			// Uses the same Calendar instance as the PDF name, so the SCP and PDF names carry the
			// same time stamp.
			String dummyScpFilePath = CardioView.uploadPath+patientNumber+"_"+sdf.format(c.getTime())+".scp";
			if(biologOn){
				args = new String[6];
				args[0] = "\""+CardioView.cardioViewLocation+"\\"+qnIntegratorFileNames[0]+"\"";
				// Each value is wrapped in doubled quotes inside the switch, so the whole switch
				// reaches the integrator as one argument even when a path contains spaces.
				args[1] = "/file:\"\""+dummyScpFilePath+"\"\"";
				args[2] = "/output:\"\""+CardioView.outputPdfFull+"\"\"";
				args[3] = "/patient:\"\""+CardioView.patientFilePath+"\"\"";
				args[4] = "/biolog:\"\"on\"\"";
				if(NumedIntegrationTool.isLoggingEnabled){
					args[5] = "/logging:\"\"on\"\"";
				}
				else{
					args[5] = "/logging:\"\"off\"\"";
				}
				if(NumedIntegrationTool.isLoggingEnabled){
					System.out.println("QRS CLI command: "+args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]+" "+args[5]);	
				}
			}
			else{
				args = new String[5];
				args[0] = "\""+CardioView.cardioViewLocation+"\\"+qnIntegratorFileNames[0]+"\"";
				args[1] = "/file:\"\""+dummyScpFilePath+"\"\"";
				args[2] = "/output:\"\""+CardioView.outputPdfFull+"\"\"";
				args[3] = "/patient:\"\""+CardioView.patientFilePath+"\"\"";
				if(NumedIntegrationTool.isLoggingEnabled){
					args[4] = "/logging:\"\"on\"\"";
				}
				else{
					args[4] = "/logging:\"\"off\"\"";
				}
				if(NumedIntegrationTool.isLoggingEnabled){
					System.out.println("QRS CLI command: "+args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]);	
				}
			}
			Process pr=null;
			// In test mode no process starts, and pr stays null; the test-mode checks below rely
			// on that.
			if(GdtBridge.testMode == false){
				try {
					pr = rt.exec(args);
				}
				catch (Exception e) {
					e.printStackTrace();
					NumedIntegrationTool.globalError = "Running ECG Examination failed. QNIntegrator file missing from CardioView path";
					CardioView.cleanUp();
					return false;
				}		
			}
			// Returns false when no process was created outside test mode.
			if(pr==null && GdtBridge.testMode == false){
				return false;
			}
			else{		
				if(GdtBridge.testMode == false){
					// The output readers start only when logging is on, and they show the
					// integrator's messages as it runs.
					if(NumedIntegrationTool.isLoggingEnabled)
					{
						StreamGobbler errorGobbler = new 
				                StreamGobbler(pr.getErrorStream(), "error");            
						
						// any output?
						StreamGobbler outputGobbler = new 
			                StreamGobbler(pr.getInputStream(), "output");
					        
						// kick them off
						errorGobbler.start();
						outputGobbler.start();
					}
				}
				int exitCode;
				// Test mode loads the prepared data in place of waiting for a process, and then
				// follows the same PDF existence check.
				if(GdtBridge.testMode == true){
					exitCode = 0;
					CardioView.fetchDataFromTestGdt();
				}
				else{
					try {
						exitCode = pr.waitFor();
					} catch (InterruptedException e) {
						if(NumedIntegrationTool.isLoggingEnabled){
							System.out.println("Error occurred while running CardioView software. Exception: "+e.getMessage());
						}
						exitCode = -1;
					}
				}
				
				// A non-zero exit returns false without setting globalError.
				if(exitCode == 0)
				{
					if(new File(CardioView.outputPdfJava).exists() == true){
						return true;
					}
					else{
						NumedIntegrationTool.globalError = "ECG result file doesn't exist. Please try again";
						CardioView.cleanUp();
						return false;
					}					
				}
				else{
					return false;
				}
			}
		}
		// Reached only when the Office Medic branch completes without an exception.
		return true;
	}
	
	/**
	 * Writes a patient GDT, runs the ECG program with credentials and an import switch, then reads
	 * its result GDT from the exchange folder. Each failure path returns false, and most of them
	 * empty the exchange folder.
	 */
	public boolean runSchillerCS104(Patient p){
		if(GdtBridge.testMode) {
			return Schiller.fetchDataFromTestGdt();
		}
		
		try {
			Utils.setUpDataExchangeDirectory();
		} catch (GeneralI3Exception e) {
			NumedIntegrationTool.globalError = e.getMessage()+"\nPlease try again. If problem persits contact Numed Support Team.";
			return false;
		}
		Utils.cleanUpDataExchangeDirectory();
		
		String outputDirectory = Utils.getDataExchangePath();
		if (!Files.isWritable(Paths.get(outputDirectory))) {
			NumedIntegrationTool.globalError = "Data Exchange directory is not writable! Please fix the issue and try again.";
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Cannot write to Data Exchange directory: "+ outputDirectory);
			}
			return false;
		}

		String[] options = {"Resting ECG","Rhythm ECG"};
		int selectionIndex = JOptionPane.showOptionDialog(null,"What type of ECG test should be performed?",
				"Choose test type", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// Any choice other than the first, including closing the dialog, which returns -1, selects
		// test type 2.
		int testType = (selectionIndex == 0) ? 1:2;
		
		try {
			Schiller.createPatientInfoGdtFile(p, testType);
		} catch(GeneralI3Exception e){
			NumedIntegrationTool.globalError = e.getMessage()+" Please contact Numed Support Team.";
			return false;
		}

		// The executable path is wrapped in quotes so that a path with spaces stays one argument.
		String schillerPath = "\""+Schiller.getExecutablePath()+"\"";
		Runtime rt = Runtime.getRuntime();
		String[] args = { schillerPath, "-user", PreferencesManager.getSchillerCS104Username(), "-password",
				PreferencesManager.getSchillerCS104Password(), "-import" };
		// Dev mode writes to the log file with a fixed eight-asterisk mask. Plain logging prints
		// one asterisk per password character, so neither log holds the password itself.
		if (NumedIntegrationTool.devMode) {
			Utils.logToFile("Schiller CS-104 run command: " + schillerPath
					+ " -user " + PreferencesManager.getSchillerCS104Username()
					+ " -password ********"
					+ " -import");
		} else if (NumedIntegrationTool.isLoggingEnabled) {
			int passwordLength = PreferencesManager.getSchillerCS104Password().length();
			StringBuilder asteriskedPassword = new StringBuilder("");
			for (int i = 0; i < passwordLength; ++i) {
				asteriskedPassword.append('*');
			}
			System.out.println("Schiller CS-104 run command: " + schillerPath
					+ " -user " + PreferencesManager.getSchillerCS104Username()
					+ " -password " + asteriskedPassword.toString()
					+ " -import");
		}
		int exitCode;
		try {
			Process pr = rt.exec(args);
			exitCode = pr.waitFor();
		} catch (InterruptedException | IOException e) {
			System.out.println(e.getMessage());
			e.getStackTrace();
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Failed to run Schiller CS-104 software. Exception message: "
						+ e.getMessage());
			}
			Utils.cleanUpDataExchangeDirectory();
			NumedIntegrationTool.globalError = "Failed to run Schiller CS-104 software! Please contact Numed Support Team.";
			return false;
		}

		// A non-zero exit returns false without changing globalError, after emptying the exchange
		// folder.
		if (exitCode != 0) {
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Schiller CS-104 software terminated with exit code: " + exitCode);
			}
			Utils.cleanUpDataExchangeDirectory();
			return false;
		}

		String outputFilename = Schiller.getOutputGdtFilename();
		File outputFile = new File(outputDirectory + outputFilename);
		// The result file has a fixed name looked up from the Schiller class, and is joined
		// directly to the exchange path.
		if (outputFile.exists()) {
			return Schiller.getDataFromGdtFile(p, outputFile); 
		}
		else {
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Failed to find " + outputFilename + " file. Searched path: " + outputDirectory);
			}
			NumedIntegrationTool.globalError = "Results file not found. Did you remember to store the ECG?\nPlease try again and if problem persists, contact Numed Technical Support";
			Utils.cleanUpDataExchangeDirectory();
			return false;
		}
	}
	
	/**
	 * Writes a patient GDT, launches the ECG program through its shortcut, waits for its process
	 * to appear and then disappear, and reads the newest GDT it left in the exchange folder.
	 */
	public boolean runTouchECGLink(Patient p){
		if(GdtBridge.testMode) {
			return TouchECG.fetchDataFromTestGdt();
		}

		// Emptied first so that the newest-GDT lookup at the end can only find files from this
		// run.
		Utils.cleanUpDataExchangeDirectory();
		
		String outputDirectory = Utils.getDataExchangePath();
		if(!Files.isWritable(Paths.get(outputDirectory))){
			NumedIntegrationTool.globalError = "Data Exchange directory is not writable! Please fix the issue and try again.";
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Cannot write to Data Exchange directory: "+ outputDirectory);
			}
			return false;
		}
		
		// The shortcut and local config checks run before any patient file is written, so a
		// missing install leaves no files behind.
		if(!Files.exists(Paths.get(TouchECG.getTouchECGFilePath()))){
			NumedIntegrationTool.globalError = "Cannot find TouchECG HD+ shortcut in the I3 directory. Please make sure the software is installed.";
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Cannot find TouchECG shortcut in the I3 directory. Looked for "+ TouchECG.getTouchECGFilePath());
			}
			return false;
		}

		if(!TouchECG.doesLocalConfigFileExist()){
			NumedIntegrationTool.globalError = "Cannot find local config for TouchECG HD+ software! Please contact Numed Support Team.";
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Cannot find local config for TouchECG. Looked for "+TouchECG.getTouchECGLocalConfigFilePath());
			}
			return false;
		}
		
		try {
			TouchECG.createPatientInfoGdtFile(p);
		} catch(TouchECGException e){
			NumedIntegrationTool.globalError = e.getMessage()+" Please contact Numed Support Team.";
			return false;
		}
		
		String touchECGMsPath = "\""+TouchECG.getTouchECGFilePath()+"\"";
		Runtime rt = Runtime.getRuntime();
		int exitCode = 99; //Dummy value
		
		// Runs through cmd.exe /c so that the shortcut is opened by the shell; all switches travel
		// as a single comma-separated argument.
		String[] args = { "cmd.exe", "/c", touchECGMsPath,
				"-g,-c,"+ TouchECG.getTouchECGLocalConfigFilePath()+",-d,"+ Utils.getDataExchangePath()+",-pg,Cardioline.GDTplugin,-ps,Cardioline.GDTplugin"};
		if(NumedIntegrationTool.isLoggingEnabled){
			System.out.println(Arrays.toString(args));
		}

		try {
			rt.exec(args);
			// exec returns once cmd.exe has started the shortcut, so completion is judged from the
			// process list. Example: touchECG.exe is absent on polls 1 and 2, present on polls 3
			// to 6, and absent on poll 7, so exitCode becomes 0 after about 21 s.
			boolean processStarted = false;
			int pollsBeforeStart = 0;
			// The loop needs touchECG.exe to be seen at least once and then gone. If the program
			// doesn't show up within a minute (20 polls), it failed to start.
			while(true) {
				String processList = Utils.getProcessList();
				if(processList.contains("touchECG.exe") == true){
					processStarted = true;
				}
				else{
					if (processStarted) {
						exitCode = 0;
						break;
					}
					if (++pollsBeforeStart >= 20) {
						NumedIntegrationTool.globalError = "TouchECG HD+ software did not start! Please contact Numed Support Team.";
						break;
					}
				}
				try{
					Thread.sleep(3000);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
		    }
		} catch (IOException e) {
			e.printStackTrace();
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Failed to run TouchECG software. Exception message: "+e.getMessage());
			}
			NumedIntegrationTool.globalError = "Failed to run TouchECG software! Please contact Numed Support Team.";
			return false;
		}
		if(exitCode  != 0){
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("TouchECG software terminated with exit code: "+exitCode);
			}
			return false;
		}

		// The patient info file is deleted before the search so that only result GDT files remain
		// for the lookup.
		TouchECG.deletePatientInfoFile();
		List<String> gdtFiles = Utils.getFilesFromDirectory(outputDirectory, Arrays.asList("gdt"));
		if(gdtFiles.size() > 0) {
			// Picks the most recent GDT file among those found, in case the program wrote more
			// than one.
			return TouchECG.getDataFromTheMostRecentGdtFile(p, gdtFiles);
		}
		else {
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Failed to find any GDT file in Data Exchange directory. Searched path: "+outputDirectory);
			}
			NumedIntegrationTool.globalError = "Cannot find output file from TouchECG HD+.\n" +
					"Remember to acquire the ECG by clicking the Auto button before exit.\n" +
					"Please try again and if problem persists contact Numed Technical Support";
			return false;
		}		
	}

	/**
	 * Returns the values parsed from the spirometer's reply GDT, or null when the executable path
	 * or patient GDT cannot be prepared, or when the program exits with anything but 0.
	 */
	public HashMap<String,Object> runEasyOneConnect(Patient pat){
		HashMap<String, Object> resultMap = null;
		
		String easyOneConnectExePath;
		try {
			easyOneConnectExePath = NddEasyOneConnect.getExecutablePath();
			// Both steps share one catch, so either failure returns null with its message as
			// globalError.
			NddEasyOneConnect.generatePatientGdtFile(pat);
		} catch (GeneralI3Exception | GdtIOException e) {
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println(e.getMessage());
			}
			NumedIntegrationTool.globalError = e.getMessage();
			return resultMap;
		}
		
		int exitCode = 99; //Dummy value
		
		Runtime rt = Runtime.getRuntime();

		try {
			// If exec or waitFor throws, 99 stays in place and the error branch below sets
			// globalError.
			Process pr = rt.exec(new String[] { easyOneConnectExePath });
			exitCode = pr.waitFor();
		} 
		catch (IOException | InterruptedException e) {
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Failed to run NDD EasyOne Connect software. Exception message: "+e.getMessage());
			}
		}
		
		// A zero exit still gives null when getValuesFromGdt finds nothing to return.
		if(exitCode  == 0){
			resultMap = NddEasyOneConnect.getValuesFromGdt();
		}
		else{
			NumedIntegrationTool.globalError = "Something wrong happened when running EasyOne Connect software!";
		}
		// Runs on success and failure, after the values have been copied into resultMap.
		NddEasyOneConnect.cleanUpGdtFiles();
		
		return resultMap;
	}

	/**
	 * Replaces the shared TPPAPI_NEW instance and connects it. A failed connection shows an error
	 * dialog and ends the program through Utils.exit.
	 */
	public void initNewSystmOneApi(){
		NumedIntegrationTool.TPPAPI_NEW = new SystmOneApiNew();
		// An empty device id is taken to mean first contact, so the user is told to approve the
		// request before initConnection sends it.
		if(NumedIntegrationTool.TPPAPI_NEW.getDeviceID().isEmpty()){
			String msg = "This appears to be the first time the software has attempted to communicate with SystmOne.\n" +
					"When you click OK below, a pop-up message will appear in SystmOne asking you to confirm\n" +
					"the software is permitted to talk to SystmOne.\n\n" +
					"You must click 'Approve' for the software to function.";
			JOptionPane.showMessageDialog(null, msg,"TPP SystmOne Connection",JOptionPane.WARNING_MESSAGE);	
		}
		try {
			NumedIntegrationTool.TPPAPI_NEW.initConnection();
		} catch (GeneralI3Exception e) {
			if(NumedIntegrationTool.isLoggingEnabled){
				System.out.println("Connection to SystmOne API cannot be established. Error: "+e.getMessage());
			}
			JOptionPane.showMessageDialog(null,"Error occurred while attempting to establish connection to SystmOne.\n"+
					"Please make sure clinical system is launched and I3 software is allowed to connect.\n"+
					"If the problem persists please contact Numed Technical Support.","SystmOne Connection",JOptionPane.ERROR_MESSAGE);
			Utils.exit();
		}
	}
	
	/**
	 * Static, so it can run without an instance. It empties the exchange folder and the
	 * blood-pressure exchange files, then deletes leftover report files by extension.
	 */
	public static void cleanUpAllDataDirectories(){
		Utils.cleanUpDataExchangeDirectory();
		
		IEMOGraph.initialCleanUp();
		
		// Takes pdf, gdt, scp and xml files from qrs_files, including the patient XML that
		// runQRSLink writes there.
		List<String> qrsFilesToCleanUp = Utils.getFilesFromDirectory(NumedIntegrationTool.workingDirectory+"\\qrs_files", Arrays.asList("pdf", "gdt", "scp", "xml"));
		for(final String fileLocation : qrsFilesToCleanUp){
			Utils.deleteFile(NumedIntegrationTool.workingDirectory +"\\qrs_files\\" + fileLocation);
		}
		
		// The working directory is searched only for pdf, gdt and scp; xml files there are left
		// alone.
		List<String> leftoverFilesToCleanUp = Utils.getFilesFromDirectory(NumedIntegrationTool.workingDirectory, Arrays.asList("pdf", "gdt", "scp"));
		for(final String fileLocation : leftoverFilesToCleanUp){
			Utils.deleteFile(NumedIntegrationTool.workingDirectory + "\\" + fileLocation);
		}
	}	
}
