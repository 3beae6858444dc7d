package lanrilin;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.apache.commons.codec.digest.DigestUtils;

import lanrilin.exceptions.GeneralI3Exception;

/**
 * Helpers shared by the whole tool: working and data-exchange directories, file I/O, the Windows
 * checks and commands, Seca unit conversions, dialogs, and exit.
 */
public class Utils {

	// Name of the GE connectivity server's Windows service, restarted at start-up when enabled.
	private static final String GE_SERVICE_NAME = "GEConnectivityServer";

	// Executable of each clinical system's client, by clinical system id.
	private static final String[] CLINICAL_SYSTEM_PROCESSES = { "", "EmisWeb.exe", "EmisPCS.exe", "EmisLV.exe", "SystmOne.exe", "Vision.exe", "" };

	/**
	 * The working directory is the folder I3 runs from, with a trailing separator.
	 */
	public static void setWorkingDirectory() {
		// user.dir is the folder the JVM was started in. The trailing separator lets callers
		// append a name directly, as getDataExchangePath does.
		NumedIntegrationTool.workingDirectory = System.getProperty("user.dir") + File.separator;
	}

	/**
	 * The application data directory, without a trailing separator: %APPDATA%\I3, or I3 in the
	 * home directory where APPDATA is not set.
	 */
	public static String getAppDataDirectory() {
		String base = System.getenv("APPDATA");
		// An empty APPDATA counts as unset, so the folder never resolves to a bare "\I3" at the
		// drive root.
		if (base == null || base.isEmpty())
			base = System.getProperty("user.home");
		return base + File.separator + "I3";
	}

	/**
	 * The folder devices exchange files with I3 in: the working directory's data folder, with a
	 * trailing separator.
	 */
	public static String getDataExchangePath() {
		return NumedIntegrationTool.workingDirectory + "data" + File.separator;
	}

	/**
	 * The result of mkdirs is not checked because it is false when the folder already exists. The
	 * check below decides instead, and throws when the path is not a directory or cannot be
	 * written.
	 */
	public static void setUpDataExchangeDirectory() throws GeneralI3Exception {
		File directory = new File(getDataExchangePath());
		directory.mkdirs();
		if (!directory.isDirectory() || !directory.canWrite())
			throw new GeneralI3Exception("Couldn't access Data directory " + directory.getPath());
	}

