package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.common.CitiCommandCodes;
import com.ibm.ts.citi.file.FileCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

import town.dataserver.blobdecoder.MatchList;
import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.blobdecoder.descriptor.MatchListEntry;
import town.dataserver.blobdecoder.descriptor.MatchListValues;

/**
 * Command that executes Blob2Report
 * 
 * package name: com.ibm.ts.citi.plugin.hamlet.blobIO.Blob2Report args: INPUT=file
 * [OUTPUT=file] [CONFIG=config file] [CLEAR] [XML][FILTER=filter][DEBUG]
 * input can be a file or a directory. Filter allows us to specify a file extension
 * e.g. txt , xml etc.
 * output defines the destination for the output.
 * config defines the file with the information how to process (Blob2Report.xml)
 * clear clears the summary file
 * xml defines that we generate xml output instead of default semicolon separated output
 */
public class Blob2Report {

  /**
   * main passes these to System.exit. RET_PASSED also marks a successful parseCommandLine, because
   * main compares that result with 0.
   */
  final public static int RET_PASSED = 0; // no error
  final public static int RET_GENERAL_ERROR = 1; // General error, no
  // distinction at the moment

  final public static int RET_PARAMETER_INVALID_INPUT_FILE = 11; // input file
  // is invalid
  final public static int RET_PARAMETER_PARSING_ISSUE = 12; // issue while
  // parsing
  // arguments
  final public static int RET_PARAMETER_IO_ERROR = 13; // issue while
  // setting dirs

  final public static int RET_INVALID_FILE = 20; // invalid file
  final public static int RET_INVALID_FILE_CONFIGURATION = 21; // invalid
  // config file
  final public static int RET_INVALID_FILE_DESCRIPTOR = 22; // invalid
  // descriptor file

  final public static int RET_FILE_READ_ERROR = 30; // read error
  final public static int RET_FILE_READ_ERROR_DESCRIPTOR = 31; // read error
  final public static int RET_FILE_READ_ERROR_INPUT = 32; // read error

  final public static int RET_INVALID_FILE_NAME = 40; // invalid file name
  final public static int RET_INVALID_FILE_TYPE = 41; // invalid file type

  final public static int RET_INVALID_BLOB_FILE = 50; // invalid blob file

  // stores the actual working directory
  protected static String CWD = ".";

  // for where the input file is located
  protected static String INPUTFILE = "";

  // to store the extension where wildcard is to be applied to filter out
  // only the required files
  protected static String EXT_FILTER = "";

  // for the configuration file
  protected static final String DEFAULT_CONFIGURATION_FILE = "BLOB2REPORT.xml";

  // defines the name of the Summary file
  protected static String OUTPUTFILE = "Summary.txt";
  /**
   * Holds the same String object as the initial OUTPUTFILE. parseCommandLine compares against it
   * with != so any value taken from OUTPUT= counts as non-default, even with identical text.
   */
  protected static String OUTPUTFILEDEFAULT = OUTPUTFILE;

  protected static String CONFIGURATION_FILE = "";
  /**
   * Relative path resolved against the process working directory. It is read again on every
   * getMatchListValues call.
   */
  protected static String BLZ_FILE = "lib/xeubv.blz";

  protected static final String xmlRootStart = "<REPORT>";
  protected static final String xmlRootEnd = "</REPORT>";

  // indicates if the summary file should be cleared before
  // processing starts
  protected static boolean clearOldSummaryFile = false;

  // indicates if the output is in xml format or in text format
  protected static boolean outputInXml = false;

  // indicates if blob2report should print out debug information
  protected static boolean debug = false;

  // contains the name of the descriptor file that is to be used
  protected static String descFile = null;

  // contains the license information
  protected static String license = null;

  private Event2XML event2XML = null; // stores the xml content of the report

  /**
   * Mark which name, input or output, is currently being continued: a later token that matches no
   * keyword is appended with a space, so "INPUT=my dump.blz" arrives as two arguments and is
   * joined again.
   */
  protected static boolean inputFileNameWithSpaces = false;
  protected static boolean outputFileNameWithSpaces = false;

  // keys of the configuration bean passed to setValues
  public static final String _REPORT_FILE = "REPORT_FILE";
  public static final String _OUTPUT_FILE = "OUTPUT_FILE";
  public static final String _DESC_FILE = "DESCRIPTOR_FILE";
  public static final String _LICENSE = "LICSENSE";
  public static final String _FILENAME = "_FILENAME";
  public static final String _OUTPUT_TYPE = "OUTPUT_TYPE";

