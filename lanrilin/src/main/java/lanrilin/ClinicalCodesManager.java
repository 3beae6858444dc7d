/*
 * Keeps a list of clinical codes for each product in string preferences and moves older stored
 * data to newer forms. getClinicalCodes reads the key "product_N_readcodes", splits it on "@#" and
 * decodes each piece with Gson. When the key is absent, it builds the product's defaults and
 * stores them through saveClinicalCodes. Two switch tables map a Read or CTV3 code to a SNOMED
 * triple of concept ID, description ID and text: one holds the current defaults and one the
 * earlier defaults. convertClinicalCodes, updateSnomedCodes and
 * fixSnomedDescriptionsForSpiroConnect each run once, guarded by a preference flag.
 * convertClinicalCodes skips its work as soon as "product_1_readcodes" exists, so it must run
 * before any read stores defaults under that key.
 */
package lanrilin;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * All members are static and the class holds no instance state; the only state shared between
 * calls is the preference store behind PreferencesManager.
 */
public class ClinicalCodesManager {
    /**
     * The two values below are passed to PreferencesManager.setSelectedClinicalCodesType, so they
     * must stay 0 and 1 to match choices already saved.
     */
    public static final int CLINICAL_CODES_READ_CODES = 0;
    public static final int CLINICAL_CODES_SNOMED = 1;
    /**
     * SNOMED concept IDs that isQOFCode accepts; many also appear as concept IDs in
     * getSnomedCodeFromClinicalCode, for example "407603001" for 339m.
     */
    public static final String[] qofCodeConceptIDs = {
            "271529005",
            "271507006",
            "407603001",
            "314472003",
            "767906009",
            "394700004",
            "394701000",
            "394720003",
            "401183006",
            "401182001",
            "270442000",
            "760601000000107",
            "760621000000103",
            "394703002",
            "391120009",
            "391123006",
            "391124000",
            "391125004",
            "391126003",
            "314462001",
            "314449000",
            "314461008",
            "314446007",
            "314460009",
            "314445006"
    };

    /**
     * Writes a choice only when none has been made yet, so calling this at every start never
     * overrides a user's selection.
     */
    public static void defaultSettings() {
        if(!PreferencesManager.isClinicalCodesTypeSelected()) {
            // A new install defaults to SNOMED, while an upgrade with no stored choice keeps Read
            // codes.
            if(PreferencesManager.isThisFreshInstallation())
                PreferencesManager.setSelectedClinicalCodesType(CLINICAL_CODES_SNOMED);
            else
                PreferencesManager.setSelectedClinicalCodesType(CLINICAL_CODES_READ_CODES);
        }
    }

    public static void fixSnomedDescriptionsForSpiroConnect() {
        // One-shot guard: any stored value, not just "1", counts as already applied.
        String fixApplied = PreferencesManager.getPreference("fix20231128Applied");
        if(fixApplied != null) return;

        // getClinicalCodes may build and save the defaults if the product has no stored list yet;
        // those are then cleaned here as well.
        ArrayList<ClinicalCode> clinicalCodes = getClinicalCodes(Products.PR_SPIROCONNECT);

        for(ClinicalCode clinicalCode : clinicalCodes) {
            // Codes without SNOMED text are left unchanged and are still written back by the save
            // below.
            if(clinicalCode.snomedDescriptionText == null) continue;
            // This code gets a fixed replacement text instead of being stripped, and the continue
            // skips the strip for it.
            if(clinicalCode.read2Code.equals("66YK")) {
                clinicalCode.snomedDescriptionText = "Asthma Follow-up";
                continue;
            }
            //strip non-ASCII characters from the description
            clinicalCode.snomedDescriptionText = clinicalCode.snomedDescriptionText.replaceAll("[^\\x00-\\x7F]", "");
        }

        saveClinicalCodes(Products.PR_SPIROCONNECT, clinicalCodes);

        // The flag is written only after the save, so if an exception happens earlier the fix runs
        // again on the next call.
        PreferencesManager.setPreference("fix20231128Applied", "1");
    }

