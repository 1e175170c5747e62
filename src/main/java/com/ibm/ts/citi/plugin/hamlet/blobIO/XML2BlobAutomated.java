/*
 * Builds one or more blob archives from XML files. main gathers XML paths from the configured
 * folders and reads each one through XmlCommand into a content DataBean. BlobCommand then appends
 * it to a single temporary file named after the first blob file, with descriptor entries first
 * filtered by access key and model tag. After all files are done, a blob2zip action packs that
 * same temporary file into every requested blob file, and the temporary file is deleted.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class XML2BlobAutomated
{
/**
 * License levels compared against a descriptor's access key; argParser.getLicAsInt maps license
 * names onto these values, and a higher level admits more entries.
 */
final  public static int NOLICENSE = 0;
final  public static int OEMOPEN = 20;
final  public static int OEM = 30;
final  public static int DFT4LTOCV = 40;


	boolean trace = false;


/********************************************************************************************
 *
 * Get compile date and time of current running class
 * (falls back to the file's last modification time if it is not inside a jar)
 *
 *******************************************************************************************/
public static String getCompileTime(Class<?> cl) {

	String rn;
	long compileTime = 0;
	String path = null;
	try {
        // A class inside a jar resolves to a path like file:/x.jar!/pkg/C.class, so the text
        // before '!' minus the file: prefix names the jar, whose entry timestamp is used.
        rn = cl.getName().replace('.', '/') + ".class";
    	path = cl.getClassLoader().getResource(rn).getPath();
    	// Outside a jar there is no '!', indexOf returns -1 and substring throws, so the catch
    	// block uses the class file's own modification time instead.
    	String jarFileName = path.substring(0, path.indexOf("!"));
    	if (jarFileName.startsWith("file:")) // remove "file:"
    		jarFileName = jarFileName.substring(5);

    	JarFile jf = new JarFile(jarFileName);
    	ZipEntry ze = jf.getEntry(rn);
    	compileTime = ze.getTime();
    	jf.close();
	}
    catch (Exception e) {
    	File f = new File(path);
    	compileTime = f.lastModified();
    }
    // Day/month/year with 24-hour time, in the default time zone.
    SimpleDateFormat f = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
    Date d = new Date(compileTime);
    return f.format(d);
}


