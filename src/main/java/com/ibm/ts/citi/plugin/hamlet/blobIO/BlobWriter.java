package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.IOException;

public class BlobWriter {
	
	public static final String xmlHome = "C:\\temp\\xml\\";
	
	/** This is for starting the plugin stand-alone
	 * 
	 * @param args not defined
	 * @throws IOException in case any IO-Error occurs 
	 */
	public static void main(String[] args) throws IOException {
		DataBean configDB = new DataBean(); // container for command configuration
		DataBean dataDB = new DataBean(); // container for command input values
		
		configDB.setValue("ACTION", 0, "READ");
		dataDB.setValue("ABS_PATH", 0, "C:\\temp\\xml");
		dataDB.setValue("DATABEAN_ID", 0, "test");

		XmlCommand xmlCommand = new XmlCommand();
		xmlCommand.execute(configDB, dataDB);
		
		configDB.clear();
		configDB.setValue("_ACTION", 0, "writeBlob");
		dataDB.setValue("_DESCRIPTOR", 0, "C:\\notes\\ubv.blz");
		dataDB.setValue("_FILENAME", 0, "c:\\temp\\xml\\test.blz");
		
		BlobCommand blobCommand = BlobCommand.getInstance();
		blobCommand.execute(configDB, dataDB);
		System.out.println("------------------------------------------------------");
		System.out.println("fertig");
		System.out.println(configDB.getStringValue("_EXCEPTIONS", 0));		
	}

}