	/**
	 * Deletes only plain files at the top level; subfolders and their contents stay. A file that
	 * cannot be deleted is skipped, and a missing folder does nothing because listFiles gives
	 * null.
	 */
	public static void cleanUpDataExchangeDirectory() {
		File[] files = new File(getDataExchangePath()).listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile())
					file.delete();
	}

	/**
	 * Start-up: creates the application data and data-exchange folders and reads the BP software
	 * folder into IEMOGraph.
	 */
	public static void setupSoftwarePaths() {
		new File(getAppDataDirectory()).mkdirs();
		new File(getDataExchangePath()).mkdirs();
		IEMOGraph.iemPath = PreferencesManager.getIEMOGRAPHDirectory();
	}

	private static File getClinicalSystemSelectionFile() {
		// One marker file per configFilePathsIdentifier, so each configuration keeps its own
		// first-selection state. It holds the active clinical system id.
		return new File(getAppDataDirectory() + File.separator + "cs_selected_" + NumedIntegrationTool.configFilePathsIdentifier);
	}

	public static boolean isThisFirstClinicalSystemSelection() {
		return !getClinicalSystemSelectionFile().exists();
	}

	public static void createClinicalSystemSelectionFiles() {
		try {
			saveToFile(getClinicalSystemSelectionFile().getPath(), String.valueOf(NumedIntegrationTool.activeClinicalSystem));
		} catch (IOException e) {
			// The failure is only logged, so the next run still reports this as the first
			// selection.
			System.out.println("Could not create the clinical system selection file: " + e.getMessage());
		}
	}

	/**
	 * The clinical system amendment password is issued by support; its SHA-256 hash is kept in the
	 * setting csaPasswordHash. Without that setting every password is refused.
	 */
	public static boolean isValidCSAPassword(String password) {
		String hash = PreferencesManager.getPreference("csaPasswordHash");
		// The comparison ignores case, so an upper-case stored hash matches the lower-case hex of
		// sha256Hex. A null password is refused.
		return hash != null && password != null && hash.equalsIgnoreCase(DigestUtils.sha256Hex(password));
	}

	public static String getCustomLicensingServer() {
		return PreferencesManager.getPreference("customLicensingServer");
	}

	/**
	 * A supplier id (EMIS) or API key (SystmOne) set for this clinical system and product, or null.
	 */
	public static String getCustomSupplierID(int clinicalSystem, int productId) {
		return PreferencesManager.getPreference("customSupplierID_" + clinicalSystem + "_" + productId);
	}

	public static boolean isECGProductInUse() {
		return "ecg".equals(Products.getModuleShorthand(NumedIntegrationTool.selectedProductID));
	}

	// Text and files

	public static String addPreZeros(String value, int length) {
		// A value already as long as length, or longer, comes back unchanged and is never cut:
		// ("7", 3) gives "007", and ("1234", 3) gives "1234".
		StringBuilder result = new StringBuilder(value);
		while (result.length() < length)
			result.insert(0, '0');
		return result.toString();
	}

	public static String stripNonNumeric(String value) {
		// Removes everything but ASCII digits: "07:30 a" gives "0730".
		return value.replaceAll("[^0-9]", "");
	}

	/**
	 * One hex digit as four bits, most significant first: "A" gives "1010".
	 */
	public static String convertHexToBin(String hex) {
		// Input longer than one digit gives more than four bits: "1F" gives "11111". A non-hex
		// string throws NumberFormatException.
		return addPreZeros(Integer.toBinaryString(Integer.parseInt(hex, 16)), 4);
	}

	public static String formatExamTime(int hours, int minutes) {
		// (9, 5) gives "09:05". Values of three or more digits print in full.
		return String.format("%02d:%02d", hours, minutes);
	}

	public static float ftToCm(float feet) {
		// 12 inches of 2.54 cm each: 6 ft gives 182.88 cm.
		return feet * 30.48f;
	}

	public static float inToCm(float inches) {
		return inches * 2.54f;
	}

	public static float lbsToKg(float pounds) {
		// The international pound; 10 lb gives about 4.536 kg.
		return pounds * 0.45359237f;
	}

	public static float ozToKg(float ounces) {
		// One sixteenth of a pound: 0.45359237 / 16.
		return ounces * 0.028349523f;
	}

	public static float stToKg(float stones) {
		// Fourteen pounds: 14 × 0.45359237. 10 st gives about 63.5 kg.
		return stones * 6.350293f;
	}

	/**
	 * The extension without the dot, "" when there is none.
	 */
	public static String getFileExtension(String fileName) {
		// The name is taken first, so a dot in a folder name is not read as the extension:
		// "C:\a.b\file" gives "". "x.tar.gz" gives "gz", and "name." gives "".
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * Names of the files in the directory with one of the extensions (any case); empty when the
	 * directory is missing.
	 */
	public static List<String> getFilesFromDirectory(String directory, List<String> extensions) {
		List<String> names = new ArrayList<String>();
		// An empty directory string gives an empty list.
		File[] files = directory.isEmpty() ? null : new File(directory).listFiles();
		if (files != null)
			for (File file : files)
				for (String extension : extensions)
					if (file.isFile() && file.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
						names.add(file.getName());
		return names;
	}

	/**
	 * Adds the full path of every file named fileName under the directory to filePaths.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList getFilePathsMatchingNames(ArrayList filePaths, Path directory, String fileName) {
		// Files.walk includes the start directory itself and descends into every subfolder. The
		// try closes the stream. An error ends the search but keeps the paths already added.
		try (Stream<Path> paths = Files.walk(directory)) {
			paths.filter(p -> p.getFileName().toString().equals(fileName)).forEach(p -> filePaths.add(p.toString()));
		} catch (Exception e) {
			System.out.println("Could not search " + directory + ": " + e.getMessage());
		}
		return filePaths;
	}

	/**
	 * The whole file as text, line ends kept.
	 */
	public static String readFile(File file) throws IOException {
		// Decoded with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	public static String readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	public static List<String> readFileIntoList(String path) throws IOException {
		return new ArrayList<String>(Files.readAllLines(Paths.get(path), java.nio.charset.Charset.defaultCharset()));
	}

	public static byte[] fileToByteArray(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	public static void saveToFile(String path, String content) throws IOException {
		// FileWriter replaces any existing content and writes in the platform default charset.
		try (FileWriter writer = new FileWriter(path)) {
			writer.write(content);
		}
	}

	public static void saveLinesToFile(String path, List<String> lines) throws IOException {
		Files.write(Paths.get(path), lines, java.nio.charset.Charset.defaultCharset());
	}

	public static void appendLineToFile(String path, String line) throws IOException {
		// true appends, and creates the file when it is missing.
		try (FileWriter writer = new FileWriter(path, true)) {
			writer.write(line + System.lineSeparator());
		}
	}

	public static boolean copyFile(String source, String destination) {
		try {
			// An existing destination is overwritten. Every failure gives false instead of an
			// exception.
			Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			System.out.println("Could not copy " + source + ": " + e.getMessage());
			return false;
		}
	}

	public static boolean moveFile(String source, String destination) {
		try {
			Files.move(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			System.out.println("Could not move " + source + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * True when the file is gone afterwards, also when it never existed or no name is given.
	 */
	public static boolean deleteFile(String path) {
		if (path == null || path.isEmpty())
			return true;
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	/**
	 * A file is closed when no other process holds it: Windows refuses to rename an open file.
	 */
	public static boolean isFileClosed(File file) {
		return file.renameTo(file);
	}

	// Remote files

	public static long getRemoteFileSize(URL url) throws IOException {
		// HEAD fetches headers only. The result is -1 when the server sends no Content-Length.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("HEAD");
			return connection.getContentLengthLong();
		} finally {
			connection.disconnect();
		}
	}

	public static void downloadRemoteFile(String url, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Server returned " + connection.getResponseCode() + " for " + url);
			// An existing file at path is replaced.
			Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			connection.disconnect();
		}
	}

	// Windows

	public static boolean ifOSisWinXP() {
		// os.name must match exactly, so any other Windows release gives false.
		return System.getProperty("os.name").equals("Windows XP");
	}

	public static boolean ifOSisWinVista() {
		return System.getProperty("os.name").equals("Windows Vista");
	}

	// Runs a command and returns its output, or null when it cannot be run.
	private static String runCommand(String... command) {
		try {
			// Standard error is merged into standard output so one reader drains both. A full,
			// unread pipe could otherwise block the process before it exits.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			StringBuilder output = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null)
					output.append(line).append(System.lineSeparator());
			}
			// Read to the end before waiting. The exit code is ignored, so output is returned even
			// from a failed command.
			process.waitFor();
			return output.toString();
		} catch (Exception e) {
			System.out.println("Could not run " + command[0] + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The running processes as tasklist lists them; "" when the list cannot be read.
	 */
	public static String getProcessList() {
		String list = runCommand("tasklist");
		return list == null ? "" : list;
	}

	public static boolean isThereMultipleCSInstances(int clinicalSystem) {
		// Ids outside 0 to 6 throw ArrayIndexOutOfBoundsException. Systems with an empty entry
		// always give false.
		String process = CLINICAL_SYSTEM_PROCESSES[clinicalSystem];
		if (process.isEmpty())
			return false;
		String list = getProcessList().toLowerCase();
		// First and last positions differ only when the name occurs at least twice. The match is a
		// case-insensitive substring, so a longer process name containing it also counts.
		return list.indexOf(process.toLowerCase()) != list.lastIndexOf(process.toLowerCase());
	}

	/**
	 * User Account Control is on when the EnableLUA policy is 1.
	 */
	public static boolean isUACEnabled() {
		String output = runCommand("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System", "/v", "EnableLUA");
		// reg query prints a REG_DWORD in hex, so 1 appears as "0x1". When the command cannot run,
		// the result is false.
		return output != null && output.contains("0x1");
	}

	/**
	 * Runs the command as the system administrator the user logs in as (NumedIntegrationTool's
	 * UacLoginDialog) and returns its exit code. The script goes to PowerShell on its standard input,
	 * so the password is not on a command line.
	 */
	public static int runElevatedProcess(String[] command) throws IOException, InterruptedException {
		NumedIntegrationTool.UacLoginDialog(NumedIntegrationTool.frame);
		// When the dialog leaves either field empty, the call stops here before PowerShell starts.
		if (NumedIntegrationTool.adminLogin.isEmpty() || NumedIntegrationTool.adminPassword.isEmpty())
			throw new IOException("No system administrator login given");
		StringBuilder arguments = new StringBuilder();
		for (int i = 1; i < command.length; i++)
			arguments.append(i > 1 ? "," : "").append("'\"").append(command[i].replace("'", "''")).append("\"'");
		String script = "$credential = New-Object System.Management.Automation.PSCredential('" + NumedIntegrationTool.adminLogin.replace("'", "''")
				+ "', (ConvertTo-SecureString '" + NumedIntegrationTool.adminPassword.replace("'", "''") + "' -AsPlainText -Force))\r\n"
				+ "exit (Start-Process -FilePath '" + command[0].replace("'", "''") + "'" + (arguments.length() > 0 ? " -ArgumentList " + arguments : "")
				+ " -Credential $credential -Wait -PassThru).ExitCode\r\n";
		// "-Command -" makes PowerShell read the script from standard input.
		Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command", "-").start();
		// Closing standard input ends the script, and only then does PowerShell run it.
		try (java.io.OutputStream in = process.getOutputStream()) {
			in.write(script.getBytes());
		}
		return process.waitFor();
	}

	/**
	 * The 8.3 short form of a path, for command lines that must not hold spaces.
	 */
	public static String getMSDOSName(String path) throws IOException, InterruptedException {
		// %~sI expands the loop variable to its short form. The quotes keep a path with spaces as
		// one item. Only the first output line is read.
		Process process = new ProcessBuilder("cmd.exe", "/c", "for %I in (\"" + path + "\") do @echo %~sI").start();
		String shortName;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			shortName = reader.readLine();
		}
		if (process.waitFor() != 0 || shortName == null || shortName.trim().isEmpty())
			throw new IOException("No short name for " + path);
		return shortName.trim();
	}

	/**
	 * Restarts the GE connectivity server's service. "succeed" holds a Boolean, "message" the
	 * reason of a failure.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static HashMap restartGEService() {
		HashMap result = new HashMap();
		// The result of stop is ignored, so a service that was already stopped is still started.
		runCommand("sc", "stop", GE_SERVICE_NAME);
		String output = runCommand("sc", "start", GE_SERVICE_NAME);
		// sc start reports the new state as START_PENDING or RUNNING.
		boolean succeed = output != null && (output.contains("START_PENDING") || output.contains("RUNNING"));
		result.put("succeed", succeed);
		if (!succeed)
			result.put("message", output == null ? "" : "Could not restart the GE Connectivity Server service: " + output.trim());
		return result;
	}

	/**
	 * The PDF995 driver prints while its process runs: waits up to 30 seconds for it to finish.
	 */
	public static boolean waitUntilPDF995QueueIsEmpty() {
		// Checks 30 times, one second apart. An interrupt gives up and returns false.
		for (int i = 0; i < 30; i++) {
			if (!getProcessList().toLowerCase().contains("pdf995"))
				return true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Points the PDF export of the BP software (HMS) at its own folder, with the file names
	 * IEMOGraph looks for: yyyy-mm-dd_HH-mm_&lt;patient id&gt;_&lt;name&gt;.pdf.
	 */
	public static boolean updateHmsPdfExportConf() {
		String iemPath = PreferencesManager.getIEMOGRAPHDirectory();
		if (iemPath.isEmpty() || !new File(iemPath).isDirectory()) {
			NumedIntegrationTool.globalError = "Please select the BP software directory first.";
			return false;
		}
		try {
			// The file name is appended directly, so the directory is expected with its trailing
			// separator. The whole file is rewritten with CRLF line ends.
			saveToFile(iemPath + "PdfExport.ini", "[PdfExport]\r\nEnabled=1\r\nPath=" + iemPath + "\r\nFileName=<yyyy>-<mm>-<dd>_<HH>-<MM>_<PatientID>_<Name>.pdf\r\n");
			return true;
		} catch (IOException e) {
			NumedIntegrationTool.globalError = "Could not update the BP software PDF export settings: " + e.getMessage();
			return false;
		}
	}

	// Logging and dialogs

	/**
	 * Sends System.out and System.err to the log file in the application data directory.
	 */
	public static void redirectOutputToFile(boolean append) {
		try {
			new File(getAppDataDirectory()).mkdirs();
			// The log is per configuration. Autoflush gets each line to disk even when
			// VisionAPI.exit halts the JVM without shutdown hooks.
			PrintStream log = new PrintStream(new FileOutputStream(getAppDataDirectory() + File.separator + "i3_log_" + NumedIntegrationTool.configFilePathsIdentifier + ".txt", append), true);
			// Only the first redirect saves the original System.out. A second call would otherwise
			// keep the log stream as the console.
			if (NumedIntegrationTool.console == null)
				NumedIntegrationTool.console = System.out;
			System.setOut(log);
			System.setErr(log);
			NumedIntegrationTool.isLoggingEnabled = true;
		} catch (IOException e) {
			// When the log cannot be opened, output stays on the current streams.
			System.out.println("Could not open the log file: " + e.getMessage());
		}
	}

	public static void logToFile(String text) {
		try {
			appendLineToFile(getAppDataDirectory() + File.separator + "i3_dev_log.txt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + " " + text);
		} catch (IOException e) {
			// Falls back to System.out, which may itself be the redirected log.
			System.out.println(text);
		}
	}

	public static void openWebPage(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			System.out.println("Could not open " + url + ": " + e.getMessage());
		}
	}

	private static JScrollPane textArea(String text) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		JScrollPane scrollPane = new JScrollPane(area);
		scrollPane.setPreferredSize(new Dimension(600, 300));
		return scrollPane;
	}

	/**
	 * An error message whose details (one result per line) open with the Details button.
	 */
	public static void showErrorWithDetails(String text, String details, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
		final JScrollPane detailsPane = textArea(details);
		// Hidden at first. Each click toggles it and packs the dialog so the window grows or
		// shrinks to fit.
		detailsPane.setVisible(false);
		JButton detailsButton = new JButton("Details");
		detailsButton.addActionListener(e -> {
			detailsPane.setVisible(!detailsPane.isVisible());
			javax.swing.SwingUtilities.getWindowAncestor(detailsPane).pack();
		});
		for (Component component : Arrays.asList(new JLabel(text), detailsButton, detailsPane)) {
			((javax.swing.JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(component);
		}
		JOptionPane.showMessageDialog(NumedIntegrationTool.frame, panel, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * A message that closes itself after the given seconds; returns when it is closed.
	 */
	public static void showMessageForXSeconds(String message, String title, int messageType, int seconds) {
		final JDialog dialog = new JOptionPane(message, messageType).createDialog(NumedIntegrationTool.frame, title);
		// Delay in milliseconds: 5 seconds gives 5000. The Timer fires on the event thread.
		Timer timer = new Timer(seconds * 1000, e -> dialog.dispose());
		timer.setRepeats(false);
		timer.start();
		// setVisible blocks because the option pane's dialog is modal. The timer is then stopped,
		// so a dialog the user closed is not disposed again later.
		dialog.setVisible(true);
		timer.stop();
	}

	/**
	 * Developer mode: lists the XML sent to the clinical system in this run.
	 */
	public static void showXMLDialog(JDialog parent) {
		StringBuilder text = new StringBuilder();
		// With no list, the dialog is empty.
		if (NumedIntegrationTool.sentXmls != null)
			for (String xml : NumedIntegrationTool.sentXmls)
				text.append(xml).append(System.lineSeparator()).append(System.lineSeparator());
		JOptionPane.showMessageDialog(parent, textArea(text.toString()), "Sent XML", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Ends I3; VisionAPI closes its access point first.
	 */
	public static void exit() {
		// VisionAPI.exit ends the process either way, so the next line is reached only if it
		// returns.
		VisionAPI.exit();
		System.exit(0);
	}
}