  // separate field in the internal data bean holding the number of fields
  // written into the first line of the report
  public static final String FIRST_CR_LF_INDEX = "FIRST CR-LF Index";
  public static final String BLOB_ELEMENT = "BLOB_ELEMENT";
  public static final String FIELD_NAME = "name";
  public static final String FIELD_INDEX = "index";
  public static final String FIELD_NEW_NAME = "newName";
  public static final String FIELD_VALIDATION_REGEX = "validationRegEx";
  public static final String FIELD_VALIDATION_MATCHLIST = "validationMatchList";

  /**
   * Constructor
   */
  public Blob2Report() {
    try {
      // If the parser cannot be configured, event2XML stays null and generateReport writes
      // semicolon output even when XML is requested.
      event2XML = new Event2XML("");
    } catch (ParserConfigurationException e) {
      System.err.println("XMl Parser Configuration Exception");
    }
  }

  /**
   * Parse command line options and set values accordingly
   * 
   * @param args
   *          String array of command line options
   * @return RET_PARAMETER_INVALID_INPUT_FILE if no input is given,
   *         RET_PARAMETER_IO_ERROR if the working directory cannot be resolved,
   *         RET_PASSED if all is ok
   */
  int parseCommandLine(String[] args) {

    // Reset on every call before CONFIG= may override it. The other statics keep values from an
    // earlier call.
    CONFIGURATION_FILE = DEFAULT_CONFIGURATION_FILE;
    // evaluate command line
    for (int i = 0; i < args.length; i++) {
      // The test compares references, so it holds only while INPUTFILE is still the initial
      // literal; after that a later INPUT= token is not taken as a new input.
      if (args[i].toUpperCase().startsWith("INPUT=") && INPUTFILE == "") {
        INPUTFILE = args[i].substring(args[i].indexOf("=") + 1);
        inputFileNameWithSpaces = true;
        outputFileNameWithSpaces = false;
      } else {
        if (args[i].toUpperCase().startsWith("FILTER=")) {
          EXT_FILTER = args[i].substring(args[i].indexOf("=") + 1);
          inputFileNameWithSpaces = false;
          outputFileNameWithSpaces = false;
        }
        if (args[i].toUpperCase().startsWith("OUTPUT=")) {
          OUTPUTFILE = args[i].substring(args[i].indexOf("=") + 1);
          inputFileNameWithSpaces = false;
          outputFileNameWithSpaces = true;
        } else {
          if (args[i].toUpperCase().startsWith("CONFIG=")) {
            CONFIGURATION_FILE = args[i].substring(args[i].indexOf("=") + 1);
            inputFileNameWithSpaces = false;
            outputFileNameWithSpaces = false;
          }
          if (args[i].toUpperCase().startsWith("CLEAR")) {
            clearOldSummaryFile = true;
            inputFileNameWithSpaces = false;
            outputFileNameWithSpaces = false;
          }
          if (args[i].toUpperCase().startsWith("XML")) {
            outputInXml = true;
            inputFileNameWithSpaces = false;
            outputFileNameWithSpaces = false;
          }
          if (args[i].toUpperCase().startsWith("DEBUG")) {
            debug = true;
            inputFileNameWithSpaces = false;
            outputFileNameWithSpaces = false;
          }
          if (inputFileNameWithSpaces) {
            INPUTFILE += " " + args[i];
          }
          if (outputFileNameWithSpaces) {
            OUTPUTFILE += " " + args[i];
          }
        }
      }
    }

    // correct the extension of the summary file depending on the output type
    if (!outputInXml) {
      // Rule for text output with an OUTPUT= value and a .txt input: "sum" becomes "sum.txt.txt"
      // and "sum.txt" becomes "sum.txt.txt". A name already ending in .txt.txt is left alone.
      if (INPUTFILE.endsWith(".txt") && OUTPUTFILE != OUTPUTFILEDEFAULT && !OUTPUTFILE.endsWith(".txt.txt") ) {
        if (!OUTPUTFILE.endsWith(".txt")) {
          OUTPUTFILE += ".txt.txt";
        } else {
          OUTPUTFILE += ".txt";
        }
      }
    } else {
      // In XML mode a .txt output name is switched to .xml before the same doubling rule is
      // applied for .xml inputs.
      if (OUTPUTFILE.endsWith(".txt")) {
        OUTPUTFILE = OUTPUTFILE.replaceFirst(".txt$", ".xml");
      }
      if (INPUTFILE.endsWith(".xml") && OUTPUTFILE != OUTPUTFILEDEFAULT  && !OUTPUTFILE.endsWith(".xml.xml")) {
        if (!OUTPUTFILE.endsWith(".xml")) {
          OUTPUTFILE += ".xml.xml";
        } else {
          OUTPUTFILE += ".xml";
        }
      }
    }
    // Set CWD
    final File dir = new File(CWD);
    try {
      // Canonicalised once against the process working directory, so the relative CONFIG and
      // OUTPUT names below are turned into absolute paths. INPUTFILE stays as given.
      CWD = dir.getCanonicalPath();
    } catch (IOException e) {
      e.printStackTrace();
      return RET_PARAMETER_IO_ERROR;
    }
    File f;
    f = new File(CONFIGURATION_FILE);
    if (!f.isAbsolute()) {
      CONFIGURATION_FILE = CWD + System.getProperty("file.separator") + CONFIGURATION_FILE;
    }
    f = new File(OUTPUTFILE);
    if (!f.isAbsolute()) {
      OUTPUTFILE = CWD + System.getProperty("file.separator") + OUTPUTFILE;
    }

    // Checked after path resolution, so an unresolvable working directory is reported as 13 even
    // when INPUT is missing.
    if (INPUTFILE.length() == 0) {
      return RET_PARAMETER_INVALID_INPUT_FILE;
    }
    return RET_PASSED;
  }

