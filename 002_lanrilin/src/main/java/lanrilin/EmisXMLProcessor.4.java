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
 * Class EmisXMLProcessor builds EMIS XML records.
 *
 */
public class EmisXMLProcessor {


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
        if (NumedIntegrationTool.activeClinicalSystem == 1) {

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
                    if (PreferencesManager.getSelectedClinicalCodesType() == 1) {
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

        } else if (NumedIntegrationTool.activeClinicalSystem == 2) {
                    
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
            Element paientidattr = doc.createElement("UserID");
            // The generic layout uses the same RefID numbering as the Vision branch: 1 for the
            // person, 2 for the location and 3 for the location type.
            Element reff = doc.createElement("RefID");
            reff.appendChild(doc.createTextNode("1"));
            paientidattr.appendChild(reff);
            consultation.appendChild(paientidattr);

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

}