    public static void updateSnomedCodes() {
        // One-shot guard like the one in fixSnomedDescriptionsForSpiroConnect; the flag is set
        // only after all three products are processed.
        String changesApplied = PreferencesManager.getPreference("snomedCodesAdjustment20231130Performed");
        if(changesApplied != null) return;

        // Products that isEcgProduct maps to PR_CARDIOSOFT in getClinicalCodes share that list, so
        // they are covered through the first entry.
        int[] productIds = new int[]{Products.PR_CARDIOSOFT,Products.PR_SPIROCONNECT,Products.PR_IEM_OGRAPH};
        for(int productId : productIds) {
            ArrayList<ClinicalCode> clinicalCodes = getClinicalCodes(productId);
            ArrayList<String> deprecatedClinicalCodes = new ArrayList<>(Arrays.asList("339r","745D4","3397"));

            for (ClinicalCode clinicalCode : clinicalCodes) {
                // The 12-lead code is rewritten in full from the current table, and continue keeps
                // applyChangesToSnomedCodes from processing it again.
                if (clinicalCode.read2Code.equals("3212")) { //ECGCODE_12LEAD
                    clinicalCode.term = "12 Lead ECG";
                    clinicalCode.read2Code = "321B";
                    clinicalCode.ctv3Code = "XE1PZ";
                    String[] snomedCodeDetails = getSnomedCodeFromClinicalCode("321B");
                    clinicalCode.snomedConceptID = snomedCodeDetails[0];
                    clinicalCode.snomedDescriptionID = snomedCodeDetails[1];
                    clinicalCode.snomedDescriptionText = snomedCodeDetails[2];
                    continue;
                }
                // Flagged codes keep their stored SNOMED values, because continue skips the
                // remapping below.
                if(deprecatedClinicalCodes.contains(clinicalCode.read2Code) || clinicalCode.i3Id == 48) { //deprecated read codes and the code with i3Id 48
                    clinicalCode.isDeprecated = true;
                    continue;
                }
                //codes saved with no read code but the "FEV1/FVC after BD" short description get the matching read code
                if(productId == Products.PR_SPIROCONNECT && clinicalCode.shortDescription != null && clinicalCode.shortDescription .equals("FEV1/FVC after BD") && clinicalCode.read2Code.isEmpty()) {
                    // Only the text is refreshed here. The concept and description IDs are left as
                    // stored, and applyChangesToSnomedCodes below replaces them as well if the
                    // stored description ID is the old 339m default "2163855015".
                    clinicalCode.read2Code = "339m";
                    String[] snomedCodeDetails = getSnomedCodeFromClinicalCode(clinicalCode.read2Code);
                    clinicalCode.snomedDescriptionText = snomedCodeDetails[2];
                }
                // Every code not handled above goes through the old-to-current default remapping.
                applyChangesToSnomedCodes(clinicalCode);
            }

            // An empty list is not saved, which avoids storing an empty string under the product
            // key.
            if(clinicalCodes.size() > 0) saveClinicalCodes(productId, clinicalCodes);
        }

        PreferencesManager.setPreference("snomedCodesAdjustment20231130Performed", "1");
    }

    //replaces the old default SNOMED values with the current defaults, leaving user-chosen values untouched
    private static ClinicalCode applyChangesToSnomedCodes(ClinicalCode clinicalCode) {
        // Falls back to the CTV3 code when the Read code is empty, matching the lookup used when
        // the defaults are built. Example: read2Code "" with ctv3Code "XaZyl" is looked up as
        // "XaZyl".
        String codeToMap = clinicalCode.read2Code.isEmpty()?clinicalCode.ctv3Code:clinicalCode.read2Code;

        String[] oldDefaultSnomedValues = getDeprecatedSnomedCodeFromClinicalCode(codeToMap);
        String[] currentDefaultSnomedValues = getSnomedCodeFromClinicalCode(codeToMap);
        // A null old description ID means the code has no earlier default, so nothing changes. A
        // null stored ID also leaves the code as it is.
        if(clinicalCode.snomedDescriptionID != null && oldDefaultSnomedValues[1] != null) {
            // Only an exact match with the old default is replaced. Example: "339Q" stored with
            // "454111010" becomes concept "310521000", description "454112015", text "Expected
            // forced vital capacity".
            if (clinicalCode.snomedDescriptionID.equals(oldDefaultSnomedValues[1])) {
                clinicalCode.snomedConceptID = currentDefaultSnomedValues[0];
                clinicalCode.snomedDescriptionID = currentDefaultSnomedValues[1];
                clinicalCode.snomedDescriptionText = currentDefaultSnomedValues[2];
            }
        }
        return clinicalCode;
    }

