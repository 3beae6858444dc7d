package stubs.devices;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for SpiroConnectPcSoftware.exe, the spirometer's PC program that I3 runs with "/LINK:NUMED &lt;request&gt;"
 * (wrapper stubs/devices/spiroconnect/SpiroConnectPcSoftware.exe). It takes the patient's next session of sessions.txt
 * (FVC, VC, FEV1, FEV6 in L, PEF in L/s; FVC_Post, FEV1_Post, PEF_Post after the bronchodilator), works out the
 * predicted values, ratios and lung age from the patient in the request, and writes the results next to the request
 * as &lt;request&gt;-SDMARESULT.GDT plus the PDF report &lt;request&gt;.pdf. No session: nothing is exported.
 * Base blocks come before their variants, as the tool's block patterns need, and a quality grade ends the file.
 */
public final class SpiroConnectPc {

	private SpiroConnectPc() {
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]), request = new File(args[2]);
		String gdt = Device.read(request), id = Device.field(gdt, "3000"), sex = Device.field(gdt, "3110");
		String dob = Device.field(gdt, "3103"), height = Device.field(gdt, "3622");
		Map<String, String> v = Device.session(dir, id, args[1] + " " + request.getName());
		if (v.isEmpty())
			return;
		double[] predicted = Device.predicted(sex, dob, height);
		String fev1 = v.get("FEV1"), fvc = v.get("FVC");
		Device.Gdt result = new Device.Gdt("\r\n").add("3000", id).add("3101", Device.field(gdt, "3101")).add("3102", Device.field(gdt, "3102"))
				.add("3103", dob).add("3110", sex).add("8402", "LUFU00").add("6200", Device.now("ddMMyyyy")).add("6201", Device.now("HHmmss"))
				.add("3622", height).add("3623", Device.field(gdt, "3623"));
		result.block("FVC", fvc, "L", Device.format(predicted[0])).block("VC", v.get("VC"), "L", null)
				.block("FEV1", fev1, "L", Device.format(predicted[1])).block("FEV6", v.get("FEV6"), "L", null)
				.block("PEF", v.get("PEF"), "L/s", Device.format(predicted[2]))
				.block("FEV1/FVC", Device.ratio(fev1, fvc, true), "%", Device.format(predicted[3]))
				.block("FEV1/VC", Device.ratio(fev1, v.get("VC"), true), "%", null)
				.block("Lung Age", fev1 == null ? null : String.valueOf(Device.lungAge(sex, height, fev1)), "years", String.valueOf((int) Device.age(dob)))
				.block("FVC_Post", v.get("FVC_Post"), "L", null).block("FEV1_Post", v.get("FEV1_Post"), "L", null)
				.block("PEF_Post", v.get("PEF_Post"), "L/s", null).block("Quality", v.containsKey("Quality") ? v.get("Quality") : "A", null, null);
		File pdf = new File(request.getPath().replaceFirst("\\.GDT$", ".pdf"));
		result.add("6302", "4984").add("6303", "PDF").add("6304", "Report").add("6305", pdf.getAbsolutePath());
		result.write(new File(request.getPath().replaceFirst("\\.GDT$", "-SDMARESULT.GDT")));
		Device.pdf(pdf, "SpiroConnect spirometry report: " + Device.field(gdt, "3102") + " " + Device.field(gdt, "3101") + " (" + id + ")", result.report);
	}
}
