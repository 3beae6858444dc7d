/*
 * Connects to one of three variants of a clinical system (web, PCS, LV) through a COM
 * patient-access component driven by JACOB, with the variant fixed by the system ID given to the
 * constructor. The constructor takes the supplier ID, address and database settings from
 * preferences. Each wrapper method passes by-reference Variants that the component fills, so
 * getOutcome, getError and the XML getters report the latest call. Calls must run in order:
 * initialization or logon fills SessionID, a patient ID must be set before demographics, and
 * demographics must be parsed before height and weight. Swing dialogs handle relogin, and each API
 * call adds a line to a daily log file that cleanUpLogs later deletes.
 */
package lanrilin;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import numed.licensing.Licensing;

import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.forms.RequestFocusListener;
import lanrilin.xml.Patient;

/**
 * Holds one component session: most wrapper methods replace the shared vError and vOutcome
 * Variants just before invoking, so afterwards they describe that call only.
 */
public class EmisAPI {

    // API supplier ID
    private static final String SUPPLIER_ID = "SUPPLIER-ID-PLACEHOLDER";

    // GUIDs for PCS
    private static final String LEGACY_BP_PCS_GUID = "LEGACY-BP-GUID-PLACEHOLDER";
    /**
     * Used for PCS when no custom supplier ID exists and the selected product is one of the two
     * spirometry products.
     */
    private static final String LEGACY_SPIRO_PCS_GUID = "LEGACY-SPIRO-GUID-PLACEHOLDER";
    private static final String LEGACY_ECG_PCS_GUID = "LEGACY-ECG-GUID-PLACEHOLDER";

    // GUIDs for LV
    private static final String LEGACY_BP_LV_GUID = "LEGACY-BP-GUID-PLACEHOLDER";
    private static final String LEGACY_ECG_LV_GUID = "LEGACY-ECG-GUID-PLACEHOLDER";

    /**
     * Static, so credentials and the current user ID are shared by all instances. currentUserId is
     * set by getUserOrganisationData and written to the log by fileRecord.
     */
    public static String LVuserLogin,LVuserPassword,PCSuserLogin,PCSuserPassword,currentUserId;

    /**
     * applicationType is the first InitializeWithID argument: 2 for web, 1 for PCS, 0 for LV, as
     * set by the constructor.
     */
    private int applicationType,clinicalSystemID;
    /**
     * Stays null when the COM component could not be created. initializeWithID checks for this,
     * but the other wrappers call it directly, so they need a successful construction.
     */
    private ActiveXComponent accessPoint;
    /**
     * Variants built with the true flag are by-reference, so the component writes its outputs into
     * them. They are read back through toString after each invoke.
     */
    private Variant	 
    				databaseName,
    				supplierID,
    				VCDB,
    				vProductName,
    				vVersion,
    				vLoginID,
    				vError,
    				vOutcome,
    				SessionID,
    				address,
    				Uci,
    				volumeGroup,
    				// to set before GetPatientDemographics and GetCodedRecord is called
    				currentPatientId,
    				// Response from GetPatientDemographics
    				DemographicRecord,
    				// Response from GetCodedRecord
    				MedicalRecord;
    
    // Parsed response from GetPatientDemographics
    private Patient PatientDemographics;
    
    /**
     * apiPassword is sent with every FileRecord call. The other four are output Variants, null
     * until their filling call runs, so for example getSearchXML requires searchPatient to have
     * been called first.
     */
    private Variant apiPassword,attachmentPath,currentUserXML,organisationXML,resultsXML; 

