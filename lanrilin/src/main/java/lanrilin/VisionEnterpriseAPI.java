package lanrilin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import lanrilin.xml.Patient;

/**
 * Vision Enterprise backend of VisionAPI: client of the Numed Enterprise Link (NELi) on this
 * machine's port set in visionEnterprisePort (default 40800). A request is
 * "n|COMMAND|argument|...<END>" with n counting from 0; the reply "n|COMMAND|1|output|...<END>", or
 * "n|COMMAND|0|reason<END>", lands in response. Patients come as in VisionLanApi.
 */
class VisionEnterpriseAPI {

    static String response;
    private Socket socket;
    private Reader reader;
    private int requestNumber = 0;

    /**
     * Opens a fresh socket on each call and keeps it, with its reader, for every later send;
     * returns false if the port preference is not a number or nothing is listening.
     */
    boolean isPortActive() {
        String port = PreferencesManager.getPreference("visionEnterprisePort");
        try {
            socket = new Socket(InetAddress.getLoopbackAddress(), port == null ? 40800 : Integer.parseInt(port));
            // A reply slower than 15 seconds makes read throw, which send reports as no response.
            socket.setSoTimeout(15000);
            reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    void connect(String login, String password, boolean useChiNumber) {
        VisionAPI.loginFailed = send("CONNECT", login, password, useChiNumber ? "1" : "0") == null;
    }

    Patient getCurrentPatientObject() {
        String[] patient = send("PATIENT");
        return patient == null ? null : VisionLanApi.toPatients(patient).get(0);
    }

    ArrayList<Patient> searchPatientsByTerm(String term) {
        String[] patients = send("SEARCH", term);
        return patients == null ? null : VisionLanApi.toPatients(patients);
    }

    Patient getPatientByNhsChiNo(String number) {
        return VisionLanApi.matchNhsChiNo(searchPatientsByTerm(number), number);
    }

    /**
     * Files the vision_filer XML into a new consultation; the attachment, if the XML has one, is
     * sent along from the full path fileNamePath.
     */
    boolean fileRecord(String xml, String fileNamePath) {
        // Only the bare file name replaces [[Filename]] and is sent; without the placeholder, name
        // stays empty and an empty attachment is sent.
        String name = xml.contains("[[Filename]]") ? new File(fileNamePath).getName() : "";
        byte[] attachment = new byte[0];
        try {
            if (!name.isEmpty()) {
                attachment = Files.readAllBytes(new File(fileNamePath).toPath());
            }
        } catch (IOException e) {
            VisionAPI.errorMessage = "Attachment " + fileNamePath + " not found";
            return false;
        }
        String[] consultation = send("CONSULT");
        // The XML and the attachment travel as Base64, so neither can contain the "|" separator or
        // the "<END>" terminator.
        return consultation != null && send("FILE", Base64.getEncoder().encodeToString(xml.replace("[[ConsultationID]]", consultation[0]).replace("[[Filename]]", name)
                .getBytes(StandardCharsets.UTF_8)), name, Base64.getEncoder().encodeToString(attachment)) != null;
    }

    void closeComPort() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Sends a request and reads the reply into response; the outputs, or null with the reason in
    // VisionAPI.errorMessage.
    private String[] send(String... fields) {
        response = null;
        try {
            // requestNumber advances even if the write or read then fails, so no number is sent
            // twice on this connection.
            socket.getOutputStream().write((requestNumber++ + "|" + String.join("|", fields) + "<END>").getBytes(StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            // Each pass adds one character, so looking only at the last five characters is enough;
            // reading stops at the first "<END>".
            while (reply.indexOf("<END>", Math.max(0, reply.length() - 5)) < 0) {
                int c = reader.read();
                if (c < 0) {
                    throw new IOException("connection closed");
                }
                reply.append((char) c);
            }
            response = reply.toString();
        } catch (IOException e) {
            VisionAPI.errorMessage = "No response received from Numed Enterprise Link: " + e.getMessage();
            return null;
        }
        // The five characters of "<END>" are cut before splitting, and the -1 limit keeps trailing
        // empty fields. For example "0|PATIENT|1|12|Mr<END>" gives the outputs {"12", "Mr"}.
        String[] reply = response.substring(0, response.length() - 5).split("\\|", -1);
        if (reply.length < 3 || !reply[2].equals("1")) {
            VisionAPI.errorMessage = reply.length > 3 ? reply[3] : response;
            return null;
        }
        return Arrays.copyOfRange(reply, 3, reply.length);
    }
}
