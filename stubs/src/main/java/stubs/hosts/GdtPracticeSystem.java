// Stand-in for a practice system speaking GDT to the tool: writes the selected patient's GDT file
// (CRLF) into an exchange folder, starts the tool with clistart, waits for the results file where
// the tool writes it (out\results.gdt in the exchange folder), keeps it in records/gdt and answers
// with the status file: 6228Status=1 when the results fit the record still open, else 2 and a
// 6228Message.
// Run: stub-java stubs.hosts.GdtPracticeSystem <tool class path, stubs classes first> <tool working directory> <exchange folder>
package stubs.hosts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GdtPracticeSystem {

	private final File folder;

	public GdtPracticeSystem(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		GdtPracticeSystem practice = new GdtPracticeSystem(new File(args[2]));
		Process tool = new ProcessBuilder("java", "-cp", args[0], "lanrilin.NumedIntegrationTool", "clistart", practice.writePatient().getPath(),
				practice.output().getPath()).directory(new File(args[1])).inheritIO().start();
		// ends with the tool, also when it ends without results
		new Thread(() -> {
			try {
				System.exit(tool.waitFor());
			} catch (InterruptedException e) {
				System.exit(1);
			}
		}).start();
		System.out.println("Status " + practice.answer());
	}

	/**
	 * The output argument of clistart.
	 */
	public File output() {
		return new File(new File(folder, "out"), "results.gdt");
	}

	/**
	 * Writes patient.gdt for the selected patient, after removing the files of an earlier session.
	 */
	public File writePatient() throws IOException {
		String[] p = HostData.current();
		new File(folder, "out\\results.gdt").delete();
		new File(folder, "out\\patient-status.GDT").delete();
		folder.mkdirs();
		String gdt = line("8315", "numed-I3") + line("8316", "PRAXIS") + line("9218", "02.00") + line("3000", p[HostData.ID]) + line("3101", p[HostData.SURNAME])
				+ line("3102", p[HostData.FIRST]) + line("3103", HostData.date(p[HostData.DOB], "ddMMyyyy")) + line("3110", p[HostData.SEX].equals("M") ? "1" : "2")
				+ line("3622", p[HostData.HEIGHT]) + line("3623", p[HostData.WEIGHT]);
		gdt = line("8000", "6302") + line("8100", String.format("%05d", gdt.length() + 13 + 14)) + gdt;
		File file = new File(folder, "patient.gdt");
		Files.write(file.toPath(), gdt.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/**
	 * Waits for the results, keeps them and writes the status file; returns the status.
	 */
	public int answer() throws IOException, InterruptedException {
		File results = new File(folder, "out\\results.gdt");
		for (long size = -1; !results.isFile() || size != results.length(); Thread.sleep(500))
			size = results.length();
		byte[] bytes = Files.readAllBytes(results.toPath());
		HostData.record("gdt", "results.gdt", bytes);
		String gdt = new String(bytes, StandardCharsets.ISO_8859_1);
		String[] open = HostData.current();
		String message = null;
		if (!field(gdt, "8000").equals("6310") || !field(gdt, "8100").equals(String.format("%05d", bytes.length)))
			message = "Not a results record of " + bytes.length + " bytes";
		else if (open == null || !field(gdt, "3000").equalsIgnoreCase(open[HostData.ID]))
			message = "The results of patient " + field(gdt, "3000") + " do not fit the open record";
		String status = line("8000", "6310") + line("6228", "Status=" + (message == null ? 1 : 2)) + (message == null ? "" : line("6228", "Message=" + message));
		Files.write(new File(folder, "out\\patient-status.GDT").toPath(), status.getBytes(StandardCharsets.ISO_8859_1));
		results.delete();
		return message == null ? 1 : 2;
	}

	// A GDT line; none for an empty value
	private static String line(String field, String value) {
		return value.isEmpty() ? "" : String.format("%03d", value.length() + 9) + field + value + "\r\n";
	}

	private static String field(String gdt, String field) {
		Matcher m = Pattern.compile("(?m)^\\d{3}" + field + "(.*?)\r?$").matcher(gdt);
		return m.find() ? m.group(1) : "";
	}
}
