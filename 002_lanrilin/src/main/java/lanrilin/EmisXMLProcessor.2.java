package lanrilin;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the EMIS medical record XML for a filed consultation.
 */
public class EmisXMLProcessor {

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
            if (NumedIntegrationTool.activeClinicalSystem == 1) {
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
                    if (PreferencesManager.getSelectedClinicalCodesType() == 1) {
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
                        if(NumedIntegrationTool.selectedProductID == 3 && y == 0){
                            Element a20ceventDatatype = doc.createElement("Abnormal");
                                a20ceventDatatype.appendChild(doc.createTextNode("0"));
                            Element a20ceventGms = doc.createElement("GMS");
                                a20ceventGms.appendChild(doc.createTextNode("0"));
                            Element a20ceventEvtType = doc.createElement("EventType");
                                a20ceventEvtType.appendChild(doc.createTextNode("1"));
                            
                            a20cEvent.appendChild(a20ceventDatatype);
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
            } else if (NumedIntegrationTool.activeClinicalSystem == 2){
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
                        if(NumedIntegrationTool.selectedProductID == 3 && y == 0){
                            Element a20ceventDatatype = doc.createElement("Abnormal");
                            a20ceventDatatype.appendChild(doc.createTextNode("0"));
                            Element a20ceventGms = doc.createElement("GMS");
                            a20ceventGms.appendChild(doc.createTextNode("0"));
                            Element a20ceventEvtType = doc.createElement("EventType");
                            a20ceventEvtType.appendChild(doc.createTextNode("1"));
                            
                            a20cEvent.appendChild(a20ceventDatatype);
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
                    Element lTypesFilestatus = doc.createElement("LocationType");
                                Element typeDbId = doc.createElement("DBID");
                                    // The location type DBID comes from locationID, while the
                                    // Location DBID comes from organisationID.
                                    typeDbId.appendChild(doc.createTextNode(locationid));
                                lTypesFilestatus.appendChild(typeDbId);
                                Element typeRefID = doc.createElement("RefID");
                                    typeRefID.appendChild(doc.createTextNode("3"));
                                lTypesFilestatus.appendChild(typeRefID);
                                Element typeFilestatus = doc.createElement("FileStatus");
                                   typeFilestatus.appendChild(doc.createTextNode("3"));
                                lTypesFilestatus.appendChild(typeFilestatus); 
                                Element description = doc.createElement("Description");
                                    description.appendChild(doc.createTextNode(locdescription));
                                lTypesFilestatus.appendChild(description);
                    location2.appendChild(lTypesFilestatus);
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
                        if(NumedIntegrationTool.selectedProductID == 3 && y == 0){
                            Element a20ceventDatatype = doc.createElement("Abnormal");
                                a20ceventDatatype.appendChild(doc.createTextNode("0"));
                            Element a20ceventGms = doc.createElement("GMS");
                                a20ceventGms.appendChild(doc.createTextNode("0"));
                            Element a20ceventEvtType = doc.createElement("EventType");
                                a20ceventEvtType.appendChild(doc.createTextNode("1"));
                            
                            a20cEvent.appendChild(a20ceventDatatype);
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
}
