/*
 * Exchanges patient and exam data with an external program through GDT text files in the directory
 * returned by Utils.getDataExchangePath(). canProcess and getExecutablePath find the program under
 * the configured directory and share the cached static executablePath. generatePatientGdtFile
 * writes the request file nddi3.GDT. getValuesFromGdt reads the results file I3NDD.GDT and pulls
 * fields out of it with regular expressions, then passes the raw values through processValues to
 * add derived values. cleanUpGdtFiles deletes both files, and parsing also sets the public static
 * flag isRelaxedBlowTest.
 */
package lanrilin;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lanrilin.exceptions.GdtIOException;
import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.xml.Patient;

public class NddEasyOneConnect {
    
    /**
     * Cached executable path, shared by getExecutablePath and canProcess; null means it has not
     * been resolved yet.
     */
    private static String executablePath;
    /**
     * Reset to true at the start of every getValuesFromGdt call and cleared only when an FVC block
     * is found; it also decides whether the VC block is parsed.
     */
    public static boolean isRelaxedBlowTest;
    
    /**
     * Resolves the path only on the first call and returns the cached value after that, so a later
     * change to the preference is not seen here. The directory string is joined directly to the
     * file name, so it must already end with a path separator.
     */
    public static String getExecutablePath() throws GeneralI3Exception{
        if(executablePath == null){
            executablePath = PreferencesManager.getEasyOneConnectDirectory();
            if(executablePath.isEmpty()){
                throw new  GeneralI3Exception("No EasyOne Connect directory has been specified!");
           } else{
                executablePath += "EasyWarePro.exe";
            }
        }
        return executablePath;
    }
    /**
     * Re-reads the preference on every call and overwrites the shared cache. It returns true only
     * when the directory is non-empty and EasyWarePro.exe exists in it, and only then does the
     * cache hold the full executable path.
     */
    public static boolean canProcess(){
        boolean canProcess = true;
        executablePath = PreferencesManager.getEasyOneConnectDirectory();
        if(executablePath.isEmpty()){
            canProcess = false;
        } else if(new File(executablePath+"EasyWarePro.exe").exists()){
            executablePath += "EasyWarePro.exe";
        } else {
            canProcess = false;
        }
        return canProcess;
    }
    
    /**
     * Removes both the request file and the results file; whatever deleteFile returns is ignored
     * here.
     */
    public static void cleanUpGdtFiles(){
        String dataPath = Utils.getDataExchangePath();
        Utils.deleteFile(dataPath+"nddi3.GDT");
        Utils.deleteFile(dataPath+"I3NDD.GDT");
    }
    
