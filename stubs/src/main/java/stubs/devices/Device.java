package stubs.devices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Shared by the stand-ins for the device programs in stubs/devices (HMS_GDT.exe, SpiroConnectPcSoftware.exe,
 * EasyWarePro.exe): the request GDT the tool wrote, the record of requests (received.log) and the measured sessions
 * (sessions.txt) in the program's folder, result GDT lines, predicted lung function and the PDF report.
 */
final class Device {

	// PDFBox's font warnings would go to the program's closed or unread output
	private static final Logger PDFBOX = Logger.getLogger("org.apache.pdfbox");

	private Device() {
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** The value of the first line of a GDT field ("lllFFFFvalue"), "" when there is none. */
	static String field(String gdt, String id) {
		Matcher m = Pattern.compile("(?m)^\\d{3}" + id + "(.*?)\\r?$").matcher(gdt);
		return m.find() ? m.group(1) : "";
	}

	static String format(double value) {
		return String.format(Locale.ENGLISH, "%.2f", value);
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Appends a line to received.log in the program's folder. */
	static void record(File dir, String line) throws IOException {
		Files.write(new File(dir, "received.log").toPath(), (now("yyyy-MM-dd HH:mm:ss") + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * Records the patient's request and returns the measurements of its next session: sessions.txt holds lines
	 * "&lt;patient id or *&gt; NAME=value ..."; a patient's n-th request takes the n-th of its lines (the last one when
	 * there are fewer). No line: no test was done (empty map).
	 */
	static Map<String, String> session(File dir, String patientId, String request) throws IOException {
		File log = new File(dir, "received.log");
		int done = 0;
		if (log.exists())
			for (String line : Files.readAllLines(log.toPath()))
				if (line.contains(" patient " + patientId + " "))
					done++;
		record(dir, "patient " + patientId + " " + request);
		List<String[]> sessions = new ArrayList<String[]>();
		File file = new File(dir, "sessions.txt");
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath())) {
				String[] words = line.trim().split("\\s+");
				if (words[0].equals(patientId) || words[0].equals("*"))
					sessions.add(words);
			}
		Map<String, String> values = new HashMap<String, String>();
		if (!sessions.isEmpty())
			for (String word : sessions.get(Math.min(done, sessions.size() - 1)))
				if (word.contains("="))
					values.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
		return values;
	}

	/** Predicted FVC (L), FEV1 (L), PEF (L/s) and FEV1/FVC (%) of an adult: ECSC 1993 reference equations. */
	static double[] predicted(String sex, String dob, String heightCm) {
		double h = Double.parseDouble(heightCm) / 100, a = age(dob);
		return "2".equals(sex) ? new double[] { 4.43 * h - 0.026 * a - 2.89, 3.95 * h - 0.025 * a - 2.60, 5.50 * h - 0.030 * a - 1.11, 89.10 - 0.19 * a }
				: new double[] { 5.76 * h - 0.026 * a - 4.34, 4.30 * h - 0.029 * a - 2.49, 6.14 * h - 0.043 * a + 0.15, 87.21 - 0.18 * a };
	}

	/** Lung age in years from height and FEV1 (Morris and Temple 1985). */
	static long lungAge(String sex, String heightCm, String fev1) {
		double inches = Double.parseDouble(heightCm) / 2.54, f = Double.parseDouble(fev1);
		return Math.round("2".equals(sex) ? 3.56 * inches - 40 * f - 77.28 : 2.87 * inches - 31.25 * f - 39.375);
	}

	/** Age in years of a GDT date of birth (ddMMyyyy). */
	static double age(String dob) {
		return ChronoUnit.DAYS.between(LocalDate.parse(dob, DateTimeFormatter.ofPattern("ddMMyyyy")), LocalDate.now()) / 365.25;
	}

	/** a / b, times 100 as a percentage; null when either is missing. */
	static String ratio(String a, String b, boolean percent) {
		return a == null || b == null ? null : format(Double.parseDouble(a) / Double.parseDouble(b) * (percent ? 100 : 1));
	}

	/** A one-page PDF report. */
	static void pdf(File file, String title, List<String> lines) throws IOException {
		PDFBOX.setLevel(Level.OFF);
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream text = new PDPageContentStream(document, page)) {
				text.beginText();
				text.setFont(PDType1Font.HELVETICA, 11);
				text.setLeading(15);
				text.newLineAtOffset(50, 740);
				text.showText(title);
				text.newLine();
				for (String line : lines) {
					text.newLine();
					text.showText(line);
				}
				text.endText();
			}
			document.save(file);
		}
	}

	/** A result GDT record (6310): lines "lllFFFFvalue" whose length counts the line end; 8100 is the size. */
	static final class Gdt {
		private final String eol;
		private final StringBuilder text = new StringBuilder();
		final List<String> report = new ArrayList<String>();

		Gdt(String eol) {
			this.eol = eol;
			add("8000", "6310").add("8100", "00000").add("9218", "02.00");
		}

		Gdt add(String id, Object value) {
			String v = String.valueOf(value);
			text.append(String.format("%03d", 7 + v.length() + eol.length())).append(id).append(v).append(eol);
			return this;
		}

		/** A test block: 8410 name, 8420 value, 8421 unit, 8460 predicted; none when there is no value. */
		Gdt block(String name, String value, String unit, String predicted) {
			if (value == null)
				return this;
			add("8410", name).add("8420", value);
			if (unit != null)
				add("8421", unit);
			if (predicted != null)
				add("8460", predicted);
			report.add(name + ": " + value + (unit == null ? "" : " " + unit) + (predicted == null ? "" : "   (predicted " + predicted + ")"));
			return this;
		}

		void write(File file) throws IOException {
			String gdt = text.toString().replaceFirst("8100" + "00000", "8100" + String.format("%05d", text.length()));
			Files.write(file.toPath(), gdt.getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
