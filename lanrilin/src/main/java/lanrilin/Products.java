/*
 * Maps integer clinical-system and product IDs to display names, and groups products into modules
 * keyed by shorthand strings such as "ecg" or "spiro". getModuleProducts and getModuleShorthand
 * are two views of the same grouping and must be edited together. getAllProductsOrdered and the
 * is...Product checks are built on top of them. All state is constant: the CS_ and PR_ IDs start
 * at 1, and the three name lookups return the empty string for any ID they have no case for.
 */
package lanrilin;

public class Products {
	
	public static final int CS_EMIS_WEB	 	= 1;
	public static final int CS_EMIS_PCS 	= 2;
	public static final int CS_EMIS_LV 		= 3;
	public static final int CS_SYSTMONE 	= 4;
	public static final int CS_VISION 		= 5;
	public static final int CS_GDT 			= 6;
	
	public static final int PR_CARDIOSOFT 				= 1;
	public static final int PR_SPIROCONNECT 			= 2;
	public static final int PR_MAC_PDF 					= 3;
	public static final int PR_QRS_UNIVERSAL_ECG 		= 4;
	public static final int PR_QRS_BIOLOG 				= 5;
	public static final int PR_IEM_OGRAPH 				= 6;
	public static final int PR_ECG_ON_DEMAND 			= 7;
	public static final int PR_TOUCH_ECG 				= 8;
	public static final int PR_NDD_EASYONE_CONNECT 		= 9;
	public static final int PR_SECA 					= 10;
	public static final int PR_SCHILLER 				= 11;
	
	/**
	 * Equals the highest PR_ constant, because product IDs run from 1 to 11 without gaps.
	 */
	public static final int MAX_PRODUCT_ID = 11;
	
	/**
	 * Entries follow CS_ ID order, so entry ID-1 lines up with its constant; for example,
	 * CS_VISION (5) sits at index 4.
	 */
	public static final String[] CLINICAL_SYSTEMS = {"Emis Web", "Emis PCS", "Emis LV", 
		"SystmOne", "Vision", "GDT"};
	
	/**
	 * Returns a vendor-qualified name for SystmOne and Vision. Any ID without a case falls through
	 * and returns the empty string, not null.
	 */
	public static String getClinicalSystemName(int clinicalSystemID){
		
		String clinicalSystemName = "";
		
		switch(clinicalSystemID){
		case CS_EMIS_WEB:
			clinicalSystemName = "Emis Web";
			break;
		case CS_EMIS_PCS:
			clinicalSystemName = "Emis PCS";
			break;
		case CS_EMIS_LV:
			clinicalSystemName = "Emis LV";
			break;
		case CS_SYSTMONE:
			clinicalSystemName = "TPP SystmOne";
			break;
		case CS_VISION:
			clinicalSystemName = "INPS Vision";
			break;
		}
		
		return clinicalSystemName;
		
	}
	
	/**
	 * Each call allocates a fresh array, so callers may modify it. An unknown shorthand gives an
	 * empty array. moduleShorthand must not be null, because a switch on a null String throws
	 * NullPointerException.
	 */
	public static int[] getModuleProducts(String moduleShorthand){
		
		//this is used to know which products are associated with which module in numedi

		switch(moduleShorthand){
		case "ecg":
			return new int[] {
					PR_CARDIOSOFT,
					PR_MAC_PDF,
					PR_QRS_UNIVERSAL_ECG,
					PR_QRS_BIOLOG,
					PR_TOUCH_ECG,
					PR_SCHILLER
					};
		case "spiro":
			return new int[] {
					PR_SPIROCONNECT,
					PR_NDD_EASYONE_CONNECT
					};
		case "bp":
			return new int[] {
					PR_IEM_OGRAPH
					};
		case "ecgOnDemand":
			return new int[] {
					PR_ECG_ON_DEMAND
					};
		case "seca":
			return new int[] {
					PR_SECA
					};
		default:
			return new int[]{};
		}
		
	}
	
	/**
	 * Inverse of getModuleProducts: every ID listed there maps back to the same shorthand here, so
	 * PR_SCHILLER (11) gives "ecg". IDs with no case return null.
	 */
	public static String getModuleShorthand(int productId){
		
		//this is used to know which product is associated with which module in numedi

		switch(productId){
		case PR_CARDIOSOFT:
		case PR_MAC_PDF:
		case PR_QRS_UNIVERSAL_ECG:
		case PR_QRS_BIOLOG:
		case PR_TOUCH_ECG:
		case PR_SCHILLER:
			return "ecg";
		case PR_SPIROCONNECT:
		case PR_NDD_EASYONE_CONNECT:
			return "spiro";
		case PR_IEM_OGRAPH:
			return "bp";
		case PR_ECG_ON_DEMAND:
			return "ecgOnDemand";
		case PR_SECA:
			return "seca";
		default:
			return null;
		}
		
	}
	
