/*
 * Scans a root directory for every subdirectory named tmp and runs a blob report over the dump
 * files in each one, skipping files that are too old or already listed in a history file. main
 * parses the arguments, converts the age limits to seconds, prepares the history file and collects
 * the tmp paths with walkDirectoryTree. For each path it rewrites the INPUT argument, re-parses
 * the arguments and calls generateReport. generateReport filters each entry by age and by its
 * history key, runs FileCommand and BlobCommand on each file, exports the result as XML or as
 * semicolon-separated text, and appends a history row. Counters, option values and the history
 * file name are static, so every instance and every recursive call shares them, and the run ends
 * by pruning old history rows and printing totals.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.common.CitiCommandCodes;
import com.ibm.ts.citi.file.FileCommand;
import com.ibm.ts.citi.model.DataBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

public class Blob2ValidationMicrocode extends Blob2Report {

    // Return codes
    public static final int RET_PARAMETER_MISSING_INPUT_FOLDER = 11;


    // Default input directory / file name.
    protected static String DUMPFILES = "";

    /**
     * Name suffix applied to generateReport's directory listing; when empty, every entry is
     * listed.
     */
    static String EXT_FILTER = ""; // "Extension Filter"

    /**
     * A relative name is made absolute under CWD in main before the file is first used.
     */
    static String HISTORY_FILE = "History.txt";
    /**
     * Kept as the text typed on the command line; main converts it with Long.valueOf, so a
     * non-numeric value raises NumberFormatException there.
     */
    static String HISTORY_FILE_CLEANING_IN_DAYS = "30";
    static String FILE_AGE_IN_DAYS = "5";

    /**
     * Summed by printNumberOfFilesProcessedSoFar and printed by printCounters; being static, they
     * collect totals across recursive calls and separate instances alike.
     */
    static int filesAlreadyProcessed = 0;
    static int filesNew = 0;

    static long filesTooOld = 0;
    static long filesRemovedFromHistory = 0;
    /**
     * Seconds: 5 days × 86400 = 432000, matching FILE_AGE_IN_DAYS; main recomputes it from the
     * argument before any file is checked.
     */
    static long fileAge = 432000L; 
    /**
     * 30 days × 86400 = 2592000 seconds; a value of 0 makes main delete the history file and skip
     * the final cleaning.
     */
    static long fileAgeInHistory = 2592000L; 

    /**
     * Continuation flags: while one is set, a following argument that matches no keyword is
     * appended with a space to DUMPFILES or OUTPUTFILE, which rejoins paths the shell split apart.
     */
    static boolean dumpFilesNameWithSpaces = false;
    static boolean outputFileNameWithSpaces = false;
    /**
     * Directories visited by walkDirectoryTree over the whole run; it drives that method's
     * progress output.
     */
    static long dirCount = 0;

   
    /**
     * Assigned in main's loop before each generateReport call, while generateReport loads its own
     * local copy.
     */
    private static DataBean configuration=null;
    //========================================================
    // Members
    //========================================================
    private Event2XML event2XML = null;

    
    //========================================================
    /**
     * Constructor.
     */
    public Blob2ValidationMicrocode() {
        super();

        try {
        	// On ParserConfigurationException only a message is printed, and event2XML stays null.
        	event2XML = new Event2XML("");
        }
        catch(ParserConfigurationException e) {
        	System.err.println("XMl Parser Configuration Exception");
        }
        
    }

   
    //========================================================
    /**
     * Analyse command line parameters and build up class members from them
     *
     * @param args
     *            the command line arguments
     */
    @Override
    int parseCommandLine(String args[]) {

        /* Set the name of the configuration file */
        CONFIGURATION_FILE = "BLOB2REPORT.xml";
        
        /* Scan through the command line arguments */
        for (int i = 0; i < args.length; i++) {
            // Example: the arguments "INPUT=/data/my" and "dumps" give DUMPFILES "/data/my dumps",
            // because the second argument falls through every keyword test and is appended. The
            // INPUT value is taken only while DUMPFILES still holds the empty string, which main
            // restores before each re-parse.
            if (args[i].toUpperCase().startsWith("INPUT=") && DUMPFILES == "") {
                DUMPFILES = args[i].substring(args[i].indexOf("=") + 1);
                dumpFilesNameWithSpaces = true;
                outputFileNameWithSpaces = false;
            } else {

                // This test sits outside the OUTPUT if/else, so a FILTER argument also enters the
                // else branch below; its flags are already false there, so nothing is appended.
                if (args[i].toUpperCase().startsWith("FILTER=")) {
                    EXT_FILTER = args[i].substring(args[i].indexOf("=") + 1);
                    dumpFilesNameWithSpaces = false;
                    outputFileNameWithSpaces = false;
                }

                // The remaining keywords and the append steps sit in this test's else branch, so
                // the OUTPUT argument itself is never appended to OUTPUTFILE, though the arguments
                // after it can be.
                if (args[i].toUpperCase().startsWith("OUTPUT=")) {
                    OUTPUTFILE = args[i].substring(args[i].indexOf("=") + 1);
                    dumpFilesNameWithSpaces = false;
                    outputFileNameWithSpaces = true;
                } else {

                    if (args[i].toUpperCase().startsWith("CONFIG=")) {
                        CONFIGURATION_FILE = args[i].substring(args[i].indexOf("=") + 1);
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }

                    // Matching is by prefix on the upper-cased argument, so any argument that
                    // begins with CLEAR, XML or DEBUG sets its switch.
                    if (args[i].toUpperCase().startsWith("CLEAR")) {
                        clearOldSummaryFile = true;
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }

                    if (args[i].toUpperCase().startsWith("XML")) {
                        outputInXml = true;
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }
                    
                    if (args[i].toUpperCase().startsWith("DEBUG")) {
                        debug = true;
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }
                    
                    // "HISTORYFILECLEANING=..." does not start with "HISTORYFILE=" because the
                    // twelfth character differs, so the two keywords never both match.
                    if (args[i].toUpperCase().startsWith("HISTORYFILE=")) {
                        HISTORY_FILE = args[i].substring(args[i].indexOf("=") + 1);
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }
                    
                    if (args[i].toUpperCase().startsWith("HISTORYFILECLEANING=")) {
                        HISTORY_FILE_CLEANING_IN_DAYS = args[i].substring(args[i].indexOf("=") + 1);
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }
                    
                    if (args[i].toUpperCase().startsWith("FILEAGEINDAYS=")) {
                    	FILE_AGE_IN_DAYS = args[i].substring(args[i].indexOf("=") + 1);
                        dumpFilesNameWithSpaces = false;
                        outputFileNameWithSpaces = false;
                    }
                    
                    // Reached only by arguments that neither INPUT nor OUTPUT handled; every
                    // keyword above clears both flags, so a keyword argument is never appended.
                    if (dumpFilesNameWithSpaces)

                    {
                        DUMPFILES = DUMPFILES + " " + args[i];

                    }

                    if (outputFileNameWithSpaces)

                    {
                        OUTPUTFILE = OUTPUTFILE + " " + args[i];

                    }
                }
            }
        }

        // Worked cases for text output with an INPUT ending in .txt and a non-default OUTPUT:
        // "report" becomes "report.txt.txt", "report.txt" also becomes "report.txt.txt", and
        // "report.txt.txt" is left as it is.
        if (!outputInXml) {
            if (DUMPFILES.endsWith(".txt") && OUTPUTFILE != OUTPUTFILEDEFAULT && !OUTPUTFILE.endsWith(".txt.txt")) {
                if (!OUTPUTFILE.endsWith(".txt")) {
                    OUTPUTFILE += ".txt.txt";
                } else {
                    OUTPUTFILE += ".txt";
                }
            }

        } else {// XML file

            // In XML mode a trailing .txt suffix is first swapped for .xml, then the same doubling
            // as for text is applied with .xml when INPUT ends in .xml.
            if (OUTPUTFILE.endsWith(".txt")) {
                OUTPUTFILE = OUTPUTFILE.replaceFirst(".txt$", ".xml");
            }

            if (DUMPFILES.endsWith(".xml") && OUTPUTFILE != OUTPUTFILEDEFAULT && !OUTPUTFILE.endsWith(".xml.xml")) {
                if (!OUTPUTFILE.endsWith(".xml")) {
                    OUTPUTFILE += ".xml.xml";
                } else {
                    OUTPUTFILE += ".xml";
                }
            }
        }
        //on teste si l'utilisateur a oublier le fichier d'entré
        if (DUMPFILES.length() == 0) {
            // Checked after the suffix handling, so OUTPUTFILE may already have been changed when
            // the missing-input code is returned.
            return RET_PARAMETER_MISSING_INPUT_FOLDER;
        }
        return RET_PASSED;
    }

    
    //========================================================
    /**
     * Display infos about the parameters supplied
     *
     * @param retValue
     *            Result of the analysis of the parameters
     */
    
    static void printParameterInfo(int retValue) {

        // retValue is not read here; main calls this only after a parse that returned RET_PASSED.
        System.out.println(" Root directory for DUMP FILES:" + DUMPFILES + " (only subdirectories with name 'tmp')");
        System.out.println("         File Extension FILTER:" + EXT_FILTER);
        System.out.println("            CONFIGURATION FILE:" + CONFIGURATION_FILE);
        System.out.println("                   OUTPUT FILE:" + OUTPUTFILE);
        System.out.println("                 DUMP FILE AGE:No file older than " + FILE_AGE_IN_DAYS + " days");
        System.out.println("          Name of HISTORY FILE:" + HISTORY_FILE); 
        System.out.println("      FILE AGE in HISTORY FILE:No file older than " + HISTORY_FILE_CLEANING_IN_DAYS + " days");
    }

    //========================================================
    /**
     * Display infos about what to add to the parameters
     *
     * @param retValue
     *            Result of the analysis of the parameters
     */
    static void printParameterUsage(int retValue) {

        // Any other return code prints only the general usage text.
        if (retValue == RET_PARAMETER_MISSING_INPUT_FOLDER) {
            System.out.println("Missing INPUT folder.\n");
        }
        System.out.println("     Usage: java -jar blob2report.jar INPUT=file|directory [OUTPUT=file]");
        System.out
                .println("Parameters: CONFIG=configuration file HISTORYFILE=file [FILTER=fileextension] [FILEAGEINDAYS=number] [HISTORYFILECLEANING=number] [CLEAR] [XML] [FILTER=fileextension] [DEBUG]");
        System.out.println("  Defaults:"); 
        // Shows the current OUTPUTFILE, which may already hold values from arguments parsed before
        // the failure rather than the built-in default.
        System.out.println("                 OUTPUT=" +  OUTPUTFILE);
        System.out.println("                 CONFIG=BLOB2REPORT.xml");
        System.out.println("            HISTORYFILE=" + HISTORY_FILE);
        System.out.println("    HISTORYFILECLEANING=" + HISTORY_FILE_CLEANING_IN_DAYS);
        System.out.println("          FILEAGEINDAYS=" + FILE_AGE_IN_DAYS);
        System.out
                .println("\nNOTE: blob2report.jar requires additional files in the subdirectory 'lib' to work");
        System.out
                .println("\nAnalyses all dump files for unknown value formats in a given directory INPUT and its subdirectories and");
        System.out
                .println("\ncreates either a semicolon separated or an XML summary file based on the CONFIGURATION FILE.");
        System.out
                .println("NOTE: Only files in subdirectories with the name \'tmp\' will be processed");
        System.out
            	.println("      and only those files which are not older than FILEAGEINDAYS.");
        System.out
        		.println("HISTORYFILE contains file names of files already processed to not process them again.");
        System.out
        		.println("HISTORYFILECLEANING specifies the number of days a file entry is kept in the history. A value of 0 deletes all contents.");

    }

    //========================================================
    /**
     * Displays the number of files processed so far
     *
     */
    static void printNumberOfFilesProcessedSoFar() {
    	// Output is thinned by range: every 10th file below 100, every 100th below 1000, then
    	// every 1000th. Example: sums of 50, 300 and 4000 each print one line, while 55 and 350
    	// print nothing.
    	long sum = filesAlreadyProcessed + filesNew + filesTooOld;
    	if (sum < 100 && sum % 10 == 0) {
            System.out.printf("               Processed files:%5d\n", 
            		filesAlreadyProcessed + filesNew + filesTooOld);
        	}
        if (sum < 1000 && sum % 100 == 0) {
            System.out.printf("               Processed files:%5d\n", 
            		filesAlreadyProcessed + filesNew + filesTooOld);
        	}
        if(sum % 1000 == 0) {
            System.out.printf("               Processed files:%5d\n", 
            		filesAlreadyProcessed + filesNew + filesTooOld);
        	}
    }
    
    //========================================================
    /**
     * Displays information about start, finish time 
     *
     */
    static void printInfoTime(Timestamp timeStart) {
    	// get current date time with Date()
        Date dateEnd = new Date();
        // timeStart is captured in main before argument parsing, so the printed interval spans the
        // whole run.
        Timestamp timeEnd = new Timestamp(dateEnd.getTime());
    	
    	// display the time start/end of the search
    	System.out.println(String.format("\n                         Start:%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",timeStart));    	
    	System.out.println(String.format("                           End:%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",timeEnd));
    }
    
    //========================================================
    /**
     * Displays duration of search and/or processing 
     *
     */
    static void printInfoDuration(long startOverallTime, String label) {
    	// Whole seconds since startOverallTime, a System.nanoTime value, with the remainder
    	// truncated. Example: 3725 s gives 01:02:05, and hours are not wrapped at 24.
    	long diff = (System.nanoTime() - startOverallTime) / 1000000000L;
    	try {  
    		long diffSeconds = diff % 60;
    		long diffMinutes = diff / 60 % 60;
    		long diffHours = diff / 3600;
    		System.out.println(String.format("%30s:%02d:%02d:%02d (hh:mm:ss)",label, diffHours, diffMinutes, diffSeconds));
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    	
    }

    //========================================================
    /**
     * Displays the different counters before ending processing
     *
     */
    static void printCounters() {
            System.out.printf("\n      New dump files processed:%5d\n",  filesNew);
            System.out.printf("      Known dump files skipped:%5d\n", filesAlreadyProcessed);
            // filesTooOld also counts directory entries rejected by the age check, because
            // generateReport applies that check before telling files and directories apart.
            System.out.printf("    Old age dump files skipped:%5d\n", filesTooOld);
    }
    
    //========================================================
    /**
     * Returns a list of an arraylist of all tmp directory paths under a given root 
     */
    public String[] getAllDirectoryPaths(String inputDirectoryName) throws Exception {
        // The order follows dir.list(), which guarantees no sorting.
        ArrayList<String> directoryNamesArrayList = new ArrayList<String>();
        walkDirectoryTree(new File(inputDirectoryName), directoryNamesArrayList);
        String[] directoryNamesArray = new String[directoryNamesArrayList.size()];
        directoryNamesArray = directoryNamesArrayList.toArray(directoryNamesArray);
        return directoryNamesArray;
    } 

    //========================================================
    /**
     * Recursively collects the absolute paths of all directories named 'tmp'
     */
    public static void walkDirectoryTree(File dir, ArrayList<String> listOfDirectoryNames) {
        // Non-directories, including paths that do not exist, add nothing and end the recursion.
        if (dir.isDirectory()){
        	dirCount++;
        	// Prints a new line with the count at every 100th directory, and after the first 100 a
        	// dot at every other 10th. Example: directory 110 prints a dot, and directory 200
        	// prints a count line.
        	if (dirCount % 100 == 0) {
        		System.out.printf("\n"); 
                System.out.printf("Number of directories searched:%5d ", dirCount);
        	} else if (dirCount > 100 && dirCount % 10 ==0) {
        		System.out.printf(".");
        	}
            
                // The name match ignores case, so TMP and Tmp qualify; the walk still descends
                // into a matched directory, so a tmp nested inside another tmp is listed too.
                if ( dir.getName().compareToIgnoreCase("tmp") == 0 ) {
                    
                    listOfDirectoryNames.add(dir.getAbsolutePath());
                  
                }
            
            String[] subdirs = dir.list();
            // list() returns null for directories that cannot be read
            if (subdirs != null) {
                for (int i=0; i < subdirs.length; i++) {
                    walkDirectoryTree(new File(dir, subdirs[i]), listOfDirectoryNames);
                }
            }
        }
        else {

            return;
        }
    }

    //========================================================
    /**
     * Creates a CSV file 
     */
    
  //Creates History File (CSV based file)
    static void createHistoryFile(String filename) {
        BufferedWriter fos = null;
        try {
            // The filename parameter is not used: the header is written to HISTORY_FILE, which
            // main has already made absolute, and any existing content is overwritten.
            fos = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(HISTORY_FILE)));
        } catch (FileNotFoundException e) {
            System.out.print ("File creation failed:" + HISTORY_FILE);
        }
        if (fos != null) {
            // The header holds six columns. getHistoryFileContents and cleanHistoryFile use its
            // field count as the minimum for every row, and logInHistoryFile writes its fields in
            // the same order.
            StringBuffer buf = new StringBuffer();
            // Add the headers
            buf.append("FILE_NAME;FILE_LAST_MODIFIED;BLOB2REPORT_DATETIME;BLOB2REPORT_DURATION_MILLISEC;RESULT;EXCEPTION");
            // An IOException on write or close is ignored, so the file may be left without a
            // header.
            try {
                fos.write(buf.toString());
                fos.newLine();
                fos.close();
            } catch (IOException e) {
            }
        }
    }
    
    //========================================================
    /**
     * Creates a Set that contains the file names (with last modified value) contained in the history file 
     */
    public Set<String> getHistoryFileContents(String fileName) {
    	
        // Each key is the file path joined to its last-modified milliseconds with no separator,
        // matching the lookup in generateReport, so a modified file gets a new key and is
        // processed again.
        Set<String> processedFiles = new HashSet();
    	
        FileReader fr;
        String stringRead ;
        
        try {
            // A missing file raises FileNotFoundException, an IOException, so the stack trace is
            // printed and an empty set is returned.
            fr = new FileReader(fileName);
            BufferedReader br = new BufferedReader(fr);
            
            int i = 1;
            // Read and scan the first line of text from the buffer
            stringRead = br.readLine();
            // The header fixes the column count that every later row must reach.
            String[] elementsHeader = stringRead.split(";");
            
            // loop until end of file is reached
            while (stringRead != null) {
                  // The loop starts on the header itself, so its first two column names also enter
                  // the set as one key.
                  String[] elements = stringRead.split(";");
            	try {
                    // Rows with fewer fields than the header are reported with their line number
                    // and left out of the set; String.split drops trailing empty strings, so a row
                    // ending in empty fields counts as short.
                    if (elements.length < elementsHeader.length)
                        throw new RuntimeException();
                        // add file name of processed file to set
                        processedFiles.add(elements[0] + elements[1]);
                    i++;
                } catch (RuntimeException e) {
                    // i counts the lines of the file, with the header as 1.
                    System.out.printf("%30s:Missing values in line %d\n", "History Check",i);
                    i++;
                }
            	stringRead = br.readLine();
            }
            br.close();
            return processedFiles;
        } catch (IOException e) { // this catch block catches IOException errors
            e.printStackTrace();
        } 
        
        return processedFiles;
    }
    
    //========================================================
    /**
     * Adds a row to the history file 
     */
    
    void logInHistoryFile(String filename, DataBean content, String fileLastMod, Long duration) {
        // Rows are appended only to a history file that already exists; otherwise nothing is
        // written.
        BufferedWriter fos = null;
        
        File f = new File(HISTORY_FILE);
        if(f.exists()) {
            try {
                fos = new BufferedWriter(new OutputStreamWriter(
                      new FileOutputStream(HISTORY_FILE,true)));
            } catch (FileNotFoundException e) {
                        System.err.print ("File not found: " + HISTORY_FILE);
            }
        }
            if (fos != null) {
                  StringBuffer buf = new StringBuffer();
                  // A null content bean writes no row at all.
                  if(content != null) {
                        buf.append(filename);
                        buf.append(";");
                        buf.append(fileLastMod);
                        buf.append(";");
                        // get current date time with Date()
                        Date date = new Date();
                        Timestamp timestamp = new Timestamp(date.getTime());
                        buf.append(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",timestamp));
                        buf.append(";");
                        // duration comes from generateReport in nanoseconds; dividing by 1,000,000
                        // gives milliseconds, so 2,500,000,000 ns is logged as 2500.
                        int dur = (int)(duration/1000000);
                        buf.append(dur);
                        buf.append(";");
                        // RESULT holds the extended code, and the fallback texts keep every row at
                        // six fields, as the header requires.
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
                  
                        try {
                              // Errors on write or close are ignored, so a row can be lost without
                              // any message.
                              fos.write(buf.toString());
                              fos.newLine();
                              fos.close();
                        } catch (IOException e) {
                        }
                  }
            }
      }

        
    //========================================================
    /**
     * Cleans file entry in history(CSV) that have a file age older than the parameter in the command line 
     */
        
    public static void cleanHistoryFile(String fileHistory) {
  	
	    FileReader fR;
	    FileWriter fW;
	    String lineRead ;
	    try {
	        // Rebuilds the file in memory and rewrites it whole, keeping the header and each row
	        // whose recorded last-modified time is more recent than fileAgeInHistory allows.
	        fR = new FileReader(fileHistory);
	        BufferedReader bufferHistory = new BufferedReader(fR);
	        StringBuffer newHistoryBuffer = new StringBuffer("");
	        
	        int i = 1;
        
            lineRead = bufferHistory.readLine();
            // The header is copied unchanged and sets the minimum field count for the rows.
            String[] elementsHeader = lineRead.split(";");
            newHistoryBuffer.append(lineRead + "\n");
            i++;
            lineRead = bufferHistory.readLine();
	        // loop until end of file is reached
	        while (lineRead != null) {


                  String[] elements = lineRead.split(";");
	        	 try {
	                 // Short rows, and rows whose second field is not a number
	                 // (NumberFormatException is a RuntimeException), go to the catch; they are
	                 // not appended, so they drop out of the rewritten file without raising
	                 // filesRemovedFromHistory.
	                 if (elements.length < elementsHeader.length)
	                     throw new RuntimeException();
	                     long dateLine = Long.parseLong(elements[1]);
	                     long time = System.currentTimeMillis();
	                     FileTime currentTime = FileTime.fromMillis(time);
		                 // Age is measured from the dump file's last-modified time stored in the
		                 // row, not from when the file was processed. Example: with 30 days
		                 // (2592000 s), a row whose file changed 31 days ago gives a diff of
		                 // 2678400 and is dropped.
		                 long diff = currentTime.toMillis() / 1000L - dateLine / 1000L;
		                 if (diff < fileAgeInHistory) {
		                	 newHistoryBuffer.append(lineRead + "\n");
		                 } else {
		                	 filesRemovedFromHistory++;
		                 }
	                 i++;
	             } catch (RuntimeException e) {
	                 System.out.printf("%30s:Missing values in line %d\n", "History Cleaning",i);
	                 i++;
	             }
	        		lineRead = bufferHistory.readLine();
	        }
	        
	        bufferHistory.close();
	        // FileWriter truncates the file before the kept lines are written; every line ends
	        // with \n whatever the platform.
	        fW = new FileWriter(new File(fileHistory));
	        fW.write(newHistoryBuffer.toString());
	        fW.close();
	        
	    } catch (IOException e) { // this catch block catches IOException errors
	        e.printStackTrace();
	    } 
	
    }
    
    //========================================================
    /**
     * Compares the file age of a given file to the one given in the parameters
     */

    boolean calculateFileAge(File f) throws IOException {
    	// Returns true when the entry was modified less than fileAge seconds ago. Example: with
    	// FILEAGEINDAYS=5, a file changed 6 days ago gives a diff of 518400, which is not below
    	// 432000, so it is counted in filesTooOld and false is returned.
    	Path file = Paths.get(f.getAbsolutePath());
    	BasicFileAttributes attrs =
    	    Files.readAttributes(file, BasicFileAttributes.class);
	                 long time = System.currentTimeMillis();
	                 FileTime currentTime = FileTime.fromMillis(time);
	                 // Both times are cut to whole seconds before they are subtracted.
	                 long diff = currentTime.toMillis() / 1000L - attrs.lastModifiedTime().toMillis() / 1000L;
	                 if (fileAge > diff) {
	                	 return true;
	                 } else {
	                	 filesTooOld++;
	                	 printNumberOfFilesProcessedSoFar();
	                	 return false;
	                 }

    }
    //========================================================
    /**
     * Gets the last modified value of a file given
     */
	public String getLastModifiedValue(File f) {
		// Milliseconds since the epoch as decimal text. File.lastModified yields 0 when the time
		// cannot be read, and that 0 then becomes part of the history key.
		return Long.toString(f.lastModified());
	}

    //========================================================
    /**
     * Generates a report that contains the validation valued per descriptor given in the configuration file
     * 
     * @param fileName
     *            The name of the file/directory to read from
     */
    @Override
    public DataBean generateReport(String fileName) {
        String[] listOfFilesToProcess = null;
        String directory = null;

        // fileName may name a directory, whose entries are listed, or a single file, which is
        // split into its directory and its name.
        File f = new File(fileName);
        
        DataBean retValues = null;
        
        if (f.isDirectory()) {
        	
              // No file name given, assume directory
              FilenameFilter filter = null;

              // Without a filter, f.list(null) returns every entry, subdirectories included.
              if (EXT_FILTER.length() > 0) {
                  filter = new FilenameFilter() {
                      @Override
                      public boolean accept(File dir, String name) {
                          return name.endsWith(EXT_FILTER);
                      }
                  };
              }
            

              listOfFilesToProcess = f.list(filter);
              directory = fileName;
              
          } else { // filename given
        	  
              // fileName = path + file name, need to split at the end
              listOfFilesToProcess = new String[1];
              // A bare name has no parent, so the current directory "." is used instead.
              directory = f.getParent();
              
              if (directory == null) {
                  directory = ".";
              }
              // keep the whole name when both kinds of separators occur,
              // otherwise keep only the part after the last separator
              if ((fileName.lastIndexOf("/") != -1)
                      && (fileName.lastIndexOf("\\") != -1)) {
                  listOfFilesToProcess[0] = fileName;
              }
              else {
                  if (fileName.lastIndexOf("/") != -1) {
                      listOfFilesToProcess[0] = fileName
                              .substring(fileName.lastIndexOf("/") + 1);
                  }
                  else {
                      listOfFilesToProcess[0] = fileName
                              .substring(fileName.lastIndexOf("\\") + 1);
                  }
              }
          }

			  // read the history file contents such that already processed files will not be processed again
			  Blob2ValidationMicrocode b2vm = new Blob2ValidationMicrocode();
			  // The history is read once per call, so files logged during this call are not in the
			  // set; each nested call reads the file again.
			  Set<String> processedList = b2vm.getHistoryFileContents(HISTORY_FILE);
			
			  for (int i=0; i < listOfFilesToProcess.length; i++) {
				  long startTime = System.nanoTime();
				  // The path is rebuilt as directory, separator and name; the same string serves
				  // as the history key and as the name passed to the commands.
				  String fileNameDump = directory + System.getProperty("file.separator") + listOfFilesToProcess[i];
				  f = new File(fileNameDump);
				  try {
						// An IOException while reading the attributes is printed, and the entry is
						// still processed.
						if (!b2vm.calculateFileAge(f)) {
							continue;
						}
				  } catch (IOException e) {
					e.printStackTrace();
				  }
				  String fLastMod = b2vm.getLastModifiedValue(f);
				  // getLastModifiedValue is called again for the lookup, while fLastMod holds the
				  // value written into the history row.
				  if (!processedList.contains(fileNameDump + b2vm.getLastModifiedValue(f))) {  // verify that file was not already processed
		                // A subdirectory that passes the age and history checks is handled by a
		                // recursive call; its returned bean is discarded, and directories never
		                // get a history row.
		                if (f.isDirectory()) {
		                    // Recurse through sub directories
		                	// Calling generateReport recursively
		                	generateReport(fileNameDump);
		                  
		                }
		                else {
		
		                    // Process this file, produce one output line
		                    DataBean config = new DataBean();
		                    DataBean content = new DataBean();
		                    config.setValue("ACTION", 0, "CHECK");
		                    
		                    // check file type
		                    FileCommand fc = new FileCommand();
		                    // check if file content is ASCII
		                    content.setValue("FILENAME", 0, fileNameDump);
		                    fc.execute(config, content);
		                    // The file type is read back from the _CMD_KEY_EC entry of the bean
		                    // passed to FileCommand.
		                    String actualFileType = content.getStringValue("_CMD_KEY_EC", 0);
		
		                    // if ASCII, mark the result as error
		                    if (actualFileType!= null && actualFileType.compareTo("FILE_ASCII") == 0) {
		                    // write RESULT as ERROR
		                    CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
		                    // write error. file is ASCII
		                    CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_ASCII");
		                    
		                    } 
		
		                    // call blob command on the file
		                    config = new DataBean();
		                    // Fresh beans are created for the blob run, so codes set on the
		                    // previous content bean are not carried into the report or into the
		                    // history row.
		                    content = new DataBean();
		                    
		                    config.setValue("_ACTION", 0, "blob2report");
		                    
		                    content.setValue("_FILENAME", 0, fileNameDump);
		                    content.setValue("_CONFIGURATION_FILE", 0, CONFIGURATION_FILE);
		                    if (descFile != null) {
		                        content.setValue("_DESCRIPTOR", 0, descFile);
		                    }
		                    if (license != null) {
		                        content.setValue("_LICENSE", 0, license);
		                    }
		                    // One shared BlobCommand instance serves every file; its results,
		                    // including _CMD_KEY_RC, _CMD_KEY_EC and _EXCEPTIONS, are read back
		                    // from content.
		                    BlobCommand blobCommand = BlobCommand.getInstance();
		                    blobCommand.execute(config, content);
		                    // retValues ends up as the bean of the last file processed at this
		                    // level, and main derives the directory's exit code from that bean
		                    // alone.
		                    retValues = content;
		                 	if (content.getStringValue("_EXCEPTIONS", 0) != null) {
		                 		System.out.println(content.getStringValue("_EXCEPTIONS", 0));
		                 	}
					             
					             
            	// This local shadows the static configuration field and is loaded again for every
            	// file.
            	DataBean configuration = getConfigurationBean(CONFIGURATION_FILE);
		        
		                    if (outputInXml) {
		                        exportReportInXmlFormat(fileNameDump, content);
		                    } else {
		                        exportReportInSemicolonSeparatedFormat(fileNameDump,content,configuration, true);
		                    }
		
		                    filesNew++;
		                    printNumberOfFilesProcessedSoFar();
		                    // startTime was taken before the age check, so the logged duration
		                    // covers the check, the blob run and the export.
		                    long endTime = System.nanoTime();
		                    long duration = endTime - startTime;
		                    logInHistoryFile(fileNameDump,content, fLastMod, duration);
		                } //else f.isDirectory
		             } else { //processedList
		                // A history hit only increments the counter; no row is written.
		                filesAlreadyProcessed++;
		                printNumberOfFilesProcessedSoFar();
		             }
            } //for loop
            
		return retValues;
	}



    
    //========================================================    
		    /**
		     * The startup method
		     *
		     * @param args
		     *            the command line arguments
		     */
		    public static void main(String args[]) {
		    	
		        // nanoTime measures the durations, while the Date below supplies the printed clock
		        // time.
		        long startOverallTime = System.nanoTime();
		        
		    // get current date time with Date()
		        Date dateStart = new Date();
		        Timestamp timeStart = new Timestamp(dateStart.getTime());
		        
		        // Process command line parameters
		        Blob2ValidationMicrocode b2vm = new Blob2ValidationMicrocode();

		        int retValue = b2vm.parseCommandLine(args);

		        if (retValue == RET_PASSED) {
		            // User has everything set correctly
		            printParameterInfo(retValue);
		        } else {
		            // display help and exit
		            printParameterUsage(retValue);
		            // Any parse failure exits with RET_GENERAL_ERROR after the usage help, not
		            // with the specific code.
		            retValue = RET_GENERAL_ERROR;
		            System.exit(retValue);
		        }

		        // CLEAR removes the previous summary file before any report is written.
		        if (clearOldSummaryFile) {
		            File f = new File(OUTPUTFILE);
		            if (f.exists()) {
		                f.delete();
		            }

		        }
      
		        // Setting maximum age of file in create new history file
		        fileAge = Long.valueOf(FILE_AGE_IN_DAYS) * 60 * 60 * 24 ; // convert input file age in days to seconds
		        // Zero days deletes the history file below and turns off the final cleaning.
		        fileAgeInHistory = Long.valueOf(HISTORY_FILE_CLEANING_IN_DAYS) * 60 * 60 * 24 ; // convert input file age in days to seconds
		         
		        
		        // handle history file
	            File fileHistory  = new File(HISTORY_FILE);
	        	// A relative history name is made absolute under CWD once, and every later method
	        	// reads that full path through the static HISTORY_FILE.
	        	if (!fileHistory.isAbsolute()) {
		            HISTORY_FILE = CWD + System.getProperty("file.separator") + HISTORY_FILE;
		            fileHistory  = new File(HISTORY_FILE);
			 	}
		        // With cleaning set to 0, the old history is deleted and a header-only file is
		        // created just after, so every dump is processed again.
		        if(fileHistory.exists() && fileAgeInHistory == 0)
		        	fileHistory.delete();
		        if(!fileHistory.exists()) {
		        	createHistoryFile(fileHistory.toString());
		        }
		   
		         String[] listOfDirectoryNames = null; 
		
		            try {
		            	
			        	// display the time start/end of the search
			        	System.out.print("     Searching tmp directories:Running");
		            	// The search walks DUMPFILES as first parsed, before any rewrite of the
		            	// arguments.
		            	listOfDirectoryNames = b2vm.getAllDirectoryPaths(DUMPFILES);
		            	System.out.println("\n     Searching tmp directories:Completed");
		 	            System.out.printf   ("    Tmp directories to process:%d\n", listOfDirectoryNames.length); 
			            printInfoDuration(startOverallTime,"Search Duration");
			            
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		            
		        int retValueLoop = 0;
			 	
			    if (listOfDirectoryNames.length != 0 ) {
			        for (int j=0; j < listOfDirectoryNames.length; j++) {
			        	
		          	     // Each INPUT= argument is rewritten in args itself to point at the
		          	     // current tmp directory, so the same array is re-parsed for every
		          	     // directory.
		          	     for (int i = 0; i < args.length; i++) {
					    	  if (args[i].toUpperCase().startsWith("INPUT=")) {
					          args[i] = "INPUT=" + listOfDirectoryNames[j];
					    	  }           	   
		        	     }
		        	     
					   	  // Reset so that parseCommandLine accepts the rewritten INPUT value
					   	  // again.
					   	  DUMPFILES = "";
					      retValueLoop = b2vm.parseCommandLine(args);
					      // the tmp directory alone, not followed again by the rest of an INPUT path given over several arguments
					      DUMPFILES = listOfDirectoryNames[j];
		                  
		                  // OUTPUT= is read again from args on each pass, so its suffix handling
		                  // starts again from the raw value.
		                  if (retValueLoop == RET_PASSED) {
					 		 
					      configuration = b2vm.getConfigurationBean(CONFIGURATION_FILE);
					      
					     // Generate the report(s)
					      DataBean resultBean = b2vm.generateReport(DUMPFILES);
					
					      // A null bean means no new file was processed in this directory. A bean
					      // lacking either code is mapped to RET_GENERAL_ERROR.
					      if (resultBean != null && resultBean.containsKey("_CMD_KEY_RC") && resultBean.containsKey("_CMD_KEY_EC")) {
					
					      String rcValue = resultBean.getStringValue("_CMD_KEY_RC", 0);
					      String ecValue = resultBean.getStringValue("_CMD_KEY_EC", 0);
					      String exValue = resultBean.getStringValue("_EXCEPTIONS", 0);
					
					      if (!resultBean.containsKey("_EXCEPTIONS")) {
					              exValue = "";
					      }
					
					      // The extended code picks the family and text in the exception message
					      // refines it, with later tests overriding earlier ones. Example:
					      // FILE_READ_ERROR with a message containing both phrases ends as
					      // RET_FILE_READ_ERROR_INPUT.
					      if (!rcValue.equalsIgnoreCase("NO_ERROR") || !ecValue.equalsIgnoreCase("NO_ERROR")) {
					
					              if (ecValue.equalsIgnoreCase("FILE_NOT_FOUND")) {
					                      retValueLoop = RET_INVALID_FILE;
					                      if (exValue.toLowerCase().contains("configuration file ")) {
					                    	  retValueLoop = RET_INVALID_FILE_CONFIGURATION;
					                      }
					                      if (exValue.toLowerCase().contains("descriptor file ")) {
					                    	  retValueLoop = RET_INVALID_FILE_DESCRIPTOR;
					                      }
					              }
					
					              if (ecValue.equalsIgnoreCase("FILE_READ_ERROR")) {
					                      retValueLoop = RET_FILE_READ_ERROR;
					                      if (exValue.toLowerCase().contains("not a valid descriptor")) {
					                    	  retValueLoop = RET_FILE_READ_ERROR_DESCRIPTOR;
					                      }
					                      if (exValue.toLowerCase().contains("was given")) {
					                    	  retValueLoop = RET_FILE_READ_ERROR_INPUT;
					                      }
					              }
					
					              if (ecValue.equalsIgnoreCase("FILE_INVALID_NAME")) {
					                      retValueLoop = RET_INVALID_FILE_NAME;
					                      if (exValue.toLowerCase().contains("incorrect filetype")) {
					                    	  retValueLoop = RET_INVALID_FILE_TYPE;
					                      }
					              }
					
					              if (ecValue.equalsIgnoreCase("BLB_INVALID_BLOB")) {
					                      retValueLoop = RET_INVALID_BLOB_FILE;
					                      }
					
					              } else {
					              // all ok
					              retValueLoop = RET_PASSED;
					              }
					      } else {
					              // no result codes available
					              retValueLoop = RET_GENERAL_ERROR;
					      }
					      // keep the failure of a directory for the exit code; a directory without new dumps is none
					      if (resultBean != null && retValueLoop != RET_PASSED) {
					              // Only failures are stored, so the exit code is that of the last
					              // failing directory, or RET_PASSED from the first parse if none
					              // failed.
					              retValue = retValueLoop;
					      }
					
					      } else { // parameters not valid
					      // Usage is printed, but retValue is left unchanged.
					      printParameterUsage(retValueLoop);
					      	}
				    }
			            // The totals cover all directories because the counters are static.
			            printCounters();
			            
			            // Cleaning runs once after all directories, so rows logged in this run are
			            // kept unless their dump file is already older than the limit.
			            if(fileHistory.exists() && fileAgeInHistory != 0) {
				            // clean the history file
				            cleanHistoryFile(fileHistory.getAbsolutePath());
				            System.out.printf("  Entries removed from history:%5d\n", filesRemovedFromHistory);
			            }
			            
			            printInfoTime(timeStart);
			            printInfoDuration(startOverallTime,"Overall Duration");
			            
			    	} else {
			    		// When no tmp directory was found, nothing is cleaned or timed, and the
			    		// exit code stays RET_PASSED.
			    		System.out.println("\nNo directory to process. Check connection/mount point!");
			        }
			    
		        System.exit(retValue);
		    } //main
    
    
} //class