    /**
     * Earlier default triples, kept only so applyChangesToSnomedCodes can recognise values that
     * were never customised. Keys are case-sensitive, so 339M and 339m are different entries.
     * codeValue must not be null, because a switch on a null String throws NullPointerException.
     */
    public static String[] getDeprecatedSnomedCodeFromClinicalCode(String codeValue) {
        switch(codeValue) {
            case "339Q": return new String[]{"310521000","454111010","Expected FVC"};
            case "3396": return new String[]{"50834005", "84715019", "Forced vital capacity"};
            case "339i": return new String[]{"407576000","2163849013","FVC/Expected FVC percent"};
            case "339h": return new String[]{"407561008","2163847010","FVC after bronchodilation"};
            case "339M": return new String[]{"251944000","1224805016","FEV1/FVC ratio"};
            case "339m": return new String[]{"407603001","2163855015","FEV1/FVC ratio after bronchodilator"};

            case "339U": return new String[]{"314472003","458838014","FEV1/FVC < 70% of predicted"};
            case "339T": return new String[]{"314473008","458839018","FEV1/FVC > 70% of predicted"};

            //deprecated codes we want to update to new ones
            case "229": return new String[]{"162755006","253669010","O/E - height"};
            case "22A": return new String[]{"162763007","253677014","O/E - weight"};

            case "173H": return new String[]{"391120009","1485144011","MRC Breathlessness Scale: grade 1"};
            case "173I": return new String[]{"391123006","1485147016","MRC Breathlessness Scale: grade 2"};
            case "173J": return new String[]{"391124000","1485148014","MRC Breathlessness Scale: grade 3"};
            case "173K": return new String[]{"391125004","1485149018","MRC Breathlessness Scale: grade 4"};
            case "173L": return new String[]{"391126003","1485150018","MRC Breathlessness Scale: grade 5"};

        }
        // An unknown code returns an array of three nulls rather than null, so callers can index
        // it without a null check.
        return new String[]{null,null,null};
    }
    /**
     * Current default triples, always in the order concept ID, description ID, text, as the
     * callers read them. Keys mix Read codes with CTV3 codes such as "XE1PZ"-style entries used
     * when a code has no Read code. A null codeValue throws, as in the table above.
     */
    public static String[] getSnomedCodeFromClinicalCode(String codeValue) {
        switch(codeValue) {
            case "321B": return new String[]{"268400002","401294019","12 lead ECG"};
            case "7P1B2": return new String[]{"448678005","2900160016","Application of ambulatory blood pressure monitor"};
            case "7P1B3": return new String[]{"448489007","2899898010","Removal of ambulatory blood pressure monitor"};

            case "246V": return new String[]{"314462001","458825018","Average 24 hour diastolic blood pressure"};
            case "246W": return new String[]{"314449000","458812014","Average 24 hour systolic blood pressure"};
            case "246X": return new String[]{"314461008","458824019","Average day interval diastolic blood pressure"};
            case "246Y": return new String[]{"314446007","458809011","Average day interval systolic blood pressure"};
            case "246a": return new String[]{"314460009","458823013","Average night interval diastolic blood pressure"};
            case "246b": return new String[]{"314445006","458808015","Average night interval systolic blood pressure"};

            case "339Q": return new String[]{"310521000","454112015","Expected forced vital capacity"}; //Forced vital capacity expressed as predicted
            case "3396": return new String[]{"50834005", "84715019", "Forced Vital Capacity"};
            case "339i": return new String[]{"407576000","2159177010","Forced vital capacity(FVC)/expected Forced vital capacity (FVC) percent"};
            case "339P": return new String[]{"310520004","454110011","Expected FEV1"};

            case "339O": return new String[]{"59328004","498401010","Forced expired volume in 1 second"};
            case "339a": return new String[]{"401012008","1780219015","FEV1 before bronchodilation"};

            case "339S": return new String[]{"313223002","457081010","Percent predicted FEV1"};
            case "339h": return new String[]{"407561008","2159162019","Forced vital capacity (FVC) after bronchodilation"};
            case "339b": return new String[]{"401013003","1780220014","FEV1 after bronchodilation"};

            case "339A": return new String[]{"271529005","406339014","Peak flow rate before bronchodilation"};
            case "339B": return new String[]{"271507006","406309016","Peak flow rate after bronchodilation"};
            case "3386": return new String[]{"268379003","401250013","Vital capacity"};
            case "339R": return new String[]{"313222007","457080011","FEV1/FVC percent"};

            case "339M": return new String[]{"251944000","375284011","Forced expired volume in one second/forced vital capacity ratio"};
            case "339l": return new String[]{"407602006","2163854016","FEV1/FVC ratio before bronchodilator"};
            case "339m": return new String[]{"407603001","2159204013","Forced expired volume (FEV1)/forced vital capacity (FVC) ratio after bronchodilator"};
            case "339U": return new String[]{"314472003","4578219016","FEV1/FVC < 70% of predicted"};
            case "339T": return new String[]{"314473008","4578207012","FEV1/FVC > 70% of predicted"};

            case "3371": return new String[]{"165016006","256643011","Lung function testing done"};

            case "229": return new String[]{"248333004","370729019","Standing Height"};
            case "22A": return new String[]{"27113001","45352010","Body Weight"};

            case "66Yt": return new String[]{"699092002","2982777015","Spirometric lung age"};
            case "339O0": return new String[]{"445466003","2872069016","Forced expired volume in 1 second reversibility"};
            case "339S0": return new String[]{"447254005","2884301017","Percentage predicted forced expiratory volume in 1 second after bronchodilation"};
            case "33972": return new String[]{"862931000000108","2231361000000111","FEV1 (forced expiratory volume in 1 second) after change of bronchodilator"};

            case "66YJ": return new String[]{"394700004","1488421017","Asthma annual review"};
            case "66YK": return new String[]{"394701000","1488422012","Asthma follow-up"};
            case "8B3j": return new String[]{"394720003","1488436019","Asthma medication review"};
            case "66YR": return new String[]{"401183006","1780379010","Asthma monitoring by doctor"};
            case "66YQ": return new String[]{"401182001","1780378019","Asthma monitoring by nurse"};
            case "9OJA": return new String[]{"270442000","405055018","Asthma monitoring check done"};

            case "66YB": return new String[]{"390891009","1484924013","Chronic obstructive pulmonary disease monitoring"};
            case "66YB0": return new String[]{"760601000000107","1683181000000112","Chronic obstructive pulmonary disease 3 monthly review"};
            case "66YB1": return new String[]{"760621000000103","1683221000000119","Chronic obstructive pulmonary disease 6 monthly review"};
            case "66YM": return new String[]{"394703002","1488424013","Chronic obstructive pulmonary disease annual review"};

            case "173H": return new String[]{"391120009","3701317014","Medical Research Council Dyspnoea scale grade 1"};
            case "173I": return new String[]{"391123006","3701319012","Medical Research Council Dyspnoea scale grade 2"};
            case "173J": return new String[]{"391124000","3701321019","Medical Research Council Dyspnoea scale grade 3"};
            case "173K": return new String[]{"391125004","3701323016","Medical Research Council Dyspnoea scale grade 4"};
            case "173L": return new String[]{"391126003","3701325011","Medical Research Council Dyspnoea scale grade 5"};

            case "44YA0": return new String[]{"431314004","2772010012","Peripheral oxygen saturation"};

            case "X77RZ": return new String[]{"251943006","375283017","Forced expired volume in one second/vital capacity ratio"};
            case "XaQmR": return new String[]{"513471000000106","1141711000000111","Forced expired volume in 1 second percentage change"};
            case "Xaafd": return new String[]{"702534005","3004283010","FEV1 (forced expiratory volume in 1 second)/FEV6 (forced expiratory volume in 6 seconds) ratio"};
            case "XaZyl": return new String[]{"862751000000103","2230911000000118","Forced expiratory volume in one second/vital capacity ratio after bronchodilator"};
        }
        // As in the earlier table, a miss gives three nulls. Callers then store null SNOMED
        // fields, which applyChangesToSnomedCodes leaves unchanged.
        return new String[] {null, null, null};
    }

