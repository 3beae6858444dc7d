/*
 * Talks to a local integration client over one text socket. Each public operation builds a request
 * XML through SystmOneXmlProcessorNew, sends it with sendXml and parses the reply with the same
 * processor. sendXml writes the request as one line and reads lines until one contains the closing
 * ClientIntegrationResponse tag, joining them into one string. An empty string is the failure
 * signal that every caller checks. Current-patient lookups and searches use a read timeout with
 * retries, while the quick identifier lookup and filing wait without limit.
 */
package lanrilin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.List;

import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.exceptions.SystmOneApiException;
import lanrilin.xml.Patient;

/**
 * Client for a local socket endpoint on localhost:40700. One socket, reader and writer are opened
 * lazily and then reused by every call until closeSocket(), a read error, a read timeout or the
 * end of the stream.
 */
public class SystmOneApiNew {
    
    private final String hostName = "localhost";
    private final int port = 40700;
    /**
     * Fallback used by getApiKey when no custom supplier ID is returned.
     */
    private static final String defaultApiKey = "YOUR_API_KEY";
    /**
     * Shared by all instances and filled once by getApiKey, so later changes to supplier settings
     * are not picked up.
     */
    private static String apiKey;
    private String deviceID;
    private Socket socketServer;
    private BufferedReader socketInput;
    private PrintWriter socketPrinter;
    public static boolean usingNhsNumber; 
    
    public void setDeviceID (String deviceID) {
        // Persists before caching so that a later instance reading preferences sees the same ID.
        PreferencesManager.setSystmOneDeviceId(deviceID);
        this.deviceID = deviceID;
    }
    
    public String getDeviceID () {
        // Loaded lazily on first read; if preferences hold no ID, the field stays null and the
        // lookup repeats on the next call.
        if (this.deviceID == null) {
            this.deviceID = PreferencesManager.getSystmOneDeviceId();
        }
        return this.deviceID;
    }
    
    public void initConnection () throws GeneralI3Exception {
        String xml = SystmOneXmlProcessorNew.generateIsPatientRetrievedXml();
        // Uses the retrying timeout path, so a silent client yields an empty string after three
        // waits instead of blocking.
        String response = sendXml (xml,true);
        if (response.isEmpty()) {
            throw new GeneralI3Exception("Client did not return any response");            
        }
        SystmOneXmlProcessorNew.getIsPatientRetrievedResponseFromXml(response);
    }
    
    public List<Patient> searchPatient(String firstname, String surname, String dob) throws GeneralI3Exception, SystmOneApiException {        
        String patientSearchXml = SystmOneXmlProcessorNew.generateSearchPatientXml(firstname, surname, dob);                
        // An empty string from the generator means the request could not be built, so nothing is
        // sent.
        if (patientSearchXml.isEmpty()) {
            throw new GeneralI3Exception("Error occurred while trying to generate PatientSearch xml");
        }
        
        String response = sendXml (patientSearchXml, true);
        if (response.isEmpty()) {
            throw new GeneralI3Exception("Client did not return any response");            
        }
        
        return SystmOneXmlProcessorNew.getPatientsFromXml(response);
    }
    
    private String sendXml (String xml) {
        // Default path with no read timeout: the read blocks until the closing tag arrives or the
        // stream ends.
        return sendXml(xml, false);
    }

