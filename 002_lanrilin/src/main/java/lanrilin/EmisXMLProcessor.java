package lanrilin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import lanrilin.xml.Patient;
import lanrilin.xml.PatientComparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses clinical-system XML strings into maps and Patient objects with DOM. Every method catches
 * all exceptions, prints them and returns whatever was collected so far, so callers get partial or
 * empty results rather than an exception.
 */
public class EmisXMLProcessor {
	/**
	 * A method that obtains the patient height and/or weight from the Clinical system.
	 * @param xml A String with the patient medical information (weight and/or height included)
	 * @return A HashMap containing the patient height and weight together with their date of registration
	 */
	public HashMap<String, Object[]> getPatientHeightWeightFromXml(String xml) {
		// Create a HashMap to store patient's height and weight
		HashMap<String, Object[]> values = new HashMap<String, Object[]>();
		
		// Namespace-aware factory used to obtain DOM document builders to parse XML documents
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Read XML data into a document object
			InputSource is = new InputSource( new StringReader(xml) );
			// Null input fails inside the try, so the caller gets an empty map.
			Document doc = db.parse(is);
			
			// XML document is divided in Events, therefore let's get all the events
			NodeList events = doc.getElementsByTagName("Event");
						
			// Iterate through all events
			for (int i=0; i < events.getLength(); i++) {
				Node eventNode = events.item(i);
				
				if (eventNode instanceof Element) {
					// Obtain the code from the event
					Element eventElement = (Element) eventNode;
					NodeList codeList = eventElement.getElementsByTagName("Code");					
					// Obtain the value of the code
					
					if (codeList.getLength() > 0) {
						Node codeNode = codeList.item(0);
						
						if (codeNode instanceof Element) {
							Element codeElement = (Element) codeNode;
							// Only the first Value under the first Code is checked; other codes in
							// the same event are ignored.
							Node valueNode = codeElement.getElementsByTagName("Value").item(0);
							
							// The event code value tells whether the weight or height is present in this event
							if (valueNode != null) {
								// 0 means neither code matched; 1 marks height and 2 marks weight,
								// and later steps depend on these values.
								int heightOrWeight = 0;
								
								 // Check event code
								if (valueNode.getTextContent().equals("22A..")) { // Weight
									heightOrWeight = 2;
								} 
								else if (valueNode.getTextContent().equals("229..")) { // Height
									heightOrWeight = 1;									
								}
								
								// Only events holding a height or a weight
								if (heightOrWeight > 0) {
									// Obtain the event value 
									NodeList nValueList = eventElement.getElementsByTagName("NumericValue");
									
									if (nValueList.getLength() > 0) {									
										Node nValueNode = nValueList.item(0);																		
										// Assumes a Value element under NumericValue and an
										// OriginalAuthor/SystemDate under the event; if either is
										// missing, the resulting exception ends the whole loop and
										// later events are not read.
										String value = ((Element)nValueNode).getElementsByTagName("Value").item(0).getTextContent();
										value = value.trim();
										
										// Obtain date
										Element authorElement = (Element) eventElement.getElementsByTagName("OriginalAuthor").item(0);
										String date = authorElement.getElementsByTagName("SystemDate").item(0).getTextContent();
										date = date.trim();
										
										// Create object with data obtained above
										Object tempObj[] = {value,date};
										
										// Check if it's weight or height
										if (heightOrWeight == 1) {
											// A later event with the same code overwrites an
											// earlier one, so the map keeps the last height and
											// the last weight in document order, not necessarily
											// the most recent by date.
											values.put("height", tempObj);										
										} 
										else if (heightOrWeight == 2) {
											values.put("weight", tempObj);
										}
									}
								}		
							}
						}
					}
				}					
			}			
		}
		catch (Exception e) {
			e.printStackTrace();		
		}
		
