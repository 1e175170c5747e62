package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Vector;

public class XML2Blob
{
	boolean trace = false;

	public static void main(final String[] args) throws IOException
	{
		System.setProperty("citi.log.dir", System.getProperty("user.home") + "/.blob2xml/log");
		System.out.println("XML2Blob Version " + XML2BlobAutomated.getCompileTime(XML2Blob.class));
		
		// Initialize the logger
		final LoggerCommand logger = LoggerCommand.getInstance();

		final argParser  arguments = new argParser(args);


		//Startzeit für Performance Messungen
		final  long startTime = System.currentTimeMillis();

		final DataBean config = new DataBean();
		final DataBean content = new DataBean();

		final String mainFolder = arguments.getMainFolder();
		final String[] blobFiles = arguments.getBlobFileNames(); // get the array
		
		// The blob is first written to a temp file (*.tmp); remove an old one
		final String blobFileTemp = blobFiles[0].replaceAll("\\.blz$", "") + ".tmp";
		final File tempFile = new File(blobFileTemp);
		if (tempFile != null)
		{
			if (tempFile.exists())
			{
				System.out.println("delete old temp file:"+ tempFile.getCanonicalPath());
				tempFile.delete();
			}
		}
		final String user = System.getProperty("user.name");
		final Calendar cal = new GregorianCalendar();
		final StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.DAY_OF_MONTH) + ".");
		// Calendar months start at 0, hence the +1. No zero padding is added, so day 5 of month
		// index 2 gives "5.3." followed by the year.
		sb.append((cal.get(Calendar.MONTH) + 1) + ".");
		sb.append(cal.get(Calendar.YEAR));
		final String date = sb.toString();

		// Collect all XML files to process
		final Vector files = new Vector();
		File fileobj = null;

		// iterate over all subfolders
		for (int oloop = 0; oloop < arguments.getSubCount(); oloop++)
		{			
			final String directory = arguments.getMainFolder() +   System.getProperty("file.separator") + arguments.getSubFolder(oloop);
			fileobj = new File(directory);
			if (fileobj.isFile())
			{
				// The suffix test is case-insensitive and does not require a dot, so a name ending
				// in "xml" also matches.
				if (arguments.getSubFolder(oloop).toUpperCase().endsWith("XML"))
				{
					files.addElement(arguments.getSubFolder(oloop));
				}
			}
			else
			{
				final File[] tempfolder = fileobj.listFiles();
				if (tempfolder != null)
				{
					// here we collect all valid XML files
					final Vector currentFolder = new Vector();

					// this loop trace all objects in current folder
					for (int iloop = 0; iloop < tempfolder.length; iloop++)
					{
						// skip directories
						if (!tempfolder[iloop].isDirectory())
						{
							// Paths are stored relative to the main folder, which is passed
							// separately as ABS_PATH. Folders are not searched recursively. Each
							// folder is sorted on its own, and folders keep their argument order.
							final String fileName = arguments.getSubFolder(oloop) + System.getProperty("file.separator") + tempfolder[iloop].getName();
							if (fileName.toUpperCase().endsWith("XML"))
							{
								currentFolder.addElement(fileName);
							}
						}
					}

					Collections.sort(currentFolder);
					files.addAll(currentFolder);
				}
			}
		}

		System.out.println("Total number of files to process: " + files.size());

		for (int loop = 0; loop < files.size(); loop++)
		{		
			if (arguments.isVerbose())
			{
				System.out.print("[" + loop + "] " + files.get(loop));
			}

			// The beans are cleared per file so no values carry over from the previous XML. The
			// stamps below are set before the write so they go into the blob.
			config.clear();
			content.clear();
			
			config.setValue("ACTION", 0, "READ");
			content.setValue("_LICENSE", 0, arguments.getLicAsString());
			content.setValue("ABS_PATH", 0, mainFolder);
			content.setValue("DATABEAN_ID", 0, files.get(loop));

			// Initialize XMLCommand Service
			final XmlCommand xmlCommand = new XmlCommand();
			xmlCommand.execute(config, content);
			config.setValue("_ACTION", 0, "writeBlob");
			content.setValue("_DESCRIPTOR", 0, arguments.getDescriptor());

			// write into the temp blob file
			content.setValue("_FILENAME", 0, blobFileTemp);

			if (content.getStringValue("BLOBDESCRIPTOR", 0) != null)
			{
				config.setValue("BEID", 0, content.getStringValue("BE_ID", 0));
				config.setValue("BEVERSION", 0, content.getStringValue("DESCRIPTOR_VERSION", 0));
				final String AccessKey = content.getStringValue("BE_ACCESS_KEY", 0);
				// A missing or non-numeric BE_ACCESS_KEY throws here and ends the program. Files
				// whose key exceeds the given licence value are skipped.
				final int Key = Integer.parseInt(AccessKey);
				if (arguments.isVerbose())
				{
					System.out.print("\tBlobKey: " + Key + " ParaKey: " + arguments.getLicAsInt());
				}
				if (arguments.getLicAsInt() < Key)
				{
					if (arguments.isVerbose())
					{
						System.out.println(" => Key not accepted");
					}
					continue;
				}
				if (arguments.isVerbose())
				{
					System.out.println(" => Key OK");
				}
				config.setValue("_LICENSE", 0, AccessKey);

				// If Blob descriptor is available, the Tag < MODEL> is also set.
				// With this tag, we can check if the XML that is read is only a
				// MODEL XML or not. If it is a MODEL XML, it is possible to skip
				// the write to blob operation
				if (!arguments.isModel())
				{
					final String model = content.getStringValue("MODEL_TAG", 0);
					// A null tag or a tag of "0" is written. Any other value is skipped unless
					// model mode is on.
					if ((model != null) && (model.trim().compareTo("0") != 0))
					{
						continue;
					}
				}

				final BlobCommand blobCommand = BlobCommand.getInstance();
				blobCommand.execute(config, content);

				// write the descriptor once more under a fixed BEID
				config.setValue("BEID", 0, Integer.toString(1279673410));
				blobCommand.execute(config, content);
			}
			else
			{
				// no Descriptor in this file

				// new line
				if (arguments.isVerbose())
				{
					System.out.println("");
				}

				// For these BE_IDs the creating user and the current date
				// (d.M.yyyy format) are added to the content

				final String beID = content.getStringValue("BE_ID", 0);
				if ((beID != null) && beID.equals("1212630595"))
				{
					content.setValue("Created_By", 0, user);
					content.setValue("Date_Created", 0, date);
				}
				if ((beID != null) && beID.equals("1212564546"))
				{
					content.setValue("DescriptorCreator", 0, user);
					content.setValue("CreationDate", 0, date);
				}

				config.setValue("BEID", 0, content.getStringValue("BE_ID", 0));
				config.setValue("BEVERSION", 0, content.getStringValue("DESCRIPTOR_VERSION", 0));

				final BlobCommand blobCommand = BlobCommand.getInstance();

				blobCommand.execute(config, content);
			}
			// a descriptor or element that could not be written ends the run
			if (content.getStringValue("_EXCEPTIONS", 0) != null)
			{
				System.out.println("Writing Blob failed ==> " + content.getStringValue("_EXCEPTIONS", 0) + " " + files.get(loop));
				// Exiting here skips the zip step and the deletion below, so the .tmp file remains
				// on disk.
				System.exit(1);
			}
		}
		
		// Zip the temp blob into the final blob files
		final BlobCommand blobCommand = BlobCommand.getInstance();
		
		// This is set again because, with no XML files to process, content has never received a
		// filename.
		content.setValue("_FILENAME", 0, blobFileTemp);
		
		for (int i=0; i<blobFiles.length; i++ )
		{
			// Every target name receives a zip of the same temp blob. Content still holds the
			// values of the last processed file.
			content.setValue("_ZIPFILENAME", 0, blobFiles[i]);
			config.setValue("_ACTION", 0, "blob2zip");
			blobCommand.execute(config, content);
			System.out.println("------------------------------------------------------");
			System.out.println("Done writing Blob: " + blobFiles[i]);
		}

		final long endTime   = System.currentTimeMillis();
		// Integer division truncates, so 1999 ms prints as 0s.
		System.out.println("Total execution time: " + (endTime-startTime)/1000 + "s");

		// Remove the temporal blob file (*.tmp)
		tempFile.delete();
		
		// Close the logger
		logger.close();

		System.exit(0);
	}
}
