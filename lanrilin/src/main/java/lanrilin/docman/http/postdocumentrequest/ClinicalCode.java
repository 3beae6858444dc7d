/*
 * Plain public string holder for a clinical code, its scheme, value and unit.
 */
package lanrilin.docman.http.postdocumentrequest;

public class ClinicalCode {
	public String Code;
	public String Description;
	public String DescriptionId;
	public String Scheme;
	public String Value;
	public String ValueUnit;
}