		return values;
	}
	
	/**
	 * This method processes XML with patient demographics
	 * @param xml A String with the patient demographics
	 * @return A Patient object
	 */
	public Patient xml2PatientDemographics (String xml) {
		// Create a patient object
		Patient patient = new Patient();
		
		// Namespace-aware factory used to obtain DOM document builders to parse XML documents
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Read XML data into a document object
			InputSource is = new InputSource( new StringReader (xml));
			Document doc = db.parse(is);
			
			// Obtain main node from document object
			Node mainNode = doc.getElementsByTagName("Registration").item(0);
			
			// Process the XML information and store it in the Patient object
			NodeList childs = mainNode.getChildNodes();
						
			// Only direct children of the first Registration element are read; a missing
			// Registration makes mainNode null, and the resulting exception returns a Patient with
			// no fields set.
			for (int i = 0; i < childs.getLength(); i++) {
				String tag = childs.item(i).getNodeName();					
				
				// Skips whitespace text nodes between elements; comments or other node types reach
				// the switch and match no case.
				if (tag.equals("#text")) {
					continue;
				}
				
				switch (tag) {
					
				case "DBID":					
					// A DBID that is not an integer throws and ends the loop, so any fields after
					// it in the document stay unset.
					patient.setId(Integer.parseInt(childs.item(i).getTextContent()));					
					break;
				case "DateOfBirth":
					patient.setDOB(childs.item(i).getTextContent());					
					break;
				case "Sex":
					patient.setGender(childs.item(i).getTextContent());
					break;
				case "FamilyName":
					patient.setSurname(childs.item(i).getTextContent());
					break;
				case "FirstNames":
					patient.setFirstName(childs.item(i).getTextContent());
					break;
				case "Title":
					patient.setTitle(childs.item(i).getTextContent());
					break;
				case "NhsNumber":
					patient.setNhsNumber(childs.item(i).getTextContent());
					break;
				case "CHINumber":
					patient.setCHINumber(childs.item(i).getTextContent());
					break;
				}			
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return patient;
	}
	
	/**
	 * This method processes XML with a list of patients and returns an ArrayList of Patient objects
	 * @param xml A String with a list of patients
	 * @return a Patient ArrayList object containing patients data
	 */
	public ArrayList<Patient> xml2PatientsList(String xml) {
		// Create an array list to store patients detailed information
		ArrayList<Patient> patientsList = new ArrayList<Patient>();
		
		// Namespace-aware factory used to obtain DOM document builders to parse XML documents
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		NodeList childs;
		
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Read XML data into a document object
			InputSource is = new InputSource( new StringReader (xml));
			Document doc = db.parse(is);
			
			// Obtain main node from document object
			Node mainNode = doc.getElementsByTagName("PatientList").item(0);
			
			// Only the first PatientList element is used, and only its direct Patient children
			// become entries.
			childs = mainNode.getChildNodes();
			
			// Loop through all the patients
			for (int i = 0; i < childs.getLength(); i++) {
				String tag = childs.item(i).getNodeName();

				if (tag.equals("#text")) {
					continue;
				}
				
				if (tag.equals("Patient")) {
					// Create a patient object
					Patient patient = new Patient();
					
					// Process the XML information and store it in the patient object
					NodeList parameters = childs.item(i).getChildNodes();
					
					for (int x = 0; x < parameters.getLength(); x++) {					
						String parameterTag = parameters.item(x).getNodeName();
						
						if (parameterTag.equals("#text")) {
							continue;
						}
						
						switch (parameterTag) {
								
							case "DBID":					
								// A non-numeric DBID aborts the whole list: patients already added
								// are kept and all later ones are lost.
								patient.setId(Integer.parseInt(parameters.item(x).getTextContent()));					
								break;
							case "DateOfBirth":
								patient.setDOB(parameters.item(x).getTextContent());					
								break;
							case "Sex":
								patient.setGender(parameters.item(x).getTextContent());
								break;
							case "FamilyName":
								patient.setSurname(parameters.item(x).getTextContent());
								break;
							case "FirstNames":
								patient.setFirstName(parameters.item(x).getTextContent());
								break;
							case "Title":
								patient.setTitle(parameters.item(x).getTextContent());
								break;
							case "NhsNumber":
								patient.setNhsNumber(parameters.item(x).getTextContent());
								break;
							case "CHINumber":
								patient.setCHINumber(parameters.item(x).getTextContent());
								break;
								}
						}

					patientsList.add(patient);
					}				
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sort the patient list
		if (patientsList.size() > 0) {						
			Collections.sort(patientsList, new PatientComparator());
			}
		
		return patientsList;
	}
	
	/**
	 * This method processes the xml containing current user information and returns a map with all the data obtained
	 * @param xml A String with the user information
	 * @return A hash map containing current user data
	 */
	public Map<String, String> getUserData (String xml) {
		// Create a map to store current user data
		Map<String, String> userData = new HashMap<String, String>();
		
		// Die if the xml parameter is not correct
		if (xml == null || xml.equals("null")) {
			System.out.println("Can't retrieve current user XML");
			// Execution continues past this call if Utils.exit returns; a null xml would then fail
			// during parsing and give an empty map.
			Utils.exit();
		}
		
		// Factory used to obtain DOM document builders to parse XML documents
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();				
		
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Get a DOM document builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Read XML data into a document object
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = db.parse(is);

			// Obtain main node from document object
			Node mainNode = doc.getElementsByTagName("Person").item(0);
			NodeList childs = mainNode.getChildNodes();
			
			// Loop through the XML to get the user data and store it in a map
			for (int i = 0; i < childs.getLength(); i++) {				
				String tag = childs.item(i).getNodeName();	
				
				if (tag.equals("#text")) {
					continue;
				}
												
				// Handle each parameter in a different way
				switch (tag) {
				
				// Obtain the user id
				case "RefID":
					userData.put("userID", childs.item(i).getTextContent());
					break;
					
				// Obtain the user guid
				case "GUID":
					userData.put("userGUID", childs.item(i).getTextContent());
					break;
					
				// Obtain the user title
				case "Title":					
					userData.put("title", childs.item(i).getTextContent());
					break;
					
				// Obtain the user first name
				case "FirstNames":				
					userData.put("firstname", childs.item(i).getTextContent());
					break;
					
				// Obtain the user last name
				case "LastName":
					userData.put("lastname", childs.item(i).getTextContent());
					break;
					
				// Obtain the user organisation ID, this is used to identify the organisation location type
				case "Role":
					NodeList roleChildren = childs.item(i).getChildNodes();
					
					for (int y=0; y < roleChildren.getLength(); y++) {
						String childrenTag = roleChildren.item(y).getNodeName();
						
						if (childrenTag.equals("#text")) {
							continue;
						}
						
						// Get role location
						if (childrenTag.equals("Location")) {
							NodeList locationChildren = roleChildren.item(y).getChildNodes();
							
							// Get each role location children
							for (int v=0; v < locationChildren.getLength(); v++) {
								String locationChildrenTag = locationChildren.item(v).getNodeName();
								
								if (locationChildrenTag.equals("#text")) {
									continue;
								}
								
								// Get location RefID in order to obtain the correspondent organisation
								if (locationChildrenTag.equals("RefID")) {
									userData.put("organisationID", locationChildren.item(v).getTextContent());
								}
							}
						}
					}
					
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return userData;
	}
	
	/**
	 * This method processes the xml containing organisation details and returns a map with the data obtained
	 * @param xml A String with organisation details
	 * @param userData A Map with user data
	 * @return A map with organisation data
	 */
	public Map<String, String> getOrganisationData (String xml, Map<String, String> userData) {
		// Create a map to store the organisation data
		Map<String, String> organisationData = new HashMap<String, String>();
		
		// Factory used to obtain DOM document builders to parse XML documents
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keys written are organisationGUID, organisationName and, when a location type matches,
		// locationDescription and locationID.
		NodeList childs;
		
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Get a DOM document builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Read XML data into a document object
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = db.parse(is);
			
			// We'll use this variable to get all the organisation data
			Element mainElement = (Element) doc.getElementsByTagName("Organisation").item(0);

			// Get organisation id
			childs = mainElement.getElementsByTagName("RefID");
			String orgid = childs.item(0).getTextContent();

			// Get location id from user data map
			String locid = userData.get("organisationID");
			
			// Variable to store organisation location type
			String locationTypeID = "";
			
			// Get the location type id if the organisation id and location id are the same
			if (orgid.equals(locid)) {
				childs = mainElement.getElementsByTagName("LocationTypeID");				
											
				// How LocationTypeID is laid out depends on the active clinical system: case 1
				// looks for a RefID child, any other value takes the text of the first child.
				switch (NumedIntegrationTool.activeClinicalSystem) {
					case 1:
						NodeList children = childs.item(0).getChildNodes();
						
						// Take the RefID child of the location type
						for (int x=0; x < children.getLength(); x++) {
							Node tempNode = children.item(x);
							
							if (tempNode.getNodeName().equals("RefID")) {
								locationTypeID = tempNode.getTextContent();
								break;
							}
						}
						
						break;
					
					// Other clinical systems take the first child's text
					default:
						// getFirstChild may be a whitespace text node, which would give whitespace
						// instead of the ID.
						locationTypeID = childs.item(0).getFirstChild().getTextContent();
				}
			}
							
			// Obtain Organisation GUID
			childs = mainElement.getElementsByTagName("GUID");
			organisationData.put("organisationGUID", childs.item(0).getTextContent());
					
			// Obtain Organisation Name
			childs = mainElement.getElementsByTagName("LocationName");
			organisationData.put("organisationName", childs.item(0).getTextContent());
						
			// Obtain main LocationTypeList node to get location type description
			Node mainNode = doc.getElementsByTagName("LocationTypeList").item(0);		
			childs = mainNode.getChildNodes();
				
			// Loop through LocationTypeList children
			for (int i = 0; i < childs.getLength(); i++) {
				String tag = childs.item(i).getNodeName();	
					
				if (tag.equals("#text")) {
					continue;
				}	
					
				// Process organisation location type information
				Element locationInfo = (Element) childs.item(i);
					
				// Get current node organisation type ID
				String currlocid = locationInfo.getElementsByTagName("RefID").item(0).getTextContent();
									
				// Match location id with correspondent organisation
				if (currlocid.equals(locationTypeID)) {
					// Get Organisation Location Type description
					organisationData.put("locationDescription", locationInfo.getElementsByTagName("Description").item(0).getTextContent());
					
					// Get Organisation Location Type ID
					organisationData.put("locationID", currlocid);
					
					// Stop searching data
					break;
					}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return organisationData;
	}

}
