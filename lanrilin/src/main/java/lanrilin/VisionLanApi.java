package lanrilin;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.io.File;
import java.util.ArrayList;

import lanrilin.xml.Patient;

/**
 * Vision LAN backend of VisionAPI: Vision's COM API (the Vision gateway) through Jacob, on an STA
 * thread the caller prepares. A gateway method takes its arguments by value, then its outputs and
 * an error text by reference, and returns "1" on success. Patients come as pipe-separated fields:
 * id, title, first names, surname, date of birth dd/MM/yyyy, sex, NHS number, CHI number.
 */
class VisionLanApi {

    private static final String PROG_ID = "Vision.Gateway";
    private ActiveXComponent gateway;

    /**
     * Connects to the gateway and logs in with the saved Vision login.
     */
    boolean login() {
        try {
            gateway = new ActiveXComponent(PROG_ID);
            // Login has no outputs, so its variants are the login, the password and the error
            // slot.
            VisionAPI.loginFailed = call("Login", 0, PreferencesManager.getClinicalSystemLogin("VISION"), PreferencesManager.getClinicalSystemPassword("VISION")) == null;
        } catch (Exception e) {
            VisionAPI.errorMessage = "Vision API is not available: " + e.getMessage();
            VisionAPI.loginFailed = true;
        }
        return !VisionAPI.loginFailed;
    }

    Patient getCurrentPatient() {
        String[] patient = call("GetCurrentPatient", 1);
        // The single output holds every field joined by "|"; the -1 limit keeps a blank CHI number
        // as the eighth field.
        return patient == null ? null : toPatients(patient[0].split("\\|", -1)).get(0);
    }

    ArrayList<Patient> searchPatientsByTerm(String term) {
        String[] patients = call("FindPatients", 1, term);
        return patients == null ? null : toPatients(patients[0].split("\\|", -1));
    }

    Patient getPatientByNhsChiNo(String number) {
        return matchNhsChiNo(searchPatientsByTerm(number), number);
    }

    /**
     * {height, weight}, each "?" or "value|dd/MM/yyyy HH:mm", height in metres.
     */
    String[] getPatientHeightWeight(String id) {
        return call("GetHeightWeight", 2, id);
    }

    /**
     * Files the vision_filer XML into a new consultation; the attachment, if the XML has one, is the
     * file at the full path fileNamePath.
     */
    boolean fileRecord(String xml, String fileNamePath) {
        if (xml.contains("[[Filename]]") && !new File(fileNamePath).isFile()) {
            VisionAPI.errorMessage = "Attachment " + fileNamePath + " not found";
            return false;
        }
        String[] consultation = call("NewConsultation", 1);
        // Here the full path, not only the file name, replaces [[Filename]].
        return consultation != null && call("FileRecord", 0, xml.replace("[[ConsultationID]]", consultation[0]).replace("[[Filename]]", fileNamePath)) != null;
    }

    void destroyAP() {
        // With the gateway dropped, every later call fails with "Not logged in to Vision" and sets
        // loginFailed.
        gateway = null;
    }

    // Invokes a gateway method; its outputs, or null with the error in VisionAPI.errorMessage.
    private String[] call(String method, int outputs, String... arguments) {
        if (gateway == null) {
            VisionAPI.errorMessage = "Not logged in to Vision";
            VisionAPI.loginFailed = true;
            return null;
        }
        // The layout is arguments by value, then one by-reference slot per output, then a last
        // by-reference slot for the error text. For example FindPatients with one term uses three
        // variants.
        Variant[] variants = new Variant[arguments.length + outputs + 1];
        for (int i = 0; i < variants.length; i++) {
            // The by-reference empty strings are the slots the gateway writes its outputs and
            // error into.
            variants[i] = i < arguments.length ? new Variant(arguments[i]) : new Variant("", true);
        }
        if (!gateway.invoke(method, variants).toString().equals("1")) {
            VisionAPI.errorMessage = variants[variants.length - 1].toString();
            return null;
        }
        String[] result = new String[outputs];
        for (int i = 0; i < outputs; i++) {
            // Outputs are read back from the same array after the invoke, starting right after the
            // arguments.
            result[i] = variants[arguments.length + i].toString();
        }
        return result;
    }

    /**
     * Patients from their fields, eight each (both Vision backends).
     */
    static ArrayList<Patient> toPatients(String[] fields) {
        ArrayList<Patient> patients = new ArrayList<Patient>();
        // Only complete groups of eight become patients; leftover fields are dropped, and an empty
        // array gives an empty list.
        for (int i = 0; i + 7 < fields.length; i += 8) {
            Patient p = new Patient();
            p.setId(fields[i]);
            p.setTitle(fields[i + 1]);
            p.setFirstName(fields[i + 2]);
            p.setSurname(fields[i + 3]);
            p.setDOB(fields[i + 4]);
            p.setGender(fields[i + 5]);
            p.setNhsNumber(fields[i + 6]);
            p.setCHINumber(fields[i + 7]);
            patients.add(p);
        }
        return patients;
    }

    /**
     * The patient with this NHS or CHI number (spaces ignored), or null.
     */
    static Patient matchNhsChiNo(ArrayList<Patient> patients, String number) {
        if (patients != null) {
            for (Patient p : patients) {
                // All whitespace is stripped from the searched number before comparing.
                if (number.replaceAll("\\s", "").equals(p.getPatientIdentifier())) {
                    return p;
                }
            }
        }
        return null;
    }
}
