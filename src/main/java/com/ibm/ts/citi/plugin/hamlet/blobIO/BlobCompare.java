/*
 * Command-line check that two blob files hold the same events regardless of their order. main
 * parses DESCRIPTOR=, INPUT1= and INPUT2= into static fields. compareFiles then decodes both files
 * with one descriptor and pairs each event of the first file with an equal, still unused event of
 * the second. compareEvents defines that equality on raw event bytes: it skips a fixed header and
 * treats space and zero padding as equal. The outcome is printed as PASSED or FAILED.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.logging.LoggerCommand;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import town.dataserver.blobdecoder.Blob;
import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;
import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.config.ACL;
import town.dataserver.tools.DataFormat;

public class BlobCompare {
	/**
	 * These fields are static, so the values parsed by one instance are the values that main
	 * prints and compareFiles reads.
	 */
	static String DESCRIPTOR_LOCATION="lib/xeubv.blz";
	static String INPUTFILE1="";
	static String INPUTFILE2="";
	
	boolean parseCommandLine(String args[]) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].toUpperCase().startsWith("DESCRIPTOR=")) {
				DESCRIPTOR_LOCATION = args[i].substring(args[i].indexOf("=") + 1);
			}
			if (args[i].toUpperCase().startsWith("INPUT1=")) {
				INPUTFILE1 = args[i].substring(args[i].indexOf("=") + 1);
			}
			if (args[i].toUpperCase().startsWith("INPUT2=")) {
				INPUTFILE2 = args[i].substring(args[i].indexOf("=") + 1);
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
		if (!f.isAbsolute()) {
			DESCRIPTOR_LOCATION = cwd + System.getProperty("file.separator") + DESCRIPTOR_LOCATION;
		}
		// Both inputs are required; an empty INPUT1 or INPUT2 makes main print usage instead of
		// comparing. The descriptor keeps its default if it is not given.
		if ((INPUTFILE1.length()==0 )|| (INPUTFILE2.length()==0)) {
			return false;
		} else {
			return true;
		}		
	}

	public boolean compareFiles() {	
		ACL acl = new ACL();
		int[] aclKeyList = acl.getACL((byte) 111);

		LinkedList eventList1;
		LinkedList eventList2;
		Descriptor desc;

		// Load Descriptor
		desc = new Descriptor(new File(DESCRIPTOR_LOCATION));
		// Load blob file
		Blob blob1 = new Blob(INPUTFILE1, desc, aclKeyList, false);
		Blob blob2 = new Blob(INPUTFILE2, desc, aclKeyList, false);
		// Open blobs and store events in LinkedLists
			try {
				// A nonzero return from open, or any exception while loading either file, makes
				// the whole comparison fail.
				int ret = blob1.open();
				if (ret != 0) {
					System.out.println("INPUTFILE1,file open >" + INPUTFILE1 + "< FAILED");
					return false;
				}
				eventList1 = blob1.getEventList();		
				System.out.println("Loaded >" + INPUTFILE1 + "< with:" + eventList1.size() + " Entries");

				ret = blob2.open();
				if (ret != 0) {
					System.out.println("INPUTFILE2,file open " + INPUTFILE2 + "< FAILED");
					return false;
				}
				eventList2 = blob2.getEventList();	
				System.out.println("Loaded >" + INPUTFILE2 + "< with:" + eventList2.size() + " Entries");

			} catch (Exception e) {
				return false;
			}

		// loop through blob1
			if (eventList1.size() != eventList2.size()) System.out.println("BlobCompare FAILED: Mismatch in size");

			// found starts true so that two empty event lists compare as equal.
			boolean found = true;
			for (int i = 0; i < eventList1.size(); i++) {
				Event e1 = (Event)eventList1.get(i);
				found = false;
				for (int j = 0; j < eventList2.size(); j++) {
					Event e2 = (Event)eventList2.get(j);
					if (compareEvents(e1,e2)) {
						System.out.println(i + " Match " + e2.getEventName());
						// Removing the matched event means each event of the second file can pair
						// with only one event of the first. For example, [A,B] against [B,A]
						// leaves the second list empty and passes, while [A,A] against [A,B] finds
						// no partner for the second A.
						eventList2.remove(j);
						found = true;
						break;
					}
				}
				if (!found) {
					System.out.println(i + " No matching event found " + e1.getEventData(null));
					// The search stops at the first event with no partner, so any later events of
					// the first file are never checked.
					break;
				}
			}
			System.out.println("Raiming Items:" + eventList2.size());
		// Passes only when every event of the first file was paired and nothing is left over in
		// the second. The size mismatch above only prints a message; this check is what turns it
		// into a failure.
		return found && eventList2.isEmpty();
	}
	
	public boolean compareEvents(Event e1, Event e2) {
		if (e1 == null) return false;
		if (e2 == null) return false;
		
		// Events with different data lengths are never equal.
		if (e1.getEventDataByteArray().length != e2.getEventDataByteArray().length) return false;
		// the first 12 bytes are not compared
		for (int i=12;i<e1.getEventDataByteArray().length;i++) {
			if (e1.getEventDataByteArray()[i] != e2.getEventDataByteArray()[i] ) {
				// At a differing byte, 0x20 in one event and 0x00 in the other are accepted in
				// either direction. For example, a space-padded name matches the same name padded
				// with zeros.
				if ((e1.getEventDataByteArray()[i] == 0x20) && (e2.getEventDataByteArray()[i] == 0x0)) {
					// space and zero padding count as equal
				} else if ((e2.getEventDataByteArray()[i] == 0x20) && (e1.getEventDataByteArray()[i] == 0x0)) {
					// space and zero padding count as equal
				} else {
					// The event ID is read as an int from offset 4 of the first event's data and
					// is used only to decide whether this difference can be ignored.
					long id = DataFormat.getValueAsInt(e1.getEventDataByteArray(), 4);

					// The loop starts at 12, so i > 11 always holds here. For these two IDs, only
					// differences in bytes 12 to 15 are tolerated, and any other difference still
					// fails.
					if ((id == 0x4c464442) && (i>11)&& (i < 16)) {
						// differences in bytes 12..15 of this event id are ignored
					} else if ((id == 0x03640101) && (i>11)&& (i < 16)) {
						// differences in bytes 12..15 of this event id are ignored
					} else {
						return false;
					}
				}
			}
		}
		return true;

	}
	
	public static void main(String args[]) {
		System.out.println("BlobCompare Version 0.01 08-24-2007");
		// Set up a log file in users home directory
		System.setProperty("citi.log.dir", System.getProperty("user.home")+"/.citi/log");
		LoggerCommand logger = LoggerCommand.getInstance();

		BlobCompare blobCompare = new BlobCompare();
		if (blobCompare.parseCommandLine(args)) {	
			System.out.println("------------------------------------------------------");
			System.out.println("INPUT1:" + INPUTFILE1);
			System.out.println("INPUT2:" + INPUTFILE2);
			System.out.println("DESCRIPTOR:" + DESCRIPTOR_LOCATION);
			boolean ret = blobCompare.compareFiles();
			if (ret) {
				System.out.println("BlobCompare done PASSED");
			} else {
				System.out.println("BlobCompare done FAILED");
			}
		} else {
			System.out.println("Usage: BlobCompare INPUT1=file INPUT2=file");
			System.out.println("BlobCompare compare the contents of two unsorted blob files");

		}
		logger.close();
	}
	/**
	 * Returns the first event whose trimmed name equals name and whose field's first value matches
	 * value, ignoring case and surrounding spaces.
	 */
	Event getEventElementByFieldAndValue(Blob blob, String name, String field, String value) {
		for (int i=0;i<blob.getEventList().size(); i++) {
			Event check = (Event)blob.getEventList().get(i);
			if (check.getEventName().trim().compareTo(name.trim())==0) {
				EventElement ee = check.getEventElementByName(field); 
				// The search stops with null as soon as a same-named event lacks the field, even
				// if a later event of that name has it.
				if (ee == null) return null;
				if (ee.getValue(0).trim().toUpperCase().compareTo(value.toUpperCase().trim())==0) {
					return check;
				}
			
			}
		}
		return null;
	}
}
