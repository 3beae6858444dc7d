package stubs.devices;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for HMS_GDT.exe, the GDT link of the IEM Mobil-O-Graph's HMS software, run by I3 without arguments in its
 * folder (wrapper stubs/devices/iem/HMS_GDT.exe, which passes that folder). It reads EXPORT.GDT there. A monitor that
 * holds no recording (no monitor.txt) is prepared for the request's patient and starts recording. A prepared monitor
 * is read: its recording is readings.txt ("HH:mm systolic diastolic", one 24-hour round from the preparation on; day
 * 07:00-22:00), written with start, end, duration and the overall/day/night averages as IMPORT.GDT for the patient it
 * was prepared for, and as a PDF where PdfExport.ini (I3's "Update PDF Export Settings") points: Path, FileName with
 * &lt;yyyy&gt; &lt;mm&gt; &lt;dd&gt; &lt;HH&gt; &lt;MM&gt; of the start, &lt;PatientID&gt;, &lt;Name&gt;. The monitor is then free again.
 */
public final class HmsGdt {

	private HmsGdt() {
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]), monitor = new File(dir, "monitor.txt");
		String request = Device.read(new File(dir, "EXPORT.GDT"));
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (!monitor.exists()) {
			Device.record(dir, "prepare " + Device.field(request, "3000"));
			Files.write(monitor.toPath(), Arrays.asList(Device.field(request, "3000"), Device.field(request, "3101"), Device.field(request, "3102"),
					Device.field(request, "3103"), Device.field(request, "3110"), minute.format(new Date())));
			return;
		}
		List<String> patient = Files.readAllLines(monitor.toPath());
		Device.record(dir, "read " + Device.field(request, "3000") + ": monitor of " + patient.get(0));
		Calendar time = Calendar.getInstance();
		time.setTime(minute.parse(patient.get(5)));
		Date start = time.getTime();
		int[][] sums = new int[3][3]; // overall, day, night: count, systolic, diastolic
		List<String> readings = new ArrayList<String>();
		List<String[]> round = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, "readings.txt").toPath())) {
			String[] w = line.trim().split("[\\s:]+");
			if (w.length >= 4 && !w[0].startsWith("#"))
				round.add(w);
		}
		// the round begins with the first reading after the preparation
		round.sort(Comparator.comparingInt(w -> Integer.parseInt(w[0]) * 60 + Integer.parseInt(w[1])));
		int begin = 0;
		while (begin < round.size() && Integer.parseInt(round.get(begin)[0]) * 60 + Integer.parseInt(round.get(begin)[1])
				<= time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE))
			begin++;
		Collections.rotate(round, -begin);
		for (String[] w : round) {
			Calendar next = (Calendar) time.clone();
			next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(w[0]));
			next.set(Calendar.MINUTE, Integer.parseInt(w[1]));
			if (!next.after(time))
				next.add(Calendar.DATE, 1);
			time = next;
			int hour = Integer.parseInt(w[0]);
			for (int[] sum : new int[][] { sums[0], sums[hour >= 7 && hour < 22 ? 1 : 2] }) {
				sum[0]++;
				sum[1] += Integer.parseInt(w[2]);
				sum[2] += Integer.parseInt(w[3]);
			}
			readings.add(new SimpleDateFormat("d/M/yyyy H:mm").format(time.getTime()) + "   " + w[2] + "/" + w[3] + " mmHg");
		}
		Date end = time.getTime();
		long minutes = (end.getTime() - start.getTime()) / 60000;
		SimpleDateFormat shown = new SimpleDateFormat("d/M/yyyy H:mm");
		Device.Gdt result = new Device.Gdt("\r\n").add("3000", patient.get(0)).add("3101", patient.get(1)).add("3102", patient.get(2))
				.add("3103", patient.get(3)).add("3110", patient.get(4)).add("8402", "BDM01")
				.add("8432", new SimpleDateFormat("ddMMyyyy").format(start)).add("8439", new SimpleDateFormat("HHmmss").format(start))
				.add("6220", "A) Obligate Angaben").add("6220", "Start     " + shown.format(start)).add("6220", "End       " + shown.format(end))
				.add("6220", String.format("Durat     %d:%02d", minutes / 60, minutes % 60)).add("6220", "Average:")
				.add("6220", "Sys    mmHg" + column(sums[0], 1, 130) + column(sums[1], 1, 135) + column(sums[2], 1, 120))
				.add("6220", "Dia    mmHg" + column(sums[0], 2, 80) + column(sums[1], 2, 85) + column(sums[2], 2, 70));
		result.write(new File(dir, "IMPORT.GDT"));
		String path = "", name = "", enabled = "";
		File ini = new File(dir, "PdfExport.ini");
		for (String line : ini.exists() ? Files.readAllLines(ini.toPath()) : new ArrayList<String>()) {
			String value = line.substring(line.indexOf('=') + 1).trim();
			if (line.startsWith("Enabled="))
				enabled = value;
			else if (line.startsWith("Path="))
				path = value;
			else if (line.startsWith("FileName="))
				name = value;
		}
		if (enabled.equals("1") && !name.isEmpty()) {
			name = name.replace("<yyyy>", String.format("%tY", start)).replace("<mm>", String.format("%tm", start)).replace("<dd>", String.format("%td", start))
					.replace("<HH>", String.format("%tH", start)).replace("<MM>", String.format("%tM", start))
					.replace("<PatientID>", patient.get(0)).replace("<Name>", patient.get(1));
			List<String> report = new ArrayList<String>(Arrays.asList("Start " + shown.format(start) + ", end " + shown.format(end),
					"Averages (overall, day, night):", "Systolic  " + column(sums[0], 1, 130) + column(sums[1], 1, 135) + column(sums[2], 1, 120),
					"Diastolic " + column(sums[0], 2, 80) + column(sums[1], 2, 85) + column(sums[2], 2, 70), "Readings:"));
			report.addAll(readings);
			Device.pdf(new File(path.isEmpty() ? dir.getPath() : path, name), "ABPM report: " + patient.get(2) + " " + patient.get(1) + " (" + patient.get(0) + ")", report);
		}
		monitor.delete();
	}

	/** One column of the averages table: "average &lt; limit", blank without readings (16 characters). */
	private static String column(int[] sum, int index, int limit) {
		return sum[0] == 0 ? String.format("%16s", "") : String.format("%6d < %-3d    ", Math.round((double) sum[index] / sum[0]), limit);
	}
}