    private String sendXml (String xml, boolean timeout) {
        StringBuilder response = new StringBuilder();        
        // Every request is recorded before any connection attempt, so failed sends are recorded
        // too.
        NumedIntegrationTool.sentXmls.add(xml);

        try {
            // Opens the connection and sets the timeout; an IOException here, such as no listener
            // on the port, jumps to the catch below and returns an empty string.
            connect(timeout);
            
            if (timeout) {
                // Up to 3 attempts. Each one resends the whole request and waits up to 20 s, so a
                // call can take about 60 s in the worst case. Lines read before a timeout are
                // discarded and the next attempt uses a new connection.
                for (int retry_no=0; retry_no<3; retry_no++) {
                    // after a timeout the connection is opened again
                    connect(true);
                    socketPrinter.println(xml);
                
                    // The reader is created once per connection and reused by later calls;
                    // resetConnection clears it so that the next connection gets its own reader.
                    if (this.socketInput == null) {
                        socketInput = new BufferedReader(new InputStreamReader(socketServer.getInputStream()));
                    }
                    
                    try {
                        String line;
                        while ((line = socketInput.readLine()) != null) {
                            response.append(line);
                            // A reply ends at the line holding the closing tag. Lines are joined
                            // with no separator, so "<ClientIntegrationResponse>" followed by
                            // "<X/></ClientIntegrationResponse>" becomes one string with no
                            // newline.
                            if (line.contains("</ClientIntegrationResponse>")) {
                                break;
                            }
                        }
                        // Leaves the retry loop after a full response or end of stream; only a
                        // timeout leads to another attempt. A closed stream drops the connection.
                        if (line == null) {
                            resetConnection();
                        }
                        break;
                    }
                    catch (SocketTimeoutException ex) {
                        // After the third timeout the loop ends quietly and returns an empty
                        // string.
                        if (NumedIntegrationTool.isLoggingEnabled) {
                            System.out.println("Socket timeout #"+(retry_no+1));
                        }
                        // Partial data from the timed-out attempt is dropped so that the next
                        // attempt starts from an empty buffer.
                        response.setLength(0);
                        resetConnection();
                    }
                }
            } else {
                // SO_TIMEOUT was set to 0 in connect, so readLine blocks until data arrives or the
                // peer closes.
                socketPrinter.println(xml);
                
                if (this.socketInput == null) {
                    socketInput = new BufferedReader(new InputStreamReader(socketServer.getInputStream()));
                }
                String line;
                while ((line = socketInput.readLine()) != null) {
                    response.append(line);
                    if (line.contains("</ClientIntegrationResponse>")) {
                        break;
                    }
                }
                // End of stream means the peer closed, so the connection is dropped and the next
                // call reconnects; any text read before that is still returned.
                if (line == null) {
                    resetConnection();
                }
            }
        } catch (IOException ex) {            
            if (NumedIntegrationTool.isLoggingEnabled) {
                ex.printStackTrace();
            }
            // Any I/O failure discards the connection. The text gathered so far is still returned,
            // and it is empty if the failure came before any line was read.
            resetConnection();
        }
        return response.toString();
    }
    
