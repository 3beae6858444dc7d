/*
 * Runs an external regtool.exe from the working directory to create registry subkeys and to set
 * registry values. Both public methods first check the root key and that the executable exists.
 * They run it directly when the process is treated as able to write the registry (Windows XP, or
 * UAC off), and otherwise through Utils.runElevatedProcess. Success needs both a zero exit code
 * and a regtool.ec file whose trimmed content is "0". A launch exception, a non-zero code, or a
 * missing or unreadable file all yield false.
 */
package lanrilin;

import java.io.File;
import java.io.IOException;

import lanrilin.exceptions.GeneralI3Exception;

public class RegTool {

	/**
	 * Resolved against NumedIntegrationTool.workingDirectory by plain concatenation, so that
	 * directory string must end with a path separator.
	 */
	private static final String EXECUTABLE_NAME = "regtool.exe";
	
	public static final String HKEY_LOCAL_MACHINE = "HKLM"; 
	public static final String HKEY_CURRENT_USER = "HKCU"; 
	
	/**
	 * Type names that setRegistryValue passes unchanged as regtool's last argument.
	 */
	public static final String BINARY = "Binary"; 
	public static final String DWORD = "Dword"; 
	public static final String STRING = "String"; 
	public static final String QWORD = "Qword"; 
	
	public static String getPathToExecutable(){
		
		return NumedIntegrationTool.workingDirectory + EXECUTABLE_NAME;
		
	}
	
	/**
	 * Read after regtool exits, as a second success signal beside the process exit code.
	 */
	public static String getExitCodeFilePath(){
		
		return NumedIntegrationTool.workingDirectory + "regtool" + ".ec";
		
	}
	
	public static boolean doesRegToolFileExist(){
		
		File regToolFile = new File(getPathToExecutable());
		
		return regToolFile.exists();
		
	}
	
	public static boolean createRegistrySubkey(String registryKey, String subkey) throws GeneralI3Exception{
		
		// Only the short root names HKLM and HKCU are accepted. A null registryKey throws
		// NullPointerException here, before the validation message can be raised.
		if(!registryKey.equals(HKEY_LOCAL_MACHINE) && !registryKey.equals(HKEY_CURRENT_USER))
			throw new GeneralI3Exception("Please provide valid registry key: HKLM or HKCU");
		
		if(!doesRegToolFileExist())
			throw new GeneralI3Exception("Cannot find regtool.exe file! Please re-install I3 software.");
		
		Runtime rt = Runtime.getRuntime();
		
		boolean elevated;
		
		// On XP the process is treated as already elevated; on other systems it runs directly only
		// when UAC is disabled.
		if(Utils.ifOSisWinXP())
			elevated = true;
		else
			elevated = !Utils.isUACEnabled();	
		
		String[] args = {getPathToExecutable(),
				"createSubkey",
				registryKey,
				subkey};
		
		int exitCode = 99;

		if(elevated){

			try {
				
				Process p = rt.exec(args);
				
				// Blocks until regtool exits, so the exit-code file is complete before it is read
				// below.
				exitCode = p.waitFor();

			}catch(IOException | InterruptedException e) {
				
				if(NumedIntegrationTool.isLoggingEnabled)
					System.out.println("Failed to run regtool. Exception message: " + e.getMessage());
				return false;
			}	

		}
		else{

			try {
				exitCode = Utils.runElevatedProcess(args);
			}catch(IOException | InterruptedException e) {
				
				if(NumedIntegrationTool.isLoggingEnabled)
					System.out.println("Failed to run regtool. Exception message: " + e.getMessage());
				
				return false;
			}
		}
		
		// A zero exit code alone is not enough; the file check below must also succeed.
		if( exitCode!= 0)
			return false;
		
		File exitCodeFile = new File(getExitCodeFilePath());
		
		if( exitCodeFile.exists()){
			
			try {
				String eCode = Utils.readFile(exitCodeFile);
				
				// Trimming tolerates a trailing newline, so "0\r\n" counts as success, while "1"
				// or an empty file does not.
				return eCode.trim().equals("0");				
				
			} catch (IOException e) {

				return false;
			}
		}
		
		// A missing exit-code file counts as failure even after exit code 0.
		return false;
		
	}
	
	/**
	 * Follows the same flow as createRegistrySubkey with a longer argument list. value and
	 * valueType are passed to regtool unchecked; the BINARY, DWORD, STRING and QWORD constants
	 * hold the type names.
	 */
	public static boolean setRegistryValue(String registryKey, String subkey, 
			String valueName, String value, String valueType) throws GeneralI3Exception{
		
		if(!registryKey.equals(HKEY_LOCAL_MACHINE) && !registryKey.equals(HKEY_CURRENT_USER))
			throw new GeneralI3Exception("Please provide valid registry key: HKLM or HKCU");
		
		if(!doesRegToolFileExist())
			throw new GeneralI3Exception("Cannot find regtool.exe file! Please re-install I3 software.");
		
		Runtime rt = Runtime.getRuntime();
		
		boolean elevated;
		
		if(Utils.ifOSisWinXP())
			elevated = true;
		else
			elevated = !Utils.isUACEnabled();	
		
		String[] args = {getPathToExecutable(),
				"setValue",
				registryKey,
				subkey,
				valueName,
				value,
				valueType};
		
		// Overwritten by whichever branch runs; both branches return early on an exception.
		int exitCode = 99;

		if(elevated){

			try {
				
				Process p = rt.exec(args);
				
				exitCode = p.waitFor();

			}catch(IOException | InterruptedException e) {
				
				if(NumedIntegrationTool.isLoggingEnabled)
					System.out.println("Failed to run regtool. Exception message: " + e.getMessage());
				return false;
			}	

		}
		else{

			try {
				exitCode = Utils.runElevatedProcess(args);
			}catch(IOException | InterruptedException e) {
				
				if(NumedIntegrationTool.isLoggingEnabled)
					System.out.println("Failed to run regtool. Exception message: " + e.getMessage());
				
				return false;
			}
		}
		
		if( exitCode!= 0)
			return false;
		
		File exitCodeFile = new File(getExitCodeFilePath());
		
		if( exitCodeFile.exists()){
			
			try {
				String eCode = Utils.readFile(exitCodeFile);
				
				return eCode.trim().equals("0");				
				
			} catch (IOException e) {

				return false;
			}
		}
		
		return false;
		
	}
	
}