    /**
     * Parses one code from the old "&^"-separated format: term, active flag, Read code, CTV3 code,
     * short description, display flag. At least two parts are required, or the index of part 1
     * throws.
     */
    public static ClinicalCode convertCodeStringToClinicalCode(int i3Id, String codeString) {
        ClinicalCode clinicalCode = new ClinicalCode();
        // The caret is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "ECG&^true&^321B&^" yields three parts.
        String[] codeElements = codeString.split("&\\^");
        clinicalCode.i3Id = i3Id;
        clinicalCode.term = codeElements[0];
        // Boolean.valueOf gives true only for "true" in any case; any other text becomes false.
        clinicalCode.active = Boolean.valueOf(codeElements[1]);
        if(codeElements.length >= 3) {
            clinicalCode.read2Code = codeElements[2];
            // Example: "12 lead ECG&^true&^321B" gives read2Code "321B" with concept "268400002".
            // Because there is no fourth part, ctv3Code is also set to "321B", the short
            // description is empty and display is true.
            String[] snomedCodeDetails = getSnomedCodeFromClinicalCode(clinicalCode.read2Code);
            clinicalCode.snomedConceptID = snomedCodeDetails[0];
            clinicalCode.snomedDescriptionID = snomedCodeDetails[1];
            clinicalCode.snomedDescriptionText = snomedCodeDetails[2];
        }else{
            clinicalCode.read2Code = "";
        }
        if(codeElements.length >= 4) {
            clinicalCode.ctv3Code = codeElements[3];
            // The CTV3 code is consulted only when the Read code found nothing. This includes an
            // empty Read code part, as in "term&^true&^&^XaZyl".
            if(clinicalCode.snomedConceptID ==  null) {
                String[] snomedCodeDetails = getSnomedCodeFromClinicalCode(clinicalCode.ctv3Code);
                clinicalCode.snomedConceptID = snomedCodeDetails[0];
                clinicalCode.snomedDescriptionID = snomedCodeDetails[1];
                clinicalCode.snomedDescriptionText = snomedCodeDetails[2];
            }
        }
        else
            clinicalCode.ctv3Code = clinicalCode.read2Code;
        // The short description and display flag are read only as a pair. A string with exactly
        // five parts ignores its fifth part and uses the defaults.
        if(codeElements.length >= 6) {
            clinicalCode.shortDescription = codeElements[4];
            clinicalCode.display = Boolean.valueOf(codeElements[5]);
        }else {
            clinicalCode.shortDescription = "";
            clinicalCode.display = true;
        }
        return clinicalCode;
    }