    /**
     * Builds the whole GDT request in memory first, so nothing is written if a getter or a number
     * parse throws partway through.
     */
    public static void generatePatientGdtFile(Patient p) throws GdtIOException, GeneralI3Exception{
        String patientNumber = p.getPatientIdentifier();
        int lineSize;
        // Header lines are fixed and written exactly as they are.
        String gdtContent = "01380006302\r\n";
        gdtContent += "014810000154\r\n";
        gdtContent += "014921802.00\r\n";
        // Each GDT line is a length, a four-digit field code, the content and CRLF, and the length
        // counts 3 length digits, 4 code digits, the content and 2 line-break characters. For
        // example, patient number "12345" gives 5 + 9 = 14, so the line is "0143000" followed by
        // "12345". Prefixing "0" only yields three digits when the length has two digits.
        lineSize = patientNumber.length() + 9;
        gdtContent += "0"+String.valueOf(lineSize)+"3000"+patientNumber+"\r\n";
        lineSize = p.getSurname().length() + 9;
        gdtContent += "0"+String.valueOf(lineSize)+"3101"+p.getSurname()+"\r\n";
        lineSize = p.getFirstName().length() + 9;
        gdtContent += "0"+String.valueOf(lineSize)+"3102"+p.getFirstName()+"\r\n";
        // Expects exactly three slash-separated parts and joins them in order, so "01/02/1980"
        // becomes "01021980". Fewer parts throw ArrayIndexOutOfBoundsException.
        String dob[] = p.getDOB().split("/");
        String dobDigits = dob[0]+dob[1]+dob[2];
        // The fixed prefix 017 matches 8 date digits + 9.
        gdtContent += "0173103"+dobDigits+"\r\n";
        String gender;
        // Only an exact "F" maps to "2"; any other value, including "f", maps to "1".
        if(p.getGender().equals("F")) {gender = "2";} else {gender = "1";}
        gdtContent += "0103110"+gender+"\r\n";
        // Height is rounded to a whole number, so "175.6" becomes "176". Double.valueOf throws
        // NumberFormatException on text that is not a number.
        String height = String.format("%.0f",Double.valueOf(p.getHeight()));
        lineSize = height.length() + 9;
        gdtContent += "0"+String.valueOf(lineSize)+"3622"+height+"\r\n";
        String weight = String.format("%.0f",Double.valueOf(p.getWeight()));
        lineSize = weight.length() + 9;
        gdtContent += "0"+String.valueOf(lineSize)+"3623"+weight+"\r\n";
        // Fixed closing line; its prefix 015 matches 6 characters + 9.
        gdtContent += "0158402LUFU00\r\n";


        // The directory is prepared and emptied before the request file is written.
        Utils.setUpDataExchangeDirectory();
        Utils.cleanUpDataExchangeDirectory();

        String gdtFileLocation = Utils.getDataExchangePath() + "nddi3.GDT";

        // A false result from deleteFile aborts before anything is written.
        if(!Utils.deleteFile(gdtFileLocation)){
            throw new  GdtIOException("Cannot clean up data exchange directory before starting communication with EasyOne Connect software!");
        }

        // An IOException is logged only when logging is enabled and is always rethrown as a
        // GdtIOException.
        try{
            Utils.saveToFile(gdtFileLocation, gdtContent);
        } catch (IOException e){
            if(NumedIntegrationTool.isLoggingEnabled) System.out.println("Cannot save patient data to  "+gdtFileLocation+". Exception message: "+e.getMessage());
            throw new  GdtIOException("Cannot write patient information to data exchange directory!");
        }
    }
    
    
    /**
     * Returns null and sets NumedIntegrationTool.globalError when the results file is missing,
     * empty or unreadable. Otherwise it returns a map with "examValues" (the output of
     * processValues), "examDate", and "pdfFile" only when there was PDF content.
     */
    public static HashMap getValuesFromGdt(){
        
        isRelaxedBlowTest = true;
        
        HashMap readedValues = new HashMap();
        HashMap returnedMap = null;
        
        String resultsGdtFileLocation = Utils.getDataExchangePath() + "I3NDD.GDT";
        File resultsGdtFile = new File(resultsGdtFileLocation);
        
        String pdfFile = "", examDate="";
        
        // A missing file returns before any parsing, so returnedMap is still null.
        if(!resultsGdtFile.exists()){
            if(NumedIntegrationTool.isLoggingEnabled) System.out.println("NDD EasyOne Connect - Export GDT file doesn't exist");
            NumedIntegrationTool.globalError = "No export data available";
            return returnedMap;
        }
        
        String fileContent;
        
        // A read failure is only logged; the content is set to empty so the check below returns
        // null.
        try {
            fileContent = Utils.readFile(resultsGdtFile);
        } catch (IOException e) {
            if(NumedIntegrationTool.isLoggingEnabled) System.out.println("Cannot read results GDT file. Exception thrown: " + e.getMessage());
            fileContent = "";
        }
        
        if(fileContent.isEmpty()){
            NumedIntegrationTool.globalError = "No export data available";
            return returnedMap;
        }
        
        // Matches a line made of a three-digit length, field 8432 and the rest of the line. Only
        // the first such line is used.
        Pattern p = Pattern.compile("(?m)^\\d{3}8432(.*)$");
        Matcher m = p.matcher(fileContent);
        String dateString="";
        if(m.find()) {
              dateString = m.group(1);
        }
        
        // Turns ddMMyyyy into dd/MM/yyyy. If parsing fails, examDate stays "".
        if(!dateString.isEmpty()){
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            try {
                Date testTimestamp = sdf.parse(dateString);
                examDate = new SimpleDateFormat("dd/MM/yyyy").format(testTimestamp);
            } catch (ParseException e) {
                if(NumedIntegrationTool.isLoggingEnabled)  System.out.println("Error occurred while parsing exam date. Exception thrown: " + e.getMessage());
            }   
        }
          
/**
 * Body Height
 */
        p = Pattern.compile("(?m)^\\d{3}3622(.*)$");
        // A value of "-" means no value, and the key is then left out. A decimal comma becomes a
        // dot, so "172,5" is stored as "172.5".
        m = p.matcher(fileContent);
        if(m.find()) {
            String tmpVal = m.group(1);
            if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    readedValues.put("RCID24", tmpVal);
            }
        }


/**
 * Body Weight
 */
        p = Pattern.compile("(?m)^\\d{3}3623(.*)$");
        // Weight follows the same rules as height, using field 3623.
        m = p.matcher(fileContent);
        if(m.find()) {
            String tmpVal = m.group(1);
            if(!tmpVal.equals("-")){
                tmpVal = tmpVal.replaceAll(",","." );
                readedValues.put("RCID25", tmpVal);
            }
        }

/**
 * Lung Age
 */
        p = Pattern.compile("Lung Age:\\s+(.*)"+System.getProperty("line.separator"));
        // Needs the label, whitespace, and then the value up to the platform's line separator. If
        // the file's line endings differ from the platform's, nothing matches.
        m = p.matcher(fileContent);
        if(m.find()) {
            String tmpVal = m.group(1);
            if(!tmpVal.equals("-")){
                tmpVal = tmpVal.replaceAll(",","." );
                readedValues.put("RCID26", tmpVal);
            }
        }

/**
 * FVC
 */
        p = Pattern.compile("8410FVC(.*?)(?:8410|\\z)",Pattern.DOTALL);
        // Captures lazily from the block marker to the next "8410" or the end of the text, so
        // field lines from later blocks are not read. Only the first match is used, and "8410FVC"
        // is also a prefix of "8410FVC_Post". Finding the block clears isRelaxedBlowTest.
        m = p.matcher(fileContent);
        if(m.find()) {
            isRelaxedBlowTest = false;
            String valueContent = m.group(1);
            p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                   tmpVal = tmpVal.replaceAll(",","." );
                   // Asterisks are removed as well, so "4,12*" becomes "4.12".
                   tmpVal = tmpVal.replaceAll("\\*", "");
                   readedValues.put("RCID2", tmpVal);
                }
            }
        
            p = Pattern.compile("(?m)^\\d{3}8460(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID1", tmpVal);
                }
            }
        }
       
