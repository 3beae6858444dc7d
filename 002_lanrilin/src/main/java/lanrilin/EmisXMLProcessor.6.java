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

import lanrilin.forms.PostBPExamPanel;
import lanrilin.xml.Patient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmisXMLProcessor {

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
        if (NumedIntegrationTool.activeClinicalSystem == 1) {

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
                        if (PreferencesManager.getSelectedClinicalCodesType() == 1) {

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
            
        } else if (NumedIntegrationTool.activeClinicalSystem == 2) {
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

                // This element is FileStatus despite the variable name. The real DisplayOrder is
                // created next and appended after it, so FileStatus comes before DisplayOrder.
                Element DisplayOrder = doc.createElement("FileStatus");
                DisplayOrder.appendChild(doc.createTextNode("0"));
                ConsultationElement.appendChild(DisplayOrder);
                
                Element DisplayOrder2 = doc.createElement("DisplayOrder");
                DisplayOrder2.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                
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
                ConsultationElement.appendChild(DisplayOrder2);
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

                Element DisplayOrder = doc.createElement("FileStatus");
                DisplayOrder.appendChild(doc.createTextNode("0"));
                ConsultationElement.appendChild(DisplayOrder);
                
                Element DisplayOrder2 = doc.createElement("DisplayOrder");
                DisplayOrder2.appendChild(doc.createTextNode(String.valueOf(elementOrder++)));
                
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
                
                ConsultationElement.appendChild(DisplayOrder2);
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