	/**
	 * Names the module a product belongs to, so all six ECG devices share "ECG module". Unlike
	 * getModuleShorthand, an unknown ID gives the empty string.
	 */
	public static String getProductName(int productId){
		
		String productName = "";
		
		switch(productId){
		case PR_CARDIOSOFT:
		case PR_MAC_PDF:
		case PR_QRS_UNIVERSAL_ECG:
		case PR_QRS_BIOLOG:
		case PR_TOUCH_ECG:
		case PR_SCHILLER:
			productName =  "ECG module";
			break;
		case PR_SPIROCONNECT:
		case PR_NDD_EASYONE_CONNECT:
			productName =  "Spirometry module";
			break;
		case PR_IEM_OGRAPH:
			productName =  "BP module";
			break;
		case PR_ECG_ON_DEMAND:
			productName =  "ECG On\u2010Demand\u00ae";
			break;
		case PR_SECA:
			productName =  "Seca";
			break;
		}
		
		return productName;
		
	}
	
	/**
	 * Gives one device-level name for each PR_ constant and the empty string for any other ID.
	 */
	public static String getIndividualProductName(int productId){
		
		String productName = "";
		
		switch(productId){
		case PR_CARDIOSOFT:
			productName =  "GE CAM-USB";
			break;
		case PR_MAC_PDF:
			productName =  "MAC PDF filer";
			break;
		case PR_SPIROCONNECT:
			productName =  "SpiroConnect";
			break;
		case PR_QRS_UNIVERSAL_ECG:
			productName =  "Universal ECG";
			break;
		case PR_QRS_BIOLOG:
			productName =  "Biolog";
			break;
		case PR_IEM_OGRAPH:
			productName =  "IEM Mobil-O-Graph";
			break;
		case PR_ECG_ON_DEMAND:
			productName =  "ECG On\u2010Demand\u00ae";
			break;
		case PR_TOUCH_ECG:
			productName =  "TouchECG HD+";
			break;
		case PR_NDD_EASYONE_CONNECT:
			productName =  "NDD EasyOne Connect";
			break;
		case PR_SECA:
			productName =  "Seca";
			break;
		case PR_SCHILLER:
			productName =  "Schiller CS-104";
			break;	
		}
		
		return productName;
		
	}
	
	public static int[] getAllProductsOrdered(boolean withHidden){
		
		// The lengths are the summed module sizes: ecg 6 + bp 1 + spiro 2 + seca 1 = 10, plus 1
		// for ecgOnDemand when hidden products are included. Changing a module's list without
		// updating these numbers would overflow the array or leave trailing zeros.
		int arrayLength = withHidden? 11: 10;
		
		int[] products = new int[arrayLength];
		
		// A single write cursor is shared by every loop, so modules appear in the order ecg, bp,
		// spiro, seca, then ecgOnDemand.
		int x = 0;
		
		int[] ecgProducts = getModuleProducts("ecg");
		
		for(int productId: ecgProducts)
			products[x++] = productId;
		
		int[] bpProducts = getModuleProducts("bp");
		
		for(int productId: bpProducts)
			products[x++] = productId;
		
		int[] sprioProducts = getModuleProducts("spiro");
		
		for(int productId: sprioProducts)
			products[x++] = productId;
		
		int[] heightWeightProducts = getModuleProducts("seca");
		
		for(int productId: heightWeightProducts)
			products[x++] = productId;
		
		// ECG On-Demand is the only product left out when withHidden is false.
		if(withHidden){
			
			int[] eodProducts = getModuleProducts("ecgOnDemand");
			
			for(int productId: eodProducts)
				products[x++] = productId;
			
		}
		
		return products;
	}
	
	/**
	 * Requires a known product ID: for any other ID getModuleShorthand returns null and this call
	 * throws NullPointerException. The same holds for the two checks below.
	 */
	public static boolean isEcgProduct(int productId){
		
		return getModuleShorthand(productId).equals("ecg");
		
	}
	
	public static boolean isSpiroProduct(int productId){
		
		return getModuleShorthand(productId).equals("spiro");
		
	}
	
	public static boolean isBpProduct(int productId){
		
		return getModuleShorthand(productId).equals("bp");
		
	}
	
}
