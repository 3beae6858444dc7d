package lanrilin;

// Basic class defined for clinical codes

public class ClinicalCode {
	
	// class member variables
	public int i3Id; // Integration Tool ID
	/**
	 * Fields are public and set directly; only the constructors give defaults.
	 */
	public String term; // Diagnostic term
	public String read2Code; // Read code .2
	public String ctv3Code; // Clinical Terms Version 3 code
	public String snomedConceptID; // SNOMED Concept ID
	public String snomedDescriptionID; // SNOMED Description ID
	public String snomedDescriptionText; // SNOMED Full text description
	public String shortDescription; // short description
	public boolean active; // active
	public boolean display; // display

	/**
	 * The reading and unit stay null until a measurement is attached.
	 */
	public String reading = null;
	public String unit = null;
	// contains whether or not the reading is a blood pressure measurement 
	// and contains measured on date/time
	public boolean bpDate = false;
	public String filingDescription;
	public String shortName;
	public boolean isDeprecated = false;
	
	// empty constructor
	public ClinicalCode () {
		
		
		
	}
	
	/**
	 * Short description defaults to empty, and the code starts active and displayed.
	 */
	public ClinicalCode(int id, String term, String r2, String ctv3, String sConceptID, String sDescriptionID, String sDescriptionText) {
		
		this.i3Id = id;
		this.term = term;
		this.read2Code = r2;
		this.ctv3Code = ctv3;
		this.snomedConceptID = sConceptID;
		this.snomedDescriptionID = sDescriptionID;
		this.snomedDescriptionText = sDescriptionText;
		this.shortDescription="";
		this.active = true;
		this.display = true;
		
	}
	
	/**
	 * Same as the seven-argument form, but it also sets a short description.
	 */
	public ClinicalCode(int id, String term, String r2, String ctv3, String sConceptID, String sDescriptionID, String sDescriptionText, String sDescription) {
		
		this.i3Id = id;
		this.term = term;
		this.read2Code = r2;
		this.ctv3Code = ctv3;
		this.snomedConceptID = sConceptID;
		this.snomedDescriptionID = sDescriptionID;
		this.snomedDescriptionText = sDescriptionText;
		this.shortDescription=sDescription;
		this.active = true;
		this.display = true;
		
	}

	/**
	 * This is the only constructor that lets active and display start false.
	 */
	public ClinicalCode(int id, String term, String r2, String ctv3, String sConceptID, String sDescriptionID, String sDescriptionText, String sDescription,
			boolean active, boolean display) {
		
		this.i3Id = id;
		this.term = term;
		this.read2Code = r2;
		this.ctv3Code = ctv3;
		this.snomedConceptID = sConceptID;
		this.snomedDescriptionID = sDescriptionID;
		this.snomedDescriptionText = sDescriptionText;
		this.shortDescription=sDescription;
		this.active = active;
		this.display = display;
		
	}

	// describes the object in string format
	@Override
	public String toString() {
		
		// Null fields are printed as "null" and do not throw.
		return "{id: " + Integer.toString(this.i3Id)
			+ ", term: " + this.term
			+ ", read2Code: " + this.read2Code
			+ ", ctv3Code: " + this.ctv3Code
			+ ", snomedConceptID: " + this.snomedConceptID
			+ ", snomedDescriptionID: " + this.snomedDescriptionID
			+ ", snomedDescriptionText: " + this.snomedDescriptionText
			+ ", shortDescription: " + this.shortDescription
			+ ", active: " + Boolean.toString(this.active)
			+ ", display: " + Boolean.toString(this.display)
			+ ", reading: " + this.reading
			+ ", unit: " + this.unit
			+ ", bpDate: " + Boolean.toString(this.bpDate)
			+ ", filingDescription: " + this.filingDescription
			+ ", shortName: " + this.shortName + "}";
		
	}
	
}