    public void closeSocket() {
        // Closes the socket, reader and writer in that order; a failure in one is printed and the
        // rest are skipped. The fields keep their references until resetConnection clears them.
        try {
            if (this.socketServer != null) {
                this.socketServer.close();
            }
            if (socketInput != null) {
                this.socketInput.close();
            }
            if (this.socketPrinter != null) {
                this.socketPrinter.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Opens the socket and its writer where they are not open. SO_TIMEOUT is set on every call, so
     * each call decides whether its own reads can time out.
     */
    private void connect(boolean timeout) throws IOException {
        if (this.socketServer == null) {
            this.socketServer = new Socket(hostName,port);
        }
        // 20000 ms is the 20 s wait per attempt; 0 means an unlimited read wait in
        // java.net.Socket.
        this.socketServer.setSoTimeout(timeout ? 20000 : 0);
        
        if (this.socketPrinter == null) {
            // Autoflush is on, so each println is pushed to the socket at once.
            socketPrinter = new PrintWriter(socketServer.getOutputStream(), true);
        }
    }
    
    private void resetConnection() {
        closeSocket();
        // Nulling the fields is what makes connect open a new socket, writer and reader next time.
        this.socketServer = null;
        this.socketInput = null;
        this.socketPrinter = null;
    }
    
    public boolean isSocketClosed() {
        return this.socketServer.isClosed();
    }
    
    public static String getApiKey() {
        if (apiKey == null) {

            // Read only on the first call; the value chosen then is kept for the life of the
            // process.
            String customApiKey = Utils.getCustomSupplierID(4, 1);

            if (customApiKey != null) {
                apiKey = customApiKey;
            } else {
                apiKey = defaultApiKey;
            }
        }
        return apiKey;
    }    

    /**
     * Get current patient info
     * @return Patient object
     */
    public Patient getCurrentPatient () {        
        Patient p = null;
        // Returns null if the request cannot be built or no reply comes back; the timeout path
        // gives up after three waits instead of hanging.
        String getPatientDataXml = SystmOneXmlProcessorNew.generateGetPatientDataXml(null, false, true);
        if (!getPatientDataXml.isEmpty()) {
            String response = sendXml (getPatientDataXml,true);
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println (response);
            }
            if (!response.isEmpty()) {
                p = SystmOneXmlProcessorNew.getPatientFromXml(response);
            }
        }
        return p;
    }
    
    public Patient getPatientByIdentifier (String identifier, boolean nhsNumber) {        
        Patient p = null;
        String getPatientDataXml = SystmOneXmlProcessorNew.generateQuickGetPatientDataXml(identifier, nhsNumber);
        if (!getPatientDataXml.isEmpty()) {
            // Unlike getCurrentPatient, this call has no read timeout and waits until the client
            // answers or closes.
            String response = sendXml (getPatientDataXml);
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println (response);
            }
            if (!response.isEmpty()) {
                p = SystmOneXmlProcessorNew.getPatientFromXml(response);
            }
        }
        return p;
    }
    
    public static String convertEthnicityCodeToString(String code) {
        // Any code not listed below keeps "Unknown". Matching is exact and case-sensitive, and a
        // null code throws NullPointerException from the string switch.
        String result = "Unknown";
        switch (code) {
            case "XaJQv":
            case "XaJQw":
            case "XaJQx":
            case "XaQEa":
            case "XaQEb":
            case "XaJRC":
            case "XaJRD":
            case "XaJRE":
            case "XaJRG":
            case "XaJRF":
            case "XaJRh":
            case "XaJRg":
            case "XaJRi":
            case "XaJRj":
            case "XaJRk":
            case "XaJRl":
            case "XaJRm":
            case "XaJSB":
            case "XaJSC":
            case "XaJSD":
            case "XaJSE":
            case "XaJSF":
            case "XaJSG":
            case "XaJSH":
            case "XaJSI":
            case "XaJSJ":
            case "XaJSK":
            case "XaJSL":
            case "XaJSM":
            case "XaJSN":
            case "XaJSP":
            case "XaJSO":
            case "XaJSQ":
            case "9S1..":
            case "XaFwD":
            case "Xaluh":
            case "Xalui":
            case "XaFwE":
            case "XaFx2":
            case "XaFwF":
            case "9SA9.":
            case "9SAC.":
            case "XE2Nz":
            case "XM1SF":
            case "XM1SG":
            case "XE2O0":
            case "XM1SH":
            case "XM1SI":
            case "134B.":
                result = "Caucasian";
                break;
        }
        return result;            
    }
    
    public static String convertSmokingCodeToString(String code) {
        // Codes fall into five categories and any unlisted code gives "NotProvided". Matching is
        // case-sensitive, so "Xe0ol" (LightSmoker) and "XE0ol" (ExSmoker) are separate entries.
        String result = "NotProvided";
        switch (code) {
            case "Y121c":
                result = "Unspecified";
                break;
            case "Ub0oq":
            case "XE0oh":
            case "137L.":
                result = "NonSmoker";
                break;
            case "Ub1na":
            case "Xa1bv":
            case "XaQ8V":
            case "XE0oj":
            case "XE0ok":
            case "XE0ol":
            case "XE0om":
            case "XE0on":
            case "XE0op":
            case "137O.":
            case "137N.":
            case "137K.":
            case "XaXP8":
            case "XaXP6":
            case "XaQzw":
            case "1377.":
            case "1378.":
            case "1379.":
            case "137A.":
            case "137B.":
            case "137F.":
            case "XaXP9":
                result = "ExSmoker";
                break;
            case "XE0oq":
            case "Ub1tR":
            case "Xe0ol":
            case "Ub1tS":
            case "1373.":
            case "Ub1tT":
            case "1374.":
            case "137J.":
                result = "LightSmoker";
                break;
            case "Ub1tU":
            case "1375.":
            case "Ub1tV":
            case "Ub1tW":
            case "1376.":
                result = "HeavySmoker";
                break;
        }
        return result;
    }
    
    public boolean updatePatient (String patientIdentifier, String filenamepath, String comment, boolean usingNhsNumber) {
        // Does not force the record open and uses the current date and time as the consultation
        // date.
        return updatePatient(patientIdentifier, filenamepath, comment, usingNhsNumber, false, Calendar.getInstance());
    }
    
    public boolean updatePatient (String patientIdentifier, String filenamepath, String comment, boolean usingNhsNumber, boolean macFilerForceLeaveRecordOpen, Calendar consultationDate) {

        // Cleared first so callers can read it after a false return; in this method only the
        // parameter check below sets a message.
        NumedIntegrationTool.globalError = "";

        // Forcing the record to stay open is allowed only for the MAC PDF product.
        if (NumedIntegrationTool.selectedProductID != Products.PR_MAC_PDF &&  macFilerForceLeaveRecordOpen == true) {
            
            NumedIntegrationTool.globalError = "SystmOneApi.updatePatient() method has been called with invalid parameters.";

            return false;
        }

        // An empty path skips the existence check, as for SECA, whose request carries no file; a
        // non-empty path must name an existing file.
        if (!filenamepath.isEmpty() && !new File(filenamepath).exists()) {
            return false;
        }

        String filingXml = "";

        switch (NumedIntegrationTool.selectedProductID) {
            case Products.PR_CARDIOSOFT:
            case Products.PR_MAC_PDF:
            case Products.PR_QRS_UNIVERSAL_ECG:
            case Products.PR_QRS_BIOLOG:
            case Products.PR_TOUCH_ECG:
            case Products.PR_SCHILLER:                
                // The leave-open flag is true for each ECG product except MAC PDF, where it
                // follows macFilerForceLeaveRecordOpen: PR_CARDIOSOFT gives true, and PR_MAC_PDF
                // with false gives false.
                filingXml = SystmOneXmlProcessorNew.generatePatientUpdateXmlForECG(filenamepath, patientIdentifier, comment, usingNhsNumber, NumedIntegrationTool.selectedProductID != Products.PR_MAC_PDF || macFilerForceLeaveRecordOpen, consultationDate);
                break;
            case Products.PR_SPIROCONNECT: 
                filingXml = SystmOneXmlProcessorNew.generatePatientUpdateXmlForSpiro(filenamepath, patientIdentifier, comment, usingNhsNumber, consultationDate);
                break;
            case Products.PR_IEM_OGRAPH:
                filingXml = SystmOneXmlProcessorNew.generatePatientUpdateXmlForBP(filenamepath, patientIdentifier, comment, usingNhsNumber, consultationDate);
                break;
            case Products.PR_SECA:
                filingXml = SystmOneXmlProcessorNew.generatePatientUpdateXmlForSeca(patientIdentifier, usingNhsNumber);
                break;
        }

        // Also covers products missing from the switch, which leave filingXml empty.
        if (filingXml.isEmpty()) {
            return false;
        }
        
        // Filing has no read timeout, so one attempt is made and it waits for the full reply.
        String response = sendXml (filingXml);
        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println (response);
        }
        if (response.isEmpty()) {
            return false;
        }        

        return SystmOneXmlProcessorNew.getPatientUploadResponse(response);        
    }    
    
}