    //This method is executed once when upgrading from an old version that uses the old format.
    //It converts the active readcodes into the new format.
    public static void convertClinicalCodes() {
        // Once "product_1_readcodes" exists, every later call returns here.
        String existingNewFormat = PreferencesManager.getPreference("product_1_readcodes"); //just check if one key exists
        if(existingNewFormat != null) return; // exit if we have already run this

        String activeReadcodes = PreferencesManager.getPreference("activeReadcodes");
        // i3id is one running counter across all products and the SpiroConnect codes that follow,
        // so every converted code gets a distinct id.
        int i3id = 1;
        if(activeReadcodes != null) {
            // Products are separated by "*;!" and codes within a product by "@#". The position of
            // a segment decides its product number.
            String[] serializedClinicalCodesForProduct = activeReadcodes.split("\\*;!");
            int iProduct = 1;
            for (String serializedClinicalCodes : serializedClinicalCodesForProduct) {
                // The skipped segment still advances iProduct, but its codes do not use i3id
                // values.
                if (iProduct == 2) {
                    iProduct++;
                    continue; //product 2 codes are converted separately below
                }
                // Product 7 is not used. Example: segments 1 to 7 save to products 1, none, 3, 4,
                // 5, 6 and 8.
                if (iProduct == 7) iProduct = 8;

                ArrayList<ClinicalCode> clinicalCodes = new ArrayList<>();

                String[] clinicalCodesList = serializedClinicalCodes.split("@#");
                for (String codeString : clinicalCodesList) {
                    clinicalCodes.add(convertCodeStringToClinicalCode(i3id, codeString));
                    i3id++;
                }
                saveClinicalCodes(iProduct, clinicalCodes);
                iProduct++;
            }
        }else{
            // With no old list, SpiroConnect ids start at 14, the same start that
            // generateClinicalCodesForProduct uses.
            i3id = 14;
        }

        //SpiroConnect codes are held under their own key
        String spiroReadcodes = PreferencesManager.getPreference("spiroReadcodes");
        // If there are no old SpiroConnect codes, that product keeps no stored list and gets its
        // defaults on the first getClinicalCodes call.
        if(spiroReadcodes == null) return;

        ArrayList<ClinicalCode> clinicalCodes = new ArrayList<>();

        String[] clinicalCodesList = spiroReadcodes.split("@#");
        for (String codeString : clinicalCodesList) {
            clinicalCodes.add(convertCodeStringToClinicalCode(i3id, codeString));
            i3id++;
        }

        saveClinicalCodes(Products.PR_SPIROCONNECT, clinicalCodes);
    }