/**
 * VC
 */
        if(isRelaxedBlowTest){
          // Runs only when no FVC block was found. The greedy capture reaches to the last
          // "6370TestID" in the file.
          p = Pattern.compile("8410VC(.*)6370TestID",Pattern.DOTALL);
          m = p.matcher(fileContent);
          if(m.find()) {
              String valueContent = m.group(1);
              p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
              m = p.matcher(valueContent);
              if(m.find()) {
                  String tmpVal = m.group(1);
                  if(!tmpVal.equals("-")){
                      tmpVal = tmpVal.replaceAll(",","." );
                      tmpVal = tmpVal.replaceAll("\\*","" );
                      readedValues.put("RCID11", tmpVal);
                  }

              }
          }
        } 
        


/**
 * FEV1
 */
        p = Pattern.compile("8410FEV1(.*?)(?:8410|\\z)",Pattern.DOTALL);
        // The first occurrence wins, and this marker is also a prefix of "8410FEV1/FVC" and
        // "8410FEV1_Post", so those blocks match too if they come first.
        m = p.matcher(fileContent);
        if(m.find()) {
           String valueContent = m.group(1);
           p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
           m = p.matcher(valueContent);
           if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID5", tmpVal);
                }
            }

            p = Pattern.compile("(?m)^\\d{3}8460(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID4", tmpVal);
                }
            }
        }
       
/**
 * FEV1/FVC
 */
        p = Pattern.compile("8410FEV1/FVC(.*?)(?:8410|\\z)",Pattern.DOTALL);
        m = p.matcher(fileContent);
        if(m.find()) {
           String valueContent = m.group(1);
           p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
           m = p.matcher(valueContent);
           if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID15", tmpVal);
                }
                
            }
            // The 8460 value of this block is stored as GDTID1, and processValues compares RCID15
            // against 70% of it.
            p = Pattern.compile("(?m)^\\d{3}8460(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("GDTID1", tmpVal);
                }
            }
        }
       
