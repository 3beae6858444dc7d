package lanrilin;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Installs the native Windows parts that need administrator rights: the EMIS partner API COM DLL
 * of EMIS PCS or LV (each system has its own build of EM_PACC.dll, shipped in
 * dlls\pcs and dlls\lv of the working directory), and the QNIntegrator files in the CardioView
 * folder when a plain copy is not allowed. As RegTool does, the command runs directly on XP or
 * with UAC off, otherwise through Utils.runElevatedProcess (the UAC prompt).
 */
public class DllsManager {

	private static String getDllPath(int clinicalSystem) {
		// workingDirectory must end with a separator. Any system other than PCS, web included,
		// selects the lv build.
		return NumedIntegrationTool.workingDirectory + "dlls" + File.separator + (clinicalSystem == Products.CS_EMIS_PCS ? "pcs" : "lv") + File.separator + "EM_PACC.dll";
	}

	/**
	 * Registers the COM DLL of clinical system 2 (PCS) or 3 (LV); true on success. Unless silent,
	 * a failure is reported to the user.
	 */
	public static boolean registerDllForCurrentCSystem(int clinicalSystem, boolean silent) {
		String dll = getDllPath(clinicalSystem);
		String error = null;
		if (!new File(dll).exists())
			error = "Cannot find " + dll + ". Please re-install I3 software.";
		else if (runAsAdministrator(new String[] { "regsvr32", "/s", dll }) != 0)
			error = "I3 could not register the " + Products.getClinicalSystemName(clinicalSystem) + " component. Please try again as System Administrator.";
		if (error != null && !silent)
			JOptionPane.showMessageDialog(null, error, "Clinical System", JOptionPane.ERROR_MESSAGE);
		return error == null;
	}

	/**
	 * Copies a QNIntegrator file into the CardioView folder; an existing file is replaced only when
	 * replace is set.
	 */
	public static void copyQNIntegrator(String source, String destination, boolean replace) {
		if (!replace && new File(destination).exists())
			return;
		// copy /Y overwrites without asking, so the existence check above is the only guard. The
		// exit code is not checked.
		runAsAdministrator(new String[] { "cmd.exe", "/c", "copy", "/Y", source, destination });
	}

	// The exit code of the command, or -1 when it could not be run.
	private static int runAsAdministrator(String[] command) {
		try {
			if (Utils.ifOSisWinXP() || !Utils.isUACEnabled())
				return Runtime.getRuntime().exec(command).waitFor();
			return Utils.runElevatedProcess(command);
		} catch (IOException | InterruptedException e) {
			if (NumedIntegrationTool.isLoggingEnabled)
				System.out.println("Failed to run " + command[0] + ". Exception message: " + e.getMessage());
			return -1;
		}
	}
}
