/*
 * Wraps one decoded blob file for lookups of events by full name, name prefix or suffix, or
 * numeric ID and version. The constructor picks an ACL key list from the engine name and loads the
 * descriptor, and loadSingleBlob then opens the file with both. The decode* methods return null
 * until an event list is loaded. They and getMultiBeSingleField decode the matching events through
 * the blob before returning or reading them, so callers can read elements by name.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.util.PluginInformation;

import java.io.File;
import java.util.LinkedList;

import org.eclipse.core.runtime.Platform;

import town.dataserver.blobdecoder.Blob;
import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;
import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.config.ACL;

public class BlobElementReader {
	/**
	 * Chosen once in the constructor and passed to every Blob this reader opens.
	 */
	private int[] aclKeyList;
	private String descFileName;
	private LinkedList eventList;
	private Descriptor desc;
	private Blob blob;
	private String fileName;
	public boolean debug=false;

	/**
	 * Selects the ACL key list for the given engine name
	 * and loads the descriptor.
	 * @param descFileName
	 * @param engineName
	 */
	
	public BlobElementReader(String descFileName, String engineName) {
		
		ACL acl = new ACL();
		// A null engine name and any unrecognised name get the same key list.
		if (engineName == null) {
			aclKeyList = acl.getACL((byte) -1);
		} 
		else {
			if (engineName.equalsIgnoreCase("OEM OPEN")) {		
				this.aclKeyList = acl.getACL((byte) 0);
			}
			else if (engineName.equalsIgnoreCase("OEM_HP")) { 
				this.aclKeyList = acl.getACL((byte) 1);
			}
			else if (engineName.equalsIgnoreCase("DFT4LTO CV")) { 
				this.aclKeyList = acl.getACL((byte) 3);
			}
			else if (engineName.equalsIgnoreCase("DFT4LTO OEM")) { 
				this.aclKeyList = acl.getACL((byte) 2);
			}
			else if (engineName.equalsIgnoreCase("DEVELOPER_LIC")) { 
				this.aclKeyList = acl.getACL((byte) 111);
			} 
			else { 
				this.aclKeyList = acl.getACL((byte) -1);
			}
		}
			
		// A path that starts with "/" or contains ":" is taken as absolute. Any other path is
		// appended directly to the plugin root of the "com.ibm.ts.citi.hamlet" bundle.
		if (descFileName.startsWith("/") || descFileName.indexOf(":")!=-1) {
			this.descFileName = descFileName;
		}
		else {
			// relative descriptor paths are resolved against the plugin root
			String pluginRoot=PluginInformation.getAbsolutePath(Platform.getBundle("com.ibm.ts.citi.hamlet"));
			this.descFileName = pluginRoot+descFileName;
		}
		desc = new Descriptor(new File(this.descFileName));

	}
	public Descriptor getDescriptor() {
		return this.desc;
	}
	
	public String getFileName() { 
		return this.fileName;
	}
	
	public int[] getAclKeyList() {
		return this.aclKeyList;
	}
	/**
	 * Returns false if open returns nonzero, if the file holds no events, or if an exception is
	 * thrown. fileName is recorded even when loading fails.
	 */
	public boolean loadSingleBlob(String fileName) {
		this.fileName = fileName;
		blob = new Blob(fileName, this.desc, this.aclKeyList, false);
		blob.debug=debug;
		try {
			if (blob.open() != 0) {
				return false;
			}
			eventList = blob.getEventList();
			if (eventList == null || eventList.isEmpty()) {
				return false;
			}
		}
		catch (Exception e) { 
			return false;
		}

		return true;
	}
	public Event decodeEventByFullName(String eventName) {
		Event evt = null;
		boolean found = false;
		if(eventList == null ) return null;
		
		for(int i = 0; i < eventList.size(); i++)
		{
			evt = (Event)eventList.get(i);
			// Matching trims both names and ignores case, and only the first matching event is
			// decoded and returned.
			if( evt != null && evt.getEventName().trim().toLowerCase().equals(eventName.trim().toLowerCase()) )
			{	
				blob.decodeEvent(evt);
				found = true;
				break;
			}
		}
		
		if( found ) 
			return evt;
		else
			return null;
	}
	/**
	 * Decodes the given event in place and returns that same event, or null if decoding throws.
	 */
	public Event decodeEvent(Event evt) {
		try {
			blob.decodeEvent(evt);
		} catch (Exception e) {
			return null;
		}
		return evt;
	}
	public Event decodeEventByEndingName(String eventName) {
		Event evt = null;
		boolean found = false;
		if(eventList == null ) return null;
		
		for(int i = 0; i < eventList.size(); i++)
		{
			evt = (Event)eventList.get(i);
			// This is the same search as decodeEventByFullName, except that the event name only
			// has to end with the given text.
			if( evt != null && evt.getEventName().trim().toLowerCase().endsWith(eventName.trim().toLowerCase()) )
			{	
				blob.decodeEvent(evt);
				found = true;
				break;
			}
		}
		
		if( found ) 
			return evt;
		else
			return null;
	}
	/**
	 * elementNumber is zero-based among events whose names start with eventName. With three events
	 * starting "ERR", 1 returns the second; 5 finds too few matches and falls back to the first.
	 * It returns null only when no event matches at all.
	 */
	public Event decodeEventByStartingName(String eventName, int elementNumber) {
		
		Event evt = null;
		boolean found = false;
		int numbersFound = 0;
		if(eventList == null ) return null;
		
		for(int i = 0; i < eventList.size(); i++)
		{
			evt = (Event)eventList.get(i);
			if( evt != null && evt.getEventName().trim().toLowerCase().startsWith(eventName.trim().toLowerCase()) )
			{	
				numbersFound++;
				if (numbersFound == elementNumber+1) {
					blob.decodeEvent(evt);
					found = true;
					break;
				}
			}
		}
		
		if( found ) {
			return evt;
		}
		else {
			// fall back to the first matching event
			if (numbersFound>0) {
				for(int i = 0; i < eventList.size(); i++)
				{
					evt = (Event)eventList.get(i);
					if( evt.getEventName().trim().toLowerCase().startsWith(eventName.trim().toLowerCase()) )
					{	
						blob.decodeEvent(evt);
						return evt;
					}
				}
				return null;
			}
			return null;
		
		}
	}
	/**
	 * The four ID bytes are combined most significant first, so (1,2,3,4) gives 0x01020304 =
	 * 16909060. The first event with that blob ID and the given version is decoded and returned.
	 */
	public Event decodeEventByID(int beID1, int beID2, int beID3, int beID4, int version) {
		Event evt = null;

		if(eventList == null ) return null;
		// combine the four ID bytes, most significant first
		int beID = beID1 * 0x1000000 + beID2 * 0x10000 + beID3 * 0x100 + beID4 ;
		for(int i = 0; i < eventList.size(); i++)
		{
			evt = (Event)eventList.get(i);
			
			if (evt.getBlobID() == beID && evt.getBlobVersion() == version) {
				blob.decodeEvent(evt);
				return evt;
			}
		}
		return null;
	}
	/**
	 * Collects the first value of the named element from every event whose name starts with
	 * eventName. Events that lack the element, or that throw while being decoded, are skipped.
	 * This needs a blob loaded first.
	 */
	public LinkedList getMultiBeSingleField(String eventName, String eventElementName){
		
		LinkedList ll = new LinkedList();
		for(int i = 0; i < eventList.size(); i++)
		{
			Event evt = (Event)eventList.get(i);
			if( evt.getEventName().trim().toLowerCase().startsWith(eventName.trim().toLowerCase()) )
			{
				try {
					blob.decodeEvent(evt);
					EventElement eventElement = evt.getEventElementByName(eventElementName);
					if (eventElement != null) {
						String value = eventElement.getValue(0);
						ll.add(value);
					}
				} catch (Exception e) {
				}
			}
		}
			
		return ll;
	}
	public LinkedList getEvents(String eventName) {
		// Both event queries are delegated to the loaded blob, so they need loadSingleBlob to have
		// been called first.
		return blob.getAllEventsOfName(eventName);
	}
	public LinkedList getEventsOfType(String eventName) {
		return blob.getAllEventsOfType(eventName);
	}
	public static void main(String args[]) {
		// Demonstration run with fixed paths that prints the serial number of one event.
		BlobElementReader reader = new BlobElementReader("C:\\notes\\ubv.blz", "WIN-DDD-CV");
		reader.loadSingleBlob("C:\\tmp\\SV0T1585.BLB.GZ");
		Event event = reader.decodeEventByFullName("FA INFORMATION");
		EventElement eventElement = event.getEventElementByName("Serial_No");
		String serialNumber = eventElement.getValue(0);
		System.out.println("\n" + " The desired information: " + "\n"+"\n");
		System.out.println(event.getEventName()+"\n");
		System.out.println(eventElement.getName() + ": " + serialNumber);
	}
	public LinkedList getEventList() {
		return eventList;
	}
	public void setEventList(LinkedList eventList) {
		this.eventList = eventList;
	}
	public Event getEventByName(String eventName) {
		if (this.eventList == null) return null;
	
		// The search runs over the blob's own event list, not the list set through setEventList,
		// and the match is returned without being decoded.
		for (int i=0;i<blob.getEventList().size(); i++) {
			Event e = (Event)blob.getEventList().get(i);
			if (e.getEventName().trim().equalsIgnoreCase(eventName.trim())) return e;
		}
		return null;
	}
}
