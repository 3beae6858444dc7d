// Shared part of the ECG device stand-ins (CardioSoft, QNIntegrator, Office Medic, TouchECG, Schiller CS-104).
package stubs.devices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * GDT files (lines "lll" + field + value + CRLF, ISO-8859-1) and the ECG report PDF the stand-ins write.
 */
public class EcgDevice {

    // PDFBox logs font look-ups; the programs stood in for print nothing
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(Level.OFF);
    }

    /** The first value of each field of a GDT file. */
    public static Map<String, String> readGdt(File file) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).split("\r?\n")) {
            if (line.length() >= 7 && !fields.containsKey(line.substring(3, 7))) {
                fields.put(line.substring(3, 7), line.substring(7));
            }
        }
        return fields;
    }

    /** Writes a GDT result record (8000 = 6310) with its size in 8100; fields are pairs of field and value. */
    public static void writeGdt(File file, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(String.format("%03d", 9 + fields[i + 1].length())).append(fields[i]).append(fields[i + 1]).append("\r\n");
        }
        String header = "01380006310\r\n0148100";
        int size = header.length() + 5 + 2 + body.length();
        byte[] bytes = (header + String.format("%05d", size) + "\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file.toPath(), bytes);
    }

    /** The heart rate of the simulated recording, from the patient id, 60 to 99 bpm. */
    public static int heartRate(String patientId) {
        return 60 + Math.abs(patientId.hashCode() % 40);
    }

    /** A one-page report: title, the lines given and a lead II trace at the heart rate. */
    public static void writePdf(File file, String title, List<String> lines, int heartRate) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 16);
                content.newLineAtOffset(40, 550);
                content.showText(title);
                content.setFont(PDType1Font.HELVETICA, 11);
                for (String line : lines) {
                    content.newLineAtOffset(0, -16);
                    content.showText(line);
                }
                content.newLineAtOffset(0, -16);
                content.showText("Heart rate: " + heartRate + " bpm (lead II, 25 mm/s)");
                content.endText();
                // 10 s over 760 points; each beat a P wave, a QRS spike and a T wave
                double beat = 60.0 / heartRate;
                content.moveTo(40, 200);
                for (int x = 0; x <= 760; x++) {
                    double t = (x / 76.0) % beat / beat;
                    double y = t < 0.1 ? 8 * Math.sin(t * 10 * Math.PI) : t < 0.2 ? 0
                            : t < 0.23 ? -15 : t < 0.26 ? 90 : t < 0.29 ? -25 : t < 0.45 ? 0
                            : t < 0.6 ? 18 * Math.sin((t - 0.45) / 0.15 * Math.PI) : 0;
                    content.lineTo(40 + x, (float) (200 + y));
                }
                content.stroke();
            }
            document.save(file);
        }
    }
}