  /**
   * Generate a DataBean that contains the information coming from the
   * configuration file. The name of the configuration file is given as
   * parameter to the method getConfigurationBean.
   * 
   * @param configurationFile
   *          String containing the name of the configuration file
   * @return dataBean with the content of the configuration file
   */
  public DataBean getConfigurationBean(String configurationFile) {
    // get configuration file
    final File fileConfig = new File(configurationFile);

    // Prepare the Data Bean for the XML input file
    final DataBean configurationBean = new DataBean();
    // validateRegExValue reads DATABEAN_ID and ABS_PATH back from this bean to name the file in
    // its error message. ABS_PATH is null for a bare file name.
    configurationBean.addValue("DATABEAN_ID", fileConfig.getName());
    configurationBean.addValue("ABS_PATH", fileConfig.getParent());

    // Prepare the Data Bean for the XML Parser
    final DataBean blob2ReportConfig = new DataBean();
    blob2ReportConfig.addValue("TYPE", "CUSTOM-SETTING");
    blob2ReportConfig.addValue("DATABEAN_ID", "xml_READ");
    blob2ReportConfig.addValue("ACTION", "READ");

    // Prepare the Command object
    final XmlCommand command = new XmlCommand();
    // Execute the command
    command.execute(blob2ReportConfig, configurationBean);
    return configurationBean;
  }

  /**
   * Export the report for a File in a semicolon separated format. Each field
   * is separated form the other by a semicolon. The line starts with the name
   * of the dump file. If the FIRST CR-LF Index value is > 0 than this number
   * of fields will be written into the header line.
   * 
   * In case microcodeValidation is set, each non-empty value is additionally
   * validated against the regular expression and the match lists given in the
   * configuration.
   * 
   * @param filename
   *          String The name of the dump file
   * @param content
   *          DataBean containing the extracted information form the dump file
   * @param configuration
   *          used to retrieve the validation information from the config file
   * @param microcodeValidation
   *          defines if a special validation has to be done for the dump file
   */
  void exportReportInSemicolonSeparatedFormat(String filename, DataBean content, DataBean configuration, Boolean microcodeValidation) {
    BufferedWriter writer = null;

    // first we have to compose the first line of the report
    // which looks as follows:
    // FILENAME;RESULT;EXCEPTION;BLOB_ELEMENT[0].name;BLOB_ELEMENT[1].name

    final File f = new File(OUTPUTFILE);
    // check if the file exists.
    // If no than create the first line
    if (!f.exists()) {
      try {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(OUTPUTFILE)));
      } catch (FileNotFoundException e) {
        System.out.print("File Creation failed:" + OUTPUTFILE);
      }