/**
 * PEF
 */
        p = Pattern.compile("8410PEF(.*?)(?:8410|\\z)",Pattern.DOTALL);
        m = p.matcher(fileContent);
        
        if(m.find()) {
            String valueContent = m.group(1);
            // Field 8421 holds the unit, and only the exact text "L/s" triggers conversion.
            p = Pattern.compile("(?m)^\\d{3}8421(.*)$");
            m = p.matcher(valueContent);
            boolean convertToLitresPerMinute=false;
            if(m.find()){
                if(m.group(1).equals("L/s")) convertToLitresPerMinute = true;
            }
            p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    // Float.parseFloat throws NumberFormatException out of this method on text
                    // that is not a number. With "L/s", 8.5 becomes 510.00. The English locale
                    // keeps a dot as the decimal separator.
                    float val = Float.parseFloat(tmpVal);
                    if(convertToLitresPerMinute) val *= 60;
                    readedValues.put("RCID9", String.format(Locale.ENGLISH, "%.2f", val));
                }
            }
        }
        
/**
 * FEV1/VC
 */
        p = Pattern.compile("8410FEV1/VC(.*?)(?:8410|\\z)",Pattern.DOTALL);
        // This marker begins with "8410FEV1", so the FEV1 pattern above also matches this block if
        // it comes first in the file.
        m = p.matcher(fileContent);
        if(m.find()) {
           String valueContent = m.group(1);
           p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
           m = p.matcher(valueContent);
           if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID12", tmpVal);
                }

            }
        }
       
/**
 * FVC (Post)
 */
        p = Pattern.compile("8410FVC_Post(.*?)(?:8410|\\z)",Pattern.DOTALL);
        // Only the 8420 value is read for the post blocks, and it is stored under RCID7 here and
        // RCID8 below.
        m = p.matcher(fileContent);
        if(m.find()) {
            String valueContent = m.group(1);
            p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID7", tmpVal);
                }
            }
        }

/**
 * FEV1 (Post)
 */
        p = Pattern.compile("8410FEV1_Post(.*?)(?:8410|\\z)",Pattern.DOTALL);
        m = p.matcher(fileContent);
        if(m.find()) {
            String valueContent = m.group(1);
            p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1);
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    readedValues.put("RCID8", tmpVal);
                }

            }
        }
      
/**
 * PEF (Post)
 */
        p = Pattern.compile("8410PEF_Post(.*?)(?:8410|\\z)",Pattern.DOTALL);
        m = p.matcher(fileContent);
        if(m.find()) {
            String valueContent = m.group(1);
            // The same unit check and ×60 conversion as the PEF block, stored under RCID10.
            p = Pattern.compile("(?m)^\\d{3}8421(.*)$");
            m = p.matcher(valueContent);
            boolean convertToLitresPerMinute = false;
            if(m.find()){
                if(m.group(1).equals("L/s")) convertToLitresPerMinute = true;
            }
            p = Pattern.compile("(?m)^\\d{3}8420(.*)$");
            m = p.matcher(valueContent);
            if(m.find()) {
                String tmpVal = m.group(1); 
                if(!tmpVal.equals("-")){
                    tmpVal = tmpVal.replaceAll(",","." );
                    tmpVal = tmpVal.replaceAll("\\*","" );
                    float val = Float.parseFloat(tmpVal);
                    if(convertToLitresPerMinute) val *= 60;
                    readedValues.put("RCID10", String.format(Locale.ENGLISH, "%.2f", val));
                }
            }
        }
        
