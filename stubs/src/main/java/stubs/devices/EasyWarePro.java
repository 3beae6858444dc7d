package stubs.devices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for EasyWarePro.exe, the NDD EasyOne Connect program I3 runs without arguments (wrapper
 * stubs/devices/easyone/EasyWarePro.exe). Its GDT folder is "GdtPath=" in EasyWarePro.ini beside it (default: data
 * in the working directory). It reads nddi3.GDT there, takes the patient's next session of sessions.txt (values as
 * for SpiroConnectPc; a session with VC and no FVC is a relaxed blow) and writes I3NDD.GDT, with the platform's line
 * ends, plus a PDF report whose path is split over several 6305 lines. No request or session: nothing is exported.
 */
public final class EasyWarePro {

	private EasyWarePro() {
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]), ini = new File(dir, "EasyWarePro.ini");
		String gdtPath = "data";
		if (ini.exists())
			for (String line : Files.readAllLines(ini.toPath()))
				if (line.startsWith("GdtPath="))
					gdtPath = line.substring(8).trim();
		File request = new File(gdtPath, "nddi3.GDT");
		if (!request.exists())
			return;
		String gdt = Device.read(request), id = Device.field(gdt, "3000"), sex = Device.field(gdt, "3110");
		String dob = Device.field(gdt, "3103"), height = Device.field(gdt, "3622");
		Map<String, String> v = Device.session(dir, id, request.getName());
		if (v.isEmpty())
			return;
		double[] predicted = Device.predicted(sex, dob, height);
		String fev1 = v.get("FEV1"), fvc = v.get("FVC");
		Device.Gdt result = new Device.Gdt(System.lineSeparator()).add("3000", id).add("3101", Device.field(gdt, "3101"))
				.add("3102", Device.field(gdt, "3102")).add("3103", dob).add("3110", sex).add("8402", "LUFU00")
				.add("8432", Device.now("ddMMyyyy")).add("8439", Device.now("HHmmss")).add("3622", height).add("3623", Device.field(gdt, "3623"));
		if (fvc == null) {
			result.block("VC", v.get("VC"), "L", null);
		} else {
			if (fev1 != null)
				result.add("6227", "Lung Age:    " + Device.lungAge(sex, height, fev1));
			result.block("FVC", fvc, "L", Device.format(predicted[0])).block("FEV1", fev1, "L", Device.format(predicted[1]))
					.block("FEV1/FVC", Device.ratio(fev1, fvc, false), null, Device.format(predicted[3] / 100))
					.block("PEF", v.get("PEF"), "L/s", Device.format(predicted[2])).block("FEV1/VC", Device.ratio(fev1, v.get("VC"), false), null, null)
					.block("FVC_Post", v.get("FVC_Post"), "L", null).block("FEV1_Post", v.get("FEV1_Post"), "L", null)
					.block("PEF_Post", v.get("PEF_Post"), "L/s", null);
		}
		result.block("Quality", v.containsKey("Quality") ? v.get("Quality") : "A", null, null).add("6370", "TestID=" + Device.now("yyyyMMddHHmmss"));
		String pdf = new File(gdtPath, "NDD_" + id + "_" + Device.now("yyyyMMdd_HHmmss") + ".pdf").getAbsolutePath();
		result.add("6302", "4984").add("6303", "PDF").add("6304", "Report");
		for (int i = 0; i < pdf.length(); i += 60)
			result.add("6305", pdf.substring(i, Math.min(pdf.length(), i + 60)));
		result.write(new File(gdtPath, "I3NDD.GDT"));
		Device.pdf(new File(pdf), "EasyOne " + (fvc == null ? "relaxed (SVC)" : "forced (FVC)") + " spirometry: " + Device.field(gdt, "3102") + " "
				+ Device.field(gdt, "3101") + " (" + id + ")", result.report);
	}
}