    public EmisAPI(int systemID) {
        // Sets up fields for the given system: choose a supplier ID, load that system's connection
        // settings, create the COM component, then prepare empty by-reference outputs.
        clinicalSystemID=systemID;
        
        String componentName="";
        
        // For PR_SECA, the custom supplier ID is looked up under the first active licensed
        // product. The switches below still use the selected product itself.
        int productId = NumedIntegrationTool.selectedProductID;
        if (productId == Products.PR_SECA) {
            productId = Licensing.getFirstActiveProductId();
        }
        
        // Custom supplier id available? Set it. Otherwise fall back to the default one.
        String suppId = Utils.getCustomSupplierID(clinicalSystemID, productId);
        // A custom supplier ID overrides every built-in default, whatever the clinical system.
        if (suppId != null) {
            supplierID = new Variant(suppId);
        } else if (clinicalSystemID == Products.CS_EMIS_WEB){
            supplierID = new Variant(SUPPLIER_ID);
        } else if (clinicalSystemID == Products.CS_EMIS_PCS) {
            // PCS: both spirometry products share one ID, PR_IEM_OGRAPH gets the blood-pressure
            // ID, and any other product falls to the ECG ID.
            switch (NumedIntegrationTool.selectedProductID) {
                case Products.PR_SPIROCONNECT:
                case Products.PR_NDD_EASYONE_CONNECT:
                    supplierID = new Variant(LEGACY_SPIRO_PCS_GUID);
                    break;
                case Products.PR_IEM_OGRAPH:
                    supplierID = new Variant(LEGACY_BP_PCS_GUID);
                    break;
                default:
                    supplierID = new Variant(LEGACY_ECG_PCS_GUID);
                    break;
            }

        } else if (clinicalSystemID == Products.CS_EMIS_LV){
            switch (NumedIntegrationTool.selectedProductID) {
                case Products.PR_IEM_OGRAPH:
                    supplierID = new Variant(LEGACY_BP_LV_GUID);
                    break;
                default:
                    supplierID = new Variant(LEGACY_ECG_LV_GUID);
                    break;
            }
        } else {
            // An unknown system still gets the default ID here, but the settings block below sends
            // it to Utils.exit.
            supplierID = new Variant(SUPPLIER_ID);
        }

        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println("Using following Supplier ID: " + supplierID.getString());
        }

        // By-reference Variant holding the fixed password that fileRecord passes to FileRecord.
        apiPassword = new Variant("PASS", true);