/**
 * PDF stuff
 */
        p = Pattern.compile("(?m)^\\d{3}6305(.*)$");
        m = p.matcher(fileContent);

        // Every line with field 6305 is joined in file order, so content split over many lines
        // comes back as one string.
        while(m.find()) {
            pdfFile += m.group(1);
        }

        returnedMap = new HashMap();
        
        // examDate is "" when there was no date line or the date could not be parsed.
        returnedMap.put("examValues", processValues(readedValues));
        returnedMap.put("examDate", examDate);
        
        if(!pdfFile.isEmpty()){
             returnedMap.put("pdfFile", pdfFile);
        }
        
        return returnedMap;
    }
    
    public static HashMap processValues(HashMap valuesMap){
        
        // Changes the given map in place and returns it. Every value it reads must be a String
        // that parses as a number, otherwise NumberFormatException is thrown.
        if(valuesMap==null) return null;
        
        if(valuesMap.containsKey("RCID2") && valuesMap.containsKey("RCID1")){
            // For example, RCID2 "3.2" and RCID1 "4.0" give 80. A zero divisor gives Infinity or
            // NaN in float arithmetic, which Math.round turns into Integer.MAX_VALUE or 0.
            float val = (Float.parseFloat((String)valuesMap.get("RCID2")) / Float.parseFloat((String)valuesMap.get("RCID1"))) * 100;
            valuesMap.put("RCID3", String.valueOf(Math.round(val)));
        }
        
        if(valuesMap.containsKey("RCID5") && valuesMap.containsKey("RCID4")){
            float val = (Float.parseFloat((String)valuesMap.get("RCID5")) / Float.parseFloat((String)valuesMap.get("RCID4"))) * 100;
            valuesMap.put("RCID6", String.valueOf(Math.round(val)));
        }
        
        if(valuesMap.containsKey("RCID12")){
            // For example, "0.78" gives RCID13 "78".
            float val = (Float.parseFloat((String)valuesMap.get("RCID12")) * 100);
            valuesMap.put("RCID13", String.valueOf(Math.round(val)));
        }

        // Stays 0 when RCID15 is absent or is zero, and then the RCID17/RCID18 block below is
        // skipped.
        float rcid15=0.0f;
        if(valuesMap.containsKey("RCID15")){
            rcid15 = Float.parseFloat((String)valuesMap.get("RCID15"));
            float val = rcid15 * 100;
            // For example, "0.7512" gives "75.12".
            valuesMap.put("RCID14", String.format(Locale.ENGLISH, "%.2f", val));
        }
        
        if(valuesMap.containsKey("RCID8") && valuesMap.containsKey("RCID7")){
            float val = (Float.parseFloat((String)valuesMap.get("RCID8")) / Float.parseFloat((String)valuesMap.get("RCID7")));
            // A plain ratio to two decimals, not a percentage, for example 3.3 / 4.0 gives "0.83".
            valuesMap.put("RCID16", String.format(Locale.ENGLISH, "%.2f", val));
        }
        
        if(rcid15!=0){
            if(valuesMap.containsKey("GDTID1")){
                // The threshold is 70% of GDTID1, rounded to two decimals: GDTID1 "0.80" gives
                // 0.56. An RCID15 of 0.50 then sets RCID17 true and RCID18 false, and the two
                // flags are always set as opposite values.
                double val = Float.parseFloat((String)valuesMap.get("GDTID1"))*0.7;
                float threshold = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f",val));
                if(rcid15<threshold){
                    valuesMap.put("RCID17",true);
                    valuesMap.put("RCID18",false);
                }  else {
                    valuesMap.put("RCID18",true);
                    valuesMap.put("RCID17",false);
                }
            }
        }
        
        if(valuesMap.containsKey("RCID8") && valuesMap.containsKey("RCID5")){
            // Percentage change from RCID5 to RCID8: 3.0 to 3.3 gives 10.
            float val = ((Float.parseFloat((String)valuesMap.get("RCID8")) - Float.parseFloat((String)valuesMap.get("RCID5"))) / Float.parseFloat((String)valuesMap.get("RCID5")))*100;
            valuesMap.put("RCID19", String.valueOf(Math.round(val)));
        }
        
        if(valuesMap.containsKey("RCID8") && valuesMap.containsKey("RCID4")){
            float val = (Float.parseFloat((String)valuesMap.get("RCID8")) / Float.parseFloat((String)valuesMap.get("RCID4"))) * 100;
            valuesMap.put("RCID28", String.valueOf(Math.round(val)));
        }
        
        // RCID21 and RCID23 are always set, as Booleans that show whether RCID8 and RCID4 are
        // present, so the map holds both String and Boolean values.
        if(valuesMap.containsKey("RCID8")){
            valuesMap.put("RCID21",true);
        } else {
            valuesMap.put("RCID21",false);
        }
        
        if(valuesMap.containsKey("RCID4")){
            valuesMap.put("RCID23", true);
        } else {
            valuesMap.put("RCID23",false);
        }
        
        return valuesMap;
    }
}
