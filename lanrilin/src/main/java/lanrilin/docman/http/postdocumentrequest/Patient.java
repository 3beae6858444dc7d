/*
 * Plain public string holder for a request's patient: names, birth date and identifier.
 */
package lanrilin.docman.http.postdocumentrequest;

public class Patient {
	public String BirthDate;
	public String FamilyName;
	public String GivenNames;
	public String Identifier;
}
