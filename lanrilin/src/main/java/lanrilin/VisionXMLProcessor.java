/*
 * Builds vision_filer XML documents as strings for filing clinical readings against a patient: one
 * method writes height and weight entries, and one each handles blood-pressure (ABPM), spirometry
 * and ECG results. Every method follows the same path. It creates a DOM document and adds a root
 * with schema attributes, a consultation element and a patient element, then an optional
 * attachment fixed at sequence 1, then one data element per kept clinical code with rising
 * sequence numbers. Finally it serialises the tree and puts a fixed utf-8 declaration in front.
 * The class holds no fields but reads static state from other classes: stored BP readings and
 * start date, the selected product and the comment-box preference. Exceptions thrown while
 * building or serialising are printed and turn the result into an empty string.
 */
package lanrilin;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lanrilin.forms.PostBPExamPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Only static builders live here; the constructor does nothing and there is no instance state to
 * set up before calling them.
 */
public class VisionXMLProcessor {

	public VisionXMLProcessor(){
		
	}
		
	/**
	 * Builds a document with no attachment, so data sequences start at 1. A code with unit cm
	 * becomes a HEIGHT entity and one with unit kg a WEIGHT entity. A code with any other unit
	 * still gets a data element and uses up a sequence number, but that element holds only process
	 * and sequence.
	 */
	public static String getHeightWeightFilingXml(ArrayList<ClinicalCode> clinicalCodes, String patientId){
		// Stays empty until serialisation finishes, so it is what the final return hands back
		// after a caught exception.
		String xml = "";
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			Element rootElement = doc.createElement("vision_filer");
			doc.appendChild(rootElement);
			// The xsi prefix is declared as a plain attribute so that the following
			// xsi:noNamespaceSchemaLocation attribute, naming the schema file, is bound to it in
			// the serialised text.
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2000/10/XMLSchema-instance");
			rootElement.setAttribute("xsi:noNamespaceSchemaLocation", "VisionFiler.xsd");
			
			// Consultation elements
			Element consultation = doc.createElement("consultation");
			rootElement.appendChild(consultation);	
			Element consultId = doc.createElement("consult_id");
			// The consultation id text is written verbatim; nothing in this class replaces it with
			// a real id.
			consultId.appendChild(doc.createTextNode("[[ConsultationID]]"));
			consultation.appendChild(consultId);
			
			// Patient elements
			Element patient = doc.createElement("patient");
			rootElement.appendChild(patient);		
			Element patientIdElement = doc.createElement("patient_id");
			// The caller's patient id is copied as text; it is the only patient detail in the
			// document.
			patientIdElement.appendChild(doc.createTextNode(patientId));
			patient.appendChild(patientIdElement);
						
			Element data;
			Element dataProcess;
			Element dataSequence;
			Element entity;
			Element attribute;
			Element name;
			Element value;
			
			// No attachment precedes the data elements here, so numbering starts at 1 rather than
			// 2.
			int seq = 1;
			
			if(clinicalCodes != null && !clinicalCodes.isEmpty()){
				for(ClinicalCode clinicalCode : clinicalCodes){

					// Drops a height or weight whose reading is exactly the string "0.0". The skip
					// happens before seq is incremented, so dropped codes leave no gap in the
					// numbering. Readings such as "0" or "0.00" do not match and are filed.
					if(clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")){
						continue;
					}
					
					data = doc.createElement("data");
					rootElement.appendChild(data);	

					dataProcess = doc.createElement("process");
					dataProcess.appendChild(doc.createTextNode("Y"));
					data.appendChild(dataProcess);

					dataSequence = doc.createElement("sequence");
					// Post-increment: the first kept code gets sequence 1, the next 2, and so on.
					dataSequence.appendChild(doc.createTextNode(String.valueOf(seq++)));
					data.appendChild(dataSequence);

					if(clinicalCode.unit.equals("cm")){

						entity = doc.createElement("entity");
						entity.appendChild(doc.createTextNode("HEIGHT"));
						data.appendChild(entity);	

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);	
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("HEIGHTCM"));
						attribute.appendChild(name);				
						
						// The cm reading is divided by 100 before writing, so "180" is written as
						// 1.8 under HEIGHTCM. A non-numeric reading throws NumberFormatException,
						// which the catch turns into an empty result.
						double heightInMeters = Double.parseDouble(clinicalCode.reading) / 100;
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(String.valueOf(heightInMeters)));
						attribute.appendChild(value);				
						
					} else if(clinicalCode.unit.equals("kg")){

						entity = doc.createElement("entity");
						entity.appendChild(doc.createTextNode("WEIGHT"));
						data.appendChild(entity);	

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);	
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("WEIGHTKG"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						// Weight is copied as the raw reading string, with no parsing or
						// conversion.
						value.appendChild(doc.createTextNode(clinicalCode.reading));
						attribute.appendChild(value);				
						
					}						
					
				}
			}
			
			// Creating and writing to xml
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// The transformer's own declaration is suppressed so the result carries exactly one
			// declaration, the fixed utf-8 one prepended below.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			String output = writer.getBuffer().toString();									
			// The declared encoding is just text here: the StringWriter holds characters, so
			// whoever writes this string out decides the real byte encoding.
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;

			return xml;
			
		} catch(Exception e){
			// Any failure while building or serialising ends up here, and the method then returns
			// the still-empty xml.
			e.printStackTrace();
		}
		
		return xml;
	}	
	
	/**
	 * Files an ABPM result. When attachmentExists is true, an attachment at sequence 1 carries a
	 * description built from the start date, a retrospective-filing note and the user's comment.
	 * Each clinical code then becomes a data element: height, weight, or a blood-pressure entry
	 * that pairs systolic and diastolic values. consultationDate is used before the try block, so
	 * a failure there reaches the caller instead of producing an empty string.
	 */
	public static String generateIEMOGraphXML(ArrayList<ClinicalCode> clinicalCodes, 
			String patientId, boolean attachmentExists, String attachmentText, String attachment_type, Calendar consultationDate){
		
		String xml = "";
		String descriptionText;
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		
		String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
		
		Calendar today = Calendar.getInstance();
		// Compares only the day, month and year text. A consultation dated earlier on the same
		// calendar day counts as current, while any other day, past or future, counts as
		// retrospective.
		boolean filingRetrospectively = (sdfDate.format(today.getTime()).equals(consultationDateFormatted)) ? false  : true;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		descriptionText = "ABPM report";
		// The start date stored on PostBPExamPanel is added only when an attachment is being filed
		// and that date is non-empty.
		if(attachmentExists && !PostBPExamPanel.startDate.equals(""))
			descriptionText += ", Start date: " + PostBPExamPanel.startDate;
		// The note uses today's date in dd/MM/yyyy form, giving text such as "ABPM report, Start
		// date: ..., Data filed on dd/MM/yyyy".
		if(filingRetrospectively)
			descriptionText += ", Data filed on " + sdfDate.format(today.getTime());
		// attachmentText is dereferenced only when the comment box preference is on; the comment
		// follows a full stop rather than a comma.
		if(PreferencesManager.isCommentBoxVisible() && !attachmentText.equals(""))
			descriptionText += ". " + attachmentText;

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			Element rootElement = doc.createElement("vision_filer");
			doc.appendChild(rootElement);
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2000/10/XMLSchema-instance");
			rootElement.setAttribute("xsi:noNamespaceSchemaLocation", "VisionFiler.xsd");
			
			// Consultation elements
			Element consultation = doc.createElement("consultation");
			rootElement.appendChild(consultation);	
			Element consultId = doc.createElement("consult_id");
			consultId.appendChild(doc.createTextNode("[[ConsultationID]]"));
			consultation.appendChild(consultId);
			
			// Patient elements
			Element patient = doc.createElement("patient");
			rootElement.appendChild(patient);		
			Element patientIdElement = doc.createElement("patient_id");
			patientIdElement.appendChild(doc.createTextNode(patientId));
			patient.appendChild(patientIdElement);
			
			// Attachment elements
			Element attachment;
			Element process;
			Element sequence;
			Element type;
			Element text;
			Element file;
			
			Element data;
			Element dataProcess;
			Element dataSequence;
			Element entity;
			Element attribute;
			Element name;
			Element value;
			
			// Starts at 2 on the assumption that the attachment takes sequence 1; the else branch
			// below resets it when there is no attachment.
			int seq = 2;
			
			if(attachmentExists){
				attachment = doc.createElement("attachment");
				rootElement.appendChild(attachment);	
				
				process = doc.createElement("process");
				process.appendChild(doc.createTextNode("Y"));
				attachment.appendChild(process);
				
				sequence = doc.createElement("sequence");
				// The attachment's sequence is the literal 1, independent of seq.
				sequence.appendChild(doc.createTextNode("1"));
				attachment.appendChild(sequence);
				
				type = doc.createElement("type");
				// attachment_type is copied verbatim as the attachment type.
				type.appendChild(doc.createTextNode(attachment_type));
				attachment.appendChild(type);
				
				text = doc.createElement("text");
				// Only this attachment element carries descriptionText. Without an attachment the
				// description is built but not written.
				text.appendChild(doc.createTextNode(descriptionText));
				attachment.appendChild(text);
				
				file = doc.createElement("file");
				// The file text is written verbatim; nothing in this method substitutes an actual
				// file name.
				file.appendChild(doc.createTextNode("[[Filename]]"));
				attachment.appendChild(file);
				
			} else {
				// With no attachment, data elements take sequences from 1 so the numbering has no
				// hole.
				seq = 1;
			}
			
			if(clinicalCodes != null && !clinicalCodes.isEmpty()){
				for(ClinicalCode clinicalCode : clinicalCodes){

					// Same zero-reading filter as for height and weight elsewhere: only the exact
					// text "0.0" with unit kg or cm is dropped, before any sequence is used.
					if(clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")){
						continue;
					}
					
					data = doc.createElement("data");
					rootElement.appendChild(data);	
					
					dataProcess = doc.createElement("process");
					dataProcess.appendChild(doc.createTextNode("Y"));
					data.appendChild(dataProcess);

					dataSequence = doc.createElement("sequence");
					dataSequence.appendChild(doc.createTextNode(String.valueOf(seq++)));
					data.appendChild(dataSequence);

					// Unlike the first method, these unit checks are null-guarded, so a code with
					// no unit falls through to the blood-pressure branch.
					if(clinicalCode.unit != null && clinicalCode.unit.equals("cm")){
						
						entity = doc.createElement("entity");
						entity.appendChild(doc.createTextNode("HEIGHT"));
						data.appendChild(entity);	

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);	
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("HEIGHTCM"));
						attribute.appendChild(name);				
						
						double heightInMeters = Double.parseDouble(clinicalCode.reading) / 100;
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(String.valueOf(heightInMeters)));
						attribute.appendChild(value);				
						
					} else if(clinicalCode.unit != null && clinicalCode.unit.equals("kg")){

						entity = doc.createElement("entity");
						entity.appendChild(doc.createTextNode("WEIGHT"));
						data.appendChild(entity);	

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);	
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("WEIGHTKG"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(clinicalCode.reading));
						attribute.appendChild(value);				
						
					} else {
						// Codes flagged with bpDate get an ios element set to N, placed before
						// their read_code.
						if(clinicalCode.bpDate){
							Element iosElement;
							
							iosElement = doc.createElement("ios");
							iosElement.appendChild(doc.createTextNode("N"));
							data.appendChild(iosElement);
						}
						
						Element readCode = doc.createElement("read_code");
						readCode.appendChild(doc.createTextNode(clinicalCode.read2Code));
						data.appendChild(readCode);
						
						String systolicValue = "";
						String diastolicValue = "";

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);						
						
						// A code with a filing description gets a single TEXT attribute. The
						// continue then skips the systolic, diastolic, posture and cuff attributes
						// for it, although its sequence number has already been used.
						if(clinicalCode.filingDescription != null){
							name = doc.createElement("name");
							name.appendChild(doc.createTextNode("TEXT"));
							attribute.appendChild(name);																			
							
							value = doc.createElement("value");
							value.appendChild(doc.createTextNode(clinicalCode.filingDescription));
							attribute.appendChild(value);									
							continue;
						} else {
							
							// Pair each reading with its counterpart from the same interval
							switch (clinicalCode.shortName) { 
							// Each half of a pair takes its partner from
							// PostBPExamPanel.bpReadings under the counterpart label. For "Day
							// interval - Systolic" reading 130, with a stored "Day interval -
							// Diastolic" of 85, this element files 130/85. The diastolic code, if
							// present, files a second element with the same pair.
							case "Overall - Systolic":  
								systolicValue = clinicalCode.reading;
								diastolicValue = PostBPExamPanel.bpReadings.get("Overall - Diastolic"); 
								break; 

							case "Overall - Diastolic": 
								systolicValue = PostBPExamPanel.bpReadings.get("Overall - Systolic");
								diastolicValue = clinicalCode.reading; 
			                    break; 

							case "Day interval - Systolic":  
								systolicValue = clinicalCode.reading;
								diastolicValue = PostBPExamPanel.bpReadings.get("Day interval - Diastolic"); 
			                    break; 

							case "Day interval - Diastolic": 
								systolicValue = PostBPExamPanel.bpReadings.get("Day interval - Systolic");
								diastolicValue = clinicalCode.reading;
			                    break; 

							case "Night interval - Systolic":  
								systolicValue = clinicalCode.reading;
								diastolicValue = PostBPExamPanel.bpReadings.get("Night interval - Diastolic"); 
			                    break; 

							case "Night interval - Diastolic": 
								systolicValue = PostBPExamPanel.bpReadings.get("Night interval - Systolic");
								diastolicValue = clinicalCode.reading;
			                    break; 
			                    
			                // Any shortName outside the six labels leaves both values as empty
			                // strings, so SYSTOLIC and DIASTOLIC are written with empty text.
			                default: 
			                	break; 
							
							}
						}
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("SYSTOLIC"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(systolicValue));
						attribute.appendChild(value);						

						// A fresh attribute element is created for each name/value pair. Reusing
						// the previous one would put several names and values under one attribute.
						attribute = doc.createElement("attribute");
						data.appendChild(attribute);						
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("DIASTOLIC"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(diastolicValue));
						attribute.appendChild(value);						
						
						// Posture and cuff are always sent as default values
						attribute = doc.createElement("attribute");
						data.appendChild(attribute);						
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("POSTURE"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						// The serialiser escapes the text, so the output contains "&lt;None&gt;".
						value.appendChild(doc.createTextNode("<None>"));
						attribute.appendChild(value);						
						
						attribute = doc.createElement("attribute");
						data.appendChild(attribute);						
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("CUFF"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						// Cuff gets the same fixed text as posture, escaped the same way on
						// output.
						value.appendChild(doc.createTextNode("<None>"));
						attribute.appendChild(value);						
						
					}					
					
				}
			}
			
			// Creating and writing to xml
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			String output = writer.getBuffer().toString();									
			// The serialised body is printed to standard output on every call, with no logging
			// switch.
			System.out.println("output:"+output);			
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;

			return xml;
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Files a spirometry result. The attachment and sequence rules are the same as in the ABPM
	 * method. Each code becomes height, weight, or a read_code entry with an optional MEASURE unit
	 * attribute and either a TEXT or a NUM_RESULT attribute.
	 */
	public static String generateSpiroXML(ArrayList<ClinicalCode> clinicalCodes, 
			String patientId, boolean attachmentExists, String attachmentText, String attachment_type, Calendar consultationDate){
		
		String xml = "";
		String descriptionText;
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		
		String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
		
		Calendar today = Calendar.getInstance();
		boolean filingRetrospectively = (sdfDate.format(today.getTime()).equals(consultationDateFormatted)) ? false  : true;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
			// The SVC wording is chosen only when the selected product is the NDD EasyOne Connect
			// and that device class reports a relaxed-blow test; every other case gets the plain
			// title.
			if(NumedIntegrationTool.selectedProductID == Products.PR_NDD_EASYONE_CONNECT && NddEasyOneConnect.isRelaxedBlowTest){
				descriptionText = "SVC Spirometry Test";
			} else {
				descriptionText = "Spirometry Test";
			}
			if(filingRetrospectively)
				descriptionText += ". Data filed on " + sdfDate.format(today.getTime());
			if(PreferencesManager.isCommentBoxVisible() && !attachmentText.equals(""))
				descriptionText += ". " + attachmentText;

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			Element rootElement = doc.createElement("vision_filer");
			doc.appendChild(rootElement);
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2000/10/XMLSchema-instance");
			rootElement.setAttribute("xsi:noNamespaceSchemaLocation", "VisionFiler.xsd");
			
			// Consultation elements
			Element consultation = doc.createElement("consultation");
			rootElement.appendChild(consultation);	
			Element consultId = doc.createElement("consult_id");
			consultId.appendChild(doc.createTextNode("[[ConsultationID]]"));
			consultation.appendChild(consultId);
			
			// Patient elements
			Element patient = doc.createElement("patient");
			rootElement.appendChild(patient);		
			Element patientIdElement = doc.createElement("patient_id");
			patientIdElement.appendChild(doc.createTextNode(patientId));
			patient.appendChild(patientIdElement);
			
			// Attachment elements
			Element attachment;
			Element process;
			Element sequence;
			Element type;
			Element text;
			Element file;
			
			Element data;
			Element dataProcess;
			Element dataSequence;
			Element entity;
			Element attribute;
			Element name;
			Element value;
			
			int seq = 2;
			
			if(attachmentExists){
				attachment = doc.createElement("attachment");
				rootElement.appendChild(attachment);	
				
				process = doc.createElement("process");
				process.appendChild(doc.createTextNode("Y"));
				attachment.appendChild(process);
				
				sequence = doc.createElement("sequence");
				sequence.appendChild(doc.createTextNode("1"));
				attachment.appendChild(sequence);
				
				type = doc.createElement("type");
				type.appendChild(doc.createTextNode(attachment_type));
				attachment.appendChild(type);
				
				text = doc.createElement("text");
				text.appendChild(doc.createTextNode(descriptionText));
				attachment.appendChild(text);
				
				file = doc.createElement("file");
				file.appendChild(doc.createTextNode("[[Filename]]"));
				attachment.appendChild(file);
				
			} else {
				seq = 1;
			}
			
			if(clinicalCodes != null && !clinicalCodes.isEmpty()){
				for(ClinicalCode clinicalCode : clinicalCodes){

					if(clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")){
						continue;
					}
					
					// readcodeName is used only to choose between the TEXT and NUM_RESULT forms
					// below. The angle brackets are spelled out, so a term "FEV1 > 80" becomes
					// "FEV1 greater than 80".
					String readcodeName = clinicalCode.term.replaceAll(">", "greater than").replaceAll("<", "less than");
					if(readcodeName.equals("FEV1 no post reading"))
						readcodeName = "FEV1";
					
					data = doc.createElement("data");
					rootElement.appendChild(data);	
					
					dataProcess = doc.createElement("process");
					dataProcess.appendChild(doc.createTextNode("Y"));
					data.appendChild(dataProcess);

					dataSequence = doc.createElement("sequence");
					dataSequence.appendChild(doc.createTextNode(String.valueOf(seq++)));
					data.appendChild(dataSequence);

					if(clinicalCode.unit.equals("cm")){
						
						entity = doc.createElement("entity");
						entity.appendChild(doc.createTextNode("HEIGHT"));
						data.appendChild(entity);	

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);	
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("HEIGHTCM"));
						attribute.appendChild(name);				
						
						double heightInMeters = Double.parseDouble(clinicalCode.reading) / 100;
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(String.valueOf(heightInMeters)));
						attribute.appendChild(value);				
						
					} else if(clinicalCode.unit.equals("kg")){

						entity = doc.createElement("entity");
						entity.appendChild(doc.createTextNode("WEIGHT"));
						data.appendChild(entity);	

						attribute = doc.createElement("attribute");
						data.appendChild(attribute);	
						
						name = doc.createElement("name");
						name.appendChild(doc.createTextNode("WEIGHTKG"));
						attribute.appendChild(name);				
						
						value = doc.createElement("value");
						value.appendChild(doc.createTextNode(clinicalCode.reading));
						attribute.appendChild(value);				
						
					}	else {
						
						Element readCode = doc.createElement("read_code");
						readCode.appendChild(doc.createTextNode(clinicalCode.read2Code));
						data.appendChild(readCode);

						// A reading of "true" files the read code alone, leaving out the unit and
						// result attributes. The sequence number has already been used by then.
						if(clinicalCode.reading.equals("true"))
							continue;
						
						// The unit is mapped by SpiroConnect.getUnitCode; when that gives null, no
						// MEASURE attribute is written and the result attribute follows read_code
						// directly.
						String unitsCode = SpiroConnect.getUnitCode(clinicalCode.unit);
						if(unitsCode != null){
							Element attribute3 = doc.createElement("attribute");
							data.appendChild(attribute3);	
								
							Element name3 = doc.createElement("name");
							name3.appendChild(doc.createTextNode("MEASURE"));
							attribute3.appendChild(name3);				
		
							Element value3 = doc.createElement("value");
							value3.appendChild(doc.createTextNode(unitsCode));
							attribute3.appendChild(value3);										
						}
						
						// These two results are filed as free text rather than as a number.
						if(readcodeName.equals("FEV1/VC %") || readcodeName.equals("Spirometric Lung Age")){
							Element attribute2 = doc.createElement("attribute");
							data.appendChild(attribute2);	
								
							Element name2 = doc.createElement("name");								
							name2.appendChild(doc.createTextNode("TEXT"));
							attribute2.appendChild(name2);							

							Element value2 = doc.createElement("value");
							// Reading and unit are joined by a space, so a reading "75" with unit
							// "%" becomes "75 %".
							value2.appendChild(doc.createTextNode(clinicalCode.reading + " " + clinicalCode.unit));
							attribute2.appendChild(value2);										
						} else {

							attribute = doc.createElement("attribute");
							data.appendChild(attribute);	
								
							name = doc.createElement("name");
							name.appendChild(doc.createTextNode("NUM_RESULT"));
							attribute.appendChild(name);				
		
							value = doc.createElement("value");
							// All other results keep the raw reading string as the numeric value.
							value.appendChild(doc.createTextNode(clinicalCode.reading));
							attribute.appendChild(value);										

							}
						
					}					
					
				}
			}
			
			// Creating and writing to xml
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			String output = writer.getBuffer().toString();									
			System.out.println("output:"+output);			
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;

			return xml;
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return xml;
	}	
	
	/**
	 * Files an ECG result. Note that attachmentText comes before attachmentExists here, an order
	 * that differs from the other builders. When an ECG product is in use, the passed codes are
	 * filed. Otherwise the codes come from ClinicalCodesManager for the selected product and each
	 * is filed as a read code only.
	 */
	public static String getECGFilingXml(ArrayList<ClinicalCode> clinicalCodes, String patientId, String attachmentText,
											boolean attachmentExists, String attachment_type, Calendar consultationDate){
		String xml = "";
		String descriptionText;
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		
		String consultationDateFormatted = sdfDate.format(consultationDate.getTime());
		
		Calendar today = Calendar.getInstance();
		boolean filingRetrospectively = (sdfDate.format(today.getTime()).equals(consultationDateFormatted)) ? false  : true;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
			// The description always starts with this fixed sentence; a retrospective note and the
			// user's comment follow, separated by spaces.
			descriptionText = "ECG Test. PDF Report.";
			if(filingRetrospectively)
				descriptionText += " Data filed on " + sdfDate.format(today.getTime()) + ".";
			if(PreferencesManager.isCommentBoxVisible() && !attachmentText.equals(""))
				descriptionText += " " + attachmentText;

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			Element rootElement = doc.createElement("vision_filer");
			doc.appendChild(rootElement);
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2000/10/XMLSchema-instance");
			rootElement.setAttribute("xsi:noNamespaceSchemaLocation", "VisionFiler.xsd");
			
			// Consultation elements
			Element consultation = doc.createElement("consultation");
			rootElement.appendChild(consultation);	
			Element consultId = doc.createElement("consult_id");
			consultId.appendChild(doc.createTextNode("[[ConsultationID]]"));
			consultation.appendChild(consultId);
			
			// Patient elements
			Element patient = doc.createElement("patient");
			rootElement.appendChild(patient);		
			Element patientIdElement = doc.createElement("patient_id");
			// String.valueOf writes a null patientId as the text "null" instead of failing.
			patientIdElement.appendChild(doc.createTextNode(String.valueOf(patientId)));
			patient.appendChild(patientIdElement);
			
			// Attachment elements
			Element attachment;
			Element process;
			Element sequence;
			Element type;
			Element text;
			Element file;
			
			Element data;
			Element dataProcess;
			Element dataSequence;
			Element entity;
			Element attribute;
			Element name;
			Element value;
			
			int seq = 2;
			
			if(attachmentExists){
				attachment = doc.createElement("attachment");
				rootElement.appendChild(attachment);	
				
				process = doc.createElement("process");
				process.appendChild(doc.createTextNode("Y"));
				attachment.appendChild(process);
				
				sequence = doc.createElement("sequence");
				sequence.appendChild(doc.createTextNode("1"));
				attachment.appendChild(sequence);
				
				type = doc.createElement("type");
				type.appendChild(doc.createTextNode(attachment_type));
				attachment.appendChild(type);
				
				text = doc.createElement("text");
				text.appendChild(doc.createTextNode(descriptionText));
				attachment.appendChild(text);
				
				file = doc.createElement("file");
				file.appendChild(doc.createTextNode("[[Filename]]"));
				attachment.appendChild(file);
				
			} else {
				seq = 1;
			}
			
			// This branch uses the codes passed by the caller; the else branch ignores that
			// argument entirely.
			if(Utils.isECGProductInUse()){
				if(clinicalCodes != null && !clinicalCodes.isEmpty()){
					for(ClinicalCode clinicalCode : clinicalCodes){

						if(clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")){
							continue;
						}
						
						data = doc.createElement("data");
						rootElement.appendChild(data);	
						
						dataProcess = doc.createElement("process");
						dataProcess.appendChild(doc.createTextNode("Y"));
						data.appendChild(dataProcess);

						dataSequence = doc.createElement("sequence");
						dataSequence.appendChild(doc.createTextNode(String.valueOf(seq++)));
						data.appendChild(dataSequence);

						// A code with both a reading and a unit is treated as a measurement: cm
						// and kg become HEIGHT and WEIGHT. Any other unit leaves the data element
						// with only process and sequence.
						if(clinicalCode.reading != null && clinicalCode.unit != null){
							
							if(clinicalCode.unit.equals("cm")){
								
								entity = doc.createElement("entity");
								entity.appendChild(doc.createTextNode("HEIGHT"));
								data.appendChild(entity);	
	
								attribute = doc.createElement("attribute");
								data.appendChild(attribute);	
								
								name = doc.createElement("name");
								name.appendChild(doc.createTextNode("HEIGHTCM"));
								attribute.appendChild(name);				
								
								double heightInMeters = Double.parseDouble(clinicalCode.reading) / 100;
								value = doc.createElement("value");
								value.appendChild(doc.createTextNode(String.valueOf(heightInMeters)));
								attribute.appendChild(value);				
								
							} else if(clinicalCode.unit.equals("kg")){
	
								entity = doc.createElement("entity");
								entity.appendChild(doc.createTextNode("WEIGHT"));
								data.appendChild(entity);	
	
								attribute = doc.createElement("attribute");
								data.appendChild(attribute);	
								
								name = doc.createElement("name");
								name.appendChild(doc.createTextNode("WEIGHTKG"));
								attribute.appendChild(name);				
								
								value = doc.createElement("value");
								value.appendChild(doc.createTextNode(clinicalCode.reading));
								attribute.appendChild(value);				
								
							}							
							
						} else {
							
							// A code missing its reading or its unit is filed by read code alone.
							Element readCode = doc.createElement("read_code");
							readCode.appendChild(doc.createTextNode(clinicalCode.read2Code));
							data.appendChild(readCode);							

						}		
						
						
					}
				}
				
			} else {
				// Codes are fetched for NumedIntegrationTool.selectedProductID, so that product
				// must be set before this call.
				ArrayList<ClinicalCode> ecgClinicalCodes = ClinicalCodesManager.getClinicalCodes(NumedIntegrationTool.selectedProductID);
				for(ClinicalCode clinicalCode : ecgClinicalCodes){
					// Inactive codes are skipped before a sequence number is taken, so they leave
					// no gap.
					if(!clinicalCode.active)
						continue;
					if(clinicalCode.unit != null && (clinicalCode.unit.equals("kg") || clinicalCode.unit.equals("cm")) && clinicalCode.reading != null && clinicalCode.reading.equals("0.0")){
						continue;
					}
					
					data = doc.createElement("data");
					rootElement.appendChild(data);	
					
					dataProcess = doc.createElement("process");
					dataProcess.appendChild(doc.createTextNode("Y"));
					data.appendChild(dataProcess);

					dataSequence = doc.createElement("sequence");
					dataSequence.appendChild(doc.createTextNode(String.valueOf(seq++)));
					data.appendChild(dataSequence);						
					
					// Despite the variable name, the element written is read_code, holding the
					// code's read2Code.
					entity = doc.createElement("read_code");
					entity.appendChild(doc.createTextNode(clinicalCode.read2Code));
					data.appendChild(entity);					
				}
			}
			
			// Creating and writing to xml
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			String output = writer.getBuffer().toString();									
			// Unlike the other builders, the output is printed only when logging is switched on.
			if(NumedIntegrationTool.isLoggingEnabled)
				System.out.println("output:"+output);

			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + output;

			return xml;
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return xml;
	}
	
}
