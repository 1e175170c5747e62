/*
 * Command-line tool that converts a blob file to XML by passing descriptor, input file and output
 * folder paths to BlobCommand with the action "blob2xml". main calls parseCommandLine first, which
 * overrides the default paths from DESCRIPTOR=, INPUT= and OUTPUT= arguments and makes a relative
 * descriptor path absolute. It then calls run, which prepares the output and log folders, fills
 * two DataBeans, executes the command and prints the exceptions it finds.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;

import java.io.File;
import java.io.IOException;

public class Blob2XML {

	/**
	 * Defaults, each of which can be replaced by the matching command-line argument before run
	 * reads it.
	 */
	public String DESCRIPTOR_LOCATION="lib/xeubv.blz";
	public String INPUTFILE_LOCATION="c:\\notes\\i5ubv.blz";
	public String OUTPUTFOLDER_LOCATION="c:\\demo\\xml";

	/**
	 * Keys are matched case-insensitively by prefix, and the value is everything after the first
	 * "=", so "input=C:\a=b.blz" sets the input to "C:\a=b.blz". A later argument with the same
	 * key overwrites an earlier one. Always returns true.
	 */
	boolean parseCommandLine(String args[]) {
		
		for (int i = 0; i < args.length; i++) {
			if (args[i].toUpperCase().startsWith("DESCRIPTOR=")) {
				DESCRIPTOR_LOCATION = args[i].substring(args[i].indexOf("=") + 1);
			}
			if (args[i].toUpperCase().startsWith("INPUT=")) {
				INPUTFILE_LOCATION = args[i].substring(args[i].indexOf("=") + 1);
			}
			if (args[i].toUpperCase().startsWith("OUTPUT=")) {
				OUTPUTFOLDER_LOCATION = args[i].substring(args[i].indexOf("=") + 1);
			}
			
		}
		File fdir = new File(".");
		String cwd=null;
		try {
			cwd = fdir.getCanonicalPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		File f = new File(DESCRIPTOR_LOCATION);
		// Only the descriptor path is made absolute, by prefixing the canonical working directory;
		// the input and output paths are used exactly as given.
		if (!f.isAbsolute()) {
			DESCRIPTOR_LOCATION = cwd + System.getProperty("file.separator") + DESCRIPTOR_LOCATION;
		}
		return true;
	}
	
	public void run() {
		// Set up a log folder inside the output folder
		System.setProperty("citi.log.dir", OUTPUTFOLDER_LOCATION + System.getProperty("file.separator") + "logs");
		File targetFolder = new File(OUTPUTFOLDER_LOCATION);
		if( !targetFolder.exists()) targetFolder.mkdirs();
		LoggerCommand logger = LoggerCommand.getInstance();
		// Initialize commands
		DataBean config = new DataBean();
		DataBean content = new DataBean();

		config.setValue("_LICENSE", 0, "DEVELOPER_LIC");
		config.setValue("_ACTION", 0, "blob2xml");

		content.setValue("_DESCRIPTOR", 0, DESCRIPTOR_LOCATION);
		content.setValue("_FILENAME", 0, INPUTFILE_LOCATION);
		content.setValue("_FOLDERNAME", 0, OUTPUTFOLDER_LOCATION);

		// Execute commands
		BlobCommand blobCommand = BlobCommand.getInstance();
		
		blobCommand.execute(config, content);
		System.out.println("------------------------------------------------------");
		System.out.println("Blob2XML done");
		System.out.print("Exceptions: ");
		// _EXCEPTIONS is read back from the same content bean that was passed to execute.
		System.out.println(content.getStringValue("_EXCEPTIONS", 0));
		logger.close();
	}
	
	public static void main(String args[]) {
		Blob2XML blob2xml = new Blob2XML();
		blob2xml.parseCommandLine(args);
		blob2xml.run();
	}

}
