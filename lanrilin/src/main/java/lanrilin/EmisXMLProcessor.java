package lanrilin;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import lanrilin.forms.PostBPExamPanel;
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
					case Products.CS_EMIS_WEB:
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


    /**
     * Builds the EMIS medical record XML for a filed consultation.
     */

    /**
     * Builds one MedicalRecord XML string for the patient, with a single consultation. The
     * consultation holds an attachment element that points at PDFfilename, then one element per
     * kept clinical code of the selected product. The layout depends on
     * NumedIntegrationTool.activeClinicalSystem: 1, 2, or any other value. Returns the XML with a
     * declaration added in front, or null if building or serialising throws.
     */
    public String getFileRecordXML(String patientId, Map<String, String> userOrganisationData, String PDFfilename, String comment, Calendar consultationDate) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");//dd/MM/yyyy
        // consultationDate must not be null. Its formatted day is reused as the AssignedDate of
        // the consultation, the attachment and every event.
        String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
        
        Calendar today = Calendar.getInstance();
        // Only the calendar day is compared, through the dd/MM/yyyy strings, so the time of day
        // never makes a filing retrospective. A consultation at 23:59 filed at 00:01 the next day
        // counts as retrospective. One filed at 08:00 and sent at 17:00 the same day does not.
        boolean filingRetrospectively = sdfDate.format(today.getTime()).equals(consultationDateFormatted) ? false : true;
        
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // This timestamp is written only as the attachment SystemDate in the activeClinicalSystem
        // == 1 layout. The other layouts do not use it.
        String systemDateTimeFormatted = sdfDateTime.format(today.getTime());
        
        // Every key is read even when the chosen layout ignores it. Layout 1 uses userID, userGUID
        // and locationDescription. The other layouts also use organisationID and locationID.
        // Layout 2 adds organisationGUID, organisationName and the three name fields.
        String uid = userOrganisationData.get("userID");
        String uguid = userOrganisationData.get("userGUID");
        String organisationid = userOrganisationData.get("organisationID");
        String organisationguid = userOrganisationData.get("organisationGUID");
        String locationid = userOrganisationData.get("locationID");
        String locdescription = userOrganisationData.get("locationDescription");
        String userTitle = userOrganisationData.get("title");
        String userFirstname = userOrganisationData.get("firstname");
        String userLastname = userOrganisationData.get("lastname");
        String locationName = userOrganisationData.get("organisationName");
        
        String titleContent = "12 Lead ECG";
        String descriptionText = "ECG Test filed by I3 Software";
        // The user comment replaces the default text only when the comment box is shown and the
        // comment is not empty. With the box visible, comment must not be null, or equals throws
        // before the try block.
        if(PreferencesManager.isCommentBoxVisible() && !comment.equals(""))
            descriptionText = "ECG Test. "+comment;
        
        if (filingRetrospectively) {
            // Appended after the comment or the default text. For example, a comment "rate normal"
            // filed on a later day gives "ECG Test. rate normal. Data filed on 05/03/2024".
            descriptionText += ". Data filed on " + sdfDate.format(today.getTime());
        }
        
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            
            // Attributes are set by name on a plain DOM element, so the xmlns and xmlns:* values
            // end up as ordinary attributes in the serialised text.
            Element rootElement = doc.createElement("MedicalRecord");//Create root element
            doc.appendChild(rootElement);
            
            rootElement.setAttribute("xmlns", "http://www.e-mis.com/emisopen/MedicalRecord");
            rootElement.setAttribute("PatientID", patientId);
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
            
            Element consultationList = doc.createElement("ConsultationList");//Create first child
            rootElement.appendChild(consultationList);
            
            Element consultation = doc.createElement("Consultation");//Create second child
            consultationList.appendChild(consultation);            
            
            Element guid = doc.createElement("GUID");//Create consultation guid
                // The consultation GUID is the random UUID upper-cased and wrapped in braces, for
                // example "{0F8FAD5B-D9CB-469F-A165-70867728950E}".
                guid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
            consultation.appendChild(guid);
            
            Element assignedDate = doc.createElement("AssignedDate");//Create assigned date
                assignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
            consultation.appendChild(assignedDate);
            
            // Layout 1. The user and the original author carry the user GUID directly. The
            // location type is referenced as RefID 2, and no LocationID element is written.
            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB) {
                Element userid = doc.createElement("UserID");//Create user id
                    Element refid = doc.createElement("RefID");
                        refid.appendChild(doc.createTextNode("1"));
                    userid.appendChild(refid);
                    Element guid_ = doc.createElement("GUID");
                        guid_.appendChild(doc.createTextNode(uguid));
                    userid.appendChild(guid_);
                consultation.appendChild(userid);

                // This RefID 2 must match the LocationType RefID written into LocationTypeList at
                // the end of this branch.
                Element locationtypeid = doc.createElement("LocationTypeID");//Create LocationTypeID
                    Element refid_loc = doc.createElement("RefID");
                        refid_loc.appendChild(doc.createTextNode("2"));
                    locationtypeid.appendChild(refid_loc);
                consultation.appendChild(locationtypeid);

                Element originalauthor = doc.createElement("OriginalAuthor");//Create originalauthor
                    Element originaluser = doc.createElement("User");
                        Element originaluserRefId = doc.createElement("RefID");
                            originaluserRefId.appendChild(doc.createTextNode("1"));
                        originaluser.appendChild(originaluserRefId);
                        Element originaluserGUId = doc.createElement("GUID");
                            originaluserGUId.appendChild(doc.createTextNode(uguid));
                        originaluser.appendChild(originaluserGUId);
                    originalauthor.appendChild(originaluser);
                consultation.appendChild(originalauthor);   

    //***********************************Begin Elements Here**************//

                Element elementlist = doc.createElement("ElementList");//Create elementlist
                    Element consultationelement = doc.createElement("ConsultationElement");//Create ConsultationElement
                        Element consultationElemguid = doc.createElement("GUID");
                            // In this layout the element GUID is the plain lower-case UUID without
                            // braces, unlike the consultation GUID above.
                            consultationElemguid.appendChild(doc.createTextNode(String.valueOf(UUID.randomUUID())));
                        Element displayOrder = doc.createElement("DisplayOrder");
                            displayOrder.appendChild(doc.createTextNode("1"));
                        // The attachment element sits in problem section 0, while the code
                        // elements below use section 1.
                        Element problemSection = doc.createElement("ProblemSection");
                            problemSection.appendChild(doc.createTextNode("0"));
                        Element Header = doc.createElement("Header");
                            Element value = doc.createElement("Value");
                                value.appendChild(doc.createTextNode("1"));
                            Element term = doc.createElement("Term");
                                term.appendChild(doc.createTextNode("Additional"));
                            Element scheme = doc.createElement("Scheme");
                                scheme.appendChild(doc.createTextNode("0"));
                        // The order of the children is Value, Scheme, Term, not the order in which
                        // they were created.
                        Header.appendChild(value);
                        Header.appendChild(scheme);
                        Header.appendChild(term);  

    ////////////////Attachment///////////////////////

                        Element attachment = doc.createElement("Attachment");
                            Element guid2 = doc.createElement("GUID");
                                guid2.appendChild(doc.createTextNode(String.valueOf(UUID.randomUUID())));
                            Element assignedDate2 = doc.createElement("AssignedDate");
                                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                            Element authorid = doc.createElement("AuthorID");
                                Element attRefID2 = doc.createElement("RefID");
                                    // The attachment author is written with the user's database id
                                    // as RefID, while the other references in this layout use
                                    // RefID 1.
                                    attRefID2.appendChild(doc.createTextNode(uid));
                                authorid.appendChild(attRefID2);
                                Element attGuid2 = doc.createElement("GUID");
                                   attGuid2.appendChild(doc.createTextNode(uguid));
                                authorid.appendChild(attGuid2);

                            Element originalAuthor2 = doc.createElement("OriginalAuthor");
                                Element user3 = doc.createElement("User");
                                    Element userRefID2 = doc.createElement("RefID");
                                    userRefID2.appendChild(doc.createTextNode("1"));
                                    user3.appendChild(userRefID2);
                                    Element userGuid3 = doc.createElement("GUID");
                                    userGuid3.appendChild(doc.createTextNode(uguid));
                                    user3.appendChild(userGuid3);
                                originalAuthor2.appendChild(user3);
                                Element systemDate = doc.createElement("SystemDate");
                                systemDate.appendChild(doc.createTextNode(systemDateTimeFormatted));
                                originalAuthor2.appendChild(systemDate);

                            Element descriptiveText = doc.createElement("DescriptiveText");   
                                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                            Element title = doc.createElement("Title");
                                title.appendChild(doc.createTextNode(titleContent));
                            Element address = doc.createElement("Address");
                                address.appendChild(doc.createTextNode(PDFfilename));

                        // These appends fix the child order of Attachment in the output. Creating
                        // the elements does not place them.
                        attachment.appendChild(guid2);
                        attachment.appendChild(assignedDate2);
                        attachment.appendChild(authorid);
                        attachment.appendChild(originalAuthor2);
                        attachment.appendChild(descriptiveText);
                        attachment.appendChild(title);
                        attachment.appendChild(address);

                        // Display order 1 belongs to the attachment element, so the clinical code
                        // elements are numbered from 2.
                        int order = 2;

    /////END Attachment///////

                        consultationelement.appendChild(consultationElemguid);
                        consultationelement.appendChild(displayOrder);
                        consultationelement.appendChild(problemSection);
                        consultationelement.appendChild(Header);
                        consultationelement.appendChild(attachment); 

                    elementlist.appendChild(consultationelement);

                consultation.appendChild(elementlist);
                // Codes are fetched for the currently selected product. Their list order decides
                // DisplayOrder and which code gets the extra first-event fields.
                ArrayList<ClinicalCode> clinicalCodes = ClinicalCodesManager.getClinicalCodes(NumedIntegrationTool.selectedProductID);
                int eventRefId = 1;
                for (int y = 0; y < clinicalCodes.size(); ++y) {
                    ClinicalCode clinicalCode = clinicalCodes.get(y);
                    // Skips inactive codes. It also skips weight or height codes whose reading is
                    // exactly the string "0.0", which means readings such as "0" or "0.00" are
                    // still filed. A skipped code uses up no display order number.
                    if (!clinicalCode.active || (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0"))) {
                        continue;
                    }

                    String clinicalCodeValue = clinicalCode.read2Code;                    
                    // In the READ2 scheme, Code/Value gets a trailing dot and TermID/Value does
                    // not. A read2Code of "X1" gives "X1." and "X1".
                    String clinicalCodeValueAlt = clinicalCodeValue+".";                    
                    String clinicalCodeScheme = "READ2";
                    String clinicalCodeTerm = clinicalCode.term;
                    // The SNOMED choice applies only in layout 1. The other layouts always write
                    // READ2 values.
                    if (PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                        clinicalCodeScheme = "SNOMED";                 
                        
                        clinicalCodeValue = clinicalCode.snomedDescriptionID;
                        // With SNOMED, Code/Value and TermID/Value are both the description id,
                        // with no dot added.
                        clinicalCodeValueAlt = clinicalCodeValue;                        
                        clinicalCodeTerm = clinicalCode.snomedDescriptionText;
                        
                        // A code with no SNOMED mapping stops the whole filing. The user sees an
                        // error dialog and the application exits, so no partial record is
                        // returned.
                        if(clinicalCodeValue == null){
                            JOptionPane.showMessageDialog(null, "Error occurred while trying to file patient records! Cannot map at least one clinical code to SNOMED scheme.\nPlease contact Acme Medical Technical Support and quote this message.", "Filing Error", JOptionPane.ERROR_MESSAGE);
                            Utils.exit();
                        }
                    }
                    
                    Element consultationElement = doc.createElement("ConsultationElement");
                        Element A20CIdguid = doc.createElement("GUID");
                            // Element and event GUIDs for codes are lower-case inside braces,
                            // unlike the upper-case consultation GUID.
                            A20CIdguid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        Element a20cfilesstatus = doc.createElement("FileStatus");
                            a20cfilesstatus.appendChild(doc.createTextNode("0"));
                        Element a20cDisplayOrder = doc.createElement("DisplayOrder");
                            // order counts only the codes that were kept. For example, codes at
                            // list indices 0, 2 and 3 kept after skipping index 1 get display
                            // orders 2, 3 and 4.
                            a20cDisplayOrder.appendChild(doc.createTextNode(String.valueOf(order)));
                        Element a20cProblemSection = doc.createElement("ProblemSection");
                            a20cProblemSection.appendChild(doc.createTextNode("1"));
                        Element a20cHeader = doc.createElement("Header");
                            Element a20cvalue = doc.createElement("Value");
                                // Code elements use the header Value 3, term Examination, while
                                // the attachment header uses Value 1, term Additional.
                                a20cvalue.appendChild(doc.createTextNode("3"));
                            a20cHeader.appendChild(a20cvalue);
                            Element a20cscheme = doc.createElement("Scheme");
                                a20cscheme.appendChild(doc.createTextNode("0"));
                            a20cHeader.appendChild(a20cscheme);
                            Element a20cterm = doc.createElement("Term");
                                a20cterm.appendChild(doc.createTextNode("Examination"));
                            a20cHeader.appendChild(a20cterm);
                        Element a20cEvent = doc.createElement("Event");
                            Element a20ceventGuid = doc.createElement("GUID");
                                a20ceventGuid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                            Element a20AssignedDate = doc.createElement("AssignedDate");
                                a20AssignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
                            Element a20ceventAuthorId = doc.createElement("AuthorID");
                                // The event AuthorID carries only RefID 1 and no GUID, unlike the
                                // consultation UserID.
                                Element a20ceventOAuthorId= doc.createElement("RefID");
                                    a20ceventOAuthorId.appendChild(doc.createTextNode("1"));
                                a20ceventAuthorId.appendChild(a20ceventOAuthorId);
                            Element a20ceventOriginalAuthor = doc.createElement("OriginalAuthor");
                                Element a20ceventOriginalUser = doc.createElement("User");
                                    Element a20ceventOriginalAuthorRefId = doc.createElement("RefID");
                                        a20ceventOriginalAuthorRefId.appendChild(doc.createTextNode("1"));
                                    a20ceventOriginalUser.appendChild(a20ceventOriginalAuthorRefId);
                                a20ceventOriginalAuthor.appendChild(a20ceventOriginalUser);
                            Element a20ceventDisplayTerm = doc.createElement("DisplayTerm");
                                a20ceventDisplayTerm.appendChild(doc.createTextNode(clinicalCodeTerm));
                            Element a20ceventCode = doc.createElement("Code");
                                Element a20ceventCodeValue= doc.createElement("Value");
                                    a20ceventCodeValue.appendChild(doc.createTextNode(clinicalCodeValueAlt));
                                Element a20ceventCodeScheme= doc.createElement("Scheme");
                                    a20ceventCodeScheme.appendChild(doc.createTextNode(clinicalCodeScheme));
                                Element a20ceventCodeTerm= doc.createElement("Term");
                                    a20ceventCodeTerm.appendChild(doc.createTextNode(clinicalCodeTerm));
                                a20ceventCode.appendChild(a20ceventCodeValue);
                                a20ceventCode.appendChild(a20ceventCodeScheme);
                                a20ceventCode.appendChild(a20ceventCodeTerm);
                            Element a20ceventTermID = doc.createElement("TermID");
                                Element a20ceventTermIDValue= doc.createElement("Value");
                                    a20ceventTermIDValue.appendChild(doc.createTextNode(clinicalCodeValue));
                                Element a20ceventTermIDScheme= doc.createElement("Scheme");
                                    a20ceventTermIDScheme.appendChild(doc.createTextNode(clinicalCodeScheme));
                                Element a20ceventTermIDTerm= doc.createElement("Term");
                                    a20ceventTermIDTerm.appendChild(doc.createTextNode(clinicalCodeTerm));
                                a20ceventTermID.appendChild(a20ceventTermIDValue);
                                a20ceventTermID.appendChild(a20ceventTermIDScheme);
                                a20ceventTermID.appendChild(a20ceventTermIDTerm);
                            Element a20ceventGroupID = doc.createElement("GroupID");
                                // Every code event is written with GroupID 1.
                                a20ceventGroupID.appendChild(doc.createTextNode("1"));
                                
                        a20cEvent.appendChild(a20ceventGuid);
                        a20cEvent.appendChild(a20AssignedDate);
                        a20cEvent.appendChild(a20ceventAuthorId);
                        a20cEvent.appendChild(a20ceventOriginalAuthor);
                        a20cEvent.appendChild(a20ceventDisplayTerm);
                        a20cEvent.appendChild(a20ceventCode);
                        a20cEvent.appendChild(a20ceventTermID);
                        a20cEvent.appendChild(a20ceventGroupID);
                        
                        // The test uses the list index y, not the kept count. If the code at index
                        // 0 was skipped, no event receives Abnormal, GMS and EventType. In this
                        // layout these three come after GroupID.
                        if(NumedIntegrationTool.selectedProductID == Products.PR_MAC_PDF && y == 0){
                            Element a20ceventAbnormal = doc.createElement("Abnormal");
                                a20ceventAbnormal.appendChild(doc.createTextNode("0"));
                            Element a20ceventGms = doc.createElement("GMS");
                                a20ceventGms.appendChild(doc.createTextNode("0"));
                            Element a20ceventEvtType = doc.createElement("EventType");
                                a20ceventEvtType.appendChild(doc.createTextNode("1"));
                            
                            a20cEvent.appendChild(a20ceventAbnormal);
                            a20cEvent.appendChild(a20ceventGms);                            
                            a20cEvent.appendChild(a20ceventEvtType);
                        }

                        // These appends fix the child order of ConsultationElement: GUID,
                        // FileStatus, DisplayOrder, ProblemSection, Header, Event.
                        consultationElement.appendChild(A20CIdguid);
                        consultationElement.appendChild(a20cfilesstatus);
                        consultationElement.appendChild(a20cDisplayOrder);        
                        consultationElement.appendChild(a20cProblemSection);
                        consultationElement.appendChild(a20cHeader);    
                        consultationElement.appendChild(a20cEvent);

                    elementlist.appendChild(consultationElement);
                    
                    ++order;
                    ++eventRefId;
                }

                // Person RefID 1 is the target of every RefID 1 user reference written above.
                Element peopleList = doc.createElement("PeopleList");//Create peoplelist
                    Element pPerson = doc.createElement("Person");
                        Element pDbid = doc.createElement("DBID");
                            pDbid.appendChild(doc.createTextNode(uid));
                        pPerson.appendChild(pDbid);
                        Element pRefId = doc.createElement("RefID");
                            pRefId.appendChild(doc.createTextNode("1"));
                        pPerson.appendChild(pRefId);                    
                        Element userGuid2 = doc.createElement("GUID");
                            userGuid2.appendChild(doc.createTextNode(uguid));
                        pPerson.appendChild(userGuid2); 
                    peopleList.appendChild(pPerson);
                rootElement.appendChild(peopleList); 

                // LocationType RefID 2 matches the LocationTypeID written on the consultation in
                // this layout.
                Element location3 = doc.createElement("LocationTypeList");//Create location type
                    Element location3type = doc.createElement("LocationType");
                        Element l3RefID = doc.createElement("RefID");
                            l3RefID.appendChild(doc.createTextNode("2"));
                        location3type.appendChild(l3RefID);
                        Element description = doc.createElement("Description");
                           description.appendChild(doc.createTextNode(locdescription));
                        location3type.appendChild(description);
                    location3.appendChild(location3type);
                rootElement.appendChild(location3);       
            } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_PCS){
                Element userid = doc.createElement("UserID");//Create user id
                    Element refid = doc.createElement("RefID");
                        refid.appendChild(doc.createTextNode("1"));
                    userid.appendChild(refid);
                consultation.appendChild(userid);

                Element locationID = doc.createElement("LocationID");
                    Element locationrefid = doc.createElement("RefID");
                        locationrefid.appendChild(doc.createTextNode("2"));
                    locationID.appendChild(locationrefid);
                // RefID 2 must match the Location RefID in LocationList below.
                consultation.appendChild(locationID);

                Element locationtypeid = doc.createElement("LocationTypeID");
                    Element refid_loc = doc.createElement("RefID");
                        // RefID 3 must match the LocationType RefID in LocationTypeList and the
                        // LocationTypeID inside Location.
                        refid_loc.appendChild(doc.createTextNode("3"));
                    locationtypeid.appendChild(refid_loc);
                consultation.appendChild(locationtypeid);

                Element originalauthor = doc.createElement("OriginalAuthor");//Create originalauthor
                    Element originaluser = doc.createElement("User");
                        Element originaluserRefId = doc.createElement("RefID");
                            originaluserRefId.appendChild(doc.createTextNode("1"));
                        originaluser.appendChild(originaluserRefId); 
                    originalauthor.appendChild(originaluser);
                consultation.appendChild(originalauthor);   

    //***********************************Begin Elements Here**************//

                Element elementlist = doc.createElement("ElementList");//Create elementlist
                    Element consultationelement = doc.createElement("ConsultationElement");//Create ConsultationElement
                        // In this layout each consultation element also carries a RefID. The
                        // attachment element uses 1.
                        Element consultationElemrefId = doc.createElement("RefID");
                            consultationElemrefId.appendChild(doc.createTextNode("1"));
                        Element consultationElemguid = doc.createElement("GUID");
                            consultationElemguid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                        Element FileStatus = doc.createElement("FileStatus");
                            FileStatus.appendChild(doc.createTextNode("0"));
                        Element displayOrder = doc.createElement("DisplayOrder");
                            displayOrder.appendChild(doc.createTextNode("1"));
                        Element problemSection = doc.createElement("ProblemSection");
                            problemSection.appendChild(doc.createTextNode("1"));
                        Element Header = doc.createElement("Header");
                            Element value = doc.createElement("Value");
                                // This layout uses header Value 23 for the attachment element.
                                value.appendChild(doc.createTextNode("23"));
                            Element term = doc.createElement("Term");
                                term.appendChild(doc.createTextNode("Additional"));
                            Element scheme = doc.createElement("Scheme");
                                scheme.appendChild(doc.createTextNode("0"));
                        Header.appendChild(value);
                        Header.appendChild(scheme);
                        Header.appendChild(term);  

    ////////////////Attachment///////////////////////

                        Element attachment = doc.createElement("Attachment");
                            Element attRefId = doc.createElement("RefID");
                                attRefId.appendChild(doc.createTextNode("1"));
                            Element guid2 = doc.createElement("GUID");
                                // The attachment GUID is upper-case inside braces, the same as the
                                // consultation GUID.
                                guid2.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                            Element assignedDate2 = doc.createElement("AssignedDate");
                                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                            Element authorid = doc.createElement("AuthorID");
                                Element attauthorRefID2 = doc.createElement("RefID");
                                    attauthorRefID2.appendChild(doc.createTextNode("1"));
                                authorid.appendChild(attauthorRefID2);

                            Element originalAuthor2 = doc.createElement("OriginalAuthor");
                                Element user3 = doc.createElement("User");
                                    Element userRefID2 = doc.createElement("RefID");
                                        userRefID2.appendChild(doc.createTextNode("1"));
                                    user3.appendChild(userRefID2);
                                originalAuthor2.appendChild(user3); 

                            Element descriptiveText = doc.createElement("DescriptiveText");   
                                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                            // Unlike layout 1, the attachment has no Title and no SystemDate.
                            Element address = doc.createElement("Address");
                                address.appendChild(doc.createTextNode(PDFfilename));

                        // These appends fix the child order of Attachment: RefID, GUID,
                        // AssignedDate, AuthorID, OriginalAuthor, DescriptiveText, Address.
                        attachment.appendChild(attRefId);
                        attachment.appendChild(guid2);
                        attachment.appendChild(assignedDate2);
                        attachment.appendChild(authorid);
                        attachment.appendChild(originalAuthor2);
                        attachment.appendChild(descriptiveText);
                        attachment.appendChild(address);

    /////END Attachment///////

                        consultationelement.appendChild(consultationElemrefId);
                        consultationelement.appendChild(consultationElemguid);
                        consultationelement.appendChild(FileStatus);
                        consultationelement.appendChild(displayOrder);
                        consultationelement.appendChild(problemSection);
                        consultationelement.appendChild(Header);
                        consultationelement.appendChild(attachment); 

                    elementlist.appendChild(consultationelement);

                consultation.appendChild(elementlist);
                
                // The same skip rule as layout 1 applies. Codes are always written as READ2 here.
                ArrayList<ClinicalCode> clinicalCodes = ClinicalCodesManager.getClinicalCodes(NumedIntegrationTool.selectedProductID);
                int order = 2;
                int eventRefId = 1;
                for (int y = 0; y < clinicalCodes.size(); ++y) {
                    ClinicalCode clinicalCode = clinicalCodes.get(y);
                    // Inactive codes are skipped, as are kg or cm codes whose reading is exactly
                    // "0.0". Skipped codes do not advance order or eventRefId.
                    if (!clinicalCode.active || (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0"))) {
                        continue;
                    }

                    Element consultationElement = doc.createElement("ConsultationElement");//Create ConsultationElement
                        Element consultElemrefId = doc.createElement("RefID");
                            // Every code element in this layout is written with RefID 2.
                            consultElemrefId.appendChild(doc.createTextNode("2"));
                        Element a20cIdguid = doc.createElement("GUID");
                            a20cIdguid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        Element a20cfilesstatus = doc.createElement("FileStatus");
                            a20cfilesstatus.appendChild(doc.createTextNode("0"));
                        Element a20cDisplayOrder = doc.createElement("DisplayOrder");
                            a20cDisplayOrder.appendChild(doc.createTextNode(String.valueOf(order)));
                        Element a20cProblemSection = doc.createElement("ProblemSection");
                            a20cProblemSection.appendChild(doc.createTextNode("1"));
                        Element a20cHeader = doc.createElement("Header");
                            Element a20cvalue = doc.createElement("Value");
                                // In this layout the code elements reuse header 23 Additional
                                // rather than Examination.
                                a20cvalue.appendChild(doc.createTextNode("23"));
                            Element a20cscheme = doc.createElement("Scheme");
                                a20cscheme.appendChild(doc.createTextNode("0"));
                            Element a20cterm = doc.createElement("Term");
                                a20cterm.appendChild(doc.createTextNode("Additional"));                                                    
                        a20cHeader.appendChild(a20cvalue);
                        a20cHeader.appendChild(a20cscheme);
                        a20cHeader.appendChild(a20cterm);  
           ////////////////Events//////////////////////////
                        Element a20cEvent = doc.createElement("Event");
                        Element a20ceventRefId = doc.createElement("RefID");
                            // Event RefIDs count the kept codes from 1. For example, three kept
                            // codes get 1, 2 and 3 whatever their list indices.
                            a20ceventRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId)));
                        Element a20ceventGuid = doc.createElement("GUID");
                            a20ceventGuid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        Element a20AssignedDate = doc.createElement("AssignedDate");
                            a20AssignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
                        Element a20ceventAuthorId = doc.createElement("AuthorID");
                            Element a20ceventOAuthorId= doc.createElement("RefID");
                                a20ceventOAuthorId.appendChild(doc.createTextNode("1"));
                            a20ceventAuthorId.appendChild(a20ceventOAuthorId);
                        Element a20ceventOriginalAuthor = doc.createElement("OriginalAuthor");
                            Element a20ceventOriginalUser = doc.createElement("User");
                                Element a20ceventOriginalAuthorRefId = doc.createElement("RefID");
                                    a20ceventOriginalAuthorRefId.appendChild(doc.createTextNode("1"));
                                a20ceventOriginalUser.appendChild(a20ceventOriginalAuthorRefId);
                            a20ceventOriginalAuthor.appendChild(a20ceventOriginalUser);
                        Element a20ceventDisplayTerm = doc.createElement("DisplayTerm");
                            a20ceventDisplayTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        Element a20ceventCode = doc.createElement("Code");
                            Element a20ceventCodeValue= doc.createElement("Value");
                                // The trailing dot goes on Code/Value only. TermID/Value below
                                // carries the bare read2Code.
                                a20ceventCodeValue.appendChild(doc.createTextNode(clinicalCode.read2Code+"."));
                            Element a20ceventCodeScheme= doc.createElement("Scheme");
                               a20ceventCodeScheme.appendChild(doc.createTextNode("READ2"));
                            Element a20ceventCodeTerm= doc.createElement("Term");
                                a20ceventCodeTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        a20ceventCode.appendChild(a20ceventCodeValue);
                        a20ceventCode.appendChild(a20ceventCodeScheme);
                        a20ceventCode.appendChild(a20ceventCodeTerm);
                        Element a20ceventTermID = doc.createElement("TermID");
                            Element a20ceventTermIDValue= doc.createElement("Value");
                                a20ceventTermIDValue.appendChild(doc.createTextNode(clinicalCode.read2Code));
                            Element a20ceventTermIDScheme= doc.createElement("Scheme");
                                a20ceventTermIDScheme.appendChild(doc.createTextNode("READ2"));
                            Element a20ceventTermIDTerm= doc.createElement("Term");
                                a20ceventTermIDTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        a20ceventTermID.appendChild(a20ceventTermIDValue);
                        a20ceventTermID.appendChild(a20ceventTermIDScheme);
                        a20ceventTermID.appendChild(a20ceventTermIDTerm);
                        
                        a20cEvent.appendChild(a20ceventRefId);    
                        a20cEvent.appendChild(a20ceventGuid);
                        a20cEvent.appendChild(a20AssignedDate);
                        a20cEvent.appendChild(a20ceventAuthorId);
                        a20cEvent.appendChild(a20ceventOriginalAuthor);
                        a20cEvent.appendChild(a20ceventDisplayTerm);
                        a20cEvent.appendChild(a20ceventCode);
                        a20cEvent.appendChild(a20ceventTermID);
                        
                        // This applies only to list index 0 of product 3. In this layout the three
                        // extra fields come before GroupID.
                        if(NumedIntegrationTool.selectedProductID == Products.PR_MAC_PDF && y == 0){
                            Element a20ceventAbnormal = doc.createElement("Abnormal");
                            a20ceventAbnormal.appendChild(doc.createTextNode("0"));
                            Element a20ceventGms = doc.createElement("GMS");
                            a20ceventGms.appendChild(doc.createTextNode("0"));
                            Element a20ceventEvtType = doc.createElement("EventType");
                            a20ceventEvtType.appendChild(doc.createTextNode("1"));
                            
                            a20cEvent.appendChild(a20ceventAbnormal);
                            a20cEvent.appendChild(a20ceventGms);
                            a20cEvent.appendChild(a20ceventEvtType);
                        }
                        
                        // GroupID is appended last, after the optional first-event fields.
                        Element a20ceventGroupID = doc.createElement("GroupID");
                            a20ceventGroupID.appendChild(doc.createTextNode("1"));
                        a20cEvent.appendChild(a20ceventGroupID);
        ////////////////End Events/////////////////////

                        consultationElement.appendChild(consultElemrefId);
                        consultationElement.appendChild(a20cIdguid);
                        consultationElement.appendChild(a20cfilesstatus);
                        consultationElement.appendChild(a20cDisplayOrder);        
                        consultationElement.appendChild(a20cProblemSection);
                        consultationElement.appendChild(a20cHeader);
                        consultationElement.appendChild(a20cEvent);

                    elementlist.appendChild(consultationElement);
                    
                    ++order;
                    ++eventRefId;
                }
                            
                Element people = doc.createElement("PeopleList");//Create peoplelist
                    Element person = doc.createElement("Person");                      
                                Element userdbId2 = doc.createElement("DBID");
                                    userdbId2.appendChild(doc.createTextNode(uid));
                                person.appendChild(userdbId2);
                                Element userRefId = doc.createElement("RefID");
                                    userRefId.appendChild(doc.createTextNode("1"));
                                person.appendChild(userRefId);
                                Element userGuid2 = doc.createElement("GUID");
                                    userGuid2.appendChild(doc.createTextNode(uguid));
                                person.appendChild(userGuid2);
                                Element userFilestatus = doc.createElement("FileStatus");
                                    // People and locations in this layout are written with
                                    // FileStatus 3, and consultation elements with FileStatus 0.
                                    userFilestatus.appendChild(doc.createTextNode("3"));
                                person.appendChild(userFilestatus); 
                                // The names are written only when all three are present. If any
                                // one is null, all three are left out.
                                if (userTitle != null && userFirstname != null && userLastname != null){
                                    Element userTitle2 = doc.createElement("Title");
                                        userTitle2.appendChild(doc.createTextNode(userTitle));
                                    person.appendChild(userTitle2); 
                                    Element userFirstname2 = doc.createElement("FirstNames");
                                        userFirstname2.appendChild(doc.createTextNode(userFirstname));
                                    person.appendChild(userFirstname2);
                                    Element userLastname2 = doc.createElement("LastName");
                                        userLastname2.appendChild(doc.createTextNode(userLastname));
                                    person.appendChild(userLastname2);     
                                }
                    people.appendChild(person);
                rootElement.appendChild(people);
                
                Element locations = doc.createElement("LocationList");//Create location list
                    Element location = doc.createElement("Location");
                                Element locdbId = doc.createElement("DBID");
                                    locdbId.appendChild(doc.createTextNode(organisationid));
                                location.appendChild(locdbId);
                                Element locRefId = doc.createElement("RefID");
                                    locRefId.appendChild(doc.createTextNode("2"));
                                location.appendChild(locRefId);
                                Element locGuid = doc.createElement("GUID");
                                    locGuid.appendChild(doc.createTextNode(organisationguid));
                                location.appendChild(locGuid);
                                Element locFilestatus = doc.createElement("FileStatus");
                                    locFilestatus.appendChild(doc.createTextNode("3"));
                                location.appendChild(locFilestatus); 
                                // LocationName is optional and is written only when
                                // organisationName is present. It sits before LocationTypeID.
                                if (locationName != null){
                                    Element locationname = doc.createElement("LocationName");
                                    locationname.appendChild(doc.createTextNode(locationName));
                                location.appendChild(locationname);
                                }
                                Element locationTypeID2 = doc.createElement("LocationTypeID");
                                    Element refid_loc2 = doc.createElement("RefID");
                                        // This points at the LocationType RefID 3 written in
                                        // LocationTypeList.
                                        refid_loc2.appendChild(doc.createTextNode("3"));
                                    locationTypeID2.appendChild(refid_loc2);
                                location.appendChild(locationTypeID2);   
                    locations.appendChild(location);
                rootElement.appendChild(locations); 
                
                Element location2 = doc.createElement("LocationTypeList");//Create location type
                    Element locationType = doc.createElement("LocationType");
                                Element typeDbId = doc.createElement("DBID");
                                    // The location type DBID comes from locationID, while the
                                    // Location DBID comes from organisationID.
                                    typeDbId.appendChild(doc.createTextNode(locationid));
                                locationType.appendChild(typeDbId);
                                Element typeRefID = doc.createElement("RefID");
                                    typeRefID.appendChild(doc.createTextNode("3"));
                                locationType.appendChild(typeRefID);
                                Element typeFilestatus = doc.createElement("FileStatus");
                                   typeFilestatus.appendChild(doc.createTextNode("3"));
                                locationType.appendChild(typeFilestatus); 
                                Element description = doc.createElement("Description");
                                    description.appendChild(doc.createTextNode(locdescription));
                                locationType.appendChild(description);
                    location2.appendChild(locationType);
                rootElement.appendChild(location2); 
                
            } else {
                // Any other activeClinicalSystem value uses this layout. It matches layout 2
                // except in three ways: code headers are 3 Examination, GroupID is created before
                // the optional first-event fields but still appended after them, and people and
                // locations carry no names or location GUID.
                Element userid = doc.createElement("UserID");//Create user id
                    Element refid = doc.createElement("RefID");
                        refid.appendChild(doc.createTextNode("1"));
                    userid.appendChild(refid);
                consultation.appendChild(userid);

                Element locationID = doc.createElement("LocationID");
                    Element locationrefid = doc.createElement("RefID");
                        locationrefid.appendChild(doc.createTextNode("2"));
                    locationID.appendChild(locationrefid);
                consultation.appendChild(locationID);

                Element locationtypeid = doc.createElement("LocationTypeID");
                    Element refid_loc = doc.createElement("RefID");
                        refid_loc.appendChild(doc.createTextNode("3"));
                    locationtypeid.appendChild(refid_loc);
                consultation.appendChild(locationtypeid);

                Element originalauthor = doc.createElement("OriginalAuthor");//Create originalauthor
                    Element originaluser = doc.createElement("User");
                        Element originaluserRefId = doc.createElement("RefID");
                            originaluserRefId.appendChild(doc.createTextNode("1"));
                        originaluser.appendChild(originaluserRefId); 
                    originalauthor.appendChild(originaluser);
                consultation.appendChild(originalauthor);   

    //***********************************Begin Elements Here**************//

                Element elementlist = doc.createElement("ElementList");//Create elementlist
                    Element consultationelement = doc.createElement("ConsultationElement");//Create ConsultationElement
                        Element consultationElemrefId = doc.createElement("RefID");
                            consultationElemrefId.appendChild(doc.createTextNode("1"));
                        Element consultationElemguid = doc.createElement("GUID");
                            consultationElemguid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                        Element FileStatus = doc.createElement("FileStatus");
                            FileStatus.appendChild(doc.createTextNode("0"));
                        Element displayOrder = doc.createElement("DisplayOrder");
                            displayOrder.appendChild(doc.createTextNode("1"));
                        Element problemSection = doc.createElement("ProblemSection");
                            problemSection.appendChild(doc.createTextNode("1"));
                        Element Header = doc.createElement("Header");
                            Element value = doc.createElement("Value");
                                value.appendChild(doc.createTextNode("23"));
                            Element term = doc.createElement("Term");
                                term.appendChild(doc.createTextNode("Additional"));
                            Element scheme = doc.createElement("Scheme");
                                scheme.appendChild(doc.createTextNode("0"));
                        Header.appendChild(value);
                        Header.appendChild(scheme);
                        Header.appendChild(term);  

    ////////////////Attachment///////////////////////

                        Element attachment = doc.createElement("Attachment");
                            Element attRefId = doc.createElement("RefID");
                                attRefId.appendChild(doc.createTextNode("1"));
                            Element guid2 = doc.createElement("GUID");
                                guid2.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                            Element assignedDate2 = doc.createElement("AssignedDate");
                                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                            Element authorid = doc.createElement("AuthorID");
                                Element attauthorRefID2 = doc.createElement("RefID");
                                    attauthorRefID2.appendChild(doc.createTextNode("1"));
                                authorid.appendChild(attauthorRefID2);

                            Element originalAuthor2 = doc.createElement("OriginalAuthor");
                                Element user3 = doc.createElement("User");
                                    Element userRefID2 = doc.createElement("RefID");
                                        userRefID2.appendChild(doc.createTextNode("1"));
                                    user3.appendChild(userRefID2);
                                originalAuthor2.appendChild(user3); 

                            Element descriptiveText = doc.createElement("DescriptiveText");   
                                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                            Element address = doc.createElement("Address");
                                address.appendChild(doc.createTextNode(PDFfilename));

                        attachment.appendChild(attRefId);
                        attachment.appendChild(guid2);
                        attachment.appendChild(assignedDate2);
                        attachment.appendChild(authorid);
                        attachment.appendChild(originalAuthor2);
                        attachment.appendChild(descriptiveText);
                        attachment.appendChild(address);

    /////END Attachment///////

                        consultationelement.appendChild(consultationElemrefId);
                        consultationelement.appendChild(consultationElemguid);
                        consultationelement.appendChild(FileStatus);
                        consultationelement.appendChild(displayOrder);
                        consultationelement.appendChild(problemSection);
                        consultationelement.appendChild(Header);
                        consultationelement.appendChild(attachment); 

                    elementlist.appendChild(consultationelement);

                consultation.appendChild(elementlist);
                
                ArrayList<ClinicalCode> clinicalCodes = ClinicalCodesManager.getClinicalCodes(NumedIntegrationTool.selectedProductID);
                // order starts at 2 because display order 1 belongs to the attachment element.
                int order = 2;
                int eventRefId = 1;
                for (int y = 0; y < clinicalCodes.size(); ++y) {
                    ClinicalCode clinicalCode = clinicalCodes.get(y);
                    // Same skip rule as the other layouts. A "0.0" reading is dropped only for kg
                    // or cm.
                    if (!clinicalCode.active || (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0"))) {
                        continue;
                    }

                    Element consultationElement = doc.createElement("ConsultationElement");//Create ConsultationElement
                        Element consultElemrefId = doc.createElement("RefID");
                            consultElemrefId.appendChild(doc.createTextNode("2"));
                        Element a20cIdguid = doc.createElement("GUID");
                            a20cIdguid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        Element a20cfilesstatus = doc.createElement("FileStatus");
                            a20cfilesstatus.appendChild(doc.createTextNode("0"));
                        Element a20cDisplayOrder = doc.createElement("DisplayOrder");
                            a20cDisplayOrder.appendChild(doc.createTextNode(String.valueOf(order)));
                        Element a20cProblemSection = doc.createElement("ProblemSection");
                            a20cProblemSection.appendChild(doc.createTextNode("1"));
                        Element a20cHeader = doc.createElement("Header");
                            Element a20cvalue = doc.createElement("Value");
                                // This layout uses header 3 Examination for code elements, like
                                // layout 1, while keeping header 23 for the attachment.
                                a20cvalue.appendChild(doc.createTextNode("3"));
                            Element a20cscheme = doc.createElement("Scheme");
                                a20cscheme.appendChild(doc.createTextNode("0"));
                            Element a20cterm = doc.createElement("Term");
                                a20cterm.appendChild(doc.createTextNode("Examination"));                                                    
                        a20cHeader.appendChild(a20cvalue);
                        a20cHeader.appendChild(a20cscheme);
                        a20cHeader.appendChild(a20cterm);  
           ////////////////Events//////////////////////////
                        Element a20cEvent = doc.createElement("Event");
                        Element a20ceventRefId = doc.createElement("RefID");
                            // Event RefIDs number the kept codes 1, 2, 3, and so on.
                            a20ceventRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId)));
                        Element a20ceventGuid = doc.createElement("GUID");
                            a20ceventGuid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        Element a20AssignedDate = doc.createElement("AssignedDate");
                            a20AssignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
                        Element a20ceventAuthorId = doc.createElement("AuthorID");
                            Element a20ceventOAuthorId= doc.createElement("RefID");
                                a20ceventOAuthorId.appendChild(doc.createTextNode("1"));
                            a20ceventAuthorId.appendChild(a20ceventOAuthorId);
                        Element a20ceventOriginalAuthor = doc.createElement("OriginalAuthor");
                            Element a20ceventOriginalUser = doc.createElement("User");
                                Element a20ceventOriginalAuthorRefId = doc.createElement("RefID");
                                    a20ceventOriginalAuthorRefId.appendChild(doc.createTextNode("1"));
                                a20ceventOriginalUser.appendChild(a20ceventOriginalAuthorRefId);
                            a20ceventOriginalAuthor.appendChild(a20ceventOriginalUser);
                        Element a20ceventDisplayTerm = doc.createElement("DisplayTerm");
                            a20ceventDisplayTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        Element a20ceventCode = doc.createElement("Code");
                            Element a20ceventCodeValue= doc.createElement("Value");
                                // Code/Value gets the trailing dot. TermID/Value does not.
                                a20ceventCodeValue.appendChild(doc.createTextNode(clinicalCode.read2Code+"."));
                            Element a20ceventCodeScheme= doc.createElement("Scheme");
                               a20ceventCodeScheme.appendChild(doc.createTextNode("READ2"));
                            Element a20ceventCodeTerm= doc.createElement("Term");
                                a20ceventCodeTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        a20ceventCode.appendChild(a20ceventCodeValue);
                        a20ceventCode.appendChild(a20ceventCodeScheme);
                        a20ceventCode.appendChild(a20ceventCodeTerm);
                        Element a20ceventTermID = doc.createElement("TermID");
                            Element a20ceventTermIDValue= doc.createElement("Value");
                                a20ceventTermIDValue.appendChild(doc.createTextNode(clinicalCode.read2Code));
                            Element a20ceventTermIDScheme= doc.createElement("Scheme");
                                a20ceventTermIDScheme.appendChild(doc.createTextNode("READ2"));
                            Element a20ceventTermIDTerm= doc.createElement("Term");
                                a20ceventTermIDTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        a20ceventTermID.appendChild(a20ceventTermIDValue);
                        a20ceventTermID.appendChild(a20ceventTermIDScheme);
                        a20ceventTermID.appendChild(a20ceventTermIDTerm);
                        Element a20ceventGroupID = doc.createElement("GroupID");
                            a20ceventGroupID.appendChild(doc.createTextNode("1"));
                        
                        a20cEvent.appendChild(a20ceventRefId);    
                        a20cEvent.appendChild(a20ceventGuid);
                        a20cEvent.appendChild(a20AssignedDate);
                        a20cEvent.appendChild(a20ceventAuthorId);
                        a20cEvent.appendChild(a20ceventOriginalAuthor);
                        a20cEvent.appendChild(a20ceventDisplayTerm);
                        a20cEvent.appendChild(a20ceventCode);
                        a20cEvent.appendChild(a20ceventTermID);
                        
                        // This applies only to list index 0 of product 3. If that code was
                        // skipped, no event gets the extra fields.
                        if(NumedIntegrationTool.selectedProductID == Products.PR_MAC_PDF && y == 0){
                            Element a20ceventAbnormal = doc.createElement("Abnormal");
                                a20ceventAbnormal.appendChild(doc.createTextNode("0"));
                            Element a20ceventGms = doc.createElement("GMS");
                                a20ceventGms.appendChild(doc.createTextNode("0"));
                            Element a20ceventEvtType = doc.createElement("EventType");
                                a20ceventEvtType.appendChild(doc.createTextNode("1"));
                            
                            a20cEvent.appendChild(a20ceventAbnormal);
                            a20cEvent.appendChild(a20ceventGms);
                            a20cEvent.appendChild(a20ceventEvtType);
                        }
                        
                        // GroupID is always the last child of Event in this layout.
                        a20cEvent.appendChild(a20ceventGroupID);

        ////////////////End Events/////////////////////

                        consultationElement.appendChild(consultElemrefId);
                        consultationElement.appendChild(a20cIdguid);
                        consultationElement.appendChild(a20cfilesstatus);
                        consultationElement.appendChild(a20cDisplayOrder);        
                        consultationElement.appendChild(a20cProblemSection);
                        consultationElement.appendChild(a20cHeader);
                        consultationElement.appendChild(a20cEvent);
                    
                    elementlist.appendChild(consultationElement);
                    
                    ++order;
                    ++eventRefId;
                }                 

                // Person RefID 1 is the target of all user RefID 1 references. No name fields are
                // written here.
                Element peopleList = doc.createElement("PeopleList");//Create peoplelist
                    Element pPerson = doc.createElement("Person");
                    Element pDbid = doc.createElement("DBID");
                        pDbid.appendChild(doc.createTextNode(uid));
                    pPerson.appendChild(pDbid);
                    Element pRefId = doc.createElement("RefID");
                        pRefId.appendChild(doc.createTextNode("1"));
                    pPerson.appendChild(pRefId);                    
                    Element userGuid2 = doc.createElement("GUID");
                        userGuid2.appendChild(doc.createTextNode(uguid));
                    pPerson.appendChild(userGuid2); 
                    Element userFstatus = doc.createElement("FileStatus");
                        userFstatus.appendChild(doc.createTextNode("3")); 
                    pPerson.appendChild(userFstatus); 
                peopleList.appendChild(pPerson);
                rootElement.appendChild(peopleList); 

                // Location RefID 2 is the target of the consultation LocationID. This layout
                // writes no location GUID or name.
                Element locList = doc.createElement("LocationList");//Create loclist
                    Element location = doc.createElement("Location");
                        Element locDbid = doc.createElement("DBID");
                            locDbid.appendChild(doc.createTextNode(organisationid));
                        location.appendChild(locDbid);
                        Element locRefId = doc.createElement("RefID");
                            locRefId.appendChild(doc.createTextNode("2"));
                        location.appendChild(locRefId);
                        Element locFStatus = doc.createElement("FileStatus");
                            locFStatus.appendChild(doc.createTextNode("3"));
                        location.appendChild(locFStatus); 
                        Element locationTypeID2 = doc.createElement("LocationTypeID");
                            Element refid_loc2 = doc.createElement("RefID");
                                refid_loc2.appendChild(doc.createTextNode("3"));
                            locationTypeID2.appendChild(refid_loc2);
                    location.appendChild(locationTypeID2);
                locList.appendChild(location);
                rootElement.appendChild(locList);

                Element location2 = doc.createElement("LocationTypeList");//Create location type
                    Element locationTypes = doc.createElement("LocationType");
                                Element locTypesDbId = doc.createElement("DBID");
                                    // LocationType RefID 3 is the target of both LocationTypeID
                                    // references.
                                    locTypesDbId.appendChild(doc.createTextNode(locationid));
                                locationTypes.appendChild(locTypesDbId);
                                Element locTypesRefID = doc.createElement("RefID");
                                    locTypesRefID.appendChild(doc.createTextNode("3"));
                                locationTypes.appendChild(locTypesRefID);
                                Element typesFilestatus = doc.createElement("FileStatus");
                                   typesFilestatus.appendChild(doc.createTextNode("3"));
                                locationTypes.appendChild(typesFilestatus); 
                                Element description = doc.createElement("Description");
                                    description.appendChild(doc.createTextNode(locdescription));
                                locationTypes.appendChild(description);
                    location2.appendChild(locationTypes);
                rootElement.appendChild(location2);  
            }

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            // The transformer's own declaration is left out because a fixed one is added to the
            // front on return.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String output = writer.getBuffer().toString();
                       
            if (NumedIntegrationTool.isLoggingEnabled) {
                // When logging is on, the whole record, including the patient id and free-text
                // comment, goes to standard output.
                System.out.println("EMIS XML:" + output);
            }
            
            // The declaration says utf-8, but the result is a Java String. The actual bytes depend
            // on how the caller encodes it.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     *         This class generates EMIS specific XML for filing ECG files into
     *         patient records
     *
     */

    /**
     * Builds the filing XML for one ECG record and returns it as a string that starts with a fixed
     * UTF-8 declaration. Any exception thrown while the document is built or serialised is caught
     * below, and the method then returns null, so callers must check for null before they file
     * anything. The tag layout has three forms, picked by
     * NumedIntegrationTool.activeClinicalSystem: 1, 2, or any other value. patient, its
     * organisation map, consultationDate and clinicalCodes must be non-null, because each is
     * dereferenced before the try block and outside its catch.
     */
    public String generateECGFileRecordXML(ArrayList<ClinicalCode> clinicalCodes, Patient patient, String PDFfilename,
            String comment, Calendar consultationDate) {

        Map<String, String> userOrganisationData = patient.getUserOrganisationData();
        String patientId = patient.getId();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
        Calendar today = Calendar.getInstance();
        // The check compares formatted day strings, not instants, so the time of day is ignored. A
        // consultation at 09:00 filed at 17:00 the same day counts as current. A consultation from
        // any earlier or later calendar day counts as retrospective. Both dates use the default
        // time zone, because Calendar.getInstance() and SimpleDateFormat both take it.
        boolean filingRetrospectively = !sdfDate.format(today.getTime()).equals(consultationDateFormatted);

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // This is the same instant as "today" above, so SystemDate and the retrospective note
        // agree.
        String systemDateTimeFormatted = sdfDateTime.format(today.getTime());

        // Pull out details from User Organisation data
        String uid = userOrganisationData.get("userID");
        String uguid = userOrganisationData.get("userGUID");
        String organisationid = userOrganisationData.get("organisationID");
        String organisationguid = userOrganisationData.get("organisationGUID");
        String locationid = userOrganisationData.get("locationID");
        String locdescription = userOrganisationData.get("locationDescription");
        String userTitle = userOrganisationData.get("title");
        String userFirstname = userOrganisationData.get("firstname");
        String userLastname = userOrganisationData.get("lastname");
        String locationName = userOrganisationData.get("organisationName");

        String titleContent = "12 Lead ECG";

        // Build the description texts, including the optional free comment
        String descriptionText = "ECG Test. PDF Report";
        String descriptionText2 = "ECG Test";
        if (NumedIntegrationTool.selectedProductID==Products.PR_TOUCH_ECG){
            descriptionText2 += ". SCP ECG File";
        }else{
            descriptionText2 += ". CardioView file";
        }
        // The "Data filed on" suffix is added to descriptionText only. That is the text written
        // into the PDF attachment's DescriptiveText, and it always carries today's date, not the
        // consultation date.
        if (filingRetrospectively)
            descriptionText += ". Data filed on " + sdfDate.format(today.getTime());
        // isCommentBoxVisible() is tested first, so comment is not dereferenced while the box is
        // hidden. When the box is visible, comment must be non-null. An empty comment adds
        // nothing, so the description never ends in a bare ". ".
        if (PreferencesManager.isCommentBoxVisible() && !comment.equals("")) {
            descriptionText += ". " + comment;
            descriptionText2 += ". " + comment;
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // Create root tag
            Element rootElement = doc.createElement("MedicalRecord");
            doc.appendChild(rootElement);

            // Setup attributes
            rootElement.setAttribute("xmlns", "http://www.e-mis.com/emisopen/MedicalRecord");
            rootElement.setAttribute("PatientID", patientId);
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
            // ==============CREATE and populate each tag===================

            // STEP2 --> <ConsultationList> tag --> GROUPING tag
            Element consultationList = doc.createElement("ConsultationList");
            rootElement.appendChild(consultationList);

            // STEP3 --> <Consultation> tag --> GROUP tag
            Element consultation = doc.createElement("Consultation");
            consultationList.appendChild(consultation);

            // STEP4 --> <GUID> tag
            Element guid1 = doc.createElement("GUID");
            // The consultation GUID is a fresh random UUID, upper-cased and wrapped in braces, so
            // every call yields a new consultation. The per-code GUIDs further down are braced but
            // not upper-cased.
            guid1.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
            consultation.appendChild(guid1);

            // STEP5 --> <AssignedDate> tag dd/MM/yyyy
            Element assignedDate = doc.createElement("AssignedDate");
            assignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
            consultation.appendChild(assignedDate);

            // Each branch writes its own complete tag set. A change meant for all systems has to
            // be made in all three.
            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB) {
                // <UserID> tag --> GROUP
                Element userID = doc.createElement("UserID");

                // STEP6 <RefID> tag
                Element refID = doc.createElement("RefID");
                refID.appendChild(doc.createTextNode("1"));

                // STEP <GUID> tag
                Element guid2 = doc.createElement("GUID");
                // uguid must be non-null in branch 1. toUpperCase() would throw, the catch below
                // turns the whole call into null. Each user GUID in this branch is braced and
                // upper-cased.
                guid2.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));

                // user ID tags
                userID.appendChild(refID);
                userID.appendChild(guid2);

                // add userID to consultation
                consultation.appendChild(userID);

                // STEP7 <LocationTypeID> tag
                Element locationTypeID = doc.createElement("LocationTypeID");
                Element refID2 = doc.createElement("RefID");
                // RefID 2 links the consultation to the LocationType entry written near the end of
                // this branch, which also carries RefID 2. The two values must change together.
                refID2.appendChild(doc.createTextNode("2"));
                locationTypeID.appendChild(refID2);
                consultation.appendChild(locationTypeID);

                // <OriginalAuthor> tag
                Element originalAuthor = doc.createElement("OriginalAuthor");
                // STEP8 <User> tag
                Element user = doc.createElement("User");
                // STEP9 <RefID> tag
                Element refID3 = doc.createElement("RefID");
                refID3.appendChild(doc.createTextNode("1"));
                // STEP10 <GUID> tag
                Element guid3 = doc.createElement("GUID");
                guid3.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                // PUT all together
                user.appendChild(refID3);
                user.appendChild(guid3);
                originalAuthor.appendChild(user);

                consultation.appendChild(originalAuthor);

                // /////////////////////////////////////////////////////////////
                // Add ElementList
                // /////////////////////////////////////////////////////////////
                // STEP6 --> Create <ElementList> tag
                Element elementList = doc.createElement("ElementList");

                Element consultationElement = doc.createElement("ConsultationElement");
                Element guid4 = doc.createElement("GUID");
                guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));

                Element displayOrder = doc.createElement("DisplayOrder");
                displayOrder.appendChild(doc.createTextNode("1"));

                Element problemSection = doc.createElement("ProblemSection");
                // In branch 1, the attachment is in ProblemSection 0 and the clinical elements are
                // in 1. Branches 2 and 3 put the attachment in 1 too.
                problemSection.appendChild(doc.createTextNode("0"));

                // tags for header tag
                Element header = doc.createElement("Header");
                Element value = doc.createElement("Value");
                value.appendChild(doc.createTextNode("1"));
                Element term = doc.createElement("Term");
                term.appendChild(doc.createTextNode("Additional"));
                Element scheme3 = doc.createElement("Scheme");
                scheme3.appendChild(doc.createTextNode("0"));
                header.appendChild(value);
                // The header children are appended as Value, Scheme, Term, whatever order they
                // were created in. The append order is what ends up in the document.
                header.appendChild(scheme3);
                header.appendChild(term);

                // tags for attachment
                Element attachment = doc.createElement("Attachment");
                Element guid5 = doc.createElement("GUID");
                guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                Element assignedDate2 = doc.createElement("AssignedDate");
                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));

                Element authorid = doc.createElement("AuthorID");
                Element refID7 = doc.createElement("RefID");
                refID7.appendChild(doc.createTextNode("1"));
                Element guid7 = doc.createElement("GUID");
                guid7.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                authorid.appendChild(refID7);
                authorid.appendChild(guid7);

                Element originalAuthor2 = doc.createElement("OriginalAuthor");
                Element user2 = doc.createElement("User");
                Element refID8 = doc.createElement("RefID");
                refID8.appendChild(doc.createTextNode("1"));
                Element guid8 = doc.createElement("GUID");
                guid8.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                user2.appendChild(refID8);
                user2.appendChild(guid8);

                originalAuthor2.appendChild(user2);

                Element systemDate = doc.createElement("SystemDate");
                systemDate.appendChild(doc.createTextNode(systemDateTimeFormatted));
                // In branch 1 only, the attachment author also gets the system timestamp, taken
                // once as "today" at the start of the call.
                originalAuthor2.appendChild(systemDate);
                Element descriptiveText = doc.createElement("DescriptiveText");
                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                Element title = doc.createElement("Title");

                // Title is written only in branch 1. Branches 2 and 3 leave it out of the
                // attachment.
                title.appendChild(doc.createTextNode(titleContent));
                Element address = doc.createElement("Address");
                // The Address holds the PDF file name exactly as passed in. That is the attachment
                // reference.
                address.appendChild(doc.createTextNode(PDFfilename));

                // put together
                attachment.appendChild(guid5);
                attachment.appendChild(assignedDate2);
                attachment.appendChild(authorid);
                attachment.appendChild(originalAuthor2);
                attachment.appendChild(descriptiveText);
                attachment.appendChild(title);
                attachment.appendChild(address);

                consultationElement.appendChild(guid4);
                consultationElement.appendChild(displayOrder);
                consultationElement.appendChild(problemSection);
                consultationElement.appendChild(header);
                consultationElement.appendChild(attachment);
                elementList.appendChild(consultationElement);

                consultation.appendChild(elementList);

                // ADDING clinical results to the section
                // /////////////////////////////////////
                int order = 2;
                // When the list is empty, or every row is skipped, the ElementList holds only the
                // attachment element.
                if (!clinicalCodes.isEmpty()) {
                    // add all records to XML file
                    for (int y = 0; y < clinicalCodes.size(); y++) {
                        ClinicalCode clinicalCode = clinicalCodes.get(y);
                        // skip 0.0 readings for kg and cm
                        if (clinicalCode.unit != null
                                && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))
                                && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) {
                            // A skipped row does not advance order, so DisplayOrder values stay
                            // contiguous.
                            continue;
                        }

                        // These defaults are the READ2 values. They are replaced only in the
                        // SNOMED block below.
                        String clinicalCodeValue = clinicalCode.read2Code;
                        String clinicalCodeValueAlt = clinicalCode.read2Code + ".";
                        String clinicalCodeScheme = "READ2";
                        String clinicalCodeTerm = clinicalCode.term;

                        // SNOMED codes selected: use the SNOMED description of the clinical code
                        if (PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                            clinicalCodeScheme = "SNOMED";
                            // May be null. The check below deals with that before the value is
                            // used.
                            clinicalCodeValue = clinicalCode.snomedDescriptionID;
                            // Keeps Code and TermID identical under SNOMED; the READ2 form in Code
                            // carries an extra ".".
                            clinicalCodeValueAlt = clinicalCodeValue;
                            clinicalCodeTerm = clinicalCode.snomedDescriptionText;
                            // A code with no SNOMED mapping stops the whole filing. The user is
                            // told, and Utils.exit() is called before this code's elements are
                            // built.
                            if (clinicalCodeValue == null) {
                                // notify user of situation where SNOMED code was not found from a mapping and
                                // exit the app
                                JOptionPane.showMessageDialog(null,
                                        "Error occurred while trying to file patient records! Cannot map at least one clinical code to SNOMED scheme.\nPlease contact Numed Technical Support and quote this message.",
                                        "Filing Error", JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }

                        Element consultationElement2 = doc.createElement("ConsultationElement");

                        // Add GUID tag
                        Element guid9 = doc.createElement("GUID");
                        // Unlike the consultation and attachment GUIDs, this one is not
                        // upper-cased, so it keeps the lower-case hex that UUID.toString()
                        // produces.
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        consultationElement2.appendChild(guid9);

                        // Add File Status
                        Element fileStatus = doc.createElement("FileStatus");
                        fileStatus.appendChild(doc.createTextNode("0"));
                        consultationElement2.appendChild(fileStatus);

                        // Add Display order : NOTICE --> this needs to go in order
                        Element displayOrder2 = doc.createElement("DisplayOrder");
                        displayOrder2.appendChild(doc.createTextNode(String.valueOf(order)));
                        consultationElement2.appendChild(displayOrder2);

                        // Add Problem Section
                        Element problemSection2 = doc.createElement("ProblemSection");
                        problemSection2.appendChild(doc.createTextNode("1"));
                        consultationElement2.appendChild(problemSection2);

                        // create header tag
                        Element header2 = doc.createElement("Header");
                        Element value2 = doc.createElement("Value");
                        value2.appendChild(doc.createTextNode("3"));
                        header2.appendChild(value2);
                        Element scheme = doc.createElement("Scheme");
                        scheme.appendChild(doc.createTextNode("0"));
                        header2.appendChild(scheme);
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode("Examination"));
                        header2.appendChild(term2);
                        // add to ConsultationElement
                        consultationElement2.appendChild(header2);

                        // create event tag
                        Element event = doc.createElement("Event");
                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);

                        // Add asigned date
                        Element assignedDate3 = doc.createElement("AssignedDate");
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                        event.appendChild(assignedDate3);

                        // OBS: Event - AuthorId tag
                        Element authorid2 = doc.createElement("AuthorID");
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid2.appendChild(refID11);
                        event.appendChild(authorid2);

                        // OBS: Event - Author tag
                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        Element user3 = doc.createElement("User");
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        originalAuthor3.appendChild(user3);
                        event.appendChild(originalAuthor3);

                        // OBS: Event - Display Term tag
                        Element displayTerm = doc.createElement("DisplayTerm");
                        // Under SNOMED, the display and code terms use the SNOMED description
                        // text, not the Read term.
                        displayTerm.appendChild(doc.createTextNode(clinicalCodeTerm));
                        event.appendChild(displayTerm);

                        // OBS: Event - Code tag
                        Element code = doc.createElement("Code");
                        Element value3 = doc.createElement("Value");
                        value3.appendChild(doc.createTextNode(clinicalCodeValueAlt));
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode(clinicalCodeScheme));
                        Element termName = doc.createElement("Term");
                        termName.appendChild(doc.createTextNode(clinicalCodeTerm));
                        code.appendChild(value3);
                        code.appendChild(scheme2);
                        code.appendChild(termName);
                        event.appendChild(code);

                        // OBS: Event - TermID tag
                        Element termID = doc.createElement("TermID");
                        Element value4 = doc.createElement("Value");
                        value4.appendChild(doc.createTextNode(clinicalCodeValue));
                        Element scheme4 = doc.createElement("Scheme");
                        scheme4.appendChild(doc.createTextNode(clinicalCodeScheme));
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(clinicalCodeTerm));
                        termID.appendChild(value4);
                        termID.appendChild(scheme4);
                        termID.appendChild(term3);
                        event.appendChild(termID);

                        // OBS: Event - GroupID tag
                        Element groupid = doc.createElement("GroupID");
                        groupid.appendChild(doc.createTextNode("1"));
                        event.appendChild(groupid);

                        // Inject pseudo value "0" for Abnormal and GMS on the first ECG record
                        if (Utils.isECGProductInUse() && y == 0) {
                            // OBS: Event - Abnormal tag
                            Element abnormal = doc.createElement("Abnormal");
                            abnormal.appendChild(doc.createTextNode("0"));
                            event.appendChild(abnormal);
                            // OBS: Event - GMS tag
                            Element gms = doc.createElement("GMS");
                            gms.appendChild(doc.createTextNode("0"));
                            event.appendChild(gms);
                        }

                        // NumericValue and EventType 5 are written only when both a reading and a
                        // unit are present. A code missing either one gets EventType 1 and no
                        // NumericValue.
                        if (clinicalCode.reading != null && clinicalCode.unit != null) {
                            Element numericValue = doc.createElement("NumericValue");
                            Element value5 = doc.createElement("Value");
                            value5.appendChild(doc.createTextNode(clinicalCode.reading));
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(clinicalCode.unit));
                            numericValue.appendChild(value5);
                            numericValue.appendChild(units);
                            event.appendChild(numericValue);
                            // add event type tag EventType =5
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            // add event type tag ReadCode =1
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }

                        // add to ConsultationElement
                        consultationElement2.appendChild(event);
                        // add to ElementList
                        elementList.appendChild(consultationElement2);
                        order++;
                    }
                }

                // //////////////////////////////////////////////////////
                // create People List and its subnodes
                Element peopleList = doc.createElement("PeopleList");
                // create Person tag for above

                Element person = doc.createElement("Person");

                // DBID tag for person
                Element dbid = doc.createElement("DBID");
                // The user's DBID is written as given from the organisation data.
                dbid.appendChild(doc.createTextNode(uid));
                person.appendChild(dbid);

                // RefID tag for person
                Element refID5 = doc.createElement("RefID");
                refID5.appendChild(doc.createTextNode("1"));
                person.appendChild(refID5);

                // GUID tag for person
                Element guid6 = doc.createElement("GUID");
                // Branch 1 writes the Person GUID braced and upper-cased, matching the UserID and
                // OriginalAuthor GUIDs above.
                guid6.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                person.appendChild(guid6);

                peopleList.appendChild(person);

                // add tag to root child tag
                rootElement.appendChild(peopleList);

                // create Location Type part
                Element locationTypeList = doc.createElement("LocationTypeList");

                Element locationType = doc.createElement("LocationType");
                Element refID6 = doc.createElement("RefID");
                // Must match the LocationTypeID RefID on the consultation above.
                refID6.appendChild(doc.createTextNode("2"));
                locationType.appendChild(refID6);
                // create description node
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(locdescription));
                locationType.appendChild(description);

                locationTypeList.appendChild(locationType);
                rootElement.appendChild(locationTypeList);

            } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_PCS) {
                // <UserID> tag --> GROUP
                Element userID = doc.createElement("UserID");
                // STEP6 <RefID> tag
                Element refID = doc.createElement("RefID");
                refID.appendChild(doc.createTextNode("1"));
                // user ID tags
                userID.appendChild(refID);
                // add userID to consultation
                consultation.appendChild(userID);

                // add LocationID
                Element locationID = doc.createElement("LocationID");
                Element refID2 = doc.createElement("RefID");
                // In branches 2 and 3, RefID 1 points to the Person, 2 to the Location and 3 to
                // the LocationType. The consultation refers to each by these numbers, so the
                // numbers in the lists at the end must stay in step.
                refID2.appendChild(doc.createTextNode("2"));
                locationID.appendChild(refID2);
                consultation.appendChild(locationID);

                // STEP7 <LocationTypeID> tag
                Element locationTypeID = doc.createElement("LocationTypeID");
                Element refID2_1 = doc.createElement("RefID");// <-- notice we increase Reference ID
                // The LocationType is RefID 3 in this branch, matching the LocationTypeList entry
                // and the Location's LocationTypeID below.
                refID2_1.appendChild(doc.createTextNode("3"));
                locationTypeID.appendChild(refID2_1);
                consultation.appendChild(locationTypeID);

                // <OriginalAuthor> tag
                Element originalAuthor = doc.createElement("OriginalAuthor");
                // STEP8 <User> tag
                Element user = doc.createElement("User");
                // STEP9 <RefID> tag
                Element refID3 = doc.createElement("RefID");
                refID3.appendChild(doc.createTextNode("1"));
                user.appendChild(refID3);
                originalAuthor.appendChild(user);

                consultation.appendChild(originalAuthor);

                // /////////////////////////////////////////////////////////////
                // Add ElementList
                // /////////////////////////////////////////////////////////////
               // STEP6 --> Create <ElementList> tag
                Element elementList = doc.createElement("ElementList");

                Element consultationElement = doc.createElement("ConsultationElement");
                Element refID3_1 = doc.createElement("RefID");
                refID3_1.appendChild(doc.createTextNode("1"));
                // Here RefID, GUID and FileStatus are appended first. DisplayOrder,
                // ProblemSection, Header and Attachment are added after the attachment is
                // assembled, which gives the final child order.
                consultationElement.appendChild(refID3_1);

                Element guid4 = doc.createElement("GUID");
                guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                consultationElement.appendChild(guid4);

                Element fileStatus1 = doc.createElement("FileStatus");
                fileStatus1.appendChild(doc.createTextNode("0"));
                consultationElement.appendChild(fileStatus1);

                Element displayOrder = doc.createElement("DisplayOrder");
                displayOrder.appendChild(doc.createTextNode("1"));

                Element problemSection = doc.createElement("ProblemSection");
                problemSection.appendChild(doc.createTextNode("1"));

                // tags for header tag
                Element header = doc.createElement("Header");
                Element value = doc.createElement("Value");
                // The header Value is 23 with the term "Additional" in branches 2 and 3. Branch 1
                // writes 1.
                value.appendChild(doc.createTextNode("23"));
                Element term = doc.createElement("Term");
                term.appendChild(doc.createTextNode("Additional"));
                Element scheme = doc.createElement("Scheme");
                scheme.appendChild(doc.createTextNode("0"));
                header.appendChild(value);
                header.appendChild(scheme);
                header.appendChild(term);

                // tags for attachment
                Element attachment = doc.createElement("Attachment");

                Element refID4 = doc.createElement("RefID");
                refID4.appendChild(doc.createTextNode("1"));
                Element guid5 = doc.createElement("GUID");
                guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                Element assignedDate2 = doc.createElement("AssignedDate");
                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                // Attachment - AuthorId tag
                Element authorid = doc.createElement("AuthorID");
                Element refID7 = doc.createElement("RefID");
                refID7.appendChild(doc.createTextNode("1"));
                authorid.appendChild(refID7);
                // Attachment - Author tag
                Element originalAuthor2 = doc.createElement("OriginalAuthor");
                Element user2 = doc.createElement("User");
                Element refID8 = doc.createElement("RefID");
                refID8.appendChild(doc.createTextNode("1"));
                user2.appendChild(refID8);
                originalAuthor2.appendChild(user2);

                Element descriptiveText = doc.createElement("DescriptiveText");
                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                Element address = doc.createElement("Address");
                address.appendChild(doc.createTextNode(PDFfilename));

                // put together
                attachment.appendChild(refID4);
                attachment.appendChild(guid5);
                attachment.appendChild(assignedDate2);
                attachment.appendChild(authorid);
                attachment.appendChild(originalAuthor2);
                attachment.appendChild(descriptiveText);
                attachment.appendChild(address);

                // These four follow the RefID, GUID and FileStatus appended earlier, so the
                // attachment element ends with Attachment as its last child.
                consultationElement.appendChild(displayOrder);
                consultationElement.appendChild(problemSection);
                consultationElement.appendChild(header);
                consultationElement.appendChild(attachment);
                elementList.appendChild(consultationElement);

                consultation.appendChild(elementList);

                // ADDING clinical results to the section
                // /////////////////////////////////////
                int order = 2;
                // The event RefID counts written events from 1. Skipped rows do not consume a
                // number, so three codes with one skipped give RefIDs 1 and 2.
                int eventRefId=1;
                if (!clinicalCodes.isEmpty()) {
                    // add all records to XML file
                    for (int y = 0; y < clinicalCodes.size(); y++) {
                        ClinicalCode clinicalCode = clinicalCodes.get(y);
                        // skip 0.0 readings for kg and cm
                        if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading!= null && clinicalCode.reading.equals("0.0")){
                            // continue processing without pulling this record into the filing XML
                            continue;
                        }
                        Element consultationElement2 = doc.createElement("ConsultationElement");

                        // Add Ref ID
                        Element refID9 = doc.createElement("RefID");
                        // Every clinical ConsultationElement in this branch carries RefID 3. In
                        // branch 3 the same element carries RefID 2, and branch 1 writes none.
                        refID9.appendChild(doc.createTextNode("3"));
                        consultationElement2.appendChild(refID9);

                        // Add GUID tag
                        Element guid9 = doc.createElement("GUID");
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        consultationElement2.appendChild(guid9);

                        // Add File Status
                        Element fileStatus = doc.createElement("FileStatus");
                        fileStatus.appendChild(doc.createTextNode("0"));
                        consultationElement2.appendChild(fileStatus);

                        // Add Display order : NOTICE --> this needs to go in order
                        Element displayOrder2 = doc.createElement("DisplayOrder");
                        displayOrder2.appendChild(doc.createTextNode(String.valueOf(order)));
                        consultationElement2.appendChild(displayOrder2);

                        // Add Problem Section
                        Element problemSection2 = doc.createElement("ProblemSection");
                        problemSection2.appendChild(doc.createTextNode("1"));
                        consultationElement2.appendChild(problemSection2);

                        // create header tag
                        Element header2 = doc.createElement("Header");
                        Element value2 = doc.createElement("Value");
                        // In this branch, clinical elements use the same "Additional"/23 header as
                        // the attachment. Branches 1 and 3 use "Examination"/3 here.
                        value2.appendChild(doc.createTextNode("23"));
                        header2.appendChild(value2);
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode("0"));
                        header2.appendChild(scheme2);
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode("Additional"));
                        header2.appendChild(term2);
                        // add to ConsultationElement
                        consultationElement2.appendChild(header2);

                        // create event tag
                        Element event = doc.createElement("Event");
                        // add ref id
                        Element evRefId = doc.createElement("RefID");
                        evRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId)));
                        event.appendChild(evRefId);

                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);

                        // Add asigned date
                        Element assignedDate3 = doc.createElement("AssignedDate");
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                        event.appendChild(assignedDate3);

                        // OBS: Event - AuthorId tag
                        Element authorid2 = doc.createElement("AuthorID");
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid2.appendChild(refID11);
                        event.appendChild(authorid2);

                        // OBS: Event - Author tag
                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        Element user3 = doc.createElement("User");
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        originalAuthor3.appendChild(user3);
                        event.appendChild(originalAuthor3);

                        // OBS: Event - Display Term tag
                        Element displayTerm = doc.createElement("DisplayTerm");
                        displayTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        event.appendChild(displayTerm);

                        // OBS: Event - Code tag
                        Element code = doc.createElement("Code");
                        Element value3 = doc.createElement("Value");
                        // This branch always files READ2. The Code value is the Read code followed
                        // by "." while TermID below holds the bare code.
                        value3.appendChild(doc.createTextNode(clinicalCode.read2Code + "."));
                        Element scheme3 = doc.createElement("Scheme");
                        scheme3.appendChild(doc.createTextNode("READ2"));
                        Element termName = doc.createElement("Term");
                        termName.appendChild(doc.createTextNode(clinicalCode.term));
                        code.appendChild(value3);
                        code.appendChild(scheme3);
                        code.appendChild(termName);
                        event.appendChild(code);

                        // OBS: Event - TermID tag
                        Element termID = doc.createElement("TermID");
                        Element value4 = doc.createElement("Value");
                        value4.appendChild(doc.createTextNode(clinicalCode.read2Code));
                        Element scheme4 = doc.createElement("Scheme");
                        scheme4.appendChild(doc.createTextNode("READ2"));
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(clinicalCode.term));
                        termID.appendChild(value4);
                        termID.appendChild(scheme4);
                        termID.appendChild(term3);
                        event.appendChild(termID);

                        // Inject pseudo value "0" for Abnormal and GMS on the first ECG record
                        if (Utils.isECGProductInUse() && y == 0) {
                            // OBS: Event - Abnormal tag
                            Element abnormal = doc.createElement("Abnormal");
                            abnormal.appendChild(doc.createTextNode("0"));
                            event.appendChild(abnormal);
                            // OBS: Event - GMS tag
                            Element gms = doc.createElement("GMS");
                            gms.appendChild(doc.createTextNode("0"));
                            event.appendChild(gms);
                        }

                        // OBS: Event - GroupID tag
                        Element groupid = doc.createElement("GroupID");
                        groupid.appendChild(doc.createTextNode("1"));
                        event.appendChild(groupid);

                        // Same rule: NumericValue plus EventType 5 only when reading and unit are
                        // both non-null; otherwise EventType 1.
                        if (clinicalCode.reading != null && clinicalCode.unit != null) {
                            Element numericValue = doc.createElement("NumericValue");
                            Element value5 = doc.createElement("Value");
                            value5.appendChild(doc.createTextNode(clinicalCode.reading));
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(clinicalCode.unit));
                            numericValue.appendChild(value5);
                            numericValue.appendChild(units);
                            event.appendChild(numericValue);
                            // add event type tag EventType =5
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            // add event type tag ReadCode =1
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }

                        // add to ConsultationElement
                        consultationElement2.appendChild(event);
                        // add to ElementList
                        elementList.appendChild(consultationElement2);
                        order++;
                        eventRefId++;
                    }
                }

                // //////////////////////////////////////////////////////
                // create People List and its subnodes
                Element peopleList = doc.createElement("PeopleList");
                // create Person tag for above

                Element person = doc.createElement("Person");

                // DBID tag for person
                Element dbid = doc.createElement("DBID");
                dbid.appendChild(doc.createTextNode(uid));
                person.appendChild(dbid);

                // RefID tag for person
                Element refID5 = doc.createElement("RefID");
                refID5.appendChild(doc.createTextNode("1"));
                person.appendChild(refID5);

                // GUID tag for person
                Element guid6 = doc.createElement("GUID");
                // Branches 2 and 3 write uguid exactly as stored, with no braces and no case
                // change. Branch 1 wraps it and upper-cases it.
                guid6.appendChild(doc.createTextNode(uguid));
                person.appendChild(guid6);
                // FStatus
                Element userFStatus = doc.createElement("FileStatus");
                // FileStatus on the person, location and location type is 3 in branches 2 and 3.
                // The clinical and attachment elements use 0.
                userFStatus.appendChild(doc.createTextNode("3"));
                person.appendChild(userFStatus);

                // add the GP's full name details when all are known
                if (userTitle != null && userFirstname != null && userLastname != null) {
                    // add title
                    Element gpTitle = doc.createElement("Title");
                    gpTitle.appendChild(doc.createTextNode(userTitle));
                    person.appendChild(gpTitle);
                    // add first name
                    Element gpFirstName = doc.createElement("FirstNames");
                    gpFirstName.appendChild(doc.createTextNode(userFirstname));
                    person.appendChild(gpFirstName);
                    // add last name
                    Element gpLastName = doc.createElement("LastName");
                    gpLastName.appendChild(doc.createTextNode(userLastname));
                    person.appendChild(gpLastName);
                }

                peopleList.appendChild(person);
                // add tag to root child tag
                rootElement.appendChild(peopleList);

                // create Location List part
                Element locationList = doc.createElement("LocationList");

                Element location = doc.createElement("Location");
                // DBID tag for location
                Element dbid2 = doc.createElement("DBID");
                dbid2.appendChild(doc.createTextNode(organisationid));
                location.appendChild(dbid2);
                // RefID tag for location
                Element refID6_loc = doc.createElement("RefID");
                // RefID 2 matches the consultation's LocationID.
                refID6_loc.appendChild(doc.createTextNode("2"));
                location.appendChild(refID6_loc);
                // GUID tag for location
                Element guid_loc = doc.createElement("GUID");
                // organisationguid goes in unchanged, with no braces or case change. Branch 3
                // writes no Location GUID.
                guid_loc.appendChild(doc.createTextNode(organisationguid));
                location.appendChild(guid_loc);
                // FStatus
                Element locationFStatus = doc.createElement("FileStatus");
                locationFStatus.appendChild(doc.createTextNode("3"));
                location.appendChild(locationFStatus);

                // LocationName is written only when the organisation name is known. Branch 3 never
                // writes it.
                if (locationName != null) {
                    // add location name
                    Element locationNameElement = doc.createElement("LocationName");
                    locationNameElement.appendChild(doc.createTextNode(locationName));
                    location.appendChild(locationNameElement);
                }
                // LocationType
                Element locationTypeID2 = doc.createElement("LocationTypeID");
                // refID
                Element refLocTID = doc.createElement("RefID");
                // The Location points at its type through RefID 3, the same number the
                // LocationType entry uses.
                refLocTID.appendChild(doc.createTextNode("3"));
                locationTypeID2.appendChild(refLocTID);
                location.appendChild(locationTypeID2);
                // add to location list
                locationList.appendChild(location);
                // add to rootElement
                rootElement.appendChild(locationList);

                // create Location Type part
                Element locationTypeList = doc.createElement("LocationTypeList");

                // <LocationType>
                Element locationType = doc.createElement("LocationType");

                // DBID tag for location type
                Element dbid3 = doc.createElement("DBID");
                // Branch 1 writes no DBID for the location type; branches 2 and 3 use locationID
                // here.
                dbid3.appendChild(doc.createTextNode(locationid));
                locationType.appendChild(dbid3);
                // RefID tag for location type
                Element refID6 = doc.createElement("RefID");
                // RefID 3 must match the LocationTypeID references on the consultation and the
                // Location.
                refID6.appendChild(doc.createTextNode("3"));
                locationType.appendChild(refID6);
                // FStatus
                Element locationTFStatus = doc.createElement("FileStatus");
                locationTFStatus.appendChild(doc.createTextNode("3"));
                locationType.appendChild(locationTFStatus);
                // create description node
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(locdescription));
                locationType.appendChild(description);

                locationTypeList.appendChild(locationType);
                rootElement.appendChild(locationTypeList);

            } else {
                // <UserID> tag --> GROUP
                Element userID = doc.createElement("UserID");
                // STEP6 <RefID> tag
                Element refID = doc.createElement("RefID");
                refID.appendChild(doc.createTextNode("1"));
                // user ID tags
                userID.appendChild(refID);
                // add userID to consultation
                consultation.appendChild(userID);

                // add LocationID
                Element locationID = doc.createElement("LocationID");
                Element refID2 = doc.createElement("RefID");
                // Same cross-references as branch 2: 1 for the user, 2 for the location, 3 for the
                // location type.
                refID2.appendChild(doc.createTextNode("2"));
                locationID.appendChild(refID2);
                consultation.appendChild(locationID);

                // STEP7 <LocationTypeID> tag
                Element locationTypeID = doc.createElement("LocationTypeID");
                Element refID2_1 = doc.createElement("RefID");// <-- notice we increase Reference ID
                refID2_1.appendChild(doc.createTextNode("3"));
                locationTypeID.appendChild(refID2_1);
                consultation.appendChild(locationTypeID);

                // <OriginalAuthor> tag
                Element originalAuthor = doc.createElement("OriginalAuthor");
                // STEP8 <User> tag
                Element user = doc.createElement("User");
                // STEP9 <RefID> tag
                Element refID3 = doc.createElement("RefID");
                refID3.appendChild(doc.createTextNode("1"));
                user.appendChild(refID3);
                originalAuthor.appendChild(user);
                consultation.appendChild(originalAuthor);

                // /////////////////////////////////////////////////////////////
                // Add ElementList
                // /////////////////////////////////////////////////////////////
                // STEP6 --> Create <ElementList> tag
                Element elementList = doc.createElement("ElementList");
                Element consultationElement = doc.createElement("ConsultationElement");
                Element refID3_1 = doc.createElement("RefID");
                refID3_1.appendChild(doc.createTextNode("1"));
                consultationElement.appendChild(refID3_1);
                Element guid4 = doc.createElement("GUID");
                guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                consultationElement.appendChild(guid4);
                Element fileStatus1 = doc.createElement("FileStatus");
                fileStatus1.appendChild(doc.createTextNode("0"));
                consultationElement.appendChild(fileStatus1);
                Element displayOrder = doc.createElement("DisplayOrder");
                displayOrder.appendChild(doc.createTextNode("1"));
                Element problemSection = doc.createElement("ProblemSection");
                problemSection.appendChild(doc.createTextNode("1"));

                // tags for header tag
                Element header = doc.createElement("Header");
                Element value = doc.createElement("Value");
                value.appendChild(doc.createTextNode("23"));
                Element term = doc.createElement("Term");
                term.appendChild(doc.createTextNode("Additional"));
                Element scheme = doc.createElement("Scheme");
                scheme.appendChild(doc.createTextNode("0"));
                header.appendChild(value);
                header.appendChild(scheme);
                header.appendChild(term);

                // tags for attachment
                Element attachment = doc.createElement("Attachment");
                Element refID4 = doc.createElement("RefID");
                refID4.appendChild(doc.createTextNode("1"));
                Element guid5 = doc.createElement("GUID");
                guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                Element assignedDate2 = doc.createElement("AssignedDate");
                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                // Attachment - AuthorId tag
                Element authorid = doc.createElement("AuthorID");
                Element refID7 = doc.createElement("RefID");
                refID7.appendChild(doc.createTextNode("1"));
                authorid.appendChild(refID7);
                // Attachment - Author tag
                Element originalAuthor2 = doc.createElement("OriginalAuthor");
                Element user2 = doc.createElement("User");
                Element refID8 = doc.createElement("RefID");
                refID8.appendChild(doc.createTextNode("1"));
                user2.appendChild(refID8);
                originalAuthor2.appendChild(user2);

                Element descriptiveText = doc.createElement("DescriptiveText");
                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                Element address = doc.createElement("Address");
                address.appendChild(doc.createTextNode(PDFfilename));

                // put together
                attachment.appendChild(refID4);
                attachment.appendChild(guid5);
                attachment.appendChild(assignedDate2);
                attachment.appendChild(authorid);
                attachment.appendChild(originalAuthor2);
                attachment.appendChild(descriptiveText);
                attachment.appendChild(address);

                // These go after RefID, GUID and FileStatus, which were appended when they were
                // created.
                consultationElement.appendChild(displayOrder);
                consultationElement.appendChild(problemSection);
                consultationElement.appendChild(header);
                consultationElement.appendChild(attachment);
                elementList.appendChild(consultationElement);
                consultation.appendChild(elementList);

                // ADDING clinical results to the section
                // /////////////////////////////////////
                int order = 2;
                // Event RefIDs run 1, 2, 3 over written events only.
                int eventRefId=1;
                if (!clinicalCodes.isEmpty()) {
                    // add all records to XML file
                    for (int y = 0; y < clinicalCodes.size(); y++) {
                        ClinicalCode clinicalCode = clinicalCodes.get(y);
                        // skip 0.0 readings for kg and cm
                        if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading!= null && clinicalCode.reading.equals("0.0")){
                            continue;
                        }
                        Element consultationElement2 = doc.createElement("ConsultationElement");

                        // Add Ref ID
                        Element refID9 = doc.createElement("RefID");
                        // Every clinical ConsultationElement in this branch carries RefID 2.
                        // Branch 2 uses 3 here.
                        refID9.appendChild(doc.createTextNode("2"));
                        consultationElement2.appendChild(refID9);

                        // Add GUID tag
                        Element guid9 = doc.createElement("GUID");
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        consultationElement2.appendChild(guid9);

                        // Add File Status
                        Element fileStatus = doc.createElement("FileStatus");
                        fileStatus.appendChild(doc.createTextNode("0"));
                        consultationElement2.appendChild(fileStatus);

                        // Add Display order : NOTICE --> this needs to go in order
                        Element displayOrder2 = doc.createElement("DisplayOrder");
                        displayOrder2.appendChild(doc.createTextNode(String.valueOf(order)));
                        consultationElement2.appendChild(displayOrder2);

                        // Add Problem Section
                        Element problemSection2 = doc.createElement("ProblemSection");
                        problemSection2.appendChild(doc.createTextNode("1"));
                        consultationElement2.appendChild(problemSection2);

                        // create header tag
                        Element header2 = doc.createElement("Header");
                        Element value2 = doc.createElement("Value");
                        // Clinical elements here use the "Examination"/3 header, as in branch 1.
                        // Branch 2 uses "Additional"/23.
                        value2.appendChild(doc.createTextNode("3"));
                        header2.appendChild(value2);
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode("0"));
                        header2.appendChild(scheme2);
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode("Examination"));
                        header2.appendChild(term2);
                        // add to ConsultationElement
                        consultationElement2.appendChild(header2);

                        // create event tag
                        Element event = doc.createElement("Event");
                        // add ref id
                        Element evRefId = doc.createElement("RefID");
                        evRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId)));
                        event.appendChild(evRefId);

                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);

                        // Add asigned date
                        Element assignedDate3 = doc.createElement("AssignedDate");
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                        event.appendChild(assignedDate3);

                        // OBS: Event - AuthorId tag
                        Element authorid2 = doc.createElement("AuthorID");
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid2.appendChild(refID11);
                        event.appendChild(authorid2);

                        // OBS: Event - Author tag
                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        Element user3 = doc.createElement("User");
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        originalAuthor3.appendChild(user3);
                        event.appendChild(originalAuthor3);

                        // OBS: Event - Display Term tag
                        Element displayTerm = doc.createElement("DisplayTerm");
                        // Branches 2 and 3 always use the Read term for the display and code
                        // terms.
                        displayTerm.appendChild(doc.createTextNode(clinicalCode.term));
                        event.appendChild(displayTerm);

                        // OBS: Event - Code tag
                        Element code = doc.createElement("Code");
                        Element value3 = doc.createElement("Value");
                        // Always READ2 here. Code gets the trailing "." and TermID holds the bare
                        // code.
                        value3.appendChild(doc.createTextNode(clinicalCode.read2Code + "."));
                        Element scheme3 = doc.createElement("Scheme");
                        scheme3.appendChild(doc.createTextNode("READ2"));
                        Element termName = doc.createElement("Term");
                        termName.appendChild(doc.createTextNode(clinicalCode.term));
                        code.appendChild(value3);
                        code.appendChild(scheme3);
                        code.appendChild(termName);
                        event.appendChild(code);

                        // OBS: Event - TermID tag
                        Element termID = doc.createElement("TermID");
                        Element value4 = doc.createElement("Value");
                        value4.appendChild(doc.createTextNode(clinicalCode.read2Code));
                        Element scheme4 = doc.createElement("Scheme");
                        scheme4.appendChild(doc.createTextNode("READ2"));
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(clinicalCode.term));
                        termID.appendChild(value4);
                        termID.appendChild(scheme4);
                        termID.appendChild(term3);
                        event.appendChild(termID);

                        // Inject pseudo value "0" for Abnormal and GMS on the first ECG record
                        if (Utils.isECGProductInUse() && y == 0) {
                            // OBS: Event - Abnormal tag
                            Element abnormal = doc.createElement("Abnormal");
                            abnormal.appendChild(doc.createTextNode("0"));
                            event.appendChild(abnormal);
                            // OBS: Event - GMS tag
                            Element gms = doc.createElement("GMS");
                            gms.appendChild(doc.createTextNode("0"));
                            event.appendChild(gms);
                        }

                        // Same reading/unit rule as the other branches. In this branch, EventType
                        // is appended before GroupID.
                        if (clinicalCode.reading != null && clinicalCode.unit != null) {
                            Element numericValue = doc.createElement("NumericValue");
                            Element value5 = doc.createElement("Value");
                            value5.appendChild(doc.createTextNode(clinicalCode.reading));
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(clinicalCode.unit));
                            numericValue.appendChild(value5);
                            numericValue.appendChild(units);
                            event.appendChild(numericValue);
                            // add event type tag EventType =5
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            // add event type tag ReadCode =1
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }

                        // OBS: Event - GroupID tag
                        Element groupid = doc.createElement("GroupID");
                        groupid.appendChild(doc.createTextNode("1"));
                        event.appendChild(groupid);

                        // add to ConsultationElement
                        consultationElement2.appendChild(event);
                        // add to ElementList
                        elementList.appendChild(consultationElement2);
                        order++;
                        eventRefId++;
                    }
                }

                // //////////////////////////////////////////////////////
                // create People List and its subnodes
                Element peopleList = doc.createElement("PeopleList");
                // create Person tag for above
                Element person = doc.createElement("Person");
                // DBID tag for person
                Element dbid = doc.createElement("DBID");
                dbid.appendChild(doc.createTextNode(uid));
                person.appendChild(dbid);
                // RefID tag for person
                Element refID5 = doc.createElement("RefID");
                refID5.appendChild(doc.createTextNode("1"));
                person.appendChild(refID5);
                // GUID tag for person
                Element guid6 = doc.createElement("GUID");
                // As in branch 2, the user GUID is written unchanged here.
                guid6.appendChild(doc.createTextNode( uguid));
                person.appendChild(guid6);
                // FStatus
                Element userFStatus = doc.createElement("FileStatus");
                userFStatus.appendChild(doc.createTextNode("3"));
                person.appendChild(userFStatus);
                peopleList.appendChild(person);
                // add tag to root child tag
                rootElement.appendChild(peopleList);

                // create Location List part
                Element locationList = doc.createElement("LocationList");
                Element location = doc.createElement("Location");
                // DBID tag for location
                Element dbid2 = doc.createElement("DBID");
                dbid2.appendChild(doc.createTextNode(organisationid));
                location.appendChild(dbid2);
                // RefID tag for location
                Element refID6_loc = doc.createElement("RefID");
                // Must match the consultation's LocationID RefID.
                refID6_loc.appendChild(doc.createTextNode("2"));
                location.appendChild(refID6_loc);
                // FStatus
                Element locationFStatus = doc.createElement("FileStatus");
                // In this branch, the Location has DBID, RefID, FileStatus and LocationTypeID
                // only. There is no GUID and no LocationName, unlike branch 2.
                locationFStatus.appendChild(doc.createTextNode("3"));
                location.appendChild(locationFStatus);
                // LocationType
                Element locationTypeID2 = doc.createElement("LocationTypeID");
                // refID
                Element refLocTID = doc.createElement("RefID");
                // Links this Location to the LocationType entry that follows, which also uses
                // RefID 3.
                refLocTID.appendChild(doc.createTextNode("3"));
                locationTypeID2.appendChild(refLocTID);
                location.appendChild(locationTypeID2);
                // add to location list
                locationList.appendChild(location);
                // add to rootElement
                rootElement.appendChild(locationList);

                // create Location Type part
                Element locationTypeList = doc.createElement("LocationTypeList");
                // <LocationType>
                Element locationType = doc.createElement("LocationType");
                // DBID tag for location type
                Element dbid3 = doc.createElement("DBID");
                dbid3.appendChild(doc.createTextNode(locationid));
                locationType.appendChild(dbid3);
                // RefID tag for location type
                Element refID6 = doc.createElement("RefID");
                // Must match the LocationTypeID RefIDs on the consultation and the Location.
                refID6.appendChild(doc.createTextNode("3"));
                locationType.appendChild(refID6);
                // FStatus
                Element locationTFStatus = doc.createElement("FileStatus");
                locationTFStatus.appendChild(doc.createTextNode("3"));
                locationType.appendChild(locationTFStatus);
                // create description node
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(locdescription));
                locationType.appendChild(description);
                locationTypeList.appendChild(locationType);
                rootElement.appendChild(locationTypeList);
            }
            // Final transformation
            TransformerFactory tf = TransformerFactory.newInstance();
            // Uses default output settings apart from the declaration. Indentation is off, so the
            // XML comes out on one line.
            Transformer transformer = tf.newTransformer();
            // This must stay "yes" while the return statement below prepends its own declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String output = writer.getBuffer().toString();
            // When logging is on, the whole document is printed to standard output. That includes
            // the patient ID, the clinical terms and the readings.
            if (NumedIntegrationTool.isLoggingEnabled) {
                System.out.println("EMIS XML:" + output);
            }
            // The transformer leaves out its own declaration, and this fixed one is prepended. The
            // StringWriter holds characters with no encoding of its own, so this literal is the
            // only place the output states "utf-8". If the OMIT_XML_DECLARATION setting is
            // removed, the result carries two declarations.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;
        } catch (Exception e) {
            // Every failure ends here, including a null user GUID reaching toUpperCase(). The
            // stack trace is printed and null is returned, so the caller gets no partial XML.
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Class EmisXMLProcessor builds EMIS XML records.
     *
     */


    /**
     * Method generateFileHeightWeightRecordXML creates the XML representation of the EMIS medical record.
     *
     * @param   clinicalData ArrayList<ClinicalCode>
     * @param   patient Patient
     * @return  String
     */
    public String generateFileHeightWeightRecordXML(ArrayList<ClinicalCode> clinicalData, Patient patient) {

        Map<String, String> userOrgData = patient.getUserOrganisationData();

        String patientID = patient.getId();

        //Define variables
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        // A single Calendar reading supplies the date stamped on the consultation and on every
        // event, so all of them carry the same day.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String todaydate=sdf.format(cal.getTime());
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The formatted result is discarded, so only the dd/MM/yyyy date is used in the document.
        sdf2.format(cal.getTime());

        //User and Organisation data
        String uid=userOrgData.get("userID");
        String uguid=userOrgData.get("userGUID");
        String organisationid=userOrgData.get("organisationID");
        String organisationguid=userOrgData.get("organisationGUID");
        String locationid=userOrgData.get("locationID");
        String locdescription=userOrgData.get("locationDescription");
        String userTitle=userOrgData.get("title");
        String userFirstname=userOrgData.get("firstname");
        String userLastname=userOrgData.get("lastname");
        String locationName=userOrgData.get("organisationName");


        try {

        // create doc for file entry xml description
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        // root element
        Element rootElement = doc.createElement("MedicalRecord");
        doc.appendChild(rootElement);

        // rootElement attributes
        rootElement.setAttribute("xmlns", "http://www.e-mis.com/emisopen/MedicalRecord");
        rootElement.setAttribute("PatientID", patientID);
        rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        rootElement.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        
        // consultation list child element
        Element consultationlist = doc.createElement("ConsultationList");
        // ConsultationList is child of MedicalRecord
        rootElement.appendChild(consultationlist);

        // consultation child element
        Element consultation = doc.createElement("Consultation");
        // Consultation is child of ConsultationList
        consultationlist.appendChild(consultation);

        // create guid element for consultation
        Element guid = doc.createElement("GUID");
        // put in guid value
        guid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
        // guid is child of consultation
        consultation.appendChild(guid);

        // create assigned date element for consultation
        Element consultationassigneddate = doc.createElement("AssignedDate");
        // put in date value
        consultationassigneddate.appendChild(doc.createTextNode(todaydate));
        // assigned date is child of consultation
        consultation.appendChild(consultationassigneddate);

        Element consultationelement;
        Element eventid;
        Element event;
        Element consultationElementrefid;        
        Element pbsection;
        Element eventtype;

        Element header;
        Element headervalue;
        Element headerscheme;
        Element headerterm;

        Element code;
        Element codevalue;
        Element codescheme;
        Element codeterm;

        Element terminfo;
        Element termvalue;
        Element termscheme;
        Element terminfoterm;

        Element numericvalue;
        Element value;
        Element units;

        // 1 = EMIS, 2 = Vision, anything else uses the generic layout
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB) {

            // crete userID
            Element userid = doc.createElement("UserID");
            // RefID 1 ties this UserID to the Person with RefID 1 in PeopleList, added at the end
            // of this branch.
            Element useridref = doc.createElement("RefID");
            Element useridguid = doc.createElement("GUID");
            useridref.appendChild(doc.createTextNode("1"));
            // This branch writes the user GUID braced and upper-cased. For example, "ab-12"
            // becomes "{AB-12}". uguid must be non-null here, or toUpperCase throws and the method
            // returns null.
            useridguid.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
            userid.appendChild(useridref);
            userid.appendChild(useridguid);
            consultation.appendChild(userid);

            // create locationtypeid
            Element locationtypeid = doc.createElement("LocationTypeID");
            Element locationtypeidref = doc.createElement("RefID");
            // RefID 2 matches the LocationType with RefID 2 in LocationTypeList, added at the end
            // of this branch.
            locationtypeidref.appendChild(doc.createTextNode("2"));
            locationtypeid.appendChild(locationtypeidref);
            consultation.appendChild(locationtypeid);

            // create originalauthor
            Element originalauthor = doc.createElement("OriginalAuthor");
            Element globaluser = doc.createElement("User");
            Element refrefid = doc.createElement("RefID");
            Element userguidid = doc.createElement("GUID");
            refrefid.appendChild(doc.createTextNode(("1")));
            userguidid.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
            globaluser.appendChild(refrefid);
            globaluser.appendChild(userguidid);
            originalauthor.appendChild(globaluser);
            consultation.appendChild(originalauthor);

            // DisplayOrder starts at 1 and is post-incremented per element, so three codes are
            // numbered 1, 2 and 3 in list order.
            int consultationelmOrderId = 1;

            // create element list
            Element elementlist = doc.createElement("ElementList");
            consultation.appendChild(elementlist);

            // Each Event gets a RefID counting 1, 2, 3 and so on across all codes in this
            // consultation, so the RefIDs stay unique within the message. It must not be reset
            // inside the loop.
            int eventRefID = 1; //This ID must run from element to element

            //There is a separate cosultation element/event for each clinical code

            String clinicalCodeTerm = null;
            String clinicalCodeValue = null;
            String clinicalCodeValueAlt = null;
            String clinicalCodeScheme = null;

            // A null or empty list still produces a consultation with an empty ElementList, plus
            // the people and location lists.
            if (clinicalData!=null && !clinicalData.isEmpty()) {

                // Every code yields one ConsultationElement, which holds exactly one Event.
                for (ClinicalCode ccode : clinicalData) {

                    clinicalCodeTerm = ccode.term;
                    clinicalCodeValue = ccode.read2Code;
                    // READ2 values get a trailing dot in Code/Value, while TermID/Value keeps the
                    // bare code. For example, a read2Code of "22K" gives "22K." and "22K". With
                    // SNOMED both fields carry the same description ID.
                    clinicalCodeValueAlt = clinicalCodeValue+".";
                    clinicalCodeScheme = "READ2";

                    // 1 = SNOMED codes selected
                    if (PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                            clinicalCodeScheme = "SNOMED";
                            clinicalCodeValue = ccode.snomedDescriptionID;
                            // SNOMED values take no trailing dot, so Code/Value and TermID/Value
                            // hold the same value.
                            clinicalCodeValueAlt = clinicalCodeValue;
                            clinicalCodeTerm = ccode.snomedDescriptionText;
                            // A code with no SNOMED mapping shows an error dialog and exits the
                            // application, so one unmapped code stops the whole batch rather than
                            // being skipped.
                            if (clinicalCodeValue == null) {
                                // The message text is shown to the user verbatim, so edit it with
                                // care.
                                JOptionPane.showMessageDialog(null, "Error occurred while trying to file patient records! Cannot map at least one clinical code to SNOMED scheme.\nPlease contact Numed Technical Support and quote this message.","Filing Error",JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                    }

                    // create element
                    consultationelement = doc.createElement("ConsultationElement");
                    elementlist.appendChild(consultationelement);

                    // create element id
                    eventid = doc.createElement("GUID");
                    // put in random guid
                    eventid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    consultationelement.appendChild(eventid);

                    // create consultation event descriptor
                    consultationElementrefid = doc.createElement("FileStatus");
                    consultationElementrefid.appendChild(doc.createTextNode("0"));
                    consultationelement.appendChild(consultationElementrefid);

                    // create consultation event descriptor
                    consultationElementrefid = doc.createElement("DisplayOrder");
                    consultationElementrefid.appendChild(doc.createTextNode(String.valueOf(consultationelmOrderId++)));
                    consultationelement.appendChild(consultationElementrefid);

                    // create consultation event descriptor
                    pbsection = doc.createElement("ProblemSection");
                    pbsection.appendChild(doc.createTextNode("1"));
                    consultationelement.appendChild(pbsection);

                    // create header descriptor
                    header = doc.createElement("Header");
                    headervalue = doc.createElement("Value");
                    // event id value
                    headervalue.appendChild(doc.createTextNode("3"));
                    header.appendChild(headervalue);
                    headerscheme = doc.createElement("Scheme");
                    headerscheme.appendChild(doc.createTextNode("0"));
                    header.appendChild(headerscheme);
                    headerterm = doc.createElement("Term");
                    headerterm.appendChild(doc.createTextNode("Examination"));
                    header.appendChild(headerterm);
                    consultationelement.appendChild(header);

                    // create eventcodes descriptor
                    event = doc.createElement("Event");
                    consultationelement.appendChild(event);

                    // create rec id for event
                    eventid = doc.createElement("RefID");
                    // event id value
                    eventid.appendChild(doc.createTextNode(String.valueOf(eventRefID)));
                    eventRefID++;
                    event.appendChild(eventid);

                    // create guid element
                    eventid = doc.createElement("GUID");
                    // put in random guid
                    eventid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    event.appendChild(eventid);

                    // create assigned date descriptor
                    Element eventassigneddate2 = doc.createElement("AssignedDate");
                    // todays date
                    eventassigneddate2.appendChild(doc.createTextNode(todaydate));
                    event.appendChild(eventassigneddate2);

                    // create authorID descriptor
                    Element authorid = doc.createElement("AuthorID");
                    Element authorrefid = doc.createElement("RefID");
                    // refId of author
                    authorrefid.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(authorrefid);
                    event.appendChild(authorid);

                    // create orignalauthor descriptor
                    Element origauthor = doc.createElement("OriginalAuthor");
                    Element origuser = doc.createElement("User");
                    Element orefid = doc.createElement("RefID");
                    // refId of author
                    orefid.appendChild(doc.createTextNode("1"));
                    origuser.appendChild(orefid);
                    origauthor.appendChild(origuser);
                    event.appendChild(origauthor);

                    // create display term
                    Element displayterm = doc.createElement("DisplayTerm");
                    // A null term, reading or unit is passed straight to createTextNode. The shown
                    // code does not check these fields.
                    displayterm.appendChild(doc.createTextNode(clinicalCodeTerm));
                    event.appendChild(displayterm);

                    // create codes element
                    code = doc.createElement("Code");

                    codevalue = doc.createElement("Value");
                    // event code value
                    codevalue.appendChild(doc.createTextNode(clinicalCodeValueAlt));
                    code.appendChild(codevalue);

                    codescheme = doc.createElement("Scheme");
                    codescheme.appendChild(doc.createTextNode(clinicalCodeScheme));
                    code.appendChild(codescheme);

                    codeterm = doc.createElement("Term");
                    // event code term
                    codeterm.appendChild(doc.createTextNode(clinicalCodeTerm));
                    code.appendChild(codeterm);

                    // append to event element
                    event.appendChild(code);

                    // create Term element
                    terminfo = doc.createElement("TermID");

                    termvalue = doc.createElement("Value");
                    termvalue.appendChild(doc.createTextNode(clinicalCodeValue));
                    terminfo.appendChild(termvalue);

                    termscheme = doc.createElement("Scheme");
                    // event term scheme

                    termscheme.appendChild(doc.createTextNode(clinicalCodeScheme));
                    terminfo.appendChild(termscheme);

                    terminfoterm = doc.createElement("Term");
                    // event term value
                    terminfoterm.appendChild(doc.createTextNode(clinicalCodeTerm));
                    terminfo.appendChild(terminfoterm);

                    // append to event element
                    event.appendChild(terminfo);

                    // create numeric element
                    numericvalue = doc.createElement("NumericValue");

                    value = doc.createElement("Value");
                    // event numeric value
                    value.appendChild(doc.createTextNode(ccode.reading));
                    numericvalue.appendChild(value);

                    units = doc.createElement("Units");
                    // event units
                    units.appendChild(doc.createTextNode(ccode.unit));
                    numericvalue.appendChild(units);

                    // append to consultationevent
                    event.appendChild(numericvalue);

                    // create event type descriptor
                    eventtype = doc.createElement("EventType");
                    // Every event is written with EventType 5 and header Value 3 "Examination",
                    // whatever the code.
                    eventtype.appendChild(doc.createTextNode("5"));
                    event.appendChild(eventtype);
                }

             }

            // create PeopleList ROOT element
            Element peopleList = doc.createElement("PeopleList");
            rootElement.appendChild(peopleList);

            // create Person element
            Element person = doc.createElement("Person");
            peopleList.appendChild(person);

            // create dbValue element
            Element dbid = doc.createElement("DBID");
            // user id value
            dbid.appendChild(doc.createTextNode(uid));
            person.appendChild(dbid);

            // create refid element
            Element refid = doc.createElement("RefID");
            // refid
            refid.appendChild(doc.createTextNode("1"));
            person.appendChild(refid);
            // create guid value
            Element guid3 = doc.createElement("GUID");
            // guid value
            guid3.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
            person.appendChild(guid3);

            // create LocationTypeList ROOT element
            Element locationtypeList = doc.createElement("LocationTypeList");
            rootElement.appendChild(locationtypeList);

            // create locationtype element
            Element Locationtype = doc.createElement("LocationType");
            locationtypeList.appendChild(Locationtype);

            // create refid element
            Element refid2 = doc.createElement("RefID");
            // refid
            refid2.appendChild(doc.createTextNode("2"));
            Locationtype.appendChild(refid2);

            // create description
            Element lctype = doc.createElement("Description");
            // description value
            lctype.appendChild(doc.createTextNode(locdescription));
            Locationtype.appendChild(lctype);

        } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_PCS) {
                    
            // create userID
            Element visionUserID = doc.createElement("UserID");
            // In this layout, UserID RefID 1 refers to the Person, LocationID RefID 2 to the
            // Location, and LocationTypeID RefID 3 to the LocationType built after the loop. These
            // numbers must stay consistent with those lists.
            Element visionUserIDref = doc.createElement("RefID");
            visionUserIDref.appendChild(doc.createTextNode("1"));   
            visionUserID.appendChild(visionUserIDref);
            consultation.appendChild(visionUserID);

            // create locationid
            Element visionLocationid = doc.createElement("LocationID");
            Element locationidref = doc.createElement("RefID");
                       
            locationidref.appendChild(doc.createTextNode("2"));   
            visionLocationid.appendChild(locationidref);
            consultation.appendChild(visionLocationid);

            // create locationtypeid
            Element visionLocationtypeid = doc.createElement("LocationTypeID");
            Element visionLocationtypeidref = doc.createElement("RefID");
            visionLocationtypeidref.appendChild(doc.createTextNode("3"));   
            visionLocationtypeid.appendChild(visionLocationtypeidref);
            consultation.appendChild(visionLocationtypeid);

            // create originalauthor
            Element visionOriginalauthor = doc.createElement("OriginalAuthor");
            Element visionGlobaluser = doc.createElement("User");
            Element visionRefrefid = doc.createElement("RefID");
     
            visionRefrefid.appendChild(doc.createTextNode(("1")));
            visionGlobaluser.appendChild(visionRefrefid);            
            visionOriginalauthor.appendChild(visionGlobaluser);
            consultation.appendChild(visionOriginalauthor);

            int consultelmOrderId = 1;

            // create element list
            Element visionestlist = doc.createElement("ElementList");
            consultation.appendChild(visionestlist);

            int eventRefID = 1; //This ID must run from element to element

            // This loop always uses READ2 and ignores the SNOMED preference, which is read only in
            // the EMIS branch.
            if (clinicalData!=null && !clinicalData.isEmpty()) {

                //There is a separate cosultation element/event for each clinical code

                for (ClinicalCode ccode : clinicalData) {

                    // create element
                    consultationelement = doc.createElement("ConsultationElement");
                    visionestlist.appendChild(consultationelement);

                    // create element id
                    eventid = doc.createElement("GUID");
                    // put in random guid
                    eventid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    consultationelement.appendChild(eventid);

                    // create consultation event descriptor
                    consultationElementrefid = doc.createElement("FileStatus");
                    consultationElementrefid.appendChild(doc.createTextNode("0"));
                    consultationelement.appendChild(consultationElementrefid);

                    // create consultation event descriptor
                    consultationElementrefid = doc.createElement("DisplayOrder");
                    consultationElementrefid.appendChild(doc.createTextNode(String.valueOf(consultelmOrderId++)));                                    
                    consultationelement.appendChild(consultationElementrefid);

                    // create consultation event descriptor
                    pbsection = doc.createElement("ProblemSection");
                    pbsection.appendChild(doc.createTextNode("1"));
                    consultationelement.appendChild(pbsection);

                    // create header descriptor
                    header = doc.createElement("Header");
                    headervalue = doc.createElement("Value");
                    // event id value
                    headervalue.appendChild(doc.createTextNode("3"));
                    header.appendChild(headervalue);
                    headerscheme = doc.createElement("Scheme");
                    headerscheme.appendChild(doc.createTextNode("0"));
                    header.appendChild(headerscheme);
                    headerterm = doc.createElement("Term");
                    headerterm.appendChild(doc.createTextNode("Examination"));
                    header.appendChild(headerterm);
                    consultationelement.appendChild(header);

                    // create eventcodes descriptor
                    event = doc.createElement("Event");
                    consultationelement.appendChild(event);

                    // create rec id for event
                    eventid = doc.createElement("RefID");
                    // event id value
                    eventid.appendChild(doc.createTextNode(String.valueOf(eventRefID)));
                    eventRefID++;
                    event.appendChild(eventid);

                    // create guid element
                    eventid = doc.createElement("GUID");
                    // put in random guid
                    eventid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    event.appendChild(eventid);

                    // create assigned date descriptor
                    Element eventassigneddate2 = doc.createElement("AssignedDate");
                    // todays date
                    eventassigneddate2.appendChild(doc.createTextNode(todaydate));
                    event.appendChild(eventassigneddate2);

                    // create authorID descriptor
                    Element authorid = doc.createElement("AuthorID");
                    Element authorrefid = doc.createElement("RefID");
                    // refId of author
                    authorrefid.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(authorrefid);
                    event.appendChild(authorid);

                    // create orignalauthor descriptor
                    Element origauthor = doc.createElement("OriginalAuthor");
                    Element origuser = doc.createElement("User");
                    Element orefid = doc.createElement("RefID");
                    // refId of author
                    orefid.appendChild(doc.createTextNode("1"));
                    origuser.appendChild(orefid);
                    origauthor.appendChild(origuser);
                    event.appendChild(origauthor);

                    // create display term
                    Element displayterm = doc.createElement("DisplayTerm");
                    displayterm.appendChild(doc.createTextNode(ccode.term));
                    event.appendChild(displayterm);

                    // create codes element
                    code = doc.createElement("Code");

                    codevalue = doc.createElement("Value");
                    // event code value
                    codevalue.appendChild(doc.createTextNode(ccode.read2Code+"."));
                    code.appendChild(codevalue);

                    codescheme = doc.createElement("Scheme");
                    // event code scheme
                    codescheme.appendChild(doc.createTextNode(("READ2")));
                    code.appendChild(codescheme);

                    codeterm = doc.createElement("Term");
                    // event code term
                    codeterm.appendChild(doc.createTextNode(ccode.term));
                    code.appendChild(codeterm);

                    // append to event element
                    event.appendChild(code);

                    // create Term element
                    terminfo = doc.createElement("TermID");

                    termvalue = doc.createElement("Value");
                    // event term code value
                    termvalue.appendChild(doc.createTextNode(ccode.read2Code));
                    terminfo.appendChild(termvalue);

                    termscheme = doc.createElement("Scheme");
                    // event term scheme
                    termscheme.appendChild(doc.createTextNode(("READ2")));
                    terminfo.appendChild(termscheme);

                    terminfoterm = doc.createElement("Term");
                    // event term value
                    terminfoterm.appendChild(doc.createTextNode(ccode.term));
                    terminfo.appendChild(terminfoterm);

                    // append to event element
                    event.appendChild(terminfo);

                    // create numeric element
                    numericvalue = doc.createElement("NumericValue");

                    value = doc.createElement("Value");
                    // event numeric value
                    value.appendChild(doc.createTextNode(ccode.reading));
                    numericvalue.appendChild(value);

                    units = doc.createElement("Units");
                    // event units
                    units.appendChild(doc.createTextNode(ccode.unit));
                    numericvalue.appendChild(units);

                    // append to consultationevent
                    event.appendChild(numericvalue);

                    // create event type descriptor
                    eventtype = doc.createElement("EventType");
                    eventtype.appendChild(doc.createTextNode("5"));
                    event.appendChild(eventtype);
                    }
            }

            //Now add People list to complete message
            // create PeopleList ROOT element
            Element visionpeopleList = doc.createElement("PeopleList");
            rootElement.appendChild(visionpeopleList);

            // create Person element
            Element visionperson = doc.createElement("Person");

            // create dbValue element
            Element visiondbid = doc.createElement("DBID");
            // user id value
            visiondbid.appendChild(doc.createTextNode(uid));
            visionperson.appendChild(visiondbid);

            // create refid element
            Element visionrefid = doc.createElement("RefID");
            // refid
            visionrefid.appendChild(doc.createTextNode("1"));
            visionperson.appendChild(visionrefid);
            // create guid value
            Element visionguid3 = doc.createElement("GUID");
            // guid value
            visionguid3.appendChild(doc.createTextNode(uguid));
            visionperson.appendChild(visionguid3);

            // create status value     
            Element visionufstatus = doc.createElement("FileStatus");
            // status value
            visionufstatus.appendChild(doc.createTextNode("3"));
            visionperson.appendChild(visionufstatus);

            // Name elements are written only when all three parts are present. If any one is
            // missing, all three are left out.
            if (userTitle != null && userFirstname != null && userLastname != null) {
                Element visionTitle = doc.createElement("Title");
                // title value
                visionTitle.appendChild(doc.createTextNode(userTitle));
                visionperson.appendChild(visionTitle);

                Element visionFirstnames = doc.createElement("FirstNames");
                // first names value
                visionFirstnames.appendChild(doc.createTextNode(userFirstname));
                visionperson.appendChild(visionFirstnames);

                Element visionLastname = doc.createElement("LastName");
                // last name value
                visionLastname.appendChild(doc.createTextNode(userLastname));
                visionperson.appendChild(visionLastname);
            }

            visionpeopleList.appendChild(visionperson);

            //Add Location List to complete message
            // create LocationList ROOT element
            Element visionlocationList = doc.createElement("LocationList");
            rootElement.appendChild(visionlocationList);

            // create Locaton element
            Element visionlocation = doc.createElement("Location");

            // create dbid value element
            Element visionlocdbid = doc.createElement("DBID");
            visionlocdbid.appendChild(doc.createTextNode(organisationid));
            visionlocation.appendChild(visionlocdbid);

            // create location reference element
            Element visionlocrefid = doc.createElement("RefID");
            // associated refid
            visionlocrefid.appendChild(doc.createTextNode("2"));
            visionlocation.appendChild(visionlocrefid);

            // create GUID reference element
            Element visionlocguid = doc.createElement("GUID");
            // associated guid
            visionlocguid.appendChild(doc.createTextNode(organisationguid));
            visionlocation.appendChild(visionlocguid);

            // create FileStatus reference element
            Element visionlocufstatus = doc.createElement("FileStatus");
            // status value
            visionlocufstatus.appendChild(doc.createTextNode("3"));
            visionlocation.appendChild(visionlocufstatus);

            // location name
            if (locationName != null) {
                Element visionloclocName = doc.createElement("LocationName");
                visionloclocName.appendChild(doc.createTextNode(locationName));
                visionlocation.appendChild(visionloclocName);
            }

            // create location type reference element
            Element visionloclocationtypeid = doc.createElement("LocationTypeID");
            Element visionloclocationtyperefid = doc.createElement("RefID");
            // refid value
            visionloclocationtyperefid.appendChild(doc.createTextNode("3"));
            visionloclocationtypeid.appendChild(visionloclocationtyperefid);
            visionlocation.appendChild(visionloclocationtypeid);

            visionlocationList.appendChild(visionlocation);

            //Finally add Location Type List to complete message
            // create LocationTypeList ROOT element
            Element visionlocationtypelist = doc.createElement("LocationTypeList");
            rootElement.appendChild(visionlocationtypelist);

            // create locaton type element
            Element visionlocationtype = doc.createElement("LocationType");

            // create dbid element
            Element locationtypedbid = doc.createElement("DBID");
            // associated dbid
            locationtypedbid.appendChild(doc.createTextNode(locationid));
            visionlocationtype.appendChild(locationtypedbid);

            // create location type reference element
            Element visionlocationtyperefid = doc.createElement("RefID");
            // refid value
            visionlocationtyperefid.appendChild(doc.createTextNode("3"));
            visionlocationtype.appendChild(visionlocationtyperefid);

            // create FileStatus reference element
            Element visionlocationtypeufstatus = doc.createElement("FileStatus");
            // status value
            visionlocationtypeufstatus.appendChild(doc.createTextNode("3"));
            visionlocationtype.appendChild(visionlocationtypeufstatus);

            // create DESCRIPTOR element
            Element locdesc = doc.createElement("Description");
            locdesc.appendChild(doc.createTextNode(locdescription));
            visionlocationtype.appendChild(locdesc);

            visionlocationtypelist.appendChild(visionlocationtype);

        } else {
            
            // create userID
            Element userid = doc.createElement("UserID");
            // The generic layout uses the same RefID numbering as the Vision branch: 1 for the
            // person, 2 for the location and 3 for the location type.
            Element reff = doc.createElement("RefID");
            reff.appendChild(doc.createTextNode("1"));
            userid.appendChild(reff);
            consultation.appendChild(userid);

            // crete locationid
            Element locationid2 = doc.createElement("LocationID");
            Element locationidref2 = doc.createElement("RefID");
            locationidref2.appendChild(doc.createTextNode("2"));
            locationid2.appendChild(locationidref2);
            consultation.appendChild(locationid2);

            // create locationtypeid
            Element locationtypeid2 = doc.createElement("LocationTypeID");
            Element locationtypeidref2 = doc.createElement("RefID");
            locationtypeidref2.appendChild(doc.createTextNode("3"));
            locationtypeid2.appendChild(locationtypeidref2);
            consultation.appendChild(locationtypeid2);

            // create originalauthor
            Element originalauthor2 = doc.createElement("OriginalAuthor");
            Element user2 = doc.createElement("User");
            Element uRefrefid = doc.createElement("RefID");
            uRefrefid.appendChild(doc.createTextNode(("1")));
            user2.appendChild(uRefrefid);
            originalauthor2.appendChild(user2);
            consultation.appendChild(originalauthor2);

            int consultelmOrderId = 1;

            // create element list
            Element elementlist2 = doc.createElement("ElementList");
            consultation.appendChild(elementlist2);

            int eventRefID = 1; //This ID must run from element to element

            if (clinicalData!=null && !clinicalData.isEmpty()) {

                //There is a separate cosultation element/event for each clinical code

                for (ClinicalCode ccode : clinicalData) {

                    // create element
                    consultationelement = doc.createElement("ConsultationElement");
                    elementlist2.appendChild(consultationelement);


                    // create element id ref
                    Element elementid = doc.createElement("RefID");
                    // Only this layout gives each ConsultationElement its own RefID, and every
                    // element gets the same value 2.
                    elementid.appendChild(doc.createTextNode("2"));
                    consultationelement.appendChild(elementid);

                    // create element id
                    eventid = doc.createElement("GUID");
                    // put in random guid
                    eventid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    consultationelement.appendChild(eventid);

                    // create consultation event descriptor
                    consultationElementrefid = doc.createElement("FileStatus");
                    consultationElementrefid.appendChild(doc.createTextNode("0"));
                    consultationelement.appendChild(consultationElementrefid);

                    consultationElementrefid = doc.createElement("DisplayOrder");
                    consultationElementrefid.appendChild(doc.createTextNode(String.valueOf(consultelmOrderId++)));
                    consultationelement.appendChild(consultationElementrefid);

                    // create consultation event descriptor
                    pbsection = doc.createElement("ProblemSection");
                    pbsection.appendChild(doc.createTextNode("1"));
                    consultationelement.appendChild(pbsection);

                    // create header descriptor
                    header = doc.createElement("Header");
                    headervalue = doc.createElement("Value");
                    // event id value
                    headervalue.appendChild(doc.createTextNode("3"));
                    header.appendChild(headervalue);
                    headerscheme = doc.createElement("Scheme");
                    headerscheme.appendChild(doc.createTextNode("0"));
                    header.appendChild(headerscheme);
                    headerterm = doc.createElement("Term");
                    headerterm.appendChild(doc.createTextNode("Examination"));
                    header.appendChild(headerterm);
                    consultationelement.appendChild(header);

                    // create eventcodes descriptor
                    event = doc.createElement("Event");
                    consultationelement.appendChild(event);


                    // create rec id for event
                    eventid = doc.createElement("RefID");
                    // event id value
                    eventid.appendChild(doc.createTextNode(String.valueOf(eventRefID)));
                    eventRefID++;
                    event.appendChild(eventid);

                    // create guid element
                    eventid = doc.createElement("GUID");
                    // put in random guid
                    eventid.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    event.appendChild(eventid);

                    // create assigned date descriptor
                    Element eventassigneddate2 = doc.createElement("AssignedDate");
                    // todays date
                    eventassigneddate2.appendChild(doc.createTextNode(todaydate));
                    event.appendChild(eventassigneddate2);

                    // create authorID descriptor
                    Element authorid = doc.createElement("AuthorID");
                    Element authorrefid = doc.createElement("RefID");
                    // refId of author
                    authorrefid.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(authorrefid);
                    event.appendChild(authorid);

                    // create orignalauthor descriptor
                    Element origauthor = doc.createElement("OriginalAuthor");
                    Element origuser = doc.createElement("User");
                    Element orefid = doc.createElement("RefID");
                    // refId of author
                    orefid.appendChild(doc.createTextNode("1"));
                    origuser.appendChild(orefid);
                    origauthor.appendChild(origuser);
                    event.appendChild(origauthor);

                    // create display term
                    Element displayterm = doc.createElement("DisplayTerm");
                    displayterm.appendChild(doc.createTextNode(ccode.term));
                    event.appendChild(displayterm);

                   // create codes element
                    code = doc.createElement("Code");

                    codevalue = doc.createElement("Value");

                    //event code value
                    codevalue.appendChild(doc.createTextNode(ccode.read2Code + "."));


                    code.appendChild(codevalue);

                    codescheme = doc.createElement("Scheme");
                    // event code scheme
                    codescheme.appendChild(doc.createTextNode(("READ2")));
                    code.appendChild(codescheme);

                    codeterm = doc.createElement("Term");
                    // event code term
                    codeterm.appendChild(doc.createTextNode(ccode.term));
                    code.appendChild(codeterm);

                    // append to event element
                    event.appendChild(code);

                    // create Term element
                    terminfo = doc.createElement("TermID");

                    termvalue = doc.createElement("Value");
                    // event term code value
                    termvalue.appendChild(doc.createTextNode(ccode.read2Code));
                    terminfo.appendChild(termvalue);

                    termscheme = doc.createElement("Scheme");
                    // event term scheme
                    termscheme.appendChild(doc.createTextNode(("READ2")));
                    terminfo.appendChild(termscheme);


                    terminfoterm = doc.createElement("Term");
                    // event term value
                    terminfoterm.appendChild(doc.createTextNode(ccode.term));
                    terminfo.appendChild(terminfoterm);

                    // append to event element
                    event.appendChild(terminfo);

                    // create numeric element
                    numericvalue = doc.createElement("NumericValue");

                    value = doc.createElement("Value");
                    // event numeric value
                    value.appendChild(doc.createTextNode(ccode.reading));
                    numericvalue.appendChild(value);

                    units = doc.createElement("Units");
                    // event units
                    units.appendChild(doc.createTextNode(ccode.unit));
                    numericvalue.appendChild(units);

                    // append to consultationevent
                    event.appendChild(numericvalue);

                    // create event type descriptor
                    eventtype = doc.createElement("EventType");
                    eventtype.appendChild(doc.createTextNode("5"));
                    event.appendChild(eventtype);
                  }
            }

            //Add Person list to complete message
            // create PeopleList ROOT element
            Element peopleList2 = doc.createElement("PeopleList");
            rootElement.appendChild(peopleList2);

            // create Person element
            Element person2 = doc.createElement("Person");

            // create dbValue element
            Element dbid2 = doc.createElement("DBID");
            // user id value
            dbid2.appendChild(doc.createTextNode(uid));
            person2.appendChild(dbid2);

            // create refid element
            Element refid3 = doc.createElement("RefID");
            // refid
            refid3.appendChild(doc.createTextNode("1"));
            person2.appendChild(refid3);
            // create guid value
            Element guid5 = doc.createElement("GUID");
            // guid value
            guid5.appendChild(doc.createTextNode(uguid));
            person2.appendChild(guid5);
            // create status value
            Element ufStatus = doc.createElement("FileStatus");
            // status value
            ufStatus.appendChild(doc.createTextNode("3"));
            person2.appendChild(ufStatus);

            peopleList2.appendChild(person2);

            //Add Location list to complete message
            // create LocationList ROOT element
            Element locationList = doc.createElement("LocationList");
            rootElement.appendChild(locationList);

            // create Locaton element
            Element location2 = doc.createElement("Location");

            // create dbid value element
            Element locdbid = doc.createElement("DBID");
            locdbid.appendChild(doc.createTextNode(organisationid));
            location2.appendChild(locdbid);

            // create location reference element
            Element locrefid = doc.createElement("RefID");
            // associated refid
            locrefid.appendChild(doc.createTextNode("2"));
            location2.appendChild(locrefid);

            // create FileStatus reference element
            Element locufstatus = doc.createElement("FileStatus");
            // status value
            locufstatus.appendChild(doc.createTextNode("3"));
            location2.appendChild(locufstatus);

            // create location type reference element
            Element loclocationtypeid = doc.createElement("LocationTypeID");
            Element loclocationtyperefid = doc.createElement("RefID");
            // refid value
            loclocationtyperefid.appendChild(doc.createTextNode("3"));
            loclocationtypeid.appendChild(loclocationtyperefid);
            location2.appendChild(loclocationtypeid);

            locationList.appendChild(location2);

            //Finally add Location Type List to complete message
            // create LocationTypeList ROOT element
            Element locationTypeList = doc.createElement("LocationTypeList");
            rootElement.appendChild(locationTypeList);

            // create locaton type element
            Element locationType = doc.createElement("LocationType");

            // create dbid element
            Element locationtypedbid2 = doc.createElement("DBID");
            // associated dbid
            locationtypedbid2.appendChild(doc.createTextNode(locationid));
            locationType.appendChild(locationtypedbid2);

            // create location type reference element
            Element locationtyperefid2 = doc.createElement("RefID");
            // refid value
            locationtyperefid2.appendChild(doc.createTextNode("3"));
            locationType.appendChild(locationtyperefid2);

            // create FileStatus reference element
            Element locationtypeufstatus2 = doc.createElement("FileStatus");
            // status value
            locationtypeufstatus2.appendChild(doc.createTextNode("3"));
            locationType.appendChild(locationtypeufstatus2);

            // create DESCRIPTOR element
            Element descriptor = doc.createElement("Description");
            descriptor.appendChild(doc.createTextNode(locdescription));
            locationType.appendChild(descriptor);

            locationTypeList.appendChild(locationType);

        }

        
        // write the content into string
        TransformerFactory tff = TransformerFactory.newInstance();
        Transformer transformer = tff.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        String output = writer.getBuffer().toString();
        
        // When logging is on, the full record, including patient data, is printed to standard
        // output before the header is added.
        if (NumedIntegrationTool.isLoggingEnabled) {
            System.out.println("EMIS XML:"+output);
        }
        
        // The transformer omits its own declaration so this fixed utf-8 declaration can be
        // prepended instead. The returned string is this header plus the serialized document, or
        // null if anything in the try block threw.
        String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

        return (xmlHeader + output);

        } catch (Exception e) {
        e.printStackTrace();
        return null;
        }
    }


    /**
     * Builds the EMIS MedicalRecord XML that files one spirometry consultation, with an optional PDF
     * attachment and one coded event per clinical code. The layout follows the clinical system
     * selected in NumedIntegrationTool.activeClinicalSystem.
     */

    // Builds the EMIS medical record XML for a spirometry consultation, shaped for the active clinical system
    public String generateSpiroXML(ArrayList<ClinicalCode> clinicalCodes, Patient patient, String PDFfilename, String comment, Calendar consultationDate) {
        // Extract patient and user information
        Map<String, String> userOrganisationData = patient.getUserOrganisationData();
        // Both values are read before the try block. A null patient or a null organisation map
        // throws straight to the caller instead of producing a null return.
        String patientId = patient.getId();
        // Create a new DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
   
        // Format the consultation date for display
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        // The date is rendered in the JVM default time zone. The same dd/MM/yyyy string is reused
        // for every AssignedDate in the record, so all of them show the same day.
        String consultationDateFormatted = sdfDate.format(consultationDate.getTime());

        // Determine if the consultation is being filed retrospectively
        Calendar today = Calendar.getInstance();
        // Only the formatted day strings are compared, so the time of day is ignored. A
        // consultation dated earlier today counts as same-day. One dated yesterday at 23:59 counts
        // as retrospective, even when that is only a minute ago.
        boolean filingRetrospectively = !sdfDate.format(today.getTime()).equals(consultationDateFormatted);

        // Format the system date and time for display
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // This uses the same clock reading as the retrospective check, so SystemDate and the
        // "filed on" text cannot disagree across midnight.
        String systemDateTimeFormatted = sdfDateTime.format(today.getTime());

        // Extract user and organization details from the map
        String uid = userOrganisationData.get("userID");
        String uguid = userOrganisationData.get("userGUID");
        String organisationid = userOrganisationData.get("organisationID");
        String organisationguid = userOrganisationData.get("organisationGUID");
        String locationid = userOrganisationData.get("locationID");
        String locdescription = userOrganisationData.get("locationDescription");
        String userTitle = userOrganisationData.get("title");
        String userFirstname = userOrganisationData.get("firstname");
        String userLastname = userOrganisationData.get("lastname");
        String locationName = userOrganisationData.get("organisationName");

        // These defaults go into the attachment's DescriptiveText and Title. Title is only written
        // in the system 1 layout.
        String descriptionText = "Spirometry Test";
        String titleContent = "Spirometry Examination";

        // Append additional information to the description if filing retrospectively
        if (filingRetrospectively) {
            // For a retrospective filing the text becomes "Spirometry Test, Data filed on "
            // followed by today's dd/MM/yyyy. The record then shows both the consultation day
            // (AssignedDate) and the day the data was actually filed.
            descriptionText += ", Data filed on " + sdfDate.format(today.getTime());
        }

        // Append a non-empty comment to the description if the comment box is visible in preferences
        if (PreferencesManager.isCommentBoxVisible() && !comment.equals("")) {
            descriptionText += ", " + comment;
        }
        // Any failure from here on, including a null map value that gets dereferenced, is printed
        // and turned into a null return.
        try {
            // Create a new DocumentBuilder
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Create a new Document
            Document doc = db.newDocument();
            // Create the root element <MedicalRecord> with attributes
            Element rootElement = doc.createElement("MedicalRecord");
            doc.appendChild(rootElement);
            // The default namespace is written as a plain attribute on an element created without
            // a namespace. The serializer copies it out verbatim, so the element names end up in
            // that namespace in the output text, even though the DOM itself holds no namespace.
            rootElement.setAttribute("xmlns", "http://www.e-mis.com/emisopen/MedicalRecord");
            rootElement.setAttribute("PatientID", patientId);
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");

            // Create <ConsultationList> element
            Element consultationList = doc.createElement("ConsultationList");
            rootElement.appendChild(consultationList);

            // Create <Consultation> element
            Element consultation = doc.createElement("Consultation");
            consultationList.appendChild(consultation);

            // Create <GUID> element with a new random UUID for the consultation
            Element guid1 = doc.createElement("GUID");
            // The GUID format is braces around an upper-case UUID, for example
            // {3F2504E0-4F89-11D3-9A0C-0305E82C3301}. The consultation gets a fresh one on every
            // call, so filing the same data twice gives two distinct consultations.
            guid1.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
            consultation.appendChild(guid1);

            // Create <AssignedDate> element with the formatted consultation date
            Element assignedDate = doc.createElement("AssignedDate");
            assignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
            consultation.appendChild(assignedDate);

            // 1, 2 and any other value select three element layouts. Only system 1 can switch
            // codes to SNOMED and writes GUIDs inside UserID, OriginalAuthor and AuthorID. Systems
            // 2 and other give the user RefID only and add LocationList.
            if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB) {

                // Create <UserID> element
                Element userID = doc.createElement("UserID");
                // Create <RefID> element with the value 1
                Element refID = doc.createElement("RefID");
                // RefID 1 is the link to the Person entry written later in PeopleList with RefID
                // 1. The two values have to stay equal.
                refID.appendChild(doc.createTextNode("1"));
                // Create <GUID> element with the uguid value
                Element guid2 = doc.createElement("GUID");
                // The user GUID is upper-cased and wrapped in braces here. The same form is
                // repeated for every reference to this user, so all of them match.
                guid2.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                // Append RefID and GUID to UserID, and UserID to Consultation
                userID.appendChild(refID);
                userID.appendChild(guid2);
                consultation.appendChild(userID);

                // Create <LocationTypeID> element
                Element locationTypeID = doc.createElement("LocationTypeID");
                // Create <RefID> element with the value 2
                Element refID2 = doc.createElement("RefID");
                // RefID 2 links to the LocationType entry with RefID 2 written at the end of this
                // branch.
                refID2.appendChild(doc.createTextNode("2"));
                // Append RefID to LocationTypeID, and LocationTypeID to Consultation
                locationTypeID.appendChild(refID2);
                consultation.appendChild(locationTypeID);

                // Create <OriginalAuthor> element
                Element originalAuthor = doc.createElement("OriginalAuthor");
                // Create <User> element
                Element user = doc.createElement("User");
                // Create <RefID> element with the value 1
                Element refID3 = doc.createElement("RefID");
                refID3.appendChild(doc.createTextNode("1"));
                // Create <GUID> element with the uguid value
                Element guid3 = doc.createElement("GUID");
                guid3.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                // Append RefID and GUID to User, and User to OriginalAuthor
                user.appendChild(refID3);
                user.appendChild(guid3);
                originalAuthor.appendChild(user);
                // Append OriginalAuthor to Consultation
                consultation.appendChild(originalAuthor);

                // Initialize element order
                int elementOrder = 1;
                // Create <ElementList> element
                Element elementList = doc.createElement("ElementList");

                // Check if PDF filename is not empty
                if (!PDFfilename.equals("")) {
                    // Create <ConsultationElement> element
                    Element consultationElement = doc.createElement("ConsultationElement");
                    // Create <GUID> element with a new random UUID for the consultation element
                    Element guid4 = doc.createElement("GUID");
                    guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                    // Create <DisplayOrder> element with the value of the current element order
                    Element displayOrder = doc.createElement("DisplayOrder");
                    // The post-increment writes the current value and then advances it, so the
                    // first element gets 1.
                    displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                    // Create <ProblemSection> element with the value 0
                    Element problemSection = doc.createElement("ProblemSection");
                    // Here the attachment goes in ProblemSection 0. In the other two layouts it
                    // goes in section 1.
                    problemSection.appendChild(doc.createTextNode("0"));

                    // Create <Header> element
                    Element header = doc.createElement("Header");
                    // Create <Value> element with the value 1
                    Element value = doc.createElement("Value");
                    value.appendChild(doc.createTextNode("1"));
                    // Create <Term> element with the value "Additional"
                    Element term = doc.createElement("Term");
                    term.appendChild(doc.createTextNode("Additional"));
                    // Create <Scheme> element with the value 0
                    Element scheme3 = doc.createElement("Scheme");
                    scheme3.appendChild(doc.createTextNode("0"));
                    // Append Value, Scheme, and Term to Header
                    header.appendChild(value);
                    header.appendChild(scheme3);
                    header.appendChild(term);

                    // Create <Attachment> element
                    Element attachment = doc.createElement("Attachment");
                    // Create <GUID> element with a new random UUID for the attachment
                    Element guid5 = doc.createElement("GUID");
                    guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                    // Create <AssignedDate> element with the consultation date
                    Element assignedDate2 = doc.createElement("AssignedDate");
                    assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                    // Create <AuthorID> element
                    Element authorid = doc.createElement("AuthorID");
                    // Create <RefID> element with the value 1
                    Element refID7 = doc.createElement("RefID");
                    refID7.appendChild(doc.createTextNode("1"));
                    // Create <GUID> element with the userGUID value
                    Element guid7 = doc.createElement("GUID");
                    guid7.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                    // Append RefID and GUID to AuthorID
                    authorid.appendChild(refID7);
                    authorid.appendChild(guid7);

                    // Create <OriginalAuthor> element
                    Element originalAuthor2 = doc.createElement("OriginalAuthor");
                    // Create <User> element
                    Element user2 = doc.createElement("User");
                    // Create <RefID> element with the value 1
                    Element refID8 = doc.createElement("RefID");
                    refID8.appendChild(doc.createTextNode("1"));
                    // Create <GUID> element with the userGUID value
                    Element guid8 = doc.createElement("GUID");
                    guid8.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                    // Append RefID and GUID to User, and User to OriginalAuthor
                    user2.appendChild(refID8);
                    user2.appendChild(guid8);
                    // Create <SystemDate> element with the current date and time
                    Element systemDate = doc.createElement("SystemDate");
                    // SystemDate is the actual time of filing, while the AssignedDate values carry
                    // the consultation day. For a retrospective filing the two differ.
                    systemDate.appendChild(doc.createTextNode(systemDateTimeFormatted));
                    // Append User and SystemDate to OriginalAuthor
                    originalAuthor2.appendChild(user2);
                    originalAuthor2.appendChild(systemDate);

                    // Create <DescriptiveText> element
                    Element descriptiveText = doc.createElement("DescriptiveText");
                    descriptiveText.appendChild(doc.createTextNode(descriptionText));
                    // Create <Title> element
                    Element title = doc.createElement("Title");
                    title.appendChild(doc.createTextNode(titleContent));
                    // Create <Address> element with the PDF filename
                    Element address = doc.createElement("Address");
                    // The filename is written as given, without any path handling. Whatever the
                    // caller passes is what the record points at.
                    address.appendChild(doc.createTextNode(PDFfilename));
                    // Append all elements to Attachment
                    attachment.appendChild(guid5);
                    attachment.appendChild(assignedDate2);
                    attachment.appendChild(authorid);
                    attachment.appendChild(originalAuthor2);
                    attachment.appendChild(descriptiveText);
                    attachment.appendChild(title);
                    attachment.appendChild(address);
                    // Append all elements to ConsultationElement
                    consultationElement.appendChild(guid4);
                    consultationElement.appendChild(displayOrder);
                    consultationElement.appendChild(problemSection);
                    consultationElement.appendChild(header);
                    consultationElement.appendChild(attachment);
                    // Append ConsultationElement to ElementList
                    elementList.appendChild(consultationElement);
                }
                // Append ElementList to Consultation
                consultation.appendChild(elementList);

                // Initialize event reference ID
                int eventRefId = 1;

                // Check if clinicalCodes array list is not null and not empty
                if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
                    // Loop through the clinicalCodes array list
                    for (ClinicalCode clinicalCode : clinicalCodes) {
                        // Replace special characters in term
                        String clinicalCodeName = clinicalCode.term.replaceAll(">", "greater than").replaceAll("<", "less than");
                        String clinicalCodeTerm = clinicalCodeName;
                        String clinicalCodeValue = clinicalCode.read2Code;
                        // In READ2 the Code Value carries a trailing dot, while TermID keeps the
                        // bare code. For example, code 339O gives Code "339O." and TermID "339O".
                        // In SNOMED both values use the description ID unchanged.
                        String clinicalCodeValueAlt = clinicalCodeValue + ".";
                        String clinicalCodeScheme = "READ2";

                        // SNOMED is used only when preference 1 is selected and only in the system
                        // 1 layout. The other layouts always write READ2.
                        if (PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {
                            clinicalCodeScheme = "SNOMED";
                            // The SNOMED term text replaces the READ2 term, so the greater than /
                            // less than substitution made above has no effect on SNOMED terms.
                            clinicalCodeValue = clinicalCode.snomedDescriptionID;
                            clinicalCodeValueAlt = clinicalCodeValue;
                            clinicalCodeTerm = clinicalCode.snomedDescriptionText;
                            // A single code with no SNOMED description ID stops the whole filing.
                            // Utils.exit runs after the error dialog is dismissed.
                            if (clinicalCodeValue == null) {
                                JOptionPane.showMessageDialog(null, "Error occurred while trying to file patient records! Cannot map at least one clinical code to SNOMED scheme.\nPlease contact Numed Technical Support and quote this message.", "Filing Error", JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }
                        }

                        // If term is "FEV1 no post reading", change it to "FEV1"
                        if (clinicalCodeTerm.equals("FEV1 no post reading")) {
                            clinicalCodeTerm = "FEV1";
                        }

                        // Create <ConsultationElement> element
                        Element consultationElement = doc.createElement("ConsultationElement");
                        // Create <GUID> element with a new random UUID
                        Element guid9 = doc.createElement("GUID");
                        // Per-code GUIDs keep the lower-case form UUID.toString gives, unlike the
                        // upper-cased consultation, attachment and user GUIDs.
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        consultationElement.appendChild(guid9);
                        // Create <FileStatus> element with the value 0
                        Element fileStatus = doc.createElement("FileStatus");
                        fileStatus.appendChild(doc.createTextNode("0"));
                        consultationElement.appendChild(fileStatus);
                        // Create <DisplayOrder> element with the value of the current element order
                        Element displayOrder = doc.createElement("DisplayOrder");
                        displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                        consultationElement.appendChild(displayOrder);
                        // Create <ProblemSection> element with the value 1
                        Element problemSection = doc.createElement("ProblemSection");
                        // Coded events go in ProblemSection 1 in every layout.
                        problemSection.appendChild(doc.createTextNode("1"));
                        consultationElement.appendChild(problemSection);

                        // Create <Header> element
                        Element header = doc.createElement("Header");
                        // Create <Value> element with the value 3
                        Element value = doc.createElement("Value");
                        // Header Value 3 with term "Examination" is used for every coded event.
                        // The attachment uses Value 1 with "Additional" in this layout and Value
                        // 23 in the others.
                        value.appendChild(doc.createTextNode("3"));
                        header.appendChild(value);
                        // Create <Scheme> element with the value 0
                        Element scheme = doc.createElement("Scheme");
                        scheme.appendChild(doc.createTextNode("0"));
                        header.appendChild(scheme);
                        // Create <Term> element with the value "Examination"
                        Element term = doc.createElement("Term");
                        term.appendChild(doc.createTextNode("Examination"));
                        header.appendChild(term);
                        consultationElement.appendChild(header);

                        // Create <Event> element
                        Element event = doc.createElement("Event");
                        // Create <RefID> element with the value of the current event reference ID
                        Element evRefId = doc.createElement("RefID");
                        evRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId++)));
                        event.appendChild(evRefId);
                        // Create <GUID> element with a new random UUID
                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);
                        // Create <AssignedDate> element with the consultation date
                        Element assignedDate3 = doc.createElement("AssignedDate");
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                        event.appendChild(assignedDate3);
                        // Create <AuthorID> element
                        Element authorid2 = doc.createElement("AuthorID");
                        // Create <RefID> element with the value 1
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid2.appendChild(refID11);
                        // Inside events the author is referenced by RefID 1 only, with no GUID,
                        // even in this layout.
                        event.appendChild(authorid2);
                        // Create <OriginalAuthor> element
                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        // Create <User> element
                        Element user3 = doc.createElement("User");
                        // Create <RefID> element with the value 1
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        // Append User to OriginalAuthor
                        originalAuthor3.appendChild(user3);
                        // Append OriginalAuthor to Event
                        event.appendChild(originalAuthor3);
                        // Create <DisplayTerm> element with the term
                        Element displayTerm = doc.createElement("DisplayTerm");
                        displayTerm.appendChild(doc.createTextNode(clinicalCodeTerm));
                        event.appendChild(displayTerm);
                        // Create <Code> element
                        Element code = doc.createElement("Code");
                        // Create <Value> element with the code value in the selected scheme
                        Element value2 = doc.createElement("Value");
                        value2.appendChild(doc.createTextNode(clinicalCodeValueAlt));
                        code.appendChild(value2);
                        // Create <Scheme> element with the selected scheme
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode(clinicalCodeScheme));
                        code.appendChild(scheme2);
                        // Create <Term> element with the term
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode(clinicalCodeTerm));
                        code.appendChild(term2);
                        // Append Code to Event
                        event.appendChild(code);

                        // Create <TermID> element
                        Element termID = doc.createElement("TermID");
                        // Create <Value> element with the code value in the selected scheme
                        Element value3 = doc.createElement("Value");
                        value3.appendChild(doc.createTextNode(clinicalCodeValue));
                        termID.appendChild(value3);
                        // Create <Scheme> element with the selected scheme
                        Element scheme3 = doc.createElement("Scheme");
                        scheme3.appendChild(doc.createTextNode(clinicalCodeScheme));
                        termID.appendChild(scheme3);
                        // Create <Term> element with the term
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(clinicalCodeTerm));
                        termID.appendChild(term3);
                        // Append TermID to Event
                        event.appendChild(termID);

                        // If reading is not "true", add a NumericValue element
                        if (!clinicalCode.reading.equals("true")) {
                            // Create <NumericValue> element
                            Element numericValue = doc.createElement("NumericValue");
                            // Create <Value> element with the reading value
                            Element value4 = doc.createElement("Value");
                            value4.appendChild(doc.createTextNode(clinicalCode.reading));
                            numericValue.appendChild(value4);
                            // Create <Units> element with the unit value
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(clinicalCode.unit));
                            numericValue.appendChild(units);
                            // Append NumericValue to Event
                            event.appendChild(numericValue);
                            // Create <EventType> element with the value "5"
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            // Create <EventType> element with the value "1"
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }
                        // Append Event to ConsultationElement
                        consultationElement.appendChild(event);
                        // Append ConsultationElement to ElementList
                        elementList.appendChild(consultationElement);
                    }
                }
                // Create <PeopleList> element
                Element PeopleList = doc.createElement("PeopleList");
                // Create <Person> element
                Element Person = doc.createElement("Person");
                // Create <DBID> element with the uid value
                Element DBID = doc.createElement("DBID");
                DBID.appendChild(doc.createTextNode(uid));
                Person.appendChild(DBID);
                // Create <RefID> element with the value 1
                Element refID5 = doc.createElement("RefID");
                refID5.appendChild(doc.createTextNode("1"));
                Person.appendChild(refID5);
                // Create <GUID> element with the uguid value
                Element guid6 = doc.createElement("GUID");
                // Same braced upper-case form as the in-consultation user GUIDs, so they match.
                guid6.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                Person.appendChild(guid6);
                // Append Person to PeopleList
                PeopleList.appendChild(Person);
                // Append PeopleList to rootElement
                rootElement.appendChild(PeopleList);

                // Create <LocationTypeList> element
                Element LocationTypeList = doc.createElement("LocationTypeList");
                // Create <LocationType> element
                Element LocationType = doc.createElement("LocationType");
                // Create <RefID> element with the value 2
                Element refID6 = doc.createElement("RefID");
                refID6.appendChild(doc.createTextNode("2"));
                LocationType.appendChild(refID6);
                // Create <Description> element with the locdescription value
                Element description = doc.createElement("Description");
                // LocationType RefID 2 matches the consultation's LocationTypeID above.
                description.appendChild(doc.createTextNode(locdescription));
                LocationType.appendChild(description);
                // Append LocationType to LocationTypeList
                LocationTypeList.appendChild(LocationType);
                // Append LocationTypeList to rootElement
                rootElement.appendChild(LocationTypeList);
            } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_PCS) {

                // Create <UserID> element
                Element userID = doc.createElement("UserID");
                // Create <RefID> element with the value 1
                Element refID = doc.createElement("RefID");
                refID.appendChild(doc.createTextNode("1"));
                // Append RefID to UserID, and UserID to Consultation
                userID.appendChild(refID);
                consultation.appendChild(userID);

                // Create <LocationID> element
                Element locationID = doc.createElement("LocationID");
                // Create <RefID> element with the value 2
                Element refID2 = doc.createElement("RefID");
                // In this layout RefID 2 is the Location and RefID 3 is the LocationType. The
                // LocationList and LocationTypeList at the end of the branch carry those same
                // numbers.
                refID2.appendChild(doc.createTextNode("2"));
                // Append RefID to LocationID, and LocationID to Consultation
                locationID.appendChild(refID2);
                consultation.appendChild(locationID);

                // Create <LocationTypeID> element
                Element locationTypeID = doc.createElement("LocationTypeID");
                // Create <RefID> element with the value 3
                Element refID2_1 = doc.createElement("RefID");
                refID2_1.appendChild(doc.createTextNode("3"));
                // Append RefID to LocationTypeID, and LocationTypeID to Consultation
                locationTypeID.appendChild(refID2_1);
                consultation.appendChild(locationTypeID);

                // Create <OriginalAuthor> element
                Element originalAuthor = doc.createElement("OriginalAuthor");
                // Create <User> element
                Element user = doc.createElement("User");
                // Create <RefID> element with the value 1
                Element refID3 = doc.createElement("RefID");
                refID3.appendChild(doc.createTextNode("1"));
                // Append RefID to User, and User to OriginalAuthor
                user.appendChild(refID3);
                originalAuthor.appendChild(user);
                // Append OriginalAuthor to Consultation
                consultation.appendChild(originalAuthor);

                // Initialize element order
                int elementOrder = 1;
                // Create <ElementList> element
                Element elementList = doc.createElement("ElementList");

                // Check if PDF filename is not empty
                if (!PDFfilename.equals("")) {
                    // Create <ConsultationElement> element
                    Element consultationElement = doc.createElement("ConsultationElement");

                    // Create <RefID> element with the value 1
                    Element refID3_1 = doc.createElement("RefID");
                    // The attachment element and its Attachment child both carry RefID 1 in this
                    // layout.
                    refID3_1.appendChild(doc.createTextNode("1"));
                    consultationElement.appendChild(refID3_1);

                    // Create <GUID> element with a new random UUID
                    Element guid4 = doc.createElement("GUID");
                    guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                    consultationElement.appendChild(guid4);

                    // Create <FileStatus> element with the value 0
                    Element fileStatus = doc.createElement("FileStatus");
                    fileStatus.appendChild(doc.createTextNode("0"));
                    consultationElement.appendChild(fileStatus);

                    // Create <DisplayOrder> element with the value of the current element order
                    Element displayOrder = doc.createElement("DisplayOrder");
                    displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                    consultationElement.appendChild(displayOrder);

                    // Create <ProblemSection> element with the value 1
                    Element problemSection = doc.createElement("ProblemSection");
                    problemSection.appendChild(doc.createTextNode("1"));
                    consultationElement.appendChild(problemSection);

                    // Create <Header> element
                    Element header = doc.createElement("Header");
                    // Create <Value> element with the value 23
                    Element value = doc.createElement("Value");
                    // The attachment header Value is 23 here, against 1 in the system 1 layout.
                    value.appendChild(doc.createTextNode("23"));
                    header.appendChild(value);

                    // Create <Scheme> element with the value 0
                    Element scheme3 = doc.createElement("Scheme");
                    scheme3.appendChild(doc.createTextNode("0"));
                    header.appendChild(scheme3);

                    // Create <Term> element with the value "Additional"
                    Element term = doc.createElement("Term");
                    term.appendChild(doc.createTextNode("Additional"));
                    header.appendChild(term);

                    consultationElement.appendChild(header);

                    // Create <Attachment> element
                    Element attachment = doc.createElement("Attachment");

                    // Create <RefID> element with the value 1
                    Element refID4 = doc.createElement("RefID");
                    refID4.appendChild(doc.createTextNode("1"));
                    attachment.appendChild(refID4);

                    // Create <GUID> element with a new random UUID
                    Element guid5 = doc.createElement("GUID");
                    guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                    attachment.appendChild(guid5);

                    // Create <AssignedDate> element with the consultation date
                    Element assignedDate2 = doc.createElement("AssignedDate");
                    assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                    attachment.appendChild(assignedDate2);

                    // Create <AuthorID> element
                    Element authorid = doc.createElement("AuthorID");
                    // Create <RefID> element with the value 1
                    Element refID7 = doc.createElement("RefID");
                    refID7.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(refID7);
                    attachment.appendChild(authorid);

                    // Create <OriginalAuthor> element
                    Element originalAuthor2 = doc.createElement("OriginalAuthor");
                    // Create <User> element
                    Element user2 = doc.createElement("User");
                    // Create <RefID> element with the value 1
                    Element refID8 = doc.createElement("RefID");
                    refID8.appendChild(doc.createTextNode("1"));
                    user2.appendChild(refID8);
                    originalAuthor2.appendChild(user2);
                    attachment.appendChild(originalAuthor2);

                    // Create <DescriptiveText> element
                    Element descriptiveText = doc.createElement("DescriptiveText");
                    descriptiveText.appendChild(doc.createTextNode(descriptionText));
                    attachment.appendChild(descriptiveText);

                    // Create <Address> element with the PDF filename
                    Element address = doc.createElement("Address");
                    address.appendChild(doc.createTextNode(PDFfilename));
                    attachment.appendChild(address);

                    consultationElement.appendChild(attachment);
                    elementList.appendChild(consultationElement);
                }
                consultation.appendChild(elementList);

                // Initialize event reference ID
                int eventRefId = 1;

                // Check if clinicalCodes array list is not null and not empty
                if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
                    // Loop through the clinicalCodes array list
                    for (ClinicalCode clinicalCode : clinicalCodes) {
                        // Replace special characters in term
                        String readcodeName = clinicalCode.term.replaceAll(">", "greater than").replaceAll("<", "less than");
                        // If term is "FEV1 no post reading", change to "FEV1"
                        if (readcodeName.equals("FEV1 no post reading"))
                            readcodeName = "FEV1";
                        Element consultationElement = doc.createElement("ConsultationElement");

                        Element guid9 = doc.createElement("GUID");
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        consultationElement.appendChild(guid9);

                        Element fileStatus = doc.createElement("FileStatus");
                        fileStatus.appendChild(doc.createTextNode("0"));
                        consultationElement.appendChild(fileStatus);

                        Element displayOrder = doc.createElement("DisplayOrder");
                        displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                        consultationElement.appendChild(displayOrder);

                        Element problemSection = doc.createElement("ProblemSection");
                        problemSection.appendChild(doc.createTextNode("1"));
                        consultationElement.appendChild(problemSection);

                        Element header = doc.createElement("Header");
                        Element value = doc.createElement("Value");
                        value.appendChild(doc.createTextNode("3"));
                        header.appendChild(value);

                        Element scheme = doc.createElement("Scheme");
                        scheme.appendChild(doc.createTextNode("0"));
                        header.appendChild(scheme);

                        Element term = doc.createElement("Term");
                        term.appendChild(doc.createTextNode("Examination"));
                        header.appendChild(term);

                        consultationElement.appendChild(header);

                        Element event = doc.createElement("Event");

                        Element evRefId = doc.createElement("RefID");
                        evRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId++)));
                        event.appendChild(evRefId);

                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);

                        Element assignedDate3 = doc.createElement("AssignedDate");
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                        event.appendChild(assignedDate3);

                        Element authorid2 = doc.createElement("AuthorID");
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid2.appendChild(refID11);
                        event.appendChild(authorid2);

                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        Element user3 = doc.createElement("User");
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        originalAuthor3.appendChild(user3);
                        event.appendChild(originalAuthor3);

                        Element displayTerm = doc.createElement("DisplayTerm");
                        displayTerm.appendChild(doc.createTextNode(readcodeName));
                        event.appendChild(displayTerm);

                        Element code = doc.createElement("Code");
                        Element value2 = doc.createElement("Value");
                        // READ2 Code Value with the trailing dot. TermID below uses the bare code.
                        value2.appendChild(doc.createTextNode(clinicalCode.read2Code + "."));
                        code.appendChild(value2);
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode("READ2"));
                        code.appendChild(scheme2);
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode(readcodeName));
                        code.appendChild(term2);
                        event.appendChild(code);

                        Element termID = doc.createElement("TermID");
                        Element value3 = doc.createElement("Value");
                        value3.appendChild(doc.createTextNode(clinicalCode.read2Code));
                        termID.appendChild(value3);
                        Element scheme3 = doc.createElement("Scheme");
                        scheme3.appendChild(doc.createTextNode("READ2"));
                        termID.appendChild(scheme3);
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(readcodeName));
                        termID.appendChild(term3);
                        event.appendChild(termID);

                        if (!clinicalCode.reading.equals("true")) {
                            Element numericValue = doc.createElement("NumericValue");
                            Element value4 = doc.createElement("Value");
                            value4.appendChild(doc.createTextNode(clinicalCode.reading));
                            numericValue.appendChild(value4);
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(clinicalCode.unit));
                            numericValue.appendChild(units);
                            event.appendChild(numericValue);
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }
                        consultationElement.appendChild(event);
                        elementList.appendChild(consultationElement);
                    }
                }

                Element PeopleList = doc.createElement("PeopleList");
                Element Person = doc.createElement("Person");

                Element DBID = doc.createElement("DBID");
                DBID.appendChild(doc.createTextNode(uid));
                Person.appendChild(DBID);

                Element refID5 = doc.createElement("RefID");
                refID5.appendChild(doc.createTextNode("1"));
                Person.appendChild(refID5);

                Element guid6 = doc.createElement("GUID");
                // The user GUID is written as stored, with no braces and no upper-casing, unlike
                // in the system 1 layout.
                guid6.appendChild(doc.createTextNode(uguid));
                Person.appendChild(guid6);

                // FileStatus 3 appears on the Person, Location and LocationType entries.
                // Consultation elements use FileStatus 0.
                Element userFStatus = doc.createElement("FileStatus");
                userFStatus.appendChild(doc.createTextNode("3"));
                Person.appendChild(userFStatus);

                // The name elements are written only when all three are present. A partial name
                // writes none of them.
                if (userTitle != null && userFirstname != null && userLastname != null) {
                    // Create <Title> element
                    Element gpTitle = doc.createElement("Title");
                    gpTitle.appendChild(doc.createTextNode(userTitle));
                    Person.appendChild(gpTitle);

                    // Create <FirstNames> element
                    Element gpFirstName = doc.createElement("FirstNames");
                    gpFirstName.appendChild(doc.createTextNode(userFirstname));
                    Person.appendChild(gpFirstName);

                    // Create <LastName> element
                    Element gpLastName = doc.createElement("LastName");
                    gpLastName.appendChild(doc.createTextNode(userLastname));
                    Person.appendChild(gpLastName);
                }
                PeopleList.appendChild(Person);

                rootElement.appendChild(PeopleList);

                Element LocationList = doc.createElement("LocationList");
                Element Location = doc.createElement("Location");
                Element dbid2 = doc.createElement("DBID");
                // The Location's DBID is the organisation ID, while LocationType's DBID is the
                // location ID.
                dbid2.appendChild(doc.createTextNode(organisationid));
                Location.appendChild(dbid2);

                Element refID6_loc = doc.createElement("RefID");
                refID6_loc.appendChild(doc.createTextNode("2"));
                Location.appendChild(refID6_loc);

                Element guid_loc = doc.createElement("GUID");
                guid_loc.appendChild(doc.createTextNode(organisationguid));
                Location.appendChild(guid_loc);

                Element locationFStatus = doc.createElement("FileStatus");
                locationFStatus.appendChild(doc.createTextNode("3"));
                Location.appendChild(locationFStatus);

                // LocationName is optional. When it is missing, the element is left out rather
                // than written empty.
                if (locationName != null) {
                    Element locationNameElement = doc.createElement("LocationName");
                    locationNameElement.appendChild(doc.createTextNode(locationName));
                    Location.appendChild(locationNameElement);
                }

                Element locationTypeID2 = doc.createElement("LocationTypeID");
                Element refLocTID = doc.createElement("RefID");
                // This must match the LocationType RefID 3 written below.
                refLocTID.appendChild(doc.createTextNode("3"));
                locationTypeID2.appendChild(refLocTID);
                Location.appendChild(locationTypeID2);
                LocationList.appendChild(Location);

                rootElement.appendChild(LocationList);

                Element LocationTypeList = doc.createElement("LocationTypeList");
                Element LocationType = doc.createElement("LocationType");

                Element dbid3 = doc.createElement("DBID");
                dbid3.appendChild(doc.createTextNode(locationid));
                LocationType.appendChild(dbid3);

                Element refID6 = doc.createElement("RefID");
                refID6.appendChild(doc.createTextNode("3"));
                LocationType.appendChild(refID6);

                Element locationTFStatus = doc.createElement("FileStatus");
                locationTFStatus.appendChild(doc.createTextNode("3"));
                LocationType.appendChild(locationTFStatus);

                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(locdescription));
                LocationType.appendChild(description);

                LocationTypeList.appendChild(LocationType);
                rootElement.appendChild(LocationTypeList);

            } else {

                // Same reference layout as system 2, without the names, the organisation GUID, or
                // LocationName.
                Element userID = doc.createElement("UserID");
                Element refID = doc.createElement("RefID");
                refID.appendChild(doc.createTextNode("1"));
                userID.appendChild(refID);
                consultation.appendChild(userID);

                Element locationID = doc.createElement("LocationID");
                Element refID2 = doc.createElement("RefID");
                refID2.appendChild(doc.createTextNode("2"));
                locationID.appendChild(refID2);
                consultation.appendChild(locationID);

                Element locationTypeID = doc.createElement("LocationTypeID");
                Element refID2_1 = doc.createElement("RefID");
                refID2_1.appendChild(doc.createTextNode("3"));
                locationTypeID.appendChild(refID2_1);
                consultation.appendChild(locationTypeID);

                Element originalAuthor = doc.createElement("OriginalAuthor");
                Element user = doc.createElement("User");
                Element refID3 = doc.createElement("RefID");
                refID3.appendChild(doc.createTextNode("1"));
                user.appendChild(refID3);
                originalAuthor.appendChild(user);
                consultation.appendChild(originalAuthor);

                int elementOrder = 1;
                Element elementList = doc.createElement("ElementList");

                if (!PDFfilename.equals("")) {
                    Element consultationElement = doc.createElement("ConsultationElement");

                    Element refID3_1 = doc.createElement("RefID");
                    refID3_1.appendChild(doc.createTextNode("1"));
                    consultationElement.appendChild(refID3_1);

                    Element guid4 = doc.createElement("GUID");
                    guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                    consultationElement.appendChild(guid4);

                    Element fileStatus = doc.createElement("FileStatus");
                    fileStatus.appendChild(doc.createTextNode("0"));
                    consultationElement.appendChild(fileStatus);

                    Element displayOrder = doc.createElement("DisplayOrder");
                    displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                    consultationElement.appendChild(displayOrder);

                    Element problemSection = doc.createElement("ProblemSection");
                    problemSection.appendChild(doc.createTextNode("1"));
                    consultationElement.appendChild(problemSection);

                    Element header = doc.createElement("Header");
                    Element value = doc.createElement("Value");
                    value.appendChild(doc.createTextNode("23"));
                    header.appendChild(value);

                    Element scheme3 = doc.createElement("Scheme");
                    scheme3.appendChild(doc.createTextNode("0"));
                    header.appendChild(scheme3);

                    Element term = doc.createElement("Term");
                    term.appendChild(doc.createTextNode("Additional"));
                    header.appendChild(term);

                    consultationElement.appendChild(header);

                    Element attachment = doc.createElement("Attachment");

                    Element refID4 = doc.createElement("RefID");
                    refID4.appendChild(doc.createTextNode("1"));
                    attachment.appendChild(refID4);

                    Element guid5 = doc.createElement("GUID");
                    guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                    attachment.appendChild(guid5);

                    Element assignedDate2 = doc.createElement("AssignedDate");
                    assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                    attachment.appendChild(assignedDate2);

                    Element authorid = doc.createElement("AuthorID");
                    Element refID7 = doc.createElement("RefID");
                    refID7.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(refID7);
                    attachment.appendChild(authorid);

                    Element originalAuthor2 = doc.createElement("OriginalAuthor");
                    Element user2 = doc.createElement("User");
                    Element refID8 = doc.createElement("RefID");
                    refID8.appendChild(doc.createTextNode("1"));
                    user2.appendChild(refID8);
                    originalAuthor2.appendChild(user2);
                    attachment.appendChild(originalAuthor2);

                    Element descriptiveText = doc.createElement("DescriptiveText");
                    descriptiveText.appendChild(doc.createTextNode(descriptionText));
                    attachment.appendChild(descriptiveText);

                    Element address = doc.createElement("Address");
                    address.appendChild(doc.createTextNode(PDFfilename));
                    attachment.appendChild(address);

                    consultationElement.appendChild(attachment);
                    elementList.appendChild(consultationElement);
                }
                consultation.appendChild(elementList);

                int eventRefId = 1;

                if (clinicalCodes != null && !clinicalCodes.isEmpty()) {
                    for (ClinicalCode clinicalCode : clinicalCodes) {
                        String readcodeName = clinicalCode.term.replaceAll(">", "greater than").replaceAll("<", "less than");
                        if (readcodeName.equals("FEV1 no post reading")) {
                            readcodeName = "FEV1";
                        }
                        Element consultationElement = doc.createElement("ConsultationElement");

                        // Add RefID element with value 2 for each event
                        Element refID9 = doc.createElement("RefID");
                        // In this layout every coded element carries RefID 2 as well as its GUID.
                        // The attachment element carries RefID 1.
                        refID9.appendChild(doc.createTextNode("2"));
                        consultationElement.appendChild(refID9);

                        Element guid9 = doc.createElement("GUID");
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        consultationElement.appendChild(guid9);

                        Element fileStatus = doc.createElement("FileStatus");
                        fileStatus.appendChild(doc.createTextNode("0"));
                        consultationElement.appendChild(fileStatus);

                        Element displayOrder = doc.createElement("DisplayOrder");
                        displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                        consultationElement.appendChild(displayOrder);

                        Element problemSection = doc.createElement("ProblemSection");
                        problemSection.appendChild(doc.createTextNode("1"));
                        consultationElement.appendChild(problemSection);

                        Element header = doc.createElement("Header");
                        Element value = doc.createElement("Value");
                        value.appendChild(doc.createTextNode("3"));
                        header.appendChild(value);

                        Element scheme = doc.createElement("Scheme");
                        scheme.appendChild(doc.createTextNode("0"));
                        header.appendChild(scheme);

                        Element term = doc.createElement("Term");
                        term.appendChild(doc.createTextNode("Examination"));
                        header.appendChild(term);

                        consultationElement.appendChild(header);

                        Element event = doc.createElement("Event");

                        Element evRefId = doc.createElement("RefID");
                        evRefId.appendChild(doc.createTextNode(String.valueOf(eventRefId++)));
                        event.appendChild(evRefId);

                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);

                        Element assignedDate3 = doc.createElement("AssignedDate");
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                        event.appendChild(assignedDate3);

                        Element authorid2 = doc.createElement("AuthorID");
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid2.appendChild(refID11);
                        event.appendChild(authorid2);

                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        Element user3 = doc.createElement("User");
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        originalAuthor3.appendChild(user3);
                        event.appendChild(originalAuthor3);

                        Element displayTerm = doc.createElement("DisplayTerm");
                        displayTerm.appendChild(doc.createTextNode(readcodeName));
                        event.appendChild(displayTerm);

                        Element code = doc.createElement("Code");
                        Element value2 = doc.createElement("Value");
                        value2.appendChild(doc.createTextNode(clinicalCode.read2Code + "."));
                        code.appendChild(value2);
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode("READ2"));
                        code.appendChild(scheme2);
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode(readcodeName));
                        code.appendChild(term2);
                        event.appendChild(code);

                        Element termID = doc.createElement("TermID");
                        Element value3 = doc.createElement("Value");
                        value3.appendChild(doc.createTextNode(clinicalCode.read2Code));
                        termID.appendChild(value3);
                        Element scheme3 = doc.createElement("Scheme");
                        scheme3.appendChild(doc.createTextNode("READ2"));
                        termID.appendChild(scheme3);
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(readcodeName));
                        termID.appendChild(term3);
                        event.appendChild(termID);

                        if (!clinicalCode.reading.equals("true")) {
                            Element numericValue = doc.createElement("NumericValue");
                            Element value4 = doc.createElement("Value");
                            value4.appendChild(doc.createTextNode(clinicalCode.reading));
                            numericValue.appendChild(value4);
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(clinicalCode.unit));
                            numericValue.appendChild(units);
                            event.appendChild(numericValue);
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }
                        consultationElement.appendChild(event);
                        elementList.appendChild(consultationElement);
                    }
                }

                Element peopleList = doc.createElement("PeopleList");
                Element person = doc.createElement("Person");

                Element dbid = doc.createElement("DBID");
                dbid.appendChild(doc.createTextNode(uid));
                person.appendChild(dbid);

                Element refID5 = doc.createElement("RefID");
                refID5.appendChild(doc.createTextNode("1"));
                person.appendChild(refID5);

                Element guid6 = doc.createElement("GUID");
                // Same as system 2, the user GUID is written as stored, without braces.
                guid6.appendChild(doc.createTextNode(uguid));
                person.appendChild(guid6);

                Element userFStatus = doc.createElement("FileStatus");
                userFStatus.appendChild(doc.createTextNode("3"));
                person.appendChild(userFStatus);

                peopleList.appendChild(person);
                rootElement.appendChild(peopleList);

                Element LocationList = doc.createElement("LocationList");
                Element Location = doc.createElement("Location");
                Element dbid2 = doc.createElement("DBID");
                dbid2.appendChild(doc.createTextNode(organisationid));
                Location.appendChild(dbid2);

                Element refID6_loc = doc.createElement("RefID");
                refID6_loc.appendChild(doc.createTextNode("2"));
                Location.appendChild(refID6_loc);

                Element locationFStatus = doc.createElement("FileStatus");
                locationFStatus.appendChild(doc.createTextNode("3"));
                Location.appendChild(locationFStatus);

                Element locationTypeID2 = doc.createElement("LocationTypeID");
                Element refLocTID = doc.createElement("RefID");
                refLocTID.appendChild(doc.createTextNode("3"));
                locationTypeID2.appendChild(refLocTID);
                Location.appendChild(locationTypeID2);
                LocationList.appendChild(Location);

                rootElement.appendChild(LocationList);

                Element LocationTypeList = doc.createElement("LocationTypeList");
                Element LocationType = doc.createElement("LocationType");

                Element dbid3 = doc.createElement("DBID");
                dbid3.appendChild(doc.createTextNode(locationid));
                LocationType.appendChild(dbid3);

                Element refID6 = doc.createElement("RefID");
                refID6.appendChild(doc.createTextNode("3"));
                LocationType.appendChild(refID6);

                Element locationTFStatus = doc.createElement("FileStatus");
                locationTFStatus.appendChild(doc.createTextNode("3"));
                LocationType.appendChild(locationTFStatus);

                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(locdescription));
                LocationType.appendChild(description);

                LocationTypeList.appendChild(LocationType);
                rootElement.appendChild(LocationTypeList);
            }
            // Transform Document to a String
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // The transformer's own declaration is suppressed, and a fixed one is prepended on
            // return. The declaration text is therefore always exactly the utf-8 form below.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String output = writer.getBuffer().toString();
            // When logging is enabled, the full record, including patient and user IDs, goes to
            // standard output.
            if (NumedIntegrationTool.isLoggingEnabled)
                System.out.println("EMIS XML:" + output);
            // The result is a Java String. The encoding in the declaration only labels it, and
            // whoever writes the string out has to use UTF-8 for the label to hold.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception in the try block. Callers get null and must check for
        // it.
        return null;
    }


    /**
     * Builds the EMIS medical record XML for a blood pressure examination filing, choosing the layout
     * according to the active clinical system. Returns null if the document cannot be built.
     */
    public String generateIEMOGraphXML(ArrayList<ClinicalCode> clinicalCodes, Patient patient, String PDFfilename, String comment, Calendar consultationDate) {

        // The organisation data supplies the IDs, GUIDs and names used below. Which of its fields
        // are required differs between the system layouts.
        Map<String, String> userOrganisationData = patient.getUserOrganisationData();
        String pid = patient.getId();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();                           
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
        Calendar today = Calendar.getInstance();
        boolean filingRetrospectively = false;
        // Both dates go through the same day-only format before comparison, so time of day is
        // ignored. A consultation at 09:00 and a filing at 17:30 on 03/04 both give "03/04/...",
        // and the filing counts as same-day. Any other calendar day, earlier or later, marks the
        // filing as retrospective.
        if (!sdfDate.format(today.getTime()).equals(consultationDateFormatted)) {
            filingRetrospectively = true;
        }
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        
        String systemDateTimeFormatted = sdfDateTime.format(today.getTime());
        
        // These map keys must match the keys stored by the patient object. A missing key gives
        // null, and that null is written into the document or dereferenced.
        String uid = userOrganisationData.get("userID");
        String uguid = userOrganisationData.get("userGUID");
        String organisationid = userOrganisationData.get("organisationID");
        String organisationguid = userOrganisationData.get("organisationGUID");
        String locationid = userOrganisationData.get("locationID");
        String locdescription = userOrganisationData.get("locationDescription");
        String userTitle = userOrganisationData.get("title");
        String userFirstname = userOrganisationData.get("firstname");
        String userLastname = userOrganisationData.get("lastname");
        String locationName = userOrganisationData.get("organisationName");

        // The description is built up as comma-separated parts. For example: "ABPM report, Start
        // date: X, Data filed on 05/06/2021, comment".
        String descriptionText = "ABPM report";
        String titleContent = "BP Examination";

        // The start date is added only when a PDF is being attached. The description text appears
        // only inside the attachment element, so without a file it would never be written.
        if (!PDFfilename.equals("") && !PostBPExamPanel.startDate.equals("")) {            
            descriptionText += ", Start date: " + PostBPExamPanel.startDate;
        }

        // Only retrospective filings get this suffix. It records today's date next to the assigned
        // consultation date so the two can be told apart in the record.
        if (filingRetrospectively) descriptionText += ", Data filed on " + sdfDate.format(today.getTime());

        // A comment is appended only while the comment box is shown. Text left over from a hidden
        // box is ignored. An empty comment adds nothing, not even a separator.
        if (PreferencesManager.isCommentBoxVisible()) {

            if (!comment.equals("")) {
                descriptionText += ", " + comment;
            }

        }
        
        try {
            
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            // root element
            Element rootElement = doc.createElement("MedicalRecord");
            doc.appendChild(rootElement);
            rootElement.setAttribute("xmlns", "http://www.e-mis.com/emisopen/MedicalRecord");
            // The patient ID attribute comes straight from the patient object.
            rootElement.setAttribute("PatientID", pid);
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");

            // consultation list element
            Element consultationList = doc.createElement("ConsultationList");
            rootElement.appendChild(consultationList);

            // consultation element
            Element consultation = doc.createElement("Consultation");
            consultationList.appendChild(consultation);

            // Each consultation gets a fresh random GUID, so filing the same data twice produces
            // two distinct consultations.
            Element guid1 = doc.createElement("GUID");
            // GUIDs are written upper case and wrapped in braces. The per-code GUIDs further down
            // are wrapped but left lower case.
            guid1.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
            consultation.appendChild(guid1);

            // add assigned date
            Element assignedDate = doc.createElement("AssignedDate");
            // The consultation date appears only as a day, in dd/MM/yyyy format. Any time of day
            // on the passed calendar is dropped.
            assignedDate.appendChild(doc.createTextNode(consultationDateFormatted));
            consultation.appendChild(assignedDate);
            
        // System 1 references the user by RefID 1 plus GUID. It uses LocationTypeID RefID 2 and
        // has no LocationID or LocationList. The other systems use RefID 2 for the location and
        // RefID 3 for the location type.
        if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB) {

            // add user id
            Element userID = doc.createElement("UserID");
            Element refID = doc.createElement("RefID");
            refID.appendChild(doc.createTextNode("1"));
            Element guid2 = doc.createElement("GUID");
            // The user GUID from the organisation data is reused for the consultation user, the
            // author and the PeopleList person. It must be present here, because toUpperCase is
            // called on it directly.
            guid2.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
            userID.appendChild(refID);
            userID.appendChild(guid2);
            consultation.appendChild(userID);

            // add locationTypeID
            Element locationTypeID = doc.createElement("LocationTypeID");
            Element refID2 = doc.createElement("RefID");
            refID2.appendChild(doc.createTextNode("2"));
            locationTypeID.appendChild(refID2);
            consultation.appendChild(locationTypeID);
            
            // add originalAuthor
            Element originalAuthor = doc.createElement("OriginalAuthor");
            
            // add originalAuthor 2
            Element user = doc.createElement("User");
            Element refID3 = doc.createElement("RefID");
            refID3.appendChild(doc.createTextNode("1"));
            Element guid3 = doc.createElement("GUID");
            guid3.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
            user.appendChild(refID3);
            user.appendChild(guid3);
            originalAuthor.appendChild(user);
            
            consultation.appendChild(originalAuthor);
            // This one counter numbers the attachment and then every code in the list. When a PDF
            // is attached it takes 1 and the first code takes 2. Without a PDF the first code
            // takes 1.
            int elementOrder = 1;
            // ElementList element
            Element elementList = doc.createElement("ElementList");                        
           
            // add attachment
            if (!PDFfilename.equals("")) {
                Element ConsultationElement = doc.createElement("ConsultationElement");

                Element guid4 = doc.createElement("GUID");
                guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                
                Element DisplayOrder = doc.createElement("DisplayOrder");
                DisplayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                
                Element ProblemSection = doc.createElement("ProblemSection");
                ProblemSection.appendChild(doc.createTextNode("0"));
                
                Element header = doc.createElement("Header");
                
                Element value = doc.createElement("Value");
                value.appendChild(doc.createTextNode("1"));
                
                Element term = doc.createElement("Term");
                term.appendChild(doc.createTextNode("Additional"));
                
                Element scheme3 = doc.createElement("Scheme");
                scheme3.appendChild(doc.createTextNode("0"));
                
                header.appendChild(value);
                header.appendChild(scheme3);
                header.appendChild(term);
                
                // The attachment carries its own assigned date, which is the consultation date.
                // The SystemDate underneath records the actual time of filing, to the second.
                Element Attachment = doc.createElement("Attachment");
                
                Element guid5 = doc.createElement("GUID");
                guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                
                Element assignedDate2 = doc.createElement("AssignedDate");
                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                
                Element authorid = doc.createElement("AuthorID");
                Element refID7 = doc.createElement("RefID");
                refID7.appendChild(doc.createTextNode("1"));
                Element guid7 = doc.createElement("GUID");
                guid7.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                authorid.appendChild(refID7);
                authorid.appendChild(guid7);
                
                Element originalAuthor2 = doc.createElement("OriginalAuthor");
                Element user2 = doc.createElement("User");
                Element refID8 = doc.createElement("RefID");
                refID8.appendChild(doc.createTextNode("1"));
                Element guid8 = doc.createElement("GUID");
                guid8.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
                user2.appendChild(refID8);
                user2.appendChild(guid8);
                originalAuthor2.appendChild(user2);
                
                Element systemDate = doc.createElement("SystemDate");
                systemDate.appendChild(doc.createTextNode(systemDateTimeFormatted));
                originalAuthor2.appendChild(systemDate);
                
                Element descriptiveText = doc.createElement("DescriptiveText");
                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                Element Title = doc.createElement("Title");
                Title.appendChild(doc.createTextNode(titleContent));
                Element address = doc.createElement("Address");
                address.appendChild(doc.createTextNode(PDFfilename));
                                                
                Attachment.appendChild(guid5);
                Attachment.appendChild(assignedDate2);
                Attachment.appendChild(authorid);
                Attachment.appendChild(originalAuthor2);
                Attachment.appendChild(descriptiveText);
                Attachment.appendChild(Title);
                Attachment.appendChild(address);
                
                ConsultationElement.appendChild(guid4);
                ConsultationElement.appendChild(DisplayOrder);
                ConsultationElement.appendChild(ProblemSection);
                ConsultationElement.appendChild(header);
                ConsultationElement.appendChild(Attachment);
                
                elementList.appendChild(ConsultationElement);
               
            }

            // The element list is attached to the consultation before the codes are added.
            // Children appended to it later still land in the document.
            consultation.appendChild(elementList);
            // Event RefIDs start at 1 for the first written code and rise by one for each code
            // that is not skipped.
            int refid = 1;
            // A null or empty code list produces a consultation that holds only the attachment, if
            // there is one.
            if (clinicalCodes != null && !clinicalCodes.isEmpty()) {

                for (int y = 0; y < clinicalCodes.size(); y++) {
                    
                        ClinicalCode clinicalCode = clinicalCodes.get(y);
                        // skip empty weight and height readings
                        if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
                            if (clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) continue;
                        }
                            
                        String descCode = clinicalCode.read2Code;
                        // In READ2 mode the Code value carries the Read code with a trailing dot,
                        // while TermID carries it without. For example, read2Code "246A" gives
                        // Code/Value "246A." and TermID/Value "246A".
                        String descCodeAlt = descCode + ".";
                        String valuescheme = "READ2";
                        String termid = clinicalCode.term;
                        String term = clinicalCode.term;

                        // The filing description, when present, overrides only the DisplayTerm.
                        // Code/Term and TermID/Term keep the coded term.
                        if (clinicalCode.filingDescription != null) {
                            term = clinicalCode.filingDescription;
                        }

                        // if SNOMED codes have been selected
                        if (PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) {

                            valuescheme = "SNOMED";
                            descCode = clinicalCode.snomedDescriptionID;
                            descCodeAlt = descCode;
                            termid = clinicalCode.snomedDescriptionText;
                            term = termid;

                            // if alternative SNOMED mapping is not found, display error and exit
                            if (descCode == null) {
                                JOptionPane.showMessageDialog(null, "Error occurred while trying to file patient records! Cannot map at least one clinical code to SNOMED scheme.\nPlease contact Numed Technical Support and quote this message.", "Filing Error", JOptionPane.ERROR_MESSAGE);
                                Utils.exit();
                            }

                        }

                        // Consultation element
                        Element model = doc.createElement("ConsultationElement");

                        Element guid9 = doc.createElement("GUID");
                        guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        model.appendChild(guid9);

                        Element FileStatus = doc.createElement("FileStatus");
                        FileStatus.appendChild(doc.createTextNode("0"));
                        model.appendChild(FileStatus);
                        
                        Element DisplayOrder = doc.createElement("DisplayOrder");
                        DisplayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                        model.appendChild(DisplayOrder);                        
                        
                        Element ProblemSection = doc.createElement("ProblemSection");
                        ProblemSection.appendChild(doc.createTextNode("1"));
                        model.appendChild(ProblemSection);
                        
                        Element header = doc.createElement("Header");
                        
                        Element value = doc.createElement("Value");
                        value.appendChild(doc.createTextNode("3"));
                        header.appendChild(value);
                        
                        Element scheme = doc.createElement("Scheme");
                        scheme.appendChild(doc.createTextNode("0"));
                        header.appendChild(scheme);
                        
                        Element term2 = doc.createElement("Term");
                        term2.appendChild(doc.createTextNode("Examination"));
                        header.appendChild(term2);
                        
                        model.appendChild(header);
                        
                        // Event element
                        Element event = doc.createElement("Event");
                        
                        Element evRefId = doc.createElement("RefID");
                        evRefId.appendChild(doc.createTextNode(String.valueOf(refid++)));
                        event.appendChild(evRefId);

                        Element guid10 = doc.createElement("GUID");
                        guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                        event.appendChild(guid10);

                        // add assigned date
                        Element assignedDate3 = doc.createElement("AssignedDate");
                        // For BP date entries the reading holds a date-time string rather than a
                        // value. Only the part before the first space becomes the assigned date.
                        // For example, "12/03/2021 14:05" gives "12/03/2021". Such entries never
                        // get a NumericValue.
                        if (clinicalCode.bpDate) {
                    String[] dateArray = clinicalCode.reading.split(" ");
                            assignedDate3.appendChild(doc.createTextNode(dateArray[0]));
                        } else {
                            assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
                }
                        event.appendChild(assignedDate3);
                        
                        Element authorid = doc.createElement("AuthorID");
                        Element refID11 = doc.createElement("RefID");
                        refID11.appendChild(doc.createTextNode("1"));
                        authorid.appendChild(refID11);
                        event.appendChild(authorid);
                        
                        Element originalAuthor3 = doc.createElement("OriginalAuthor");
                        Element user3 = doc.createElement("User");
                        Element refID12 = doc.createElement("RefID");
                        refID12.appendChild(doc.createTextNode("1"));
                        user3.appendChild(refID12);
                        originalAuthor3.appendChild(user3);
                        event.appendChild(originalAuthor3);
                        
                        Element displayTerm = doc.createElement("DisplayTerm");
                        displayTerm.appendChild(doc.createTextNode(term));
                        event.appendChild(displayTerm);
                        
                        Element code = doc.createElement("Code");
                        Element value3 = doc.createElement("Value");
                        value3.appendChild(doc.createTextNode(descCodeAlt));
                        Element scheme2 = doc.createElement("Scheme");
                        scheme2.appendChild(doc.createTextNode(valuescheme));
                        Element termName = doc.createElement("Term");
                        termName.appendChild(doc.createTextNode(termid));
                        code.appendChild(value3);
                        code.appendChild(scheme2);
                        code.appendChild(termName);
                        event.appendChild(code);
                        
                        Element termID = doc.createElement("TermID");
                        Element value4 = doc.createElement("Value");
                        value4.appendChild(doc.createTextNode(descCode));
                        Element scheme4 = doc.createElement("Scheme");
                        scheme4.appendChild(doc.createTextNode(valuescheme));
                        Element term3 = doc.createElement("Term");
                        term3.appendChild(doc.createTextNode(termid));
                        termID.appendChild(value4);
                        termID.appendChild(scheme4);
                        termID.appendChild(term3);
                        event.appendChild(termID);

                        // A measured reading is filed as a numeric event, type 5, with its units.
                        // A code without a reading, or a BP date entry, is filed as type 1 with no
                        // NumericValue.
                        if (clinicalCode.reading != null && !clinicalCode.bpDate) {
                            String unit = clinicalCode.unit;

                            // "mmHg" is rewritten with a space; every other unit is passed through
                            // unchanged.
                            if (unit.equals("mmHg")) {
                                unit = "mm Hg";
                            }                            

                            Element numericValue = doc.createElement("NumericValue");
                            Element value5 = doc.createElement("Value");
                            value5.appendChild(doc.createTextNode(clinicalCode.reading));
                            Element units = doc.createElement("Units");
                            units.appendChild(doc.createTextNode(unit));
                            numericValue.appendChild(value5);
                            numericValue.appendChild(units);
                            event.appendChild(numericValue);
                            
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("5"));
                            event.appendChild(eventType);
                        } else {
                            Element eventType = doc.createElement("EventType");
                            eventType.appendChild(doc.createTextNode("1"));
                            event.appendChild(eventType);
                        }
                        
                        

                        model.appendChild(event);

                        elementList.appendChild(model);

                    } // end for
            } // end if not clinicalcodes empty
            // peopleList element
            Element peopleList = doc.createElement("PeopleList");
            
            // person element
            Element person = doc.createElement("Person");
            
            // The user's DBID and GUID come from the organisation data. RefID 1 here is the target
            // of every RefID 1 used for UserID, AuthorID and OriginalAuthor above.
            Element dbid = doc.createElement("DBID");
            dbid.appendChild(doc.createTextNode(uid));
            person.appendChild(dbid);
            
            Element refID5 = doc.createElement("RefID");
            refID5.appendChild(doc.createTextNode("1"));
            person.appendChild(refID5);
            
            Element guid6 = doc.createElement("GUID");
            guid6.appendChild(doc.createTextNode("{" + uguid.toUpperCase() + "}"));
            person.appendChild(guid6);
            // end person
            
            peopleList.appendChild(person);
            // end peopleList
            
            rootElement.appendChild(peopleList);
            
            // locationTypeList element
            Element locationTypeList = doc.createElement("LocationTypeList");
            // locationType element
            Element locationType = doc.createElement("LocationType");

            // RefID 2 matches the LocationTypeID written on the consultation in this branch.
            Element refID6 = doc.createElement("RefID");
            refID6.appendChild(doc.createTextNode("2"));
            locationType.appendChild(refID6);
            
            Element description = doc.createElement("Description");
            // The location description is written as given, with no null check.
            description.appendChild(doc.createTextNode(locdescription));
            locationType.appendChild(description);
            // endlocationType
            
            locationTypeList.appendChild(locationType);
            // end locationTypeList
            
            rootElement.appendChild(locationTypeList);
            
        } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_PCS) {
            // add user id
            Element userID = doc.createElement("UserID");
            Element refID = doc.createElement("RefID");
            refID.appendChild(doc.createTextNode("1"));
            userID.appendChild(refID);
            consultation.appendChild(userID);

            // addLocationID
            Element locationId = doc.createElement("LocationID");
            Element refID2 = doc.createElement("RefID");
            refID2.appendChild(doc.createTextNode("2"));
            locationId.appendChild(refID2);
            consultation.appendChild(locationId);
            
            // add locationTypeId
            Element locationTypeID = doc.createElement("LocationTypeID");
            Element refID2_1 = doc.createElement("RefID");
            refID2_1.appendChild(doc.createTextNode("3"));
            locationTypeID.appendChild(refID2_1);
            consultation.appendChild(locationTypeID);
            
            // add originalAuthor
            Element originalAuthor = doc.createElement("OriginalAuthor");
            
            // add originalAuthor 2
            Element user = doc.createElement("User");
            Element refID3 = doc.createElement("RefID");
            // Here the user is referenced by RefID 1 alone, with no GUID.
            refID3.appendChild(doc.createTextNode("1"));           
            user.appendChild(refID3);       
            originalAuthor.appendChild(user);
            
            consultation.appendChild(originalAuthor);
            int elementOrder = 1;
            // ElementList element
            Element elementList = doc.createElement("ElementList");                        
           
            // add attachment
            if (!PDFfilename.equals("")) {
                Element ConsultationElement = doc.createElement("ConsultationElement");

                // In system 2 the attachment element is given RefID 1 and a FileStatus. Its header
                // value is 23 and its problem section is 1, unlike the 1 and 0 used for system 1.
                Element refID3_1 = doc.createElement("RefID");
                refID3_1.appendChild(doc.createTextNode("1"));
                ConsultationElement.appendChild(refID3_1);
                
                Element guid4 = doc.createElement("GUID");
                guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                ConsultationElement.appendChild(guid4);

                // DisplayOrder is created next and appended after FileStatus, so FileStatus comes
                // before DisplayOrder.
                Element fileStatus = doc.createElement("FileStatus");
                fileStatus.appendChild(doc.createTextNode("0"));
                ConsultationElement.appendChild(fileStatus);
                
                Element displayOrder = doc.createElement("DisplayOrder");
                displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                
                Element ProblemSection = doc.createElement("ProblemSection");
                ProblemSection.appendChild(doc.createTextNode("1"));
                
                Element header = doc.createElement("Header");
                
                Element value = doc.createElement("Value");
                value.appendChild(doc.createTextNode("23"));
                
                Element term = doc.createElement("Term");
                term.appendChild(doc.createTextNode("Additional"));
                
                Element scheme3 = doc.createElement("Scheme");
                scheme3.appendChild(doc.createTextNode("0"));
                
                header.appendChild(value);
                header.appendChild(scheme3);
                header.appendChild(term);
                
                Element Attachment = doc.createElement("Attachment");
                
                Element refID4 = doc.createElement("RefID");
                refID4.appendChild(doc.createTextNode("1"));
                
                Element guid5 = doc.createElement("GUID");
                guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                
                Element assignedDate2 = doc.createElement("AssignedDate");
                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                
                Element authorid = doc.createElement("AuthorID");
                Element refID7 = doc.createElement("RefID");
                refID7.appendChild(doc.createTextNode("1"));
                authorid.appendChild(refID7);
                
                Element originalAuthor2 = doc.createElement("OriginalAuthor");
                Element user2 = doc.createElement("User");
                Element refID8 = doc.createElement("RefID");
                refID8.appendChild(doc.createTextNode("1"));

                user2.appendChild(refID8);

                originalAuthor2.appendChild(user2);
               
                
                Element descriptiveText = doc.createElement("DescriptiveText");
                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                
                Element address = doc.createElement("Address");
                address.appendChild(doc.createTextNode(PDFfilename));
                                                
                Attachment.appendChild(refID4);
                Attachment.appendChild(guid5);
                Attachment.appendChild(assignedDate2);
                Attachment.appendChild(authorid);
                Attachment.appendChild(originalAuthor2);
                Attachment.appendChild(descriptiveText);
                Attachment.appendChild(address);
                
                // RefID, GUID and FileStatus were already appended above, so these children follow
                // them in this order.
                ConsultationElement.appendChild(displayOrder);
                ConsultationElement.appendChild(ProblemSection);
                ConsultationElement.appendChild(header);
                ConsultationElement.appendChild(Attachment);
                
                elementList.appendChild(ConsultationElement);
               
            }

            consultation.appendChild(elementList);
            int refid = 1;
            if (clinicalCodes != null && !clinicalCodes.isEmpty()) {

                for (int y = 0; y < clinicalCodes.size(); y++) {
                    
                    
                    ClinicalCode clinicalCode = clinicalCodes.get(y);
                    // skip empty weight and height readings
                    if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
                        if (clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) continue;
                    }
                        
                    String valuescheme = "READ2";
                    String term = clinicalCode.term;

                    if (clinicalCode.filingDescription != null) {
                        term = clinicalCode.filingDescription;
                    }

                    // Consultation element
                    Element model = doc.createElement("ConsultationElement");

                    Element guid9 = doc.createElement("GUID");
                    guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    model.appendChild(guid9);

                    Element FileStatus = doc.createElement("FileStatus");
                    FileStatus.appendChild(doc.createTextNode("0"));
                    model.appendChild(FileStatus);
                    
                    Element DisplayOrder = doc.createElement("DisplayOrder");
                    DisplayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                    model.appendChild(DisplayOrder);                        
                    
                    Element ProblemSection = doc.createElement("ProblemSection");
                    ProblemSection.appendChild(doc.createTextNode("1"));
                    model.appendChild(ProblemSection);
                    
                    Element header = doc.createElement("Header");
                    
                    Element value = doc.createElement("Value");
                    value.appendChild(doc.createTextNode("3"));
                    header.appendChild(value);
                    
                    Element scheme = doc.createElement("Scheme");
                    scheme.appendChild(doc.createTextNode("0"));
                    header.appendChild(scheme);
                    
                    Element term2 = doc.createElement("Term");
                    term2.appendChild(doc.createTextNode("Examination"));
                    header.appendChild(term2);
                    
                    model.appendChild(header);
                    
                    // Event element
                    Element event = doc.createElement("Event");
                    
                    Element evRefId = doc.createElement("RefID");
                    evRefId.appendChild(doc.createTextNode(String.valueOf(refid++)));
                    event.appendChild(evRefId);

                    Element guid10 = doc.createElement("GUID");
                    guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    event.appendChild(guid10);

                    // add assigned date
                    Element assignedDate3 = doc.createElement("AssignedDate");
                    if (clinicalCode.bpDate) {
                    String[] dateArray = clinicalCode.reading.split(" ");
                        assignedDate3.appendChild(doc.createTextNode(dateArray[0]));
                    } else {
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
            }
                    event.appendChild(assignedDate3);
                    
                    Element authorid = doc.createElement("AuthorID");
                    Element refID11 = doc.createElement("RefID");
                    refID11.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(refID11);
                    event.appendChild(authorid);
                    
                    Element originalAuthor3 = doc.createElement("OriginalAuthor");
                    Element user3 = doc.createElement("User");
                    Element refID12 = doc.createElement("RefID");
                    refID12.appendChild(doc.createTextNode("1"));
                    user3.appendChild(refID12);
                    originalAuthor3.appendChild(user3);
                    event.appendChild(originalAuthor3);
                    
                    Element displayTerm = doc.createElement("DisplayTerm");
                    displayTerm.appendChild(doc.createTextNode(term));
                    event.appendChild(displayTerm);
                    
                    Element code = doc.createElement("Code");
                    Element value3 = doc.createElement("Value");
                    // Systems 2 and 3 always file READ2 codes. The SNOMED preference is not
                    // consulted in these branches.
                    value3.appendChild(doc.createTextNode(clinicalCode.read2Code + "."));
                    Element scheme2 = doc.createElement("Scheme");
                    scheme2.appendChild(doc.createTextNode(valuescheme));
                    Element termName = doc.createElement("Term");
                    termName.appendChild(doc.createTextNode(clinicalCode.term));
                    code.appendChild(value3);
                    code.appendChild(scheme2);
                    code.appendChild(termName);
                    event.appendChild(code);
                    
                    Element termID = doc.createElement("TermID");
                    Element value4 = doc.createElement("Value");
                    value4.appendChild(doc.createTextNode(clinicalCode.read2Code));
                    Element scheme4 = doc.createElement("Scheme");
                    scheme4.appendChild(doc.createTextNode(valuescheme));
                    Element term3 = doc.createElement("Term");
                    term3.appendChild(doc.createTextNode(clinicalCode.term));
                    termID.appendChild(value4);
                    termID.appendChild(scheme4);
                    termID.appendChild(term3);
                    event.appendChild(termID);

                    // In this branch a code without a reading, or a BP date entry, gets no
                    // EventType element at all.
                    if (clinicalCode.reading != null && !clinicalCode.bpDate) {
                        String unit = clinicalCode.unit;

                        if (unit.equals("mmHg")) {
                            unit = "mm Hg";
                        }                            

                        Element numericValue = doc.createElement("NumericValue");
                        Element value5 = doc.createElement("Value");
                        value5.appendChild(doc.createTextNode(clinicalCode.reading));
                        Element units = doc.createElement("Units");
                        units.appendChild(doc.createTextNode(unit));
                        numericValue.appendChild(value5);
                        numericValue.appendChild(units);
                        event.appendChild(numericValue);
                        
                        Element eventType = doc.createElement("EventType");
                        eventType.appendChild(doc.createTextNode("5"));
                        event.appendChild(eventType);
                    }
                    
                    

                    model.appendChild(event);

                    elementList.appendChild(model);

    } // end for
            } // end if not clinicalcodes empty
            // peopleList element
            Element peopleList = doc.createElement("PeopleList");
            
            // person element
            Element person = doc.createElement("Person");
            
            Element dbid = doc.createElement("DBID");
            dbid.appendChild(doc.createTextNode(uid));
            person.appendChild(dbid);
            
            Element refID5 = doc.createElement("RefID");
            refID5.appendChild(doc.createTextNode("1"));
            person.appendChild(refID5);
            
            Element guid6 = doc.createElement("GUID");
            // This GUID is written as stored, without braces or upper-casing, unlike the
            // consultation GUIDs.
            guid6.appendChild(doc.createTextNode(uguid));
            person.appendChild(guid6);
            
            Element userFStatus = doc.createElement("FileStatus");
            // The person, location and location type are all written with FileStatus 3.
            userFStatus.appendChild(doc.createTextNode("3"));
            person.appendChild(userFStatus);
            
            // Title and names are written only when all three are present. If any one of them is
            // missing, none of them is written.
            if (userTitle != null && userFirstname != null && userLastname != null) {
                Element gpTitle = doc.createElement("Title");
                gpTitle.appendChild(doc.createTextNode(userTitle));
                person.appendChild(gpTitle);
                
                Element gpFirstName = doc.createElement("FirstNames");
                gpFirstName.appendChild(doc.createTextNode(userFirstname));
                person.appendChild(gpFirstName);
                
                Element gpLastName = doc.createElement("LastName");
                gpLastName.appendChild(doc.createTextNode(userLastname));
                person.appendChild(gpLastName);
            }
            
            // end person
            
            peopleList.appendChild(person);
            // end peopleList
            
            rootElement.appendChild(peopleList);
            
            // location element
            Element locationList = doc.createElement("LocationList");

            Element location = doc.createElement("Location");

            Element dbid2 = doc.createElement("DBID");
            // The location's DBID and GUID are the organisation's ID and GUID. RefID 2 here
            // matches the consultation's LocationID.
            dbid2.appendChild(doc.createTextNode(organisationid));
            location.appendChild(dbid2);
            
            Element refID6_loc = doc.createElement("RefID");
            refID6_loc.appendChild(doc.createTextNode("2"));
            location.appendChild(refID6_loc);
            
            Element guid_loc = doc.createElement("GUID");
            guid_loc.appendChild(doc.createTextNode(organisationguid));
            location.appendChild(guid_loc);            
            
            Element locationFStatus = doc.createElement("FileStatus");
            locationFStatus.appendChild(doc.createTextNode("3"));
            location.appendChild(locationFStatus);
            
            // A location name is added only when one is present. The location is written either
            // way.
            if (locationName != null) {
                Element locationNameElement = doc.createElement("LocationName");
                locationNameElement.appendChild(doc.createTextNode(locationName));
                location.appendChild(locationNameElement);
            }
            
            Element locationTypeID2 = doc.createElement("LocationTypeID");
            Element refLocTID = doc.createElement("RefID");
            // RefID 3 ties the location to the LocationType entry defined below.
            refLocTID.appendChild(doc.createTextNode("3"));
            locationTypeID2.appendChild(refLocTID);
            location.appendChild(locationTypeID2);            
            
            locationList.appendChild(location);
            rootElement.appendChild(locationList);
            // end location
            
            // locationTypeList element
            Element locationTypeList = doc.createElement("LocationTypeList");
            // locationType element
            Element locationType = doc.createElement("LocationType");
            
            Element dbid3 = doc.createElement("DBID");
            // The location type's DBID is the location ID from the organisation data.
            dbid3.appendChild(doc.createTextNode(locationid));
            locationType.appendChild(dbid3);
            
            Element refID6 = doc.createElement("RefID");
            refID6.appendChild(doc.createTextNode("3"));
            locationType.appendChild(refID6);
            
            Element locationTFStatus = doc.createElement("FileStatus");
            locationTFStatus.appendChild(doc.createTextNode("3"));
            locationType.appendChild(locationTFStatus);
            
            Element description = doc.createElement("Description");
            description.appendChild(doc.createTextNode(locdescription));
            locationType.appendChild(description);
            // endlocationType
            
            locationTypeList.appendChild(locationType);
            // end locationTypeList
            
            rootElement.appendChild(locationTypeList);
        } else {
            // add user id
            Element userID = doc.createElement("UserID");
            Element refID = doc.createElement("RefID");
            refID.appendChild(doc.createTextNode("1"));
            userID.appendChild(refID);
            consultation.appendChild(userID);

            // addLocationID
            Element locationId = doc.createElement("LocationID");
            Element refID2 = doc.createElement("RefID");
            refID2.appendChild(doc.createTextNode("2"));
            locationId.appendChild(refID2);
            consultation.appendChild(locationId);
            
            // add locationTypeId
            Element locationTypeID = doc.createElement("LocationTypeID");
            Element refID2_1 = doc.createElement("RefID");
            refID2_1.appendChild(doc.createTextNode("3"));
            locationTypeID.appendChild(refID2_1);
            consultation.appendChild(locationTypeID);
            
            // add originalAuthor
            Element originalAuthor = doc.createElement("OriginalAuthor");
            
            // add originalAuthor 2
            Element user = doc.createElement("User");
            Element refID3 = doc.createElement("RefID");
            refID3.appendChild(doc.createTextNode("1"));           
            user.appendChild(refID3);       
            originalAuthor.appendChild(user);
            
            consultation.appendChild(originalAuthor);
            int elementOrder = 1;
            // ElementList element
            Element elementList = doc.createElement("ElementList");                        
           
            // add attachment
            if (!PDFfilename.equals("")) {
                Element ConsultationElement = doc.createElement("ConsultationElement");

                Element refID3_1 = doc.createElement("RefID");
                refID3_1.appendChild(doc.createTextNode("1"));
                ConsultationElement.appendChild(refID3_1);
                
                Element guid4 = doc.createElement("GUID");
                guid4.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                ConsultationElement.appendChild(guid4);

                Element fileStatus = doc.createElement("FileStatus");
                fileStatus.appendChild(doc.createTextNode("0"));
                ConsultationElement.appendChild(fileStatus);
                
                Element displayOrder = doc.createElement("DisplayOrder");
                displayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                
                Element ProblemSection = doc.createElement("ProblemSection");
                ProblemSection.appendChild(doc.createTextNode("1"));
                
                Element header = doc.createElement("Header");
                
                Element value = doc.createElement("Value");
                value.appendChild(doc.createTextNode("23"));
                
                Element term = doc.createElement("Term");
                term.appendChild(doc.createTextNode("Additional"));
                
                Element scheme3 = doc.createElement("Scheme");
                scheme3.appendChild(doc.createTextNode("0"));
                
                header.appendChild(value);
                header.appendChild(scheme3);
                header.appendChild(term);
                
                Element Attachment = doc.createElement("Attachment");
                
                Element refID4 = doc.createElement("RefID");
                refID4.appendChild(doc.createTextNode("1"));
                
                Element guid5 = doc.createElement("GUID");
                guid5.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()).toUpperCase() + "}"));
                
                Element assignedDate2 = doc.createElement("AssignedDate");
                assignedDate2.appendChild(doc.createTextNode(consultationDateFormatted));
                
                Element authorid = doc.createElement("AuthorID");
                Element refID7 = doc.createElement("RefID");
                refID7.appendChild(doc.createTextNode("1"));
                authorid.appendChild(refID7);
                
                Element originalAuthor2 = doc.createElement("OriginalAuthor");
                Element user2 = doc.createElement("User");
                Element refID8 = doc.createElement("RefID");
                refID8.appendChild(doc.createTextNode("1"));

                user2.appendChild(refID8);

                originalAuthor2.appendChild(user2);
               
                
                Element descriptiveText = doc.createElement("DescriptiveText");
                descriptiveText.appendChild(doc.createTextNode(descriptionText));
                
                Element address = doc.createElement("Address");
                address.appendChild(doc.createTextNode(PDFfilename));
                                                
                Attachment.appendChild(refID4);
                Attachment.appendChild(guid5);
                Attachment.appendChild(assignedDate2);
                Attachment.appendChild(authorid);
                Attachment.appendChild(originalAuthor2);
                Attachment.appendChild(descriptiveText);
                Attachment.appendChild(address);
                
                ConsultationElement.appendChild(displayOrder);
                ConsultationElement.appendChild(ProblemSection);
                ConsultationElement.appendChild(header);
                ConsultationElement.appendChild(Attachment);
                
                elementList.appendChild(ConsultationElement);
               
            }

            consultation.appendChild(elementList);
            // Event RefIDs restart at 1 and are separate from the fixed element RefID used below.
            int refid = 1;
            if (clinicalCodes != null && !clinicalCodes.isEmpty()) {

                for (int y = 0; y < clinicalCodes.size(); y++) {
                    
                    
                    ClinicalCode clinicalCode = clinicalCodes.get(y);
                    // skip empty weight and height readings
                    if (clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm"))) {
                        if (clinicalCode.reading != null && clinicalCode.reading.equals("0.0")) continue;
                    }
                        
                    String valuescheme = "READ2";
                    String term = clinicalCode.term;

                    if (clinicalCode.filingDescription != null) {
                        term = clinicalCode.filingDescription;
                    }

                    // Consultation element
                    Element model = doc.createElement("ConsultationElement");
                    
                    // In this layout every code element carries the fixed RefID 2, whatever its
                    // position in the list.
                    Element refID9 = doc.createElement("RefID");
                    refID9.appendChild(doc.createTextNode("2"));
                    model.appendChild(refID9);

                    Element guid9 = doc.createElement("GUID");
                    guid9.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    model.appendChild(guid9);

                    Element FileStatus = doc.createElement("FileStatus");
                    FileStatus.appendChild(doc.createTextNode("0"));
                    model.appendChild(FileStatus);
                    
                    Element DisplayOrder = doc.createElement("DisplayOrder");
                    DisplayOrder.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                    model.appendChild(DisplayOrder);                        
                    
                    Element ProblemSection = doc.createElement("ProblemSection");
                    ProblemSection.appendChild(doc.createTextNode("1"));
                    model.appendChild(ProblemSection);
                    
                    Element header = doc.createElement("Header");
                    
                    Element value = doc.createElement("Value");
                    value.appendChild(doc.createTextNode("3"));
                    header.appendChild(value);
                    
                    Element scheme = doc.createElement("Scheme");
                    scheme.appendChild(doc.createTextNode("0"));
                    header.appendChild(scheme);
                    
                    Element term2 = doc.createElement("Term");
                    term2.appendChild(doc.createTextNode("Examination"));
                    header.appendChild(term2);
                    
                    model.appendChild(header);
                    
                    // Event element
                    Element event = doc.createElement("Event");
                    
                    Element evRefId = doc.createElement("RefID");
                    evRefId.appendChild(doc.createTextNode(String.valueOf(refid++)));
                    event.appendChild(evRefId);

                    Element guid10 = doc.createElement("GUID");
                    guid10.appendChild(doc.createTextNode("{" + String.valueOf(UUID.randomUUID()) + "}"));
                    event.appendChild(guid10);

                    // add assigned date
                    Element assignedDate3 = doc.createElement("AssignedDate");
                    if (clinicalCode.bpDate) {
                    String[] dateArray = clinicalCode.reading.split(" ");
                        assignedDate3.appendChild(doc.createTextNode(dateArray[0]));
                    } else {
                        assignedDate3.appendChild(doc.createTextNode(consultationDateFormatted));
            }
                    event.appendChild(assignedDate3);
                    
                    Element authorid = doc.createElement("AuthorID");
                    Element refID11 = doc.createElement("RefID");
                    refID11.appendChild(doc.createTextNode("1"));
                    authorid.appendChild(refID11);
                    event.appendChild(authorid);
                    
                    Element originalAuthor3 = doc.createElement("OriginalAuthor");
                    Element user3 = doc.createElement("User");
                    Element refID12 = doc.createElement("RefID");
                    refID12.appendChild(doc.createTextNode("1"));
                    user3.appendChild(refID12);
                    originalAuthor3.appendChild(user3);
                    event.appendChild(originalAuthor3);
                    
                    Element displayTerm = doc.createElement("DisplayTerm");
                    displayTerm.appendChild(doc.createTextNode(term));
                    event.appendChild(displayTerm);
                    
                    Element code = doc.createElement("Code");
                    Element value3 = doc.createElement("Value");
                    value3.appendChild(doc.createTextNode(clinicalCode.read2Code + "."));
                    Element scheme2 = doc.createElement("Scheme");
                    scheme2.appendChild(doc.createTextNode(valuescheme));
                    Element termName = doc.createElement("Term");
                    termName.appendChild(doc.createTextNode(clinicalCode.term));
                    code.appendChild(value3);
                    code.appendChild(scheme2);
                    code.appendChild(termName);
                    event.appendChild(code);
                    
                    Element termID = doc.createElement("TermID");
                    Element value4 = doc.createElement("Value");
                    value4.appendChild(doc.createTextNode(clinicalCode.read2Code));
                    Element scheme4 = doc.createElement("Scheme");
                    scheme4.appendChild(doc.createTextNode(valuescheme));
                    Element term3 = doc.createElement("Term");
                    term3.appendChild(doc.createTextNode(clinicalCode.term));
                    termID.appendChild(value4);
                    termID.appendChild(scheme4);
                    termID.appendChild(term3);
                    event.appendChild(termID);

                    // As in system 2, a code with no reading or a BP date gets no EventType.
                    if (clinicalCode.reading != null && !clinicalCode.bpDate) {
                        String unit = clinicalCode.unit;

                        if (unit.equals("mmHg")) {
                            unit = "mm Hg";
                        }                            

                        Element numericValue = doc.createElement("NumericValue");
                        Element value5 = doc.createElement("Value");
                        value5.appendChild(doc.createTextNode(clinicalCode.reading));
                        Element units = doc.createElement("Units");
                        units.appendChild(doc.createTextNode(unit));
                        numericValue.appendChild(value5);
                        numericValue.appendChild(units);
                        event.appendChild(numericValue);
                        
                        Element eventType = doc.createElement("EventType");
                        eventType.appendChild(doc.createTextNode("5"));
                        event.appendChild(eventType);
                    }
                
                    model.appendChild(event);
                    elementList.appendChild(model);
                    } // end for
            } // end if not clinicalcodes empty
            
            // peopleList element
            Element peopleList = doc.createElement("PeopleList");
            
            // person element
            Element person = doc.createElement("Person");
            
            Element dbid = doc.createElement("DBID");
            dbid.appendChild(doc.createTextNode(uid));
            person.appendChild(dbid);
            
            Element refID5 = doc.createElement("RefID");
            refID5.appendChild(doc.createTextNode("1"));
            person.appendChild(refID5);
            
            Element guid6 = doc.createElement("GUID");
            guid6.appendChild(doc.createTextNode(uguid));
            person.appendChild(guid6);
            
            Element userFStatus = doc.createElement("FileStatus");
            userFStatus.appendChild(doc.createTextNode("3"));
            person.appendChild(userFStatus);
            
            // end person
            
            peopleList.appendChild(person);
            // end peopleList
            
            rootElement.appendChild(peopleList);
            
            // location element
            Element locationList = doc.createElement("LocationList");

            Element location = doc.createElement("Location");

            Element dbid2 = doc.createElement("DBID");
            dbid2.appendChild(doc.createTextNode(organisationid));
            location.appendChild(dbid2);
            
            Element refID6_loc = doc.createElement("RefID");
            refID6_loc.appendChild(doc.createTextNode("2"));
            location.appendChild(refID6_loc);
           
            
            Element locationFStatus = doc.createElement("FileStatus");
            locationFStatus.appendChild(doc.createTextNode("3"));
            location.appendChild(locationFStatus);
            
            Element locationTypeID2 = doc.createElement("LocationTypeID");
            Element refLocTID = doc.createElement("RefID");
            refLocTID.appendChild(doc.createTextNode("3"));
            locationTypeID2.appendChild(refLocTID);
            location.appendChild(locationTypeID2);            
            
            locationList.appendChild(location);
            rootElement.appendChild(locationList);
            // end location
            
            // locationTypeList element
            Element locationTypeList = doc.createElement("LocationTypeList");
            // locationType element
            Element locationType = doc.createElement("LocationType");
            
            Element dbid3 = doc.createElement("DBID");
            dbid3.appendChild(doc.createTextNode(locationid));
            locationType.appendChild(dbid3);
            
            Element refID6 = doc.createElement("RefID");
            refID6.appendChild(doc.createTextNode("3"));
            locationType.appendChild(refID6);
            
            Element locationTFStatus = doc.createElement("FileStatus");
            locationTFStatus.appendChild(doc.createTextNode("3"));
            locationType.appendChild(locationTFStatus);
            
            Element description = doc.createElement("Description");
            description.appendChild(doc.createTextNode(locdescription));
            locationType.appendChild(description);
            // endlocationType
            
            
            locationTypeList.appendChild(locationType);
            // end locationTypeList
            
            rootElement.appendChild(locationTypeList);
        }

            // serialise the document to a string
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // Suppressing the transformer's declaration stops the output from carrying two XML
            // declarations once the hand-written header is prepended below.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            // The whole document is serialised into memory as one string.
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String output = writer.getBuffer().toString();
            // With logging on, the full XML is printed to standard output. That includes the
            // patient ID and the user data.
            if (NumedIntegrationTool.isLoggingEnabled) System.out.println("EMIS XML:" + output);
            
            
        // The transformer omits its own declaration, so this fixed header is prepended by hand.
        // The declared encoding is "utf-8" even though the text is returned as a Java string.
        // Whoever writes these bytes out has to use that same encoding for the header to stay
        // true.
        String finalXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;

            return finalXML;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

  
}
