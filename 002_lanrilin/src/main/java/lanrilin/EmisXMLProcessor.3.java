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
 *
 *         This class generates EMIS specific XML for filing ECG files into
 *         patient records
 *
 */
public class EmisXMLProcessor {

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
        if (NumedIntegrationTool.selectedProductID==8){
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
            if (NumedIntegrationTool.activeClinicalSystem == 1) {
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
                        if (PreferencesManager.getSelectedClinicalCodesType() == 1) {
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

            } else if (NumedIntegrationTool.activeClinicalSystem == 2) {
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

}
