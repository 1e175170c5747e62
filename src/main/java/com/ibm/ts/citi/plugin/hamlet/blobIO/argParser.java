/*
 * Turns command-line arguments of the form name=value, or bare flags, into the settings that
 * XML2BlobAutomated reads. Parsing runs once in the constructor. Afterwards a relative descriptor
 * path and XML folder are made absolute and a default blob file name is filled in, so the getters
 * see final values.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class argParser {

	argParser(String[] args) {
		parse(args);
	}
	
	/**
	 * Defaults that apply when the matching argument is absent.
	 */
	private String mainFolder = "C:\\demo\\xml\\output\\";
	private String[] subFolder = new String[0];
	private String license = "OEM OPEN";
	private String desc = "lib/ubvspecial.blz";
	private static String defaultBlobFile  = "ubv.blz";
	private String[] blobFile;
	private boolean trace = false;
	private boolean model = true;
	private boolean verbose = false;
	/**
	 * Holds the last getLicAsInt result and is overwritten on every call, so the returned value
	 * depends only on license.
	 */
	int ParaLic = 20;
	
	public String getMainFolder() {
		return mainFolder;
	}
	/**
	 * Out-of-range indexes return an empty string instead of throwing.
	 */
	public String getSubFolder(int Index) {
		if ( Index >= 0 && Index < subFolder.length ) {
			return subFolder[Index];
		} else {
			return "";
		}
	}
	public int getSubCount() {
		return subFolder.length;
	}
	public String getDescriptor() {
		return desc;
	}
	/**
	 * @return the blobFile
	 */
	public String[] getBlobFileNames() {
		return blobFile;
	}
	public String getLicAsString() {
		return license;
	}
	/**
	 * Exact, case-sensitive match on the lic value: ALL gives 255, CV and DFT4LTOCV give 50,
	 * OEM_HP gives 40, OEM gives 30, OEMOPEN gives 20, and anything else gives 0.
	 */
	public int getLicAsInt() {
		if ( license.compareTo("ALL") == 0 ) {
			ParaLic = 0xFF; 
		} else if ( license.compareTo("CV") == 0 ) {
			ParaLic = 50; 
		} else if ( license.compareTo("DFT4LTOCV") == 0 ) {
			ParaLic = 50; 
		} else if ( license.compareTo("OEM_HP") == 0 ) {
			ParaLic = 0x28;
		}  else if ( license.compareTo("OEM") == 0 ) {
			ParaLic = XML2BlobAutomated.OEM; 
		} else if ( license.compareTo("OEMOPEN") == 0 ) {
			ParaLic = XML2BlobAutomated.OEMOPEN; 
		} else {
			ParaLic = XML2BlobAutomated.NOLICENSE; 
		}
		return ParaLic;
	}

	public boolean isModel() {
		return model;
	}
	public boolean isVerbose()
	{
		return verbose;
	}	
	public boolean isTraceOn() {
		return trace;
	}	
	
	
	private void  parse(String[] args) {
		String paraName = "";
		String paraValue = "";
		int position = 0;
		for(int i=0; i<args.length; i++) {
			// Splits at the first '='. An argument without one, or starting with '=', is taken
			// whole as the name, and paraValue keeps its earlier value, which the flag branches
			// ignore.
			position = args[i].indexOf("=");
			if ( position > 0 ) {
				paraName = args[i].substring(0, position);
				paraValue = args[i].substring(position+1, args[i].length());
			}  else {
				paraName = args[i];
			}

			// Names match case-insensitively, and unknown names are ignored.
			if ( paraName.equalsIgnoreCase("XMLFolder") ) {
				mainFolder = paraValue;
			} else if ( paraName.equalsIgnoreCase("subFolder") ) {
				// StringTokenizer drops empty tokens, so a,,b yields two subfolders; a repeated
				// subFolder argument replaces the earlier list.
				StringTokenizer value = new StringTokenizer(paraValue, ",");
				int count = value.countTokens();	
				subFolder = new String[count];
				 for (int loop=0; loop<count; loop++) {
					 subFolder[loop] = (String) value.nextElement();
				 }
			} else if ( paraName.equalsIgnoreCase("lic") ) {
				license = paraValue;
			} else if ( paraName.equalsIgnoreCase("desc") ) {
				desc = paraValue;
			} else if ( paraName.equalsIgnoreCase("blobFile") ) {
				//----------------------------------------------------------------------
				//split paramter using comma as delimiter
				//----------------------------------------------------------------------
				StringTokenizer value = new StringTokenizer(paraValue, ",");
				int count = value.countTokens();
				blobFile = new String[count];
				 for (int loop=0; loop<count; loop++) {
					 blobFile[loop] = (String) value.nextElement();
				 }
			} else if ( paraName.equalsIgnoreCase("nonmodelized") ) {
				model = false;
			} else if ( paraName.equalsIgnoreCase("verbose") ) {
				verbose = true;
			} else if ( paraName.equalsIgnoreCase("trace") )	{
				trace = true;
			} else if ( paraName.equalsIgnoreCase("traceToFile") || paraName.equalsIgnoreCase("trace2File") )	{
				trace = true;
			}
		}
		
		File fdir = new File(".");
		String cwd = null;
		try {
			cwd = fdir.getCanonicalPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		File f = new File(desc);
		// A relative desc is resolved against the canonical working directory.
		if ( !f.isAbsolute() ) desc = cwd + System.getProperty("file.separator") +desc;
		
		f = new File(mainFolder);
		if ( !f.isAbsolute() ) mainFolder =  f.getAbsolutePath();
				
		// Without a blobFile argument a single ubv.blz target is used, so getBlobFileNames never
		// returns null.
		if(blobFile==null) {
			blobFile = new String[1];
			blobFile[0] = defaultBlobFile;
		}
	}

	
}