        // web
        if (clinicalSystemID==Products.CS_EMIS_WEB){
            // Web uses its own component class and leaves UCI and volume group empty. The
            // organisation ID is passed as an integer, so a non-numeric preference makes parseInt
            // throw NumberFormatException.
            componentName = "EM_PACC.PatientAccessEMISWebV3_2";
            applicationType = 2;
            address = new Variant(PreferencesManager.getClinicalSystemValue("web","IP"));
            Uci = new Variant(new String());
            volumeGroup =  new Variant(new String());
            
            databaseName = new Variant(Integer.parseInt(PreferencesManager.getClinicalSystemValue("web","organisationId")));
        }
        // pcs
        else if (clinicalSystemID==Products.CS_EMIS_PCS){
            componentName = "EM_PACC.PatientAccess";
            applicationType = 1;
            address = new Variant(PreferencesManager.getClinicalSystemValue("pcs","IP"));
            Uci = new Variant(new String());
            volumeGroup =  new Variant(new String());
            
            databaseName = new Variant(PreferencesManager.getClinicalSystemValue("pcs","databaseName"));
            // credentials kept by "Remember my credentials"
            if (PCSuserLogin == null) {
                PCSuserLogin = PreferencesManager.getClinicalSystemLogin("PCS");
                PCSuserPassword = PreferencesManager.getClinicalSystemPassword("PCS");
            }
        }
        // lv
        else if (clinicalSystemID==Products.CS_EMIS_LV){
            componentName = "EM_PACC.PatientAccess";
            applicationType = 0;
            address = new Variant(PreferencesManager.getClinicalSystemValue("lv","IP"));
            Uci = new Variant(PreferencesManager.getClinicalSystemValue("lv","UCI"));
            volumeGroup =  new Variant(PreferencesManager.getClinicalSystemValue("lv","VG"));
            
            // LV identifies its database through UCI and volume group, so the database name is
            // sent empty.
            databaseName = new Variant(new String());
            if (LVuserLogin == null) {
                LVuserLogin = PreferencesManager.getClinicalSystemLogin("LV");
                LVuserPassword = PreferencesManager.getClinicalSystemPassword("LV");
            }
        } else {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Unrecognized clinical system.");
            }
            Utils.exit();
        }
        
        // A failure to create the component, such as an unregistered class, is only printed. The
        // null accessPoint then makes initializeWithID return null.
        try {
            accessPoint = new ActiveXComponent(componentName);
        } catch (Exception ex) {
            ex.printStackTrace();
            accessPoint = null;
        }
        
        // SessionID and the status fields start as empty by-reference strings, and VCDB as a
        // by-reference null, so the component has slots to write into.
        SessionID = new Variant(new String(),true);
        vError = new Variant(new String(),true);
        vOutcome = new Variant(new String(),true);
        VCDB = new Variant(null,true);
        vProductName = new Variant(new String(),true);
        vVersion = new Variant(new String(),true);
        vLoginID = new Variant(new String(),true);

    }

    /**
     * Outcome codes arrive as strings. Callers compare them to literals such as "1" and "4", never
     * to numbers.
     */
    public String getOutcome(){
        return vOutcome.toString();
    }

    public String getError(){
        return vError.toString();
    }

    public String getSessionID(){
        return SessionID.toString();
    }
    
    public Patient getPatientDemographicsObject(){
        return PatientDemographics;        
    }
    
    public String getSearchXML(){
        return resultsXML.toString();        
    }
    
    public String getCurrentUserXML(){
        return currentUserXML.toString();        
    }
    
    public String getOrganisationXML(){
        return organisationXML.toString();        
    }    
    
    
    /**
     * Stores the ID as a by-reference string, which GetPatientDemographics and GetCodedRecord then
     * receive.
     */
    public void setCurrentPatientId(String patientID) {
    	currentPatientId = new Variant(patientID, true);
    }
    
    /**
     * Returns whatever currentPatientId holds: a value from setCurrentPatientId or from the
     * GetCurrentPatientID call. It is null if neither has run.
     */
    public String returnCurrentPatientId(){
    	return currentPatientId.toString();        
    }    
    
    
    /**
     * Combines the parsed current-user XML and organisation XML, so getCurrentUser and
     * getOrganisation must have run first. The user data is passed into the organisation parse.
     * Keys missing from either parse become null values. It also sets the static currentUserId.
     */
    public Map getUserOrganisationData(){
        Map<String,String> userOrganisationData = new HashMap<String,String>();
        EmisXMLProcessor unmarshaller=new EmisXMLProcessor();
        
        Map<String,String> userData = unmarshaller.getUserData(currentUserXML.toString());
        Map<String,String> organisationData = unmarshaller.getOrganisationData(organisationXML.toString(), userData);
        
        currentUserId = userData.get("userID");
         
        userOrganisationData.put("userID", userData.get("userID"));
        userOrganisationData.put("locationID", organisationData.get("locationID"));
        userOrganisationData.put("userGUID", userData.get("userGUID"));
        userOrganisationData.put("locationDescription", organisationData.get("locationDescription"));
        userOrganisationData.put("organisationGUID", organisationData.get("organisationGUID"));
        userOrganisationData.put("organisationID", userData.get("organisationID"));
        userOrganisationData.put("title", userData.get("title"));
        userOrganisationData.put("firstname", userData.get("firstname"));
        userOrganisationData.put("lastname", userData.get("lastname"));
        userOrganisationData.put("organisationName", organisationData.get("organisationName"));
        
        return userOrganisationData;        
    }
    

    /**
     * Returns null when the COM component is missing, "-1" for an unknown system, or otherwise the
     * call's result string. The session status itself lands in vOutcome and SessionID.
     */
    public String initializeWithID(){
        if (accessPoint == null) {
            return null;
        }

        Variant result;

        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println("[EmisAPI::initializeWithID()] applicationType: " + String.valueOf(this.applicationType));
            System.out.println("[EmisAPI::initializeWithID()] address: " + String.valueOf(this.address));
            System.out.println("[EmisAPI::initializeWithID()] Uci: " + String.valueOf(this.Uci));
            System.out.println("[EmisAPI::initializeWithID()] volumeGroup: " + String.valueOf(this.volumeGroup));
            System.out.println("[EmisAPI::initializeWithID()] databaseName: " + String.valueOf(this.databaseName));
            System.out.println("[EmisAPI::initializeWithID()] supplierID: " + String.valueOf(this.supplierID));
            System.out.println("[EmisAPI::initializeWithID()] VCDB: " + String.valueOf(this.VCDB));
            System.out.println("[EmisAPI::initializeWithID()] vProductName: " + String.valueOf(this.vProductName));
            System.out.println("[EmisAPI::initializeWithID()] vVersion: " + String.valueOf(this.vVersion));
            System.out.println("[EmisAPI::initializeWithID()] databaseName: " + String.valueOf(this.databaseName));
            System.out.println("[EmisAPI::initializeWithID()] vLoginID: " + String.valueOf(this.vLoginID));
        }

        // Web and PCS put SessionID last. Passing it in the LV position would shift every
        // following output argument.
        if (clinicalSystemID == Products.CS_EMIS_WEB || clinicalSystemID == Products.CS_EMIS_PCS) {
            // SessionID is sent at the end (unlike for LV API)
            result = accessPoint.invoke("InitializeWithID",new Variant[]{new Variant(applicationType),address, Uci, volumeGroup, databaseName, supplierID,VCDB, vProductName, vVersion,vLoginID, vError, vOutcome,SessionID});
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("[EmisAPI::initializeWithID()] vError: " + String.valueOf(this.vError));
                System.out.println("[EmisAPI::initializeWithID()] vOutcome: " + String.valueOf(this.vOutcome));
                System.out.println("[EmisAPI::initializeWithID()] SessionID: " + String.valueOf(this.SessionID));                
            }
        } else if (clinicalSystemID == Products.CS_EMIS_LV){
            // LV API expects SessionID right after supplier ID, before VCDB
            result = accessPoint.invoke("InitializeWithID",new Variant[]{new Variant(applicationType),address, Uci, volumeGroup, databaseName, supplierID,SessionID,VCDB, vProductName, vVersion,vLoginID, vError, vOutcome});
        }
        else {
            return "-1";
        }

        // The initialize call is logged with no clinician ID, like every wrapper except
        // fileRecord.
        logApiCall("InitializeWithID", result.toString(), null);

        return result.toString();
    }
    
    /**
     * Replaces SessionID with a fresh by-reference slot so the new session ID is written into it.
     * Callers treat vOutcome "1" as a successful logon.
     */
    public String logon(String login, String password){
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);
        SessionID=new Variant(new String(),true);

        Variant result = accessPoint.invoke("Logon",
                new Variant[]{vLoginID, new Variant(login,true),new Variant(password,true), SessionID,vError, vOutcome}
        );

        logApiCall("Logon", result.toString(), null);

        return result.toString();        
    }
    
    /**
     * Returns the call result, not the ID. The ID is written into currentPatientId, which starts
     * as a by-reference integer 0 and can be read with returnCurrentPatientId.
     */
    public String getCurrentPatientId(){
        currentPatientId=new Variant(0,true);
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);

        Variant result = accessPoint.invoke("GetCurrentPatientID", new Variant[]{SessionID, currentPatientId, vError, vOutcome});

        logApiCall("GetCurrentPatientID", result.toString(), null);

        return result.toString();        
    }

    /**
     * Fills currentUserXML for getCurrentUserXML and getUserOrganisationData, using the session
     * from initialization or logon.
     */
    public String getCurrentUser(){
        currentUserXML=new Variant(new String(),true);
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);

        Variant result = accessPoint.invoke("GetCurrentUser", new Variant[]{SessionID, currentUserXML, vError, vOutcome});

        logApiCall("GetCurrentUser", result.toString(), null);

        return result.toString();        
    }
    
    /**
     * Unlike the other wrappers, this one prints its result, error, outcome and XML to the console
     * even when logging is disabled.
     */
    public String getOrganisation(){
        organisationXML=new Variant(new String(),true);
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);

        Variant result = accessPoint.invoke("GetOrganisation", new Variant[]{SessionID, organisationXML, vError, vOutcome});

        logApiCall("GetOrganisation", result.toString(), null);

        System.out.println("GetOrganisation Result: " + result);
        System.out.println("GetOrganisation vError: " + vError);
        System.out.println("GetOrganisation vOutcome: " + vOutcome);
        System.out.println("GetOrganisation organisationXML: " + organisationXML);

        return result.toString();        
    }
        
    /**
     * Parses the record only when vOutcome is "1". Otherwise it returns "-1" and leaves
     * PatientDemographics at its previous value, which is null on a fresh instance.
     */
    public String getPatientDemographics(){
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);
        DemographicRecord = new Variant(new String(),true);
        
        Variant result = accessPoint.invoke("GetPatientDemographics",new Variant[]{SessionID,currentPatientId, DemographicRecord, vError, vOutcome});

        logApiCall("GetPatientDemographics", result.toString(), null);

        if (vOutcome.toString().equals("1")) {
            EmisXMLProcessor unmarshaller=new EmisXMLProcessor();
            PatientDemographics = unmarshaller.xml2PatientDemographics(DemographicRecord.toString());
        } else {
            return "-1";
        }
        
        return result.toString();
    }
    
    /**
     * Reads height and weight from the coded record into the already parsed Patient, so
     * getPatientDemographics must have succeeded first. Each map entry is [value, record date];
     * for example, height ["172.5", date] becomes setHeight(172.5). A non-numeric value makes
     * parseDouble throw.
     */
    public String getPatientHeightWeight(){
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);
        MedicalRecord = new Variant(new String(),true);
        
        Variant result = accessPoint.invoke("GetCodedRecord",new Variant[]{SessionID,currentPatientId, MedicalRecord, vError, vOutcome});

        logApiCall("GetCodedRecord", result.toString(), null);

        if (vOutcome.toString().equals("1")) {
            EmisXMLProcessor unmarshaller=new EmisXMLProcessor();
            HashMap<String,Object[]> values = unmarshaller.getPatientHeightWeightFromXml(MedicalRecord.toString());
            if (values.containsKey("height")) {
                Object[] tempObj = values.get("height");
                PatientDemographics.setHeight(Double.parseDouble((String)tempObj[0]));
                PatientDemographics.setHeightRecordDate((String)tempObj[1]);
            }
            if (values.containsKey("weight")) {
                Object[] tempObj = values.get("weight");
                PatientDemographics.setWeight(Double.parseDouble((String)tempObj[0]));
                PatientDemographics.setWeightRecordDate((String)tempObj[1]);
            }
        } else {
            return "-1";
        }
        
        return result.toString();
    }

    /**
     * The search term goes by value, and matches are written into resultsXML for getSearchXML.
     */
    public String searchPatient(String searchTerm){
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);
        resultsXML=new Variant(new String(),true);

        Variant result = accessPoint.invoke("GetMatchedPatient",new Variant[]{SessionID,new Variant(searchTerm), resultsXML, vError, vOutcome});

        logApiCall("GetMatchedPatient", result.toString(), null);

        return result.toString();        
    }
    
    /**
     * A trailing backslash is added to the path, so "C:\out" is sent as "C:\out\". The XML is
     * added to sentXmls whatever the outcome, and the log line carries currentUserId.
     */
    public String fileRecord(String xml,String path, String patientId){
        vError=new Variant(new String(),true);
        vOutcome=new Variant(new String(),true);
        attachmentPath=new Variant(path+"\\",true);
        
        Variant result = accessPoint.invoke("FileRecord",new Variant[]{SessionID,apiPassword,new Variant(patientId,true), new Variant(xml), attachmentPath, vError, vOutcome});

        logApiCall("FileRecord", result.toString(), currentUserId);
        NumedIntegrationTool.sentXmls.add(xml);

        return result.toString();        
    }
    
    /**
     * Reports false if any required preference for the chosen system is empty. IDs outside the
     * three known systems fall through and report true.
     */
    public static boolean areAllSettingsSet(int clinicalSystem) {
        switch(clinicalSystem) {
            case Products.CS_EMIS_WEB: // web
                if (
                    PreferencesManager.getClinicalSystemValue("web", "IP").equals("") ||
                    PreferencesManager.getClinicalSystemValue("web", "organisationId").equals("")
                )
                    return false;
                break;

            case Products.CS_EMIS_PCS: // pcs
                if (
                    PreferencesManager.getClinicalSystemValue("pcs", "IP").equals("") ||
                    PreferencesManager.getClinicalSystemValue("pcs", "databaseName").equals("")
                )
                    return false;
                break;

            case Products.CS_EMIS_LV: // lv
                if (
                    PreferencesManager.getClinicalSystemValue("lv", "IP").equals("") ||
                    PreferencesManager.getClinicalSystemValue("lv", "UCI").equals("") ||
                    PreferencesManager.getClinicalSystemValue("lv", "VG").equals("")
                )
                    return false;
                break;
        }
        return true;
    }
    
    /**
     * Outcome "4" after initialization means an active session and returns true without logon. For
     * PCS or LV, outcome "1" means logged off: it logs on with the stored static credentials and
     * returns true only if logon's outcome is "1". Web with "1", and every other outcome, returns
     * false.
     */
    public boolean connectToClinicalSystem() {

        initializeWithID();
        String outcome = getOutcome();
        if (outcome.equals("4")) {
            // Clinical System active session
            return true;
        } else if (clinicalSystemID != Products.CS_EMIS_WEB && outcome.equals("1")) {
            // Clinical system is logged off - needs re-login
            String userPassword, userLogin;
            if (clinicalSystemID == Products.CS_EMIS_PCS) {
               userPassword = PCSuserPassword;
               userLogin = PCSuserLogin;
            } else {
               userPassword = LVuserPassword;
               userLogin = LVuserLogin;
            }
            logon(userLogin, userPassword);
            outcome = getOutcome();
            if (outcome.equals("1")) {
               // Active Session
               return true;
            }
        }

        return false;
    }

    /**
     * Logs on again with the static credentials of PCS, or of LV for any other non-web system. It
     * returns quietly on outcome "1" and otherwise turns the code into a GeneralI3Exception
     * message. Web is rejected with a plain Exception.
     */
    public void reloginToClinicalSystem() throws GeneralI3Exception, Exception {
        if (clinicalSystemID == Products.CS_EMIS_WEB) {
            throw new Exception("This method is not supported for current clinical system");
        }

        String userPassword, userLogin;
        if (clinicalSystemID == Products.CS_EMIS_PCS) {
            userPassword = PCSuserPassword;
            userLogin = PCSuserLogin;
        } else {
            userPassword = LVuserPassword;
            userLogin = LVuserLogin;
        }
        logon(userLogin, userPassword);

        String outcome = getOutcome();

        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println("[EmisAPI::reloginToClinicalSystem()] logon outcome: " + outcome);
        }

        if (outcome.equals("1")) {
            // Active Session
            return;
        }

        String msg;
        // Maps logon outcomes to user messages. "-1" and any unlisted code share the generic
        // technical-error text.
        switch(outcome) {
            case "2":
                msg = "Your licence for this Clinical System has expired!";
                break;
            case "3":
                msg = "Login attempt failed. Please restart Clinical System.";
                break;
            case "4":
                msg = "Provided credentials are incorrect or you don't have access to this Clinical System.";
                break;
            case "-1":
            default:
                msg = "Technical error occurred. Please contact Acme Support Team.";
        }
        throw new GeneralI3Exception(msg);
    }

    /**
     * Asks for login and password in a modal dialog, stores them in the static fields (and in
     * preferences if the box is ticked), then retries logon. Empty input or a failed logon calls
     * this method again, and each retry adds a level of recursion. Cancel shows a message and then
     * calls Utils.exit.
     */
    public void askForCredentialsAndConnect() {
        // get credentials from user and retry
        JPanel dialogPanel = new JPanel();

        JLabel loginLabel = new JLabel("Enter your " + Products.getClinicalSystemName(clinicalSystemID) + " login:");
        JTextField loginField = new JTextField();
        loginField.addAncestorListener(new RequestFocusListener());
        JLabel passwordLabel = new JLabel("Enter your " + Products.getClinicalSystemName(clinicalSystemID) + " password:");
        JPasswordField pf = new JPasswordField();

        JCheckBox saveCredentials = new JCheckBox();
        saveCredentials.setText("Remember my credentials");

        // A single left-aligned column. The login field prefers a width of 220 and may grow
        // without limit, and the other rows follow that width.
        GroupLayout layout = new GroupLayout(dialogPanel);
        dialogPanel.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(loginLabel)
                    .addComponent(loginField, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                    .addComponent(passwordLabel)
                    .addComponent(pf)
                    .addComponent(saveCredentials)
                )
            )
        );
                  
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(loginLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(loginField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveCredentials, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(20, Short.MAX_VALUE)
            )
        );

        // The result is compared only with OK_OPTION, so closing the dialog counts as cancel and
        // leads to the shutdown branch.
        int okCxl = JOptionPane.showConfirmDialog(null, dialogPanel, "Clinical System Login Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (okCxl == JOptionPane.OK_OPTION) {
            String userPassword = new String(pf.getPassword());
            String userLogin = loginField.getText();
            if (!userPassword.isEmpty() && !userLogin.isEmpty()) {
               // Set sign in credentials
                if (clinicalSystemID == Products.CS_EMIS_PCS) {
                   PCSuserLogin = userLogin;
                   PCSuserPassword = userPassword;
                   if (saveCredentials.isSelected()) {
                        PreferencesManager.setClinicalSystemLogin("PCS", userLogin);
                        PreferencesManager.setClinicalSystemPassword("PCS", userPassword);
                   }
                } else {                   
                   LVuserLogin = userLogin;
                   LVuserPassword = userPassword;
                   if (saveCredentials.isSelected()) {
                        PreferencesManager.setClinicalSystemLogin("LV", userLogin);
                        PreferencesManager.setClinicalSystemPassword("LV", userPassword);
                   }
                }
                // try to sign in to I3 again with new settings
                try {
                    // Only the web case throws the plain Exception, and that Exception is ignored
                    // by the empty catch below.
                    reloginToClinicalSystem();
                } catch (GeneralI3Exception e) {
                    // allow user to try again
                    okCxl = JOptionPane.showConfirmDialog(null, e.getMessage() +
                        "\nWould you like to try again?",
                        "Clinical System Login Failed",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.PLAIN_MESSAGE
                    );
                    if (okCxl == JOptionPane.YES_OPTION) {
                        // call this method again to re-ask user for credentials
                        askForCredentialsAndConnect();
                    } else {
                        // shut down application
                        Utils.exit();
                    }
                } catch (Exception e) {
                    // do nothing
                }

            } else {
               // show error message and let user to re-enter credentials
               JOptionPane.showMessageDialog(null,
               "Please provide username and password!",
                "Login Error", JOptionPane.ERROR_MESSAGE);
               // call this method again to re-ask user for credentials
               askForCredentialsAndConnect();
            }
           
        } else {
            // Main I3 application can't operate without been signed on to clinical system
            // shut down application
            JOptionPane.showMessageDialog(null,
                "Can't process without active " + Products.getClinicalSystemName(clinicalSystemID) + " login session. Shutting down application",
                "Login Error", JOptionPane.ERROR_MESSAGE);
            Utils.exit();
        }
    }

    /**
     * Ensures a working session or ends the program. Outcome "4" returns at once. PCS and LV with
     * "1" try relogin and then the credentials dialog. Any other PCS or LV outcome shows a
     * communication error and exits. Web, or anything that falls through, reaches the final
     * message and exit.
     */
    public void requireConnectionToClinicalSystem() {
        String errorMessage;

        // Check if API is initialized
        if (initializeWithID() == null) {
            // Can't initialize I3.
            JOptionPane.showMessageDialog(null,
                    "Please register correct EM_PACC file for selected clinical system",
                    "Initialization failed", JOptionPane.ERROR_MESSAGE
            );
        }

        // Get status of initialization
        String outcome = getOutcome();

        // If initialization returned null, vOutcome still holds the constructor's empty string, so
        // execution reaches one of the error-and-exit branches below.
        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println("[EmisAPI::requireConnectionToClinicalSystem()] initializeWithID outcome: " + outcome);
        }

        // OK (active session)
        if (outcome.equals("4")) {
            return;
        } else if (clinicalSystemID == Products.CS_EMIS_LV || clinicalSystemID == Products.CS_EMIS_PCS) {
            // Clinical system is logged off - needs re-login
            if (outcome.equals("1")) {
                try {
                    reloginToClinicalSystem();
                    return;
                } catch (GeneralI3Exception e) {
                    // allow user to try again
                    int opt = JOptionPane.showConfirmDialog(null, e.getMessage() +
                        "\nWould you like to try again?",
                        "Clinical System Login Failed",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.PLAIN_MESSAGE
                    );
                    if (opt == JOptionPane.YES_OPTION) {
                        // call this method again to re-ask user for credentials
                        askForCredentialsAndConnect();
                        return;
                    } else {
                        // shut down application
                        Utils.exit();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                // API failed to communicate with clinical system
                JOptionPane.showMessageDialog(null,
                    "I3 failed to communicate with EMIS.\n" + getError() + "\nCommon causes for communication failures are:\n- More than one copy of EMIS open.\n" +
                    "- More than one person has logged on to Windows \u2013 if you logged in via 'Switch Users', please restart the PC and try again.\n" +
                    "- Ensure the current EMIS user has the integration software enabled in EMAS manager.",
                    "Clinical System Connection Error", JOptionPane.ERROR_MESSAGE
                );
                // shut down application
                Utils.exit();
            }
        }

        // not logged in or sign in failed - show error message and shut down app
        errorMessage = "Login session expired. Please start from the beginning.\n";
        // Web builds its message from the component's error text. For example, "Init failed. Error
        // = Unmatched Supplier Id" splits into two parts and yields "Unmatched Supplier Id.", plus
        // the product-enablement hint.
        if (clinicalSystemID == Products.CS_EMIS_WEB) { // EMIS Web
           errorMessage = "Please check EMIS Web is open and you are logged in.\n";

           String emisError = getError();

           if (!emisError.isEmpty()) {
               // keep only the part after "Error = " when present
               String[] errorParts = emisError.split("Error = ");
               // Text with no "Error = ", or with more than one, does not split into exactly two
               // parts, so the full error text is kept.
               if (errorParts.length == 2) {
                   emisError = errorParts[1].trim();
               }
               errorMessage = emisError + ".\n";

               if (emisError.contains("Unmatched Supplier Id")) {
                   errorMessage += "Please ensure the I3 product is enabled in EMAS Manager.\n" ;
               }
           }
       }

       // Every path that reaches this point ends with the same support contact line before
       // exiting.
       errorMessage += "For further assistance, please contact Acme Technical Support on 01632 960000.";

       JOptionPane.showMessageDialog(null, errorMessage, "Failed to initialise with EMIS", JOptionPane.ERROR_MESSAGE);

       Utils.exit();
    }

    /**
     * Searches by the number with all whitespace removed, so "123 456 7890" is sent as
     * "1234567890". Each result's number is stripped the same way before the exact comparison. The
     * first match is returned. It returns null for null or empty input, an outcome other than "1",
     * or no match.
     */
    public Patient getPatientByNhsNumber(String nhsNumber) {
        // Search patient and loop over results to find a match
        if (nhsNumber == null || nhsNumber.isEmpty()) {
            return null;
        }

        nhsNumber = nhsNumber.replaceAll("\\s+","");

        searchPatient(nhsNumber);
        String outcome = getOutcome();
        if (outcome.equals("1")) {
            EmisXMLProcessor xml = new EmisXMLProcessor();
            ArrayList<Patient> matchedPatients = xml.xml2PatientsList(getSearchXML());

            for (Patient patient : matchedPatients) {
                if (patient.getNhsNumber() != null && patient.getNhsNumber().replaceAll("\\s+","").equals(nhsNumber)) {
                    return patient;
                }
            }
        }

        // there is no patient with given NHS number
        return null;
    }

    /**
     * Appends one line per API call to a file named from today's date in the yyyy_MM_dd pattern,
     * so each calendar day gets its own file. The result data goes to the console only, never to
     * the file. A write failure is reported only when logging is enabled.
     */
    private void logApiCall(String methodName, String result, String clinicianId) {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy_MM_dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logsFilename = "emis_api_calls_" + sdf1.format(now.getTime()) + ".txt";

        String message = "[" + sdf2.format(now.getTime()) + "] Method: " + methodName;
        if (clinicianId != null) {
            message += "; clinicianID: " + clinicianId;
        }
        // The outcome and error are read from the shared Variants, so this must run after the
        // invoke it records and before the next one replaces them.
        message += "; outcome: " + getOutcome();

        String error = getError();
        if (!error.isEmpty()) {
            message += "; error: " + getError();
        }

        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println(message + (result != null ? "; data: " + result : ""));
        }

        try {
            Utils.appendLineToFile(getLogsDirectory() + logsFilename, message);
        } catch (IOException e) {
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("Error occurred while logging EMIS API call. Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Log files go straight into the application data directory, and cleanUpLogs scans that same
     * directory.
     */
    public static String getLogsDirectory() {
        return Utils.getAppDataDirectory() + "\\";
    }

    /**
     * The cutoff is 23:59:59 on the day 31 days before today. A .txt file last modified on that
     * day or earlier is deleted, and one modified 30 days ago is kept. Every .txt file in the
     * directory is checked, not only API logs, and failed deletions are ignored.
     */
    public static void cleanUpLogs() {
        // Delete all log files older than 31 days
        // create the oldest timestamp to compare to
        Calendar cutOffDate = Calendar.getInstance();
        cutOffDate.add(Calendar.DATE, -31);
        cutOffDate.set(Calendar.HOUR_OF_DAY, 23);
        cutOffDate.set(Calendar.MINUTE, 59);
        cutOffDate.set(Calendar.SECOND, 59);
        long cutOffDateTimestamp  = cutOffDate.getTimeInMillis();

        List<String> logFileNames = Utils.getFilesFromDirectory(getLogsDirectory(), Arrays.asList("txt"));
        for (String fileLocation : logFileNames) {
            File logFile = new File(getLogsDirectory() + fileLocation);
            if (logFile.lastModified() <= cutOffDateTimestamp) {
                logFile.delete();
            }
        }
    }
}