    /**
     * Stores the codes as Gson JSON objects joined by "@#", overwriting the product's previous
     * value. An empty list stores an empty string, which getClinicalCodes treats as present rather
     * than as a reason to generate defaults.
     */
    public static void saveClinicalCodes(int productType, ArrayList<ClinicalCode> codes) {
        int i=0;
        String storedListString = "";
        Gson gson = new Gson();
        for( ClinicalCode code : codes ) {
            if(i>0)
                storedListString += "@#";
            storedListString += gson.toJson(code);
            i++;
        }
        PreferencesManager.setPreference("product_" + productType + "_readcodes", storedListString);
    }

    public static ArrayList<ClinicalCode> getClinicalCodes(int productType) {
        // Every product for which Products.isEcgProduct is true reads and writes the single
        // PR_CARDIOSOFT list, so a change to one changes all of them.
        if(Products.isEcgProduct(productType)) productType= Products.PR_CARDIOSOFT;

        ArrayList<ClinicalCode> clinicalCodes = new ArrayList<>();
        String storedList = PreferencesManager.getPreference("product_" + productType + "_readcodes");
        // Each "@#" piece must be one complete JSON ClinicalCode as written by saveClinicalCodes.
        if(storedList != null) {
            Gson gson = new Gson();
            String[] serializedCodes = storedList.split("@#");
            for( String serializedCode : serializedCodes)
                clinicalCodes.add(gson.fromJson(serializedCode, ClinicalCode.class));
        }
        else {
            // Defaults are built lazily and saved at once, so later reads and edits go through the
            // stored copy.
            clinicalCodes = generateClinicalCodesForProduct(productType);
            ClinicalCodesManager.saveClinicalCodes(productType, clinicalCodes);
        }
        return clinicalCodes;
    }