      if (writer != null) {
        final StringBuffer buf = new StringBuffer();
        buf.append("FILENAME;RESULT;EXCEPTION");

        // The header is written only when the summary file is created. Appends to an existing file
        // never check it, so the field set must stay the same between runs unless CLEAR is used.
        final Vector header = content.getAllValues("FIELD");
        if (header != null) {
          int count = header.size();
          // A size above 0 means the key is present. Its value then replaces the full field count
          // for the header.
          if (content.size(FIRST_CR_LF_INDEX) > 0) {
            count = content.getIntegerValue(FIRST_CR_LF_INDEX, 0);
          }
          for (int index = 0; index < count; index++) {
            buf.append(";" + header.get(index));
          }
        }
        try {
          writer.write(buf.toString());
          writer.newLine();
        } catch (IOException io) {
        }
      }
    } else {
      // append to end of file
      try {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(OUTPUTFILE, true)));
      } catch (FileNotFoundException e) {
        System.out.print("File Creation failed:" + OUTPUTFILE);
      }
    }
    // Now lets take every array entry and deal with it
    if (writer != null) {
      final StringBuffer buf = new StringBuffer();
      final Vector values = content.getAllValues("VALUE");
      if (content != null) {
        buf.append(filename); // retrieve the filename

        buf.append(";");

        // analyze the EC value
        if (content.containsKey("_CMD_KEY_EC")) {
          buf.append(content.getValue("_CMD_KEY_EC", 0).toString());
        } else {
          buf.append("NO_RESULT");
        }

        buf.append(";");

        if (content.containsKey("_EXCEPTIONS")) {
          buf.append(content.getValue("_EXCEPTIONS", 0).toString());
        } else {
          buf.append("NO_EXCEPTION");
        }

        if (values != null) {
          for (int index = 0; index < values.size(); index++) {
            String value = content.getStringValue("VALUE", index);
            // '§' separates several values inside one field. It becomes '|', and
            // validateMatchListValue splits on that character.
            value = value.replace('§', '|');

            // Replace invalid values by the validation messages
            if (!value.equals("") && microcodeValidation){
              String valueRegEx = validateRegExValue(value, index, content, configuration);
              String valueMatchList = validateMatchListValue(value, index, content, configuration);
              // If the regex check changed the value, its message comes first. If the match list
              // result differs, it follows after a space. Example: "X|Y" with a passing regex and
              // Y in no list becomes " X|#######ValueNotInMatchList:Y". Trimming alone, as in "A |
              // B" becoming "A|B", also counts as a difference.
              if (!value.equals(valueRegEx) || !value.equals(valueMatchList)){
                String valueResult = "";
                if (!value.equals(valueRegEx)){
                  valueResult = valueRegEx;
                }
                if (!value.equals(valueMatchList)){
                  valueResult = valueResult + " " + valueMatchList;
                }
                value = valueResult;
              }
            }

            buf.append(";" + value);
          }
        }
        try {
          writer.write(buf.toString());
          writer.newLine();
          // Closed only here: in the new-file branch the same writer first carries the header and
          // then this data line.
          writer.close();
        } catch (IOException io) {
        }
      }
    }
  }

  /**
   * Validate the given input value against the regular expression given in the
   * config file using the field <validationRegEx>. If the regEx does not exists for the
   * field given in the config file or is null than the given input string is
   * returned. The value is seen as valid, if the regEx is found somewhere in
   * the value.
   * 
   * @param value
   * @param index
   * @param content
   * @param configuration
   * @return the value, or a message describing the failed validation
   */
  public String validateRegExValue(String value, int index, DataBean content, DataBean configuration) {
    // initialize RetValues
    String regEx = configuration.getStringValue(FIELD_VALIDATION_REGEX, index);
    String newFieldName = configuration.getStringValue(FIELD_NEW_NAME, index);
    String fieldName = configuration.getStringValue(FIELD_NAME, index);
    // A configured newName is preferred over name in the messages.
    if (newFieldName != null && !newFieldName.equals("")){
      fieldName = newFieldName;
    }
    String returnValue = value;
    if (regEx != null && !regEx.equals("")){

      // Try to validate the input
      try {
        Pattern pattern; // NOPMD - must be instantiated in try-catch
        pattern = Pattern.compile(regEx);
        Matcher matcher; // NOPMD - must be instantiated in try-catch
        matcher = pattern.matcher(value);
        boolean found;
        // find() accepts a match anywhere in the value. For example, regex "[0-9]" passes "AB1".
        // Anchors are needed to check the whole value.
        found = matcher.find();
        if (!found){
          returnValue = "+++++++ValueDidNotPassRegEx (" + pattern.toString() + ") for " + "\"" + fieldName + "\":" + value;
          System.out.println("");
          System.out.println("                Processed file:" + content.getStringValue("_FILENAME", 0));
          System.out.println("        ITDT Blob Element name:" + fieldName);
          System.out.println("           Value found in file:" + value);
          System.out.println("  ITDT uses this RegEx pattern:" + pattern.toString());
        }
      } catch (Exception e){
        // Pattern.compile throws on bad syntax. Catching it here marks the value instead of
        // stopping the report.
        returnValue = "+++++++RegularExpressionThrowsAnException (" + regEx + "):" + value;
        System.out.println("");
        System.out.println("RegEx in file throws exception:" + configuration.getStringValue("ABS_PATH", 0) + System.getProperty("file.separator") + configuration.getStringValue("DATABEAN_ID", 0) + " has an exception:" + e);
        System.out.println("        ITDT Blob Element name:" + fieldName);
        System.out.println("           Value found in file:" + value);
        System.out.println("  ITDT uses this RegEx pattern:" + regEx);
      }
    }

    return returnValue;
  }

  /**
   * Validate the given input value against the match lists given in the
   * config file using the field <validationMatchList>. If the matchList does 
   * not exists for the field given in the config file or is null than the given 
   * input string is returned. If it exists all values in the matchList are tested 
   * against the value. The validation is positive if at least one value in the matchList 
   * matches the given value.
   * 
   * @param value
   * @param index
   * @param content
   * @param configuration
   * @return the value, or the values marked with the validation result
   */
  private String validateMatchListValue(String value, int index, DataBean content, DataBean configuration){
    // initialize RetValues
    String matchListName = configuration.getStringValue(FIELD_VALIDATION_MATCHLIST, index);
    String blobElementName = configuration.getStringValue(FIELD_NAME, index);
    String valueResult = "";
    // do nothing if no matchlist name is given in the configution file
    if (matchListName != null && !matchListName.equals("")){
      
      // in this case the first check if the value contains one or more matchlist values
      String[] valueArray = value.split("\\|");
      
      // if one value has one matchlist value than this is a positive validation
      String[] matchListNameArray = matchListName.split(";");
      
      // Lets go thru the valueArray and test each entry
      for (int i = 0; i < valueArray.length; i++){
        // Both flags are reset for each '|'-separated part, and each part is judged on its own.
        boolean validationResult = false;
        boolean defaultEntryFound = false;
        String currentValue = valueArray[i].trim();
        // Try to validate the input
        for (int j = 0; j < matchListNameArray.length;j++){
          // Each call parses the descriptor file again, once per list name and per value part.
          LinkedList matchListValues = getMatchListValues(matchListNameArray[j]);
          if (matchListValues == null){
            continue;
          }
          //test currentEntry against each entry in the current matchlist
          //if it matches than the conditions for both loops is set and we continue with the next currentEntry
          ListIterator listIterator = matchListValues.listIterator();
          while (listIterator.hasNext()) {
            MatchListValues matchListValue = (MatchListValues) listIterator.next();
            String matchListValueDescription = matchListValue.getValueDescription();
            // Exact match of the trimmed description against the trimmed part.
            if (matchListValueDescription.trim().equals(currentValue)){
              validationResult= true;
              break;
            }
          }
          if (validationResult){
            break;
          }
          // The default entry of a list is tried before the next list. A prefix match on an
          // earlier list's default therefore wins over an exact match in a later list.
          if (!validationResult && MatchList.getDefaultEntry(matchListValues) != null){
            MatchListValues matchListDefaultValue = MatchList.getDefaultEntry(matchListValues);
            String matchListDefaultValueDescription = matchListDefaultValue.getValueDescription();
            if (currentValue.startsWith(matchListDefaultValueDescription.trim())){
              validationResult= true;
              defaultEntryFound = true;
              break;
            }
          }
        }
        // Results of the parts are joined with '|' in their original order. If no named list
        // exists, every part is marked as not in the match list.
        if (!valueResult.isEmpty()){
          valueResult += "|";
        }
        if (!validationResult){
          valueResult += "#######ValueNotInMatchList:" + currentValue;
          System.out.println("");
          System.out.println("                Processed file:" + content.getStringValue("_FILENAME", 0));
          System.out.println("        ITDT Blob Element name:" + blobElementName);
          System.out.println("                         Value:" + currentValue);
        } else if (defaultEntryFound){
          valueResult += "#######ValueIsMatchListDefaultDisplay:" + currentValue;
          System.out.println("");
          System.out.println("                Processed file:" + content.getStringValue("_FILENAME", 0));
          System.out.println("        ITDT Blob Element name:" + blobElementName);
          System.out.println("  ITDT uses this default value:" + currentValue);
        } else {
          valueResult += currentValue;
        }
      }
    } else {
      // Without a list name the value is returned untouched, with no trimming.
      valueResult = value; 
    }
    return valueResult;
  }

  /**
   * Retrieve the matchListProperties for a given matchListName search string.
   * 
   * @param matchListName
   *          name of the match list to search for
   * @return LinkedList the list of matchListEntries for the given matchListName
   */
  public static LinkedList getMatchListValues(String matchListName){
    // Parsed on every call. Callers that loop pay for a full descriptor read each time.
    Descriptor desc = new Descriptor(new File(BLZ_FILE));
    HashMap matchListMap = desc.getMatchList();
    LinkedList listOfEntries = null;
    Iterator it = matchListMap.entrySet().iterator();
    while (it.hasNext()){
      Map.Entry mapEntry = (Map.Entry)it.next();
      MatchListEntry matchListEntry = (MatchListEntry) mapEntry.getValue();
      String currentMatchListName = matchListEntry.getMatchListHeader().getMatchListName();
      // Both names are trimmed before comparison. The first match in HashMap iteration order is
      // used.
      if (currentMatchListName.trim().equals(matchListName.trim())){
        listOfEntries = matchListEntry.getValuesList();
        break;
      }
    }
    // Null when no list has this name. validateMatchListValue skips such names.
    return listOfEntries;
  }

  /**
   * Export the report in xml format. In case the summary
   * file is already existing than the new information is 
   * append to the existing xml.
   * 
   * Hint: this implementation is not efficient as we have to 
   * open and close the file and new text is only appended if 
   * the file already exists. 
   * 
   * @param filename
   *          String The name of the dump file
   * @param content
   *          DataBean containing the extracted information form the dump file
   */
  void exportReportInXmlFormat(String filename, DataBean content) {
    RandomAccessFile raf = null;
    String line = "";

    File f = new File(OUTPUTFILE);
    try {
      // check if the file exists.
      // If no than create the first line
      if (f.exists()) {
        // Open the file and position it on the closing root tag
        raf = new RandomAccessFile(OUTPUTFILE, "rw");
        if (raf == null) {
          return;
        }
        // Only the last 200 bytes are scanned. This relies on the closing root tag being written
        // last with no newline after it. A shorter file is scanned from the start.
        if (raf.length() > 200){
          raf.seek(raf.length() - 200);
        }
        do {
          // After the seek the first readLine may return a partial line, which is harmless because
          // only indexOf is checked.
          long pos = raf.getFilePointer();
          line = raf.readLine();
          if (line == null || line.indexOf(xmlRootEnd) != -1) {
            // Going back to the start of the tag line means the new record and a fresh closing tag
            // overwrite the old closing tag.
            raf.seek(pos);
            break;
          }          
        } while (line.length() > 0);
      } else {
        raf = new RandomAccessFile(OUTPUTFILE, "rw");
        // Prolog and root start tag are written only when the file is new.
        raf.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        raf.writeBytes(xmlRootStart + "\n");
      }

      final StringBuffer buf = new StringBuffer();

      // set the record element
      buf.append("\t<RECORD FILENAME=\"" + filename.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;") + "\">\n");

      final Vector values = content.getAllValues("VALUE");
      if (values != null) {
        for (int index = 0; index < values.size(); index++) {

          // and the data
          String fieldName = content.getStringValue("FIELD", index);
          String value = content.getStringValue("VALUE", index);
          // '&' is escaped first, so the '&' of the entities added on the next lines is not
          // escaped again.
          value = value.replaceAll("&", "&amp;");
          value = value.replaceAll("<", "&lt;");
          value = value.replaceAll(">", "&gt;");
          value = value.replaceAll("\"", "&quot;");
          value = value.replace('§', '|');
          // Runs after escaping and removes only CR-LF pairs. A lone LF stays in the value.
          value = value.replaceAll("\r\n", "");
          buf.append("\t\t<FIELD NAME=\"" + fieldName + "\">" + value + "</FIELD>\n");
        }
      }
      buf.append("\t</RECORD>\n");

      // write the buffer to the file
      raf.writeBytes(buf.toString());

      // add the end tag
      raf.writeBytes(xmlRootEnd);

      // close the stream
      raf.close();

    } catch (IOException io) {
      io.printStackTrace();
    }
  }

  /**
   * Generates a summary report for the BLOB file as specified.
   * 
   * @param fileName
   *          file or directory to process
   * @return DataBean containing the information that could be retrieved
   *         from the last processed input file, null if the XML report
   *         could not be written
   */
  public DataBean generateReport(String fileName) {

    String[] toDoList = null;
    String directory = null;
    File f = new File(fileName);
    DataBean retValues = null;
    // Analyze if the input file is a file or a directory
    // if it is a directory than it will loop thru all files, otherwise use the
    // fileName for processing
    if (f.isDirectory()) {
      // consider the file extension filter (if specified)

      FilenameFilter filter = null;

      if (EXT_FILTER.length() > 0) {
        filter = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.endsWith(EXT_FILTER);
          }
        };
      }
      // The extension filter also applies to subdirectory names, so a subdirectory not ending with
      // the filter is not descended into. list returns null on an I/O error, which leads to the
      // null return below.
      toDoList = f.list(filter);
      directory = fileName;
    } else {
      toDoList = new String[1];
      directory = f.getParent();
      if (directory == null) {
        directory = ".";
      }
      // With both separator kinds present, File.getName decides. Otherwise the text after the last
      // separator is used. A name with no separator gives lastIndexOf -1, so substring(0) keeps
      // the whole name.
      if (fileName.lastIndexOf("/") != -1 && fileName.lastIndexOf("\\") != -1) {
        toDoList[0] = f.getName();
      } else if (fileName.lastIndexOf("/") != -1) {
        toDoList[0] = fileName.substring(fileName.lastIndexOf("/") + 1);
      } else {
        toDoList[0] = fileName.substring(fileName.lastIndexOf("\\") + 1);
      }
    }

    if (toDoList == null || toDoList.length == 0) {
      System.out.println("toDoList=null for filename:" + fileName);
      return null;
    }

    // if we generate xml output
    if (outputInXml && event2XML != null) {
      // If the event2XML.xmlFileName is not set, use OUTPUTFILE
      if (event2XML.xmlFileName.equalsIgnoreCase("")) {
        // Only set while still empty, so the first output name used stays in effect for later
        // calls.
        event2XML.xmlFileName = OUTPUTFILE;
      }

      for (int i = 0; i < toDoList.length; i++) {
        String temp = directory + System.getProperty("file.separator") + toDoList[i];
        f = new File(temp);
        if (f.isDirectory()) {
          // The nested result is discarded. retValues only reflects files at this level. In XML
          // mode each nested call also writes the accumulated event2XML content.
          generateReport(temp);
        } else {
          // Create Generic Data Beans
          final DataBean conf = new DataBean();
          final DataBean cont = new DataBean();

          System.out.println(temp);
          // Set the action and the files to process
          conf.setValue("_ACTION", 0, "READ_LIST_ACTION");
          // validateRegExValue and validateMatchListValue print this _FILENAME entry in their
          // messages.
          cont.setValue(_FILENAME, 0, temp);
          cont.setValue("_CONFIGURATION_FILE", 0, CONFIGURATION_FILE);
          if (debug) {
        	  cont.setValue("DEBUG", 0, true);
          }
          if (descFile != null) {
            conf.setValue("_DESCRIPTOR", 0, descFile);
          }
          if (license != null) {
            conf.setValue("_LICENSE", 0, license);
          }

          final BlobCommand bc = BlobCommand.getInstance();
          final Element xmlElement = event2XML.addRecord(temp);
          bc.blob2ReportXML(conf, cont, event2XML, xmlElement);

          // analyze the EC value
          if (cont.containsKey("_CMD_KEY_EC")) {
            xmlElement.setAttribute("RESULT", cont.getValue("_CMD_KEY_EC", 0).toString());
          } else {
            xmlElement.setAttribute("RESULT", "NO_RESULT");
          }
          if (cont.containsKey("_EXCEPTIONS")) {
            xmlElement.setAttribute("EXCEPTION", cont.getValue("_EXCEPTIONS", 0).toString());
          } else {
            xmlElement.setAttribute("EXCEPTION", "NO_EXCEPTION");
          }
          // Each file overwrites retValues, so main derives the exit code from the last file
          // processed.
          retValues = cont;
        }

      }
      // A failed write turns the result into null, and main then exits with RET_GENERAL_ERROR.
      if (!event2XML.writeContent2File()) {
        retValues = null;
      }
    } else {
      // For each file generate the report
      for (int i = 0; i < toDoList.length; i++) {
        String temp = directory + System.getProperty("file.separator") + toDoList[i];
        f = new File(temp);
        if (f.isDirectory()) {
          generateReport(temp);
        } else {
          System.out.println(temp);
          // Define the Configuration and Content DataBeans
          DataBean config = new DataBean();
          DataBean content = new DataBean();

          config.setValue("ACTION", 0, "CHECK");

          FileCommand fc = new FileCommand();

          content.setValue("FILENAME", 0, temp);

          fc.execute(config, content);

          // For a CHECK action the EC field carries the detected file type.
          String actualFileType = content.getStringValue("_CMD_KEY_EC", 0);
          if (actualFileType != null) {
            if (actualFileType.compareTo("FILE_ASCII") == 0) {

              CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
              CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_ASCII");
              System.out.println("Incorrect Filetype: " + temp);
            }
          }

          // Fresh beans for the report
          config = new DataBean();
          content = new DataBean();

          // Set the ACTION
          // Set the Content Filename in the Content Bean
          // Creates an short report
          config.setValue("_ACTION", 0, "blob2report");
          content.setValue(_FILENAME, 0, temp);
          content.setValue("_CONFIGURATION_FILE", 0, CONFIGURATION_FILE);
          if (descFile != null) {
            content.setValue("_DESCRIPTOR", 0, descFile);
          }
          if (license != null) {
            content.setValue("_LICENSE", 0, license);
          }

          // Initialize the Blob Command
          final BlobCommand blobCommand = BlobCommand.getInstance();

          // Send a request to the Blob Command
          blobCommand.execute(config, content);

          // Only the last file's bean reaches the caller. The report line uses the name relative
          // to the directory, not the full path, and runs without validation because the
          // configuration is null.
          retValues = content;

          if (content.getStringValue("_EXCEPTIONS", 0) != null) {
            System.out.println(content.getStringValue("_EXCEPTIONS", 0));
          }
          // Exports the report for each file in a semicolon separated format
          exportReportInSemicolonSeparatedFormat(toDoList[i], content, null, false);

        }
      }
    }
    return retValues;
  }

  /**
   * Set the parameter OutputFile for later use.
   * 
   * @param config
   *          DataBean containing the information for the OutputFile,
   *          ReportFile, DescriptorFile, License and OutputType
   * 
   */
  public void setValues(DataBean config) {
    // Get the output file
    OUTPUTFILE = config.getStringValue(_OUTPUT_FILE, 0);
    // Get the configuration file
    CONFIGURATION_FILE = config.getStringValue(_REPORT_FILE, 0);
    // Get the descriptor file
    descFile = config.getStringValue(_DESC_FILE, 0);
    // get the license file
    license = config.getStringValue(_LICENSE, 0);
    // get the output type
    String typeOfReport = config.getStringValue(_OUTPUT_TYPE, 0);
    // Any value other than "XML", ignoring case, including a missing one, selects semicolon
    // output. These statics are shared by all instances.
    if (typeOfReport != null && typeOfReport.equalsIgnoreCase("XML")) {
      outputInXml = true;
    } else {
      outputInXml = false;
    }
  }

  /**
   * The main method of the Blob2Report utility
   */
  public static void main(String[] args) {
    // getImplementationVersion comes from the jar manifest and prints "null" when run outside such
    // a jar.
    System.out.println("Blob2Report Version " + Blob2Report.class.getPackage().getImplementationVersion());
    final Blob2Report b2r = new Blob2Report();
    int retValue = b2r.parseCommandLine(args);

    if (retValue == 0) {
      System.out.println("------------------------------------------------------");
      System.out.println("INPUT:" + INPUTFILE);
      System.out.println("OUTPUT:" + OUTPUTFILE);
      System.out.println("CONFIG:" + CONFIGURATION_FILE);

      // delete the old summary file if requested
      if (clearOldSummaryFile) {
        // Deleted before any report is written, so the semicolon header or the XML prolog and root
        // tag are created again.
        final File f = new File(OUTPUTFILE);
        if (f.exists()) {
          f.delete();
        }
      }

      final DataBean resultBean = b2r.generateReport(INPUTFILE);
      // A missing bean, RC or EC gives exit code 1.
      if (resultBean == null || !resultBean.containsKey("_CMD_KEY_RC") || !resultBean.containsKey("_CMD_KEY_EC")) {
        retValue = RET_GENERAL_ERROR;
      } else {
        final String rcValue = resultBean.getStringValue("_CMD_KEY_RC", 0);
        final String ecValue = resultBean.getStringValue("_CMD_KEY_EC", 0);
        String exValue = resultBean.getStringValue("_EXCEPTIONS", 0);
        if (!resultBean.containsKey("_EXCEPTIONS")) {
          exValue = "";
        }

        if (rcValue.equalsIgnoreCase("NO_ERROR") && ecValue.equalsIgnoreCase("NO_ERROR")) {
          retValue = RET_PASSED;
        } else {
          // some specific parsings for conditions found
          if (ecValue.equalsIgnoreCase("FILE_NOT_FOUND")) {
            retValue = RET_INVALID_FILE;
            // The checks run in order and a later match overrides an earlier one. An exception
            // text containing both phrases yields RET_INVALID_FILE_DESCRIPTOR.
            if (exValue.toLowerCase().contains("configuration file ")) {
              retValue = RET_INVALID_FILE_CONFIGURATION;
            }
            if (exValue.toLowerCase().contains("descriptor file ")) {
              retValue = RET_INVALID_FILE_DESCRIPTOR;
            }
          }
          if (ecValue.equalsIgnoreCase("FILE_READ_ERROR")) {
            retValue = RET_FILE_READ_ERROR;
            if (exValue.toLowerCase().contains("not a valid descriptor")) {
              retValue = RET_FILE_READ_ERROR_DESCRIPTOR;
            }
            // "was given" wins over "not a valid descriptor" when both appear.
            if (exValue.toLowerCase().contains("was given")) {
              retValue = RET_FILE_READ_ERROR_INPUT;
            }
          }
          if (ecValue.equalsIgnoreCase("FILE_INVALID_NAME")) {
            retValue = RET_INVALID_FILE_NAME;
            if (exValue.toLowerCase().contains("incorrect filetype")) {
              retValue = RET_INVALID_FILE_TYPE;
            }
          }
          if (ecValue.equalsIgnoreCase("BLB_INVALID_BLOB")) {
            retValue = RET_INVALID_BLOB_FILE;
          }
        }
      }
      System.out.println("Blob2Report done: " + INPUTFILE);
    } else {
      System.out.println("Usage: java -jar blob2report.jar INPUT=file|directory [OUTPUT=file]");
      System.out.println("            [CONGIG=config file] [CLEAR] [XML] [FILTER=fileextension] [DEBUG]");
      System.out.println("Blob2Report analyses LTO/3592 Dump files and ITDT Logfiles and creates either");
      System.out.println("a semicolon separated or an XML summary file based on the configuration file.");
      System.out.println("\nDefaults:");
      System.out.println("OUTPUT=" + OUTPUTFILE);
      System.out.println("CONFIG=" + DEFAULT_CONFIGURATION_FILE);
    }

    System.exit(retValue);
  }
}