public static void main(String[] args) throws IOException
{
	// Set before LoggerCommand.getInstance is called, so the property is already in place when the
	// logger is obtained.
	System.setProperty("citi.log.dir", "log");

	System.out.println("XML2BlobAutomated Version " + getCompileTime(XML2BlobAutomated.class));

	LoggerCommand logger =  LoggerCommand.getInstance();

	argParser arguments = new argParser(args);

	long startTime = System.currentTimeMillis();

	DataBean config = new DataBean();
	DataBean content = new DataBean();

	XmlCommand xmlCommand;

	String mainFolder = arguments.getMainFolder();

	String blobFiles[] = arguments.getBlobFileNames();
	// The temp path comes from the first blob file only: ubv.blz becomes ubv.tmp, and a name
	// without .blz simply gets .tmp appended. A leftover from an earlier run is deleted first.
	String blobFileTemp = blobFiles[0].replaceAll("\\.blz$", "") + ".tmp";
	File tempFile = new File(blobFileTemp);
	if(tempFile != null && tempFile.exists()) {
		System.out.println("delete old temp file:"+tempFile.getCanonicalPath());
		tempFile.delete();
	}

	Vector files = new Vector();
	File fileobj = null;
	// Each subFolder entry may be a single XML file or a directory. A directory contributes only
	// its direct XML files (suffix checked case-insensitively), sorted within that directory,
	// while the entries themselves keep their command-line order.
	for ( int oloop=0; oloop < arguments.getSubCount(); oloop++ ) {
		String directory = arguments.getMainFolder() + System.getProperty("file.separator") + arguments.getSubFolder(oloop);
		fileobj = new File(directory);
		if( fileobj.isFile()) {
			if(arguments.getSubFolder(oloop).toUpperCase().endsWith("XML")) {
				files.addElement(arguments.getSubFolder(oloop));
			}
		} else {
			File tempfolder[] = fileobj.listFiles();
			if ( tempfolder != null ) {
				Vector currentFolder = new Vector();
				for (int iloop=0; iloop < tempfolder.length; iloop++) {
					if ( !tempfolder[iloop].isDirectory() ) {
						String fileName = arguments.getSubFolder(oloop)+System.getProperty("file.separator")+tempfolder[iloop].getName();
						if(fileName.toUpperCase().endsWith("XML")) {
							currentFolder.addElement(fileName);
						}
					}
				}
				// sorting files alphabetically
				Collections.sort(currentFolder);
				files.addAll(currentFolder);
			}
		}
	}
	System.out.println("Total number of files to process: "+files.size());

	for ( int loop = 0; loop < files.size(); loop++ ) {
		if ( arguments.isVerbose() ) {
			System.out.print("[" +loop + "] " +files.get(loop));
		}

		// Both beans are reused, so they are cleared to keep values from the previous file out of
		// this one.
		config.clear();
		content.clear();
		config.setValue("ACTION", 0, "READ");


		content.setValue("_LICENSE", 0, arguments.getLicAsString());
		content.setValue("ABS_PATH", 0, mainFolder);
		content.setValue("DATABEAN_ID", 0, files.get(loop));

		// ACTION=READ in config plus these content keys drive XmlCommand; the keys read below are
		// expected in content afterwards.
		xmlCommand = new XmlCommand();
		xmlCommand.execute(config, content);


		config.setValue("_ACTION", 0, "writeBlob");
		content.setValue("_DESCRIPTOR", 0, arguments.getDescriptor());
		content.setValue("_FILENAME", 0, blobFileTemp);

		// Descriptor entries carry an access key. With lic=OEM (30), a key of 40 is skipped and a
		// key of 30 or less passes. A missing or non-numeric BE_ACCESS_KEY makes parseInt throw,
		// which ends the run.
		if ( content.getStringValue("BLOBDESCRIPTOR", 0) != null ) {
			config.setValue("BEID", 0, content.getStringValue("BE_ID", 0));
			config.setValue("BEVERSION", 0, content.getStringValue("DESCRIPTOR_VERSION", 0));

			String AccessKey = content.getStringValue("BE_ACCESS_KEY",0);
			int Key = Integer.parseInt(AccessKey);

			if ( arguments.isVerbose() ) {
				System.out.print("\tBlobKey: "+Key +" ParaKey: "+arguments.getLicAsInt() );
			}

			if ( arguments.getLicAsInt() < Key ) {
				if ( arguments.isVerbose() ) {
					System.out.println(" => Key not accepted");
				}
				continue;
			} else {
				if ( arguments.isVerbose() ) {
					System.out.println(" => Key OK");
				}
			}
			config.setValue("_LICENSE", 0, AccessKey);

			//Non Model Mode indicator
			if ( !arguments.isModel() ) {
				// only write out Model data TAG = 0
				String model = content.getStringValue("MODEL_TAG", 0);
				// An absent MODEL_TAG also passes the filter.
				if ( model != null && model.trim().compareTo("0") != 0 ) {
					continue;
				}
			}

			BlobCommand blobCommand = BlobCommand.getInstance();
			blobCommand.execute(config, content);
			// write the blob definition element as well
			config.setValue("BEID", 0, Integer.toString(1279673410));
			// Second write of the same content, this time under a fixed BEID.
			blobCommand.execute(config, content);
		} else {
			if ( arguments.isVerbose() ) {
				System.out.println("");
			}
			// Non-descriptor data is written once, with no license check and no model filter.
			config.setValue("BEID", 0, content.getStringValue("BE_ID", 0));
			config.setValue("BEVERSION", 0, content.getStringValue("DESCRIPTOR_VERSION", 0));

			BlobCommand blobCommand = BlobCommand.getInstance();
			blobCommand.execute(config, content);
		}
	}

	BlobCommand blobCommand = BlobCommand.getInstance();
	content.setValue("_FILENAME", 0, blobFileTemp);

	// Every target is packed from the same temp file, so all listed blob files receive the same
	// content.
	for(int i=0; i<blobFiles.length; i++) {
		content.setValue("_ZIPFILENAME", 0, blobFiles[i]);
		config.setValue("_ACTION",0,"blob2zip");
		blobCommand.execute(config, content);
		System.out.println("------------------------------------------------------");
		System.out.println("Done writing Blob: "+blobFiles[i]);
	}

	long endTime = System.currentTimeMillis();
	System.out.println("Total execution time: "+((endTime-startTime)/1000)+"s");
	// The temp file is removed only after every blob file has been written.
	tempFile.delete();
	logger.close();
}
}