    /**
     * Builds the default list with fixed i3Ids: 1 to 4 and 13 for the single-code products, 5 to
     * 12 for the eight blood pressure codes and 14 upward for SpiroConnect. Any other product gets
     * an empty list.
     */
    public static ArrayList<ClinicalCode> generateClinicalCodesForProduct(int productType) {
        ArrayList<ClinicalCode> clinicalCodes = new ArrayList<>();
        if(productType == Products.PR_CARDIOSOFT) {
            String[] snomedCodeDetails = getSnomedCodeFromClinicalCode("321B");
            clinicalCodes.add(new ClinicalCode(1, "12 lead ECG", "321B", "XE1PZ",
                    snomedCodeDetails[0], snomedCodeDetails[1], snomedCodeDetails[2]));
        }
        else if(productType == Products.PR_SPIROCONNECT) {
            int i3id = 14; //ids 1-13 are used by the other products' default codes
            // Entries are read by Integer keys 0 to size minus 1. Each value lists active, Read
            // code, term, CTV3 code, short description, display and deprecated, in that order.
            HashMap spiroCodes = SpiroConnect.getReadCodesList();
            for(int i=0; i<spiroCodes.size(); i++) {
                ArrayList<Object> codeDetails = (ArrayList) spiroCodes.get(i);
                String readCode = (String)codeDetails.get(1);
                String ctv3Code = (String)codeDetails.get(3);
                String[] snomedCodes;
                // An empty Read code sends the SNOMED lookup to the CTV3 code instead.
                if(readCode.isEmpty())
                    snomedCodes = getSnomedCodeFromClinicalCode(ctv3Code);
                else
                    snomedCodes = getSnomedCodeFromClinicalCode(readCode);

                ClinicalCode clinicalCode = new ClinicalCode();
                clinicalCode.i3Id = i3id++;
                clinicalCode.active = (Boolean)codeDetails.get(0);
                clinicalCode.read2Code = readCode;
                clinicalCode.term = (String)codeDetails.get(2);
                clinicalCode.ctv3Code = ctv3Code;
                clinicalCode.shortDescription = (String)codeDetails.get(4);
                clinicalCode.display = (Boolean)codeDetails.get(5);
                clinicalCode.snomedConceptID = snomedCodes[0];
                clinicalCode.snomedDescriptionID = snomedCodes[1];
                clinicalCode.snomedDescriptionText = snomedCodes[2];
                clinicalCode.isDeprecated = (Boolean)codeDetails.get(6);
                clinicalCodes.add(clinicalCode);
            }
        } else if(productType == Products.PR_MAC_PDF) {
            String[] snomedCodeDetails = getSnomedCodeFromClinicalCode("321B");
            clinicalCodes.add(new ClinicalCode(2, "12 lead ECG", "321B", "XE1PZ",
                    snomedCodeDetails[0], snomedCodeDetails[1], snomedCodeDetails[2]));
        }
        else if(productType == Products.PR_QRS_UNIVERSAL_ECG) {
            String[] snomedCodeDetails = getSnomedCodeFromClinicalCode("321B");
            clinicalCodes.add(new ClinicalCode(3, "12 lead ECG", "321B", "XE1PZ",
                    snomedCodeDetails[0], snomedCodeDetails[1], snomedCodeDetails[2]));
        }
        else if(productType == Products.PR_QRS_BIOLOG) {
            String[] snomedCodeDetails = getSnomedCodeFromClinicalCode("321B");
            clinicalCodes.add(new ClinicalCode(4, "12 lead ECG", "321B", "XE1PZ",
                    snomedCodeDetails[0], snomedCodeDetails[1], snomedCodeDetails[2]));
        }
        else if(productType == Products.PR_IEM_OGRAPH) {
            int i3id = 5;
            // Each row is term, Read code, CTV3 code. The SNOMED triple is looked up from the Read
            // code column, so the order of the columns matters.
            String[][] bpCodes = {
                    {"Application of ambulatory blood pressure monitor", "7P1B2", "XaXGs"},
                    {"Removal of ambulatory blood pressure monitor", "7P1B3", "XaXGt"},
                    {"Average 24hr Blood Pressure Overall - Diastolic", "246V", "XaF4b"},
                    {"Average 24hr Blood Pressure Overall - Systolic", "246W", "XaF4O"},
                    {"Average 24hr Blood Pressure Day interval - Diastolic", "246X", "XaF4a"},
                    {"Average 24hr Blood Pressure Day interval - Systolic", "246Y", "XaF4L"},
                    {"Average 24hr Blood Pressure Night interval - Diastolic", "246a", "XaF4Z"},
                    {"Average 24hr Blood Pressure Night interval - Systolic", "246b", "XaF4K"},
            };

            // i3id runs from 5 to 12 over the eight rows. Adding a row would collide with id 13,
            // which PR_TOUCH_ECG uses.
            for(String[] code : bpCodes) {
                String[] snomedCodeDetails = getSnomedCodeFromClinicalCode(code[1]);
                clinicalCodes.add(new ClinicalCode(i3id++, code[0], code[1], code[2],
                        snomedCodeDetails[0], snomedCodeDetails[1], snomedCodeDetails[2]));
            }
        }
        else if(productType == Products.PR_TOUCH_ECG) {
            String[] snomedCodeDetails = getSnomedCodeFromClinicalCode("321B");
            clinicalCodes.add(new ClinicalCode(13, "12 lead ECG", "321B", "XE1PZ",
                    snomedCodeDetails[0], snomedCodeDetails[1], snomedCodeDetails[2]));
        }
        return clinicalCodes;
    }
    /**
     * Uses a linear search over a fixed-size list view of the array. Null or unknown IDs return
     * false. Example: "407603001" returns true and "407602006" returns false.
     */
    public static boolean isQOFCode(String snomedConceptID) {
        return Arrays.asList(qofCodeConceptIDs).contains(snomedConceptID);
    }
}
