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
import lanrilin.xml.Patient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the EMIS MedicalRecord XML that files one spirometry consultation, with an optional PDF
 * attachment and one coded event per clinical code. The layout follows the clinical system
 * selected in NumedIntegrationTool.activeClinicalSystem.
 */
public class EmisXMLProcessor {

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
            if (NumedIntegrationTool.activeClinicalSystem == 1) {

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
                        if (PreferencesManager.getSelectedClinicalCodesType() == 1) {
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
            } else if (NumedIntegrationTool.activeClinicalSystem == 2) {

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
}
