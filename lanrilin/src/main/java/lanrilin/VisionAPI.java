/*
 * Puts two Vision backends behind one set of calls. login picks the LAN API or the Enterprise API
 * from the stored Vision version and records the choice in the static selectedVersion, which each
 * later call uses to dispatch. The backends and this state are static, so all instances share one
 * login. Before login selectedVersion is 0, so lookups return null and fileRecord returns false.
 * Filing errors reach the user through dialogs built from the shared errorMessage.
 */
package lanrilin;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import lanrilin.xml.Patient;

public class VisionAPI {   
    /**
     * 0 before login, 1 for the LAN API, 2 for the Enterprise API.
     */
    public static int selectedVersion = 0;
    public static VisionEnterpriseAPI veAPI;
    public static VisionLanApi vlAPI;
    public static final String ECG_ATTACHMENT = "MMT004";
    public static final String BP_ATTACHMENT = "MMT019";
    public static final String SPIRO_ATTACHMENT = "MMT007";
    /**
     * Cleared by fileRecord before each filing; a value present afterwards is shown in a dialog.
     */
    public static String errorMessage;
    public static boolean loginFailed = false;
    
    public boolean login () {
        boolean result = false;
        
        // Any version other than 1 selects the Enterprise API.
        if (PreferencesManager.getVisionVersion() == 1) {
            selectedVersion = 1;            
            vlAPI = new VisionLanApi();
            result = vlAPI.login();
        } else {            
            selectedVersion = 2;
            veAPI = new VisionEnterpriseAPI();
            // Checks reachability first, so a missing link service is reported before any login is
            // attempted.
            if (!veAPI.isPortActive()) {
                JOptionPane.showMessageDialog(null,"No response received from Numed Enterprise Link on the server. Please check this has been started.","Could not connect to NELi",JOptionPane.ERROR_MESSAGE);
                Utils.exit();
            }
            System.out.println ("Sending connect command");
            veAPI.connect(PreferencesManager.getClinicalSystemLogin("VISION"), PreferencesManager.getClinicalSystemPassword("VISION"), PreferencesManager.getUseCHINumber());
            System.out.println ("Command sent");
            int elapsedTime = 0;
            
            // Polls the static response field every 500 ms. Because the check is strictly greater
            // than 15000, the dialog appears after the 31st sleep, at 15500 ms.
            while (VisionEnterpriseAPI.response == null) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                elapsedTime += 500;
                System.out.println ("Elapsed time: "+elapsedTime);
                if (elapsedTime > 15000) {
                    JOptionPane.showMessageDialog(null,"No response received from Numed Enterprise Link on the server. Please check this has been started.","Could not connect to NELi",JOptionPane.ERROR_MESSAGE);
                    Utils.exit();
                }
            }
            
            // Success means the reply contains 0|CONNECT|1<END> anywhere; find() does not require
            // the whole string to match.
            Pattern p = Pattern.compile("0\\|CONNECT\\|1<END>");
            Matcher m = p.matcher(VisionEnterpriseAPI.response);
            result = m.find();
        }        
        
        return result;
    }
    
    public Patient getCurrentPatient () {        
        Patient p = null;
        
        if (selectedVersion == 1) {
            p = vlAPI.getCurrentPatient();
        } else if (selectedVersion == 2) {
            p = veAPI.getCurrentPatientObject();
        }
        
        return p;    
    }
    
    public Patient getPatientHeightWeight (Patient p) {                
        if (selectedVersion == 1 && p != null) {
            // Only the LAN backend supplies these values. Each entry is "?" when absent; otherwise
            // it is a value, a '|' and a timestamp whose text before the first space is kept as
            // the record date.
            String[] results = vlAPI.getPatientHeightWeight(p.getId());
            if (results != null) {
                if (!results[0].equals("?")) {
                    String[] heightArray = results[0].split("\\|");
                    if (!heightArray[0].isEmpty()) {                    
                        // Height is scaled by 100 while weight is kept as given: "1.75|D T" gives
                        // height 175.0 and record date "D".
                        p.setHeight(Double.parseDouble(heightArray[0])*100);
                        // Without a '|' or a date, heightArray has length 1 and no date is set.
                        if (heightArray.length > 1 && !heightArray[1].isEmpty()) {
                            String[] hArray = heightArray[1].split(" ");
                            p.setHeightRecordDate(hArray[0]);
                        }
                    }                
                }
                if (!results[1].equals("?")) {                
                    String[] weightArray = results[1].split("\\|");
                    if (!weightArray[0].isEmpty()) {
                        p.setWeight(Double.parseDouble(weightArray[0]));
                        if (weightArray.length > 1 && !weightArray[1].isEmpty()) {
                            String[] wArray = weightArray[1].split(" ");
                            p.setWeightRecordDate(wArray[0]);
                        }
                    }
                }
            }
        }
        return p;
    }
    
    public ArrayList<Patient> searchPatientsByTerm (String searchTerm) {        
        ArrayList<Patient> patientList = null;
        
        if (selectedVersion == 1) {
            patientList = vlAPI.searchPatientsByTerm(searchTerm);
        } else if (selectedVersion == 2) {
            patientList = veAPI.searchPatientsByTerm(searchTerm);
        }
        
        return patientList;    
    }
    
    public Patient getPatientByNhsChiNo (String nhsChiNo) {
        Patient p = null;
        
        if (selectedVersion == 1) {
            p = vlAPI.getPatientByNhsChiNo(nhsChiNo);
        } else if (selectedVersion == 2) {
            p = veAPI.getPatientByNhsChiNo(nhsChiNo);
        }
        
        return p;    
    }
    
    public boolean fileRecord (String xmlContent, String fileNamePath) {
        boolean result = false;
        
        errorMessage = null;
        // Recorded before dispatch, so the XML is recorded even when no backend is selected.
        NumedIntegrationTool.sentXmls.add(xmlContent);
        if (selectedVersion == 1) {
            result = vlAPI.fileRecord(xmlContent, fileNamePath);
        } else if (selectedVersion == 2) {
            result = veAPI.fileRecord(xmlContent, fileNamePath);
        }
        
        // Only a message set during this call is shown, as a warning when filing succeeded and as
        // an error when it failed.
        if (errorMessage != null) {
            int message_type = JOptionPane.WARNING_MESSAGE;
            if (!result) {
                message_type = JOptionPane.ERROR_MESSAGE;
            }
            JOptionPane.showMessageDialog(null, errorMessage,"Filing Patient Records",message_type);
        }
        
        return result;
    }
    
    public void closeAP () {
        // Shuts down only the backend chosen at login.
        if (selectedVersion == 2 && veAPI != null) {
            veAPI.closeComPort();
        } else if (selectedVersion == 1 && vlAPI != null) {
            vlAPI.destroyAP ();
        }
    }
    public static void exit ()  {
        // With the LAN backend, this process is ended forcibly without running shutdown hooks.
        // Otherwise the method exits normally.
        if (vlAPI != null) {
            vlAPI.destroyAP ();
            try {
                Runtime.getRuntime().halt(0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            System.exit(0);
        }
    }
}
