package lanrilin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.exceptions.SystmOneApiException;
import lanrilin.forms.PostBPExamPanel;
import lanrilin.forms.PostECGExamPanel;
import lanrilin.forms.PostSpiroExamPanel;
import lanrilin.forms.SecaFilingScreen;
import lanrilin.xml.Patient;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SystmOneXmlProcessorNew {

	/**
	 * Pads a code on the right with '.' up to five characters, e.g. "229" becomes "229..". Codes
	 * of five or more characters are returned unchanged, and an empty code becomes ".....". A null
	 * code throws a NullPointerException.
	 */
	private static String fillWithDots(String code) {
		
		while (code.length() < 5) {
			code = code + ".";
		}
		
		return code;
	}
	
	/**
	 * Generates XML to be sent to the SystmOne client to retrieve patients which match the information
	 * input.  Should be called first, before IsPatientRetrievedXML and the PatientDataXML
	 * @param firstname The first name of the patient to search for
	 * @param surname The last name of the patient to search for
	 * @param dob The date of birth of the patient to search for
	 * @return An XML string representing the data of the patient to search for
	 */
	public static String generateSearchPatientXml(String firstname, String surname, String dob) {
		String xml = "";
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("PatientSearch"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			// Empty fields are left out of the request rather than sent as empty elements. A null
			// argument throws, and the exception is only printed, so the result is "".
			if (!firstname.isEmpty()) {
				Element firstnameElement = doc.createElement("FirstName");
				firstnameElement.appendChild(doc.createTextNode(firstname));
				functionParametersElement.appendChild(firstnameElement);
			}
			
			if (!surname.isEmpty()) {
				Element surnameElement = doc.createElement("Surname");
				surnameElement.appendChild(doc.createTextNode(surname));
				functionParametersElement.appendChild(surnameElement);
			}
			
			if (!dob.isEmpty()) {
				Element dobElement = doc.createElement("DateOfBirth");
				dobElement.appendChild(doc.createTextNode(dob));
				functionParametersElement.appendChild(dobElement);
			}
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			// On any failure the exception is only printed and the method returns "". Callers have
			// to check for an empty string.
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Generate XML to be sent to the SystmOne client to gather whether the patient has been successfully
	 * found or not, taking place after the SearchPatientXML, but before the PatientDataXML
	 * @return An XML string representing a poll to ask if the information has been retrieved
	 */
	public static String generateIsPatientRetrievedXml() {
		String xml = "";
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("IsPatientRetrieved"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Returns the message to show in response to the user trying to search for a SystmOne patient.  If the patient has
	 * successfully been retrieved (i.e. the displayed patient data is what is expected), then return "true".  If the
	 * patient has yet to be successfully retrieved, return "false" to poll SystmOne again.  Otherwise, any other
	 * value will trigger a GUI-displayed error message and stop polling.
	 * @param xml The raw XML response data from SystmOne to be parsed
	 * @return A String representing whether the patient retrieved is correct (and thus the data can be parsed), incorrect
	 * or something is wrong
	 * @throws GeneralI3Exception If the client returned an error or any error occurs when attempting to parse the XML data
	 */
	public static String getIsPatientRetrievedResponseFromXml(String xml) throws GeneralI3Exception {
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource(new StringReader(xml));
		    org.w3c.dom.Document doc = db.parse(is);
		    doc.getDocumentElement().normalize();
		    
		    // DeviceID is returned every request - so save it here!
		    if (NumedIntegrationTool.TPPAPI_NEW.getDeviceID().isEmpty()) {
		    	Node deviceIdNode = doc.getElementsByTagName("DeviceID").item(0);
		    	String devID = deviceIdNode.getTextContent();
		    	if (!devID.isEmpty()) {
		    		NumedIntegrationTool.TPPAPI_NEW.setDeviceID(devID);
		    	}
		    }
		    
		    // Check for an error
		    NodeList errors = doc.getElementsByTagName("ErrorMessage");
			// Any ErrorMessage element, even an empty one, counts as failure. Only its text
			// decides which message is used.
			if (errors.getLength() != 0) {
				String errorText = errors.item(0).getTextContent();
				if (!errorText.isEmpty()) throw new GeneralI3Exception("Client returned following error: " + errorText);
				throw new GeneralI3Exception("Client returned unknown error");
			}
			
			// No error, so return whether the patient has retrieved the search information
			Node patientRetrievedNode = doc.getElementsByTagName("IsPatientRetrieved").item(0);
			if (patientRetrievedNode == null) throw new GeneralI3Exception("Client response does not include IsPatientRetrieved node");
			// Returns the raw text. The caller treats "true" and "false" as poll results and
			// anything else as an error.
			return patientRetrievedNode.getTextContent();
			
		} catch (IOException | ParserConfigurationException | DOMException | SAXException e) {
			if (NumedIntegrationTool.isLoggingEnabled) e.printStackTrace();
			throw new GeneralI3Exception("Exception occurred while trying to parse Client response");
		}
	}
	
	/**
	 * Finally, generate the XML to be sent to the client to retrieve the patient's data.  Ultimately, this is the
	 * information we will query, as it will retrieve demographic information from the patient.
	 * Unlike the previous two XMLs, we require an identifier (and if it is an NHS number or not) to be returned to
	 * SystmOne to narrow down the patient record on which information needs to be extracted.  Notably, this function does
	 * not involve ending with an interaction from the user.
	 * @param identifier The NHS number or internal patient ID to find the particular SystmOne patient
	 * @param usingNhsNumber Whether we are providing an NHS number (true) or an internal patient ID (false)
	 * @return An XML string representing all the data to be sent to the Client to retrieve all relevant patient data
	 */
	// Alternative version of generateGetPatientDataXml where Ethnicity/Smoking Status not required/retrieved
	public static String generateQuickGetPatientDataXml(String identifier, boolean usingNhsNumber) {
		String xml = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("GetPatientRecord"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			Element identityElement = doc.createElement("Identity");
			functionParametersElement.appendChild(identityElement);
			Element idElement;
			if (usingNhsNumber) {
				idElement = doc.createElement("NHSNumber");
			} else {
				idElement = doc.createElement("PseudoNumber");
			}
			idElement.appendChild(doc.createTextNode(identifier));
			identityElement.appendChild(idElement);

			Element filterElement = doc.createElement("Filter");
			functionParametersElement.appendChild(filterElement);
			Element demographicsElement = doc.createElement("Demographics");
			demographicsElement.appendChild(doc.createTextNode(""));
			filterElement.appendChild(demographicsElement);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	public static String generateGetPatientDataXml(String identifier, boolean usingNhsNumber, boolean currentPatient) {
		String xml = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("GetPatientRecord"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			// With currentPatient set, the identifier is ignored and LeaveRecordOpen is sent
			// instead of Identity.
			if (!currentPatient) {
				Element identityElement = doc.createElement("Identity");
				functionParametersElement.appendChild(identityElement);
				Element idElement;
				if (usingNhsNumber) {
					idElement = doc.createElement("NHSNumber");
				} else {
					idElement = doc.createElement("PseudoNumber");
				}
				idElement.appendChild(doc.createTextNode(identifier));
				identityElement.appendChild(idElement);
			} else {
				// Leave record open - this means SystmOne will open the currently-selected patient
				Element leaveRecordElement = doc.createElement("LeaveRecordOpen");
				leaveRecordElement.appendChild(doc.createTextNode(""));
				functionParametersElement.appendChild(leaveRecordElement);
			}

			Element filterElement = doc.createElement("Filter");
			functionParametersElement.appendChild(filterElement);
			
			Element demographicsElement = doc.createElement("Demographics");
			demographicsElement.appendChild(doc.createTextNode(""));
			filterElement.appendChild(demographicsElement);
			
			// This list must stay in step with the list in getPatientFromXml, which only
			// recognises these codes as smoking records.
			String[] smokerCodes = {"Y121c", "Ub0oq", "XE0oh", "137L.", "Ub1na", "Xa1bv", "XaQ8V", 
				   		"XE0oj", "XE0ok", "XE0ol", "XE0om", "XE0on", "XE0op", "137O.", "137N.", "137K.", 
				   		"XaXP8", "XaXP6", "XaQzw", "1377.", "1378.", "1379.", "137A.", "137B.", "137F.", 
				   		"XaXP9", "XE0oq", "Ub1tR", "Xe0ol", "Ub1tS", "1373.", "Ub1tT", "1374.", "137J.",
				   		"Ub1tU", "1375.", "Ub1tV", "Ub1tW", "1376."};
			for (String code : smokerCodes) {
				Element tempCodeElement = doc.createElement("ClinicalCode");
				tempCodeElement.appendChild(doc.createTextNode(fillWithDots(code)));
				filterElement.appendChild(tempCodeElement);
			}
			
			// Requests the height and weight numerics that getPatientFromXml reads back as "229.."
			// and "22A..".
			Element heightElement = doc.createElement("Numeric");
			heightElement.appendChild(doc.createTextNode("229.."));
			filterElement.appendChild(heightElement);
			
			Element weightElement = doc.createElement("Numeric");
			weightElement.appendChild(doc.createTextNode("22A.."));
			filterElement.appendChild(weightElement);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * We process the patient data retrieved from SystmOne, so long as the XML does not return any errors (i.e. if
	 * a patient cannot be found, or if the user cancels the patient from being exported; the XML should instead have
	 * an ErrorMessage element filled with some explanation which shall then be displayed to the user).  This differs
	 * from the alternative patient processor by reading for "Result" nodes, containing information that needs to be
	 * rearranged to fit into the Patient object.
	 * @param xml The raw XML response data from SystmOne to be parsed for patient data
	 * @return A list of Patient objects, one for each search result which has an identifier, first name, surname and DOB
	 * @throws SystmOneApiException If SystmOne returned an error message
	 * @throws GeneralI3Exception If the response could not be read or an error was returned without a message
	 */
	public static List<Patient> getPatientsFromXml(String xml) throws GeneralI3Exception, SystmOneApiException {
		List<Patient> patients = new ArrayList<Patient>();
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource is = new InputSource(new StringReader(xml));
	        org.w3c.dom.Document doc = db.parse(is);
	        doc.getDocumentElement().normalize();
	        
	        // Check to see if the SystmOne API has returned an error instead of search results
	        NodeList errors = doc.getElementsByTagName("ErrorMessage");
			if (errors.getLength() != 0) {
	        	String errorText = errors.item(0).getTextContent();
	        	if (!errorText.isEmpty()) throw new SystmOneApiException(errorText);
	        	throw new GeneralI3Exception("SystmOne API returned unknown error - no error message provided");
	        }
	        
	        NodeList resultNodes = doc.getElementsByTagName("Result");
	        
	        for (int i = 0; i < resultNodes.getLength(); i++) {
	        	Node resultNode = resultNodes.item(i);
	        	NodeList childNodes = resultNode.getChildNodes();
	        	Patient p = new Patient();
	        	for (int j = 0; j < childNodes.getLength(); j++) {
	        		Node currentNode = childNodes.item(j);
	        		String tag = currentNode.getNodeName();
	        		switch (tag) {
	        		case "DateOfBirth":
	        			p.setDOB(currentNode.getTextContent());
	        			break;
	        		case "Identity":
	        			// Only the first child of Identity is read. A whitespace text node there
	        			// would be treated as a pseudo number and fail parseInt.
	        			Node idNode = currentNode.getChildNodes().item(0);
	        			if (idNode.getNodeName().equals("NHSNumber")) {
	        				p.setNhsNumber(idNode.getTextContent());
	        			} else {
	        				// A non-NHS identity must be an integer. A non-numeric value throws,
	        				// and the catch below turns it into a GeneralI3Exception, which
	        				// discards the whole result list.
	        				p.setId(Integer.parseInt(idNode.getTextContent()));
	        			}
	        			break;
	        		case "Sex":
	        			p.setGender(currentNode.getTextContent());
	        			break;
	        		case "Surname":
	        			p.setSurname(currentNode.getTextContent());
	        			break;
	        		case "FirstName":
	        			p.setFirstName(currentNode.getTextContent());
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        	// Only add patients which can be identified properly by their first name, surname and DOB
	        	if ((p.getNhsNumber() != null || p.getId() != null) && p.getFirstName() != null && p.getSurname() != null && p.getDOB() != null) patients.add(p);
	        }
	        
			return patients;
			
		} catch (SystmOneApiException e) {
			throw e;
		} catch (Exception e) {
			if (NumedIntegrationTool.isLoggingEnabled) {
				System.out.println("Exception thrown while retrieving list of patients for search query.");
				e.printStackTrace();
			}
			throw new GeneralI3Exception("Error occurred while reading response from SystmOne API.");
		}
	}
	
	/**
	 * We process the patient data retrieved from SystmOne, so long as the XML does not return any errors (i.e. if
	 * a patient cannot be found, or if the user cancels the patient from being exported; the XML should instead have
	 * an ErrorMessage element filled with some explanation which shall then be displayed to the user).  Return null if
	 * the data could not be parsed
	 * @param xml The raw XML response data from SystmOne to be parsed for patient data
	 * @return A Patient object which represents the data sent from SystmOne
	 */
	public static Patient getPatientFromXml(String xml) {
		Patient p = null;
		// Cleared first so that a stale message from an earlier call is not shown. It stays empty
		// when the error text is empty or parsing fails.
		NumedIntegrationTool.globalError = "";
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource is = new InputSource(new StringReader(xml));
	        org.w3c.dom.Document doc = db.parse(is);
	        doc.getDocumentElement().normalize();
			
	        // Check for errors
	        NodeList errors = doc.getElementsByTagName("ErrorMessage");
			if (errors.getLength() != 0) {
	        	String errorText = errors.item(0).getTextContent();
	        	if (!errorText.isEmpty()) NumedIntegrationTool.globalError = "Connecting to SystmOne failed, clinical system returned error: " + errorText;
	        	// Returns null on an error response; the caller reads globalError to find out why.
	        	return p;   
	        }
			
			// Extract NHS Number from response
			Node identityNode = doc.getElementsByTagName("Identity").item(0);
			// A missing Identity element makes identityNode null and throws. The exception is
			// caught below, so the method returns null.
			if (!identityNode.hasChildNodes()) return p;
			Node idNode = identityNode.getChildNodes().item(0);
			
			p = new Patient();
			if (idNode.getNodeName().equals("NHSNumber")) {
				p.setNhsNumber(idNode.getTextContent());
			} else {
				p.setId(Integer.parseInt(idNode.getTextContent()));	
			}
			
			// Extract Demographics
			Node demoNode = doc.getElementsByTagName("Demographics").item(0);
			NodeList demoNodeChildren = demoNode.getChildNodes();
			for (int i = 0; i < demoNodeChildren.getLength(); i++) {
				String tag = demoNodeChildren.item(i).getNodeName();
				switch (tag) {
				case "DateOfBirth":
					p.setDOB(demoNodeChildren.item(i).getTextContent());
					break;
				case "Sex":
					p.setGender(demoNodeChildren.item(i).getTextContent());
					break;
				case "Surname":
					p.setSurname(demoNodeChildren.item(i).getTextContent());
					break;
				case "FirstName":
					p.setFirstName(demoNodeChildren.item(i).getTextContent());
					break;
				case "Title":
					p.setTitle(demoNodeChildren.item(i).getTextContent());
					break;
				case "Ethnicity":
					Node ethnicityNode = demoNodeChildren.item(i);
					if (ethnicityNode.hasChildNodes()) {
						// The first child is cast to Element, so whitespace before the code
						// element throws. The method then returns the patient without the fields
						// that follow.
						Element ethnicityCode = (Element) ethnicityNode.getChildNodes().item(0);
						p.setEthnicOrigin(SystmOneApiNew.convertEthnicityCodeToString(ethnicityCode.getAttribute("Code")));
					}
					break;
				default:
					break;
				}
			}
			
			
			// Extract Clinical
			String[] smokerCodes = {"Y121c", "Ub0oq", "XE0oh", "137L.", "Ub1na", "Xa1bv", "XaQ8V", 
				   		"XE0oj", "XE0ok", "XE0ol", "XE0om", "XE0on", "XE0op", "137O.", "137N.", "137K.", 
				   		"XaXP8", "XaXP6", "XaQzw", "1377.", "1378.", "1379.", "137A.", "137B.", "137F.", 
				   		"XaXP9", "XE0oq", "Ub1tR", "Xe0ol", "Ub1tS", "1373.", "Ub1tT", "1374.", "137J.",
				   		"Ub1tU", "1375.", "Ub1tV", "Ub1tW", "1376."};
			if (doc.getElementsByTagName("Clinical").getLength() > 0) {
				Node clinicalNode = doc.getElementsByTagName("Clinical").item(0);
				if (clinicalNode.hasChildNodes()) {
					NodeList events = clinicalNode.getChildNodes();
					for (int i = 0; i < events.getLength(); i++) {
						Node tempEvent = events.item(i);
						// Get event date; shall also install on height and weight nodes
						String[] dateArr = ((Element) tempEvent).getAttribute("DateTime").split("T");
						// Assumes the DateTime attribute has the form "yyyy-MM-ddTHH:mm...", e.g.
						// "2015-03-04T10:15:00" gives "2015-03-04 10:15". An attribute without a
						// 'T', or with fewer than five characters after it, throws here. That
						// exception is caught below and the method returns the patient as built so
						// far.
						String eventDate = dateArr[0] + " " + dateArr[1].substring(0, 5);
						if (tempEvent.hasChildNodes()) {
							// Find records for height, weight and smoking
							NodeList tempCodes = ((Element) tempEvent).getElementsByTagName("ClinicalCode");
							for (int j = 0; j < tempCodes.getLength(); j++) {
								if (tempCodes.item(j).hasChildNodes()) {
									// Extract clinical code
									Element codeNode = (Element) ((Element) tempCodes.item(j)).getElementsByTagName("Code").item(0);
									String code = codeNode.getAttribute("Code");
										
									// Switches based on what kind of reading it is!
									if (code.equals("229..")) {
										double height = Double.parseDouble(((Element) tempCodes.item(j)).getElementsByTagName("Value").item(0).getTextContent());
										// The client reports height in metres while the Patient
										// stores it in centimetres, so 1.75 becomes 175.0. This is
										// the reverse of the division by 100 done when filing.
										height *= 100.0;
										p.setHeight(height);
										p.setHeightRecordDate(eventDate);
									} else if (code.equals("22A..")) {
										double weight = Double.parseDouble(((Element) tempCodes.item(j)).getElementsByTagName("Value").item(0).getTextContent());
										p.setWeight(weight);
										p.setWeightRecordDate(eventDate);
									} else {
										// This is a linear scan over the same 39 codes that were
										// sent in the request filter. When several events hold
										// smoking codes, the last one in document order sets the
										// smoking status.
										for (String smokerCode : smokerCodes) {
											if (smokerCode.equals(code)) {
												p.setSmokingStatus(SystmOneApiNew.convertSmokingCodeToString(code));
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return p;
	}
	
	/**
	 * Generate XML to be sent to the SystmOne client to request changes to be made to a patient's record, from recent
	 * Seca scale results being filed.  The client also requests the temporary identifier for the patient record to be
	 * updated.
	 * @param patientIdentifier The NHS number or internal patient ID to find the particular SystmOne patient
	 * @param usingNhsNumber Whether we are providing an NHS number (true) or an internal patient ID (false)
	 * @return An XML string representing all the data to be sent to the Client to update a patient's record with new
	 * clinical codes and readings
	 */
	public static String generatePatientUpdateXmlForSeca(String patientIdentifier, boolean usingNhsNumber) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		String xml = "";
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("UpdatePatientRecord"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			// Keep record open - this prevents SystmOne from closing the patient record opened!
			Element leaveRecordElement = doc.createElement("LeaveRecordOpen");
			leaveRecordElement.appendChild(doc.createTextNode(""));
			functionParametersElement.appendChild(leaveRecordElement);

			Element identityElement = doc.createElement("Identity");
			functionParametersElement.appendChild(identityElement);
			Element idElement;
			if (usingNhsNumber) {
				idElement = doc.createElement("NHSNumber");
			} else {
				idElement = doc.createElement("PseudoNumber");
			}
			idElement.appendChild(doc.createTextNode(patientIdentifier));
			identityElement.appendChild(idElement);
			
			// Prepare Clinical node - fill according to clinical records to file
			Element clinicalNode = doc.createElement("Clinical");
			functionParametersElement.appendChild(clinicalNode);
			Element eventElement = doc.createElement("Event");
			clinicalNode.appendChild(eventElement);

			if (SecaFilingScreen.clinicalCodesToFile != null) {
				for (ClinicalCode clinicalCode : SecaFilingScreen.clinicalCodesToFile) {
					String readcodeName = clinicalCode.term;
				    String readcodeReading = clinicalCode.reading;
				    String readcodeVal = fillWithDots(clinicalCode.ctv3Code);
				    
				    Element tempReadcodeElement = doc.createElement("ClinicalCode");
				    Element temprcCodeElement = doc.createElement("Code");
				    tempReadcodeElement.appendChild(temprcCodeElement);
				    temprcCodeElement.setAttribute("Scheme", "CTV3");
				    temprcCodeElement.setAttribute("Code", readcodeVal);
				    temprcCodeElement.appendChild(doc.createTextNode(""));
				    
				    // Divide by 100 if reading is in centimetres (SystmOne defines heights as metres)
				    if (clinicalCode.unit.equals("cm")) {
				    	// Heights are converted from centimetres to metres and rounded to at most
				    	// three decimals, e.g. "175.5" becomes "1.755". The fixed UK locale keeps
				    	// '.' as the decimal separator whatever the machine locale is.
				    	double tempReading = Double.parseDouble(readcodeReading) / 100.0;
				    	Locale locale = new Locale("en", "UK");
				    	String pattern = "#.###";
				    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
				    	df.applyPattern(pattern);
				    	readcodeReading = df.format(tempReading);
				    } else if (clinicalCode.unit.equals("kg")) {
				    	// Weights are only reformatted to at most three decimals, with no trailing
				    	// zeros, e.g. "72.50" becomes "72.5".
				    	double tempReading = Double.parseDouble(readcodeReading);
				    	Locale locale = new Locale("en", "UK");
				    	String pattern = "#.###";
				    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
				    	df.applyPattern(pattern);
				    	readcodeReading = df.format(tempReading);
				    }
				    
				    Element tempValue = doc.createElement("Value");
				    tempValue.appendChild(doc.createTextNode(readcodeReading));
				    tempReadcodeElement.appendChild(tempValue);
				    
				    eventElement.appendChild(tempReadcodeElement);
				}
			}
			
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Generate XML to be sent to the SystmOne client to request changes to be made to a patient's record, from recent
	 * Spirometry results being filed.  The client also requests the temporary identifier for the patient record to be
	 * updated.
	 * @param patientIdentifier The NHS number or internal patient ID to find the particular SystmOne patient
	 * @param usingNhsNumber Whether we are providing an NHS number (true) or an internal patient ID (false)
	 * @return An XML string representing all the data to be sent to the Client to update a patient's record with new
	 * clinical codes and readings
	 */
	public static String generatePatientUpdateXmlForSpiro(String filenamepath, String patientIdentifier, String comment, boolean usingNhsNumber, Calendar consultationDate) {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		SimpleDateFormat sdfTppDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
		Calendar today = Calendar.getInstance();
		// Compares calendar days as dd/MM/yyyy strings, so any consultation on an earlier or later
		// day than today counts as retrospective. The time of day is ignored.
		boolean filingRetrospectively = !sdfDate.format(today.getTime()).equals(consultationDateFormatted);
		
		String xml = "";
		
		// For notes comment being added to the uploaded result if present
		String descriptionText = "Spirometry Test";
		if (filingRetrospectively) descriptionText += ". Data filed on " + sdfDate.format(today.getTime());
		if (PreferencesManager.isCommentBoxVisible() && !comment.equals("")) {
			descriptionText += ". " + comment;
		}

		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("UpdatePatientRecord"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			// Keep record open - this prevents SystmOne from closing the patient record opened!
			Element leaveRecordElement = doc.createElement("LeaveRecordOpen");
			leaveRecordElement.appendChild(doc.createTextNode(""));
			functionParametersElement.appendChild(leaveRecordElement);

			Element identityElement = doc.createElement("Identity");
			functionParametersElement.appendChild(identityElement);
			Element idElement;
			if (usingNhsNumber) {
				idElement = doc.createElement("NHSNumber");
			} else {
				idElement = doc.createElement("PseudoNumber");
			}
			idElement.appendChild(doc.createTextNode(patientIdentifier));
			identityElement.appendChild(idElement);
			
			// Prepare Clinical node - fill according to clinical records to file
			Element clinicalNode = doc.createElement("Clinical");
			functionParametersElement.appendChild(clinicalNode);
			Element eventElement = doc.createElement("Event");
			clinicalNode.appendChild(eventElement);

			// Add result to file
			if (!filenamepath.equals("")) {
				Element attachmentElement = doc.createElement("Attachment");
				Element filenameElement = doc.createElement("DocumentPath");
				filenameElement.appendChild(doc.createTextNode(filenamepath));
				attachmentElement.appendChild(filenameElement);
				
				Element notes2Element = doc.createElement("Comments");
				notes2Element.appendChild(doc.createTextNode(descriptionText));
				attachmentElement.appendChild(notes2Element);
				
				eventElement.appendChild(attachmentElement);
			}

			if (PostSpiroExamPanel.clinicalCodesToFile != null) {
				for (ClinicalCode clinicalCode : PostSpiroExamPanel.clinicalCodesToFile) {
					
					// Skips height or weight codes whose reading is exactly "0.0", so an
					// unmeasured value is never filed. "0" or "0.00" would not match and would
					// still be filed.
					if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) continue;
					
					String readcodeName = clinicalCode.term;
					readcodeName = readcodeName.replaceAll(">", "greater than");
				    readcodeName = readcodeName.replaceAll("<", "less than");
					String readcodeReading = clinicalCode.reading;
				    String readcodeVal = fillWithDots(clinicalCode.ctv3Code);
				    String readCodeUnits = clinicalCode.unit;
				    
				    if (readcodeName.equals("FEV1 no post reading")) {
				    	readcodeName = "FEV1";
				    }
				    
				    if (readcodeName.equals("FEV1/FEV6 ratio")) {
				    	// The ratio arrives as a fraction and is sent as a whole percentage, e.g.
				    	// "0.734" becomes "73" with unit "%". Locale.ENGLISH keeps the output free
				    	// of locale-specific formatting.
				    	readcodeReading = String.format(Locale.ENGLISH, "%.0f", Double.parseDouble(readcodeReading) * 100);
				    	readCodeUnits = "%";
				    }
				    
				    Element tempReadcodeElement = doc.createElement("ClinicalCode");
				    Element temprcCodeElement = doc.createElement("Code");
				    tempReadcodeElement.appendChild(temprcCodeElement);
				    temprcCodeElement.setAttribute("Scheme", "CTV3");
				    temprcCodeElement.setAttribute("Code", readcodeVal);
				    temprcCodeElement.appendChild(doc.createTextNode(""));
				    
				    // Readings of "true" are flag-only codes: the code is filed with no Value
				    // element. A null reading throws here, and the whole request then comes back
				    // as "".
				    if (!readcodeReading.equals("true")) {
				    	
					    // Divide by 100 if reading is in centimetres (SystmOne defines heights as metres)
					    if (clinicalCode.unit.equals("cm")) {
					    	double tempReading = Double.parseDouble(readcodeReading) / 100.0;
					    	Locale locale = new Locale("en", "UK");
					    	String pattern = "#.###";
					    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
					    	df.applyPattern(pattern);
					    	readcodeReading = df.format(tempReading);
					    } else if (clinicalCode.unit.equals("kg")) {
					    	double tempReading = Double.parseDouble(readcodeReading);
					    	Locale locale = new Locale("en", "UK");
					    	String pattern = "#.###";
					    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
					    	df.applyPattern(pattern);
					    	readcodeReading = df.format(tempReading);
					    }
					    
					    Element tempValue = doc.createElement("Value");
					    tempValue.appendChild(doc.createTextNode(readcodeReading));
					    tempReadcodeElement.appendChild(tempValue);
				    }
				    
				    eventElement.appendChild(tempReadcodeElement);
				}
			}
			
			
			// The DateTime attribute is only set when filing retrospectively, and it is pinned to
			// midnight of the consultation day. Same-day filings carry no DateTime attribute.
			if (filingRetrospectively) eventElement.setAttribute("DateTime", sdfTppDate.format(consultationDate.getTime()) + "T00:00:00");
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Generate XML to be sent to the SystmOne client to request changes to be made to a patient's record, from recent
	 * BP readings being filed.  The client also requests the temporary identifier for the patient record to be
	 * updated.
	 * @param patientIdentifier The NHS number or internal patient ID to find the particular SystmOne patient
	 * @param usingNhsNumber Whether we are providing an NHS number (true) or an internal patient ID (false)
	 * @return An XML string representing all the data to be sent to the Client to update a patient's record with new
	 * clinical codes and readings
	 */
	public static String generatePatientUpdateXmlForBP(String filenamepath, String patientIdentifier, String comment, boolean usingNhsNumber, Calendar consultationDate) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		SimpleDateFormat sdfTppDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
		Calendar today = Calendar.getInstance();
		boolean filingRetrospectively = !sdfDate.format(today.getTime()).equals(consultationDateFormatted);
		
		String xml = "";
		String descriptionText = "ABPM report";
		// The ABPM start date is only mentioned when a report file is attached and
		// PostBPExamPanel.startDate is non-empty. A null startDate throws here, outside the try
		// block.
		if (!filenamepath.isEmpty() && !PostBPExamPanel.startDate.isEmpty()) {
			descriptionText += ", Start date: " + PostBPExamPanel.startDate;
		}
		if (filingRetrospectively) descriptionText += ", Data filed on " + sdfDate.format(today.getTime());
		// For notes comment being added to the uploaded result if present
		if (PreferencesManager.isCommentBoxVisible() && !comment.isEmpty()) {
			descriptionText += ", " + comment;
		}
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("UpdatePatientRecord"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			// Keep record open - this prevents SystmOne from closing the patient record opened!
			Element leaveRecordElement = doc.createElement("LeaveRecordOpen");
			leaveRecordElement.appendChild(doc.createTextNode(""));
			functionParametersElement.appendChild(leaveRecordElement);

			Element identityElement = doc.createElement("Identity");
			functionParametersElement.appendChild(identityElement);
			Element idElement;
			if (usingNhsNumber) {
				idElement = doc.createElement("NHSNumber");
			} else {
				idElement = doc.createElement("PseudoNumber");
			}
			idElement.appendChild(doc.createTextNode(patientIdentifier));
			identityElement.appendChild(idElement);
			
			// Prepare Clinical node - fill according to clinical records to file
			Element clinicalNode = doc.createElement("Clinical");
			functionParametersElement.appendChild(clinicalNode);
			Element eventElement = doc.createElement("Event");
			clinicalNode.appendChild(eventElement);
			
			// Add result to file
			if (!filenamepath.isEmpty()) {
				Element attachmentElement = doc.createElement("Attachment");
				Element filenameElement = doc.createElement("DocumentPath");
				filenameElement.appendChild(doc.createTextNode(filenamepath));
				attachmentElement.appendChild(filenameElement);
				
				Element notes2Element = doc.createElement("Comments");
				notes2Element.appendChild(doc.createTextNode(descriptionText));
				attachmentElement.appendChild(notes2Element);
				
				eventElement.appendChild(attachmentElement);
			}
			

			
			if (PostBPExamPanel.clinicalCodesToFile != null) {
				for (ClinicalCode clinicalCode : PostBPExamPanel.clinicalCodesToFile) {
					if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) continue;
					
				    String readcodeVal = fillWithDots(clinicalCode.ctv3Code);
				    String readcodeReading = null;
				    if (clinicalCode.reading != null) {
				    	readcodeReading = clinicalCode.reading;
				    }
				    
				    Element tempReadcodeElement = doc.createElement("ClinicalCode");
				    Element temprcCodeElement = doc.createElement("Code");
				    tempReadcodeElement.appendChild(temprcCodeElement);
				    temprcCodeElement.setAttribute("Scheme", "CTV3");
				    temprcCodeElement.setAttribute("Code", readcodeVal);
				    temprcCodeElement.appendChild(doc.createTextNode(""));
				    
				    // If the code has a filingDescription, convert that to free text
				    if (clinicalCode.filingDescription != null){
					    Element tempFreeTxt = doc.createElement("FreeText");
					    tempFreeTxt.appendChild(doc.createTextNode(clinicalCode.filingDescription));
					    tempReadcodeElement.appendChild(tempFreeTxt);
				    } else if (readcodeReading != null)  {
				    	// Divide by 100 if reading is in centimetres (SystmOne defines heights as metres)
					    if (clinicalCode.unit.equals("cm")) {
					    	double tempReading = Double.parseDouble(readcodeReading) / 100.0;
					    	Locale locale = new Locale("en", "UK");
					    	String pattern = "#.###";
					    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
					    	df.applyPattern(pattern);
					    	readcodeReading = df.format(tempReading);
					    } else if (clinicalCode.unit.equals("kg")) {
					    	double tempReading = Double.parseDouble(readcodeReading);
					    	Locale locale = new Locale("en", "UK");
					    	String pattern = "#.###";
					    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
					    	df.applyPattern(pattern);
					    	readcodeReading = df.format(tempReading);
					    }
					    
					    Element tempValue = doc.createElement("Value");
					    tempValue.appendChild(doc.createTextNode(readcodeReading));
					    tempReadcodeElement.appendChild(tempValue);
				    }

				    eventElement.appendChild(tempReadcodeElement);
				}
			}
			
			if (filingRetrospectively) eventElement.setAttribute("DateTime", sdfTppDate.format(consultationDate.getTime()) + "T00:00:00");
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Generate XML to be sent to the SystmOne client to request changes to be made to a patient's record, from recent
	 * ECG readings being filed.  The client also requests the temporary identifier for the patient record to be
	 * updated.  This is a copy of the function above but with minor changes to cater to ECG Export.
	 * @param patientIdentifier The NHS number or internal patient ID to find the particular SystmOne patient
	 * @param usingNhsNumber Whether we are providing an NHS number (true) or an internal patient ID (false)
	 * @return An XML string representing all the data to be sent to the Client to update a patient's record with new
	 * clinical codes and readings
	 */
	public static String generatePatientUpdateXmlForECG(String filenamepath, String patientIdentifier, String comment, boolean usingNhsNumber) {
		// Defaults to filing into the current patient with today's date, so filingRetrospectively
		// is always false for this overload.
		return generatePatientUpdateXmlForECG(filenamepath, patientIdentifier, comment, usingNhsNumber, true, Calendar.getInstance());
	}
	
	/**
	 * Generate XML to be sent to the SystmOne client to request changes to be made to a patient's record, from recent
	 * ECG readings being filed.  The client also requests the temporary identifier for the patient record to be
	 * updated.  This is a copy of the function above but with minor changes to cater to ECG Export.
	 * @param patientIdentifier The NHS number or internal patient ID to find the particular SystmOne patient
	 * @param usingNhsNumber Whether we are providing an NHS number (true) or an internal patient ID (false)
	 * @param currentPatient Whether we are filing directly into the current SystmOne patient record
	 * @return An XML string representing all the data to be sent to the Client to update a patient's record with new
	 * clinical codes and readings
	 */
	public static String generatePatientUpdateXmlForECG(String filenamepath, String patientIdentifier, String comment, boolean usingNhsNumber, boolean currentPatient, Calendar consultationDate) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		SimpleDateFormat sdfTppDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
		Calendar today = Calendar.getInstance();
		boolean filingRetrospectively = !sdfDate.format(today.getTime()).equals(consultationDateFormatted);
		
		String xml = "";
		String descriptionText = "ECG Test. PDF Report";
		if (filingRetrospectively) descriptionText += ". Data filed on " + sdfDate.format(today.getTime());
		if (PreferencesManager.isCommentBoxVisible() && !comment.isEmpty()) {
			descriptionText += ". " + comment;
		}
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("ClientIntegrationRequest");
			doc.appendChild(rootElement);
			
			Element apiKeyElement = doc.createElement("APIKey");
			rootElement.appendChild(apiKeyElement);
			apiKeyElement.appendChild(doc.createTextNode(SystmOneApiNew.getApiKey()));
			
			Element deviceIdElement = doc.createElement("DeviceID");
			rootElement.appendChild(deviceIdElement);
			deviceIdElement.appendChild(doc.createTextNode(NumedIntegrationTool.TPPAPI_NEW.getDeviceID()));
			
			Element deviceVersionElement = doc.createElement("DeviceVersion");
			rootElement.appendChild(deviceVersionElement);
			deviceVersionElement.appendChild(doc.createTextNode(""));
			
			Element requestUidElement = doc.createElement("RequestUID");
			rootElement.appendChild(requestUidElement);
			requestUidElement.appendChild(doc.createTextNode(String.valueOf(java.util.UUID.randomUUID())));
			
			Element functionElement = doc.createElement("Function");
			rootElement.appendChild(functionElement);
			functionElement.appendChild(doc.createTextNode("UpdatePatientRecord"));
			
			Element functionVersionElement = doc.createElement("FunctionVersion");
			rootElement.appendChild(functionVersionElement);
			functionVersionElement.appendChild(doc.createTextNode("1.0"));
			
			Element functionParametersElement = doc.createElement("FunctionParameters");
			rootElement.appendChild(functionParametersElement);
			
			// LeaveRecordOpen is only sent for the current patient. The Identity element is sent
			// in both cases.
			if (currentPatient) {
				// Keep record open - this prevents SystmOne from closing the patient record opened!
				Element leaveRecordElement = doc.createElement("LeaveRecordOpen");
				leaveRecordElement.appendChild(doc.createTextNode(""));
				functionParametersElement.appendChild(leaveRecordElement);
			}
			
			Element identityElement = doc.createElement("Identity");
			functionParametersElement.appendChild(identityElement);
			Element idElement;
			if (usingNhsNumber) {
				idElement = doc.createElement("NHSNumber");
			} else {
				idElement = doc.createElement("PseudoNumber");
			}
			idElement.appendChild(doc.createTextNode(patientIdentifier));
			identityElement.appendChild(idElement);
			
			// Prepare Clinical node - fill according to clinical records to file
			Element clinicalNode = doc.createElement("Clinical");
			functionParametersElement.appendChild(clinicalNode);
			Element eventElement = doc.createElement("Event");
			clinicalNode.appendChild(eventElement);
			
			// Add result to file
			if (!filenamepath.isEmpty()) {
				Element attachmentElement = doc.createElement("Attachment");
				Element filenameElement = doc.createElement("DocumentPath");
				filenameElement.appendChild(doc.createTextNode(filenamepath));
				attachmentElement.appendChild(filenameElement);
				
				Element notes2Element = doc.createElement("Comments");
				notes2Element.appendChild(doc.createTextNode(descriptionText));
				attachmentElement.appendChild(notes2Element);
				
				eventElement.appendChild(attachmentElement);
			}

			// Product 3 files only the fixed code list from ClinicalCodesManager and sends no
			// readings or values. PostECGExamPanel's codes are ignored in this branch.
			if (NumedIntegrationTool.selectedProductID == Products.PR_MAC_PDF){
				ArrayList<ClinicalCode> clinicalCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_MAC_PDF);
				for (ClinicalCode clinicalCode:clinicalCodes){
					String readcodeVal = fillWithDots(clinicalCode.ctv3Code);
					Element tempReadcodeElement = doc.createElement("ClinicalCode");
				    Element temprcCodeElement = doc.createElement("Code");
				    tempReadcodeElement.appendChild(temprcCodeElement);
				    temprcCodeElement.setAttribute("Scheme", "CTV3");
				    temprcCodeElement.setAttribute("Code", readcodeVal);
				    temprcCodeElement.appendChild(doc.createTextNode(""));
					eventElement.appendChild(tempReadcodeElement);
				}
			} else {
			
				if (PostECGExamPanel.clinicalCodesToFile != null) {
					for (ClinicalCode clinicalCode : PostECGExamPanel.clinicalCodesToFile) {
						if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) continue;
						String readcodeVal = fillWithDots(clinicalCode.ctv3Code);
						String readcodeReading = null;
						if (clinicalCode.reading != null) {
							readcodeReading = clinicalCode.reading;
						}
						
						Element tempReadcodeElement = doc.createElement("ClinicalCode");
						Element temprcCodeElement = doc.createElement("Code");
						tempReadcodeElement.appendChild(temprcCodeElement);
						temprcCodeElement.setAttribute("Scheme", "CTV3");
						temprcCodeElement.setAttribute("Code", readcodeVal);
						temprcCodeElement.appendChild(doc.createTextNode(""));
						
						// Unlike the Spiro branch, a code with no unit or no reading is still
						// filed, just without a Value element.
						if (readcodeReading != null && clinicalCode.unit!=null) {
					    	// Divide by 100 if reading is in centimetres (SystmOne defines heights as metres)
						    if (clinicalCode.unit.equals("cm")) {
						    	double tempReading = Double.parseDouble(readcodeReading) / 100.0;
						    	Locale locale = new Locale("en", "UK");
						    	String pattern = "#.###";
						    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
						    	df.applyPattern(pattern);
						    	readcodeReading = df.format(tempReading);
						    } else if (clinicalCode.unit.equals("kg")) {
						    	double tempReading = Double.parseDouble(readcodeReading);
						    	Locale locale = new Locale("en", "UK");
						    	String pattern = "#.###";
						    	DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
						    	df.applyPattern(pattern);
						    	readcodeReading = df.format(tempReading);
						    }
						    
						    Element tempValue = doc.createElement("Value");
						    tempValue.appendChild(doc.createTextNode(readcodeReading));
						    tempReadcodeElement.appendChild(tempValue);
					    }
						eventElement.appendChild(tempReadcodeElement);
					}
				}
			}
			
			if (filingRetrospectively) eventElement.setAttribute("DateTime", sdfTppDate.format(consultationDate.getTime()) + "T00:00:00");
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			xml = writer.getBuffer().toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * When the client returns XML, the client will determine if the submission was successful or not.  If it was not
	 * successful, it will return a message to be displayed with an error tag.  If it was successful, it will not return
	 * any error tag, in which case we return true
	 * @param xml The XML string response from the Client regarding whether the updating was successful or not
	 * @return True: If the XML does not have a ErrorMessage tag filled.  False: If the ErrorMessage is filled, or it could
	 * not be parsed
	 */
	public static boolean getPatientUploadResponse(String xml) {
		NumedIntegrationTool.globalError = "";
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource(new StringReader(xml));
		    org.w3c.dom.Document doc = db.parse(is);
		    doc.getDocumentElement().normalize();
		    NodeList errors = doc.getElementsByTagName("ErrorMessage");
			// With no ErrorMessage at all the upload counts as successful. An empty ErrorMessage
			// is a failure with globalError left empty.
			if (errors.getLength() == 0) {
		        return true;
			}
			String errorText = errors.item(0).getTextContent();
			if (!errorText.isEmpty()) NumedIntegrationTool.globalError = "Filing results failed, clinical system returned error: " + errorText;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only when parsing fails. The failure is reported as false and globalError is
		// left empty.
		return false;
	}

}
