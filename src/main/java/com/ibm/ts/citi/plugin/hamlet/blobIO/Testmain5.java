package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.model.DataBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class Testmain5 {

	  public static final String blobHome = "C:\\temp\\blobs\\";  //$NON-NLS-1$

	  public static void main(final String[] args) throws IOException {
	    final DataBean db1 = new DataBean();
	    final DataBean db2 = new DataBean();

	    db2.setValue("_DESCRIPTOR", 0, "C:\\notes\\ubv.blz");  //$NON-NLS-1$//$NON-NLS-2$
	    db2.setValue("_LICENSE", 0, "DFT4LTO CV");   //$NON-NLS-1$//$NON-NLS-2$

	    db1.setValue("_FILENAME", 0, blobHome + "test.blz");  //$NON-NLS-1$//$NON-NLS-2$
	    db1.setValue("_ACTION", 0, "READ_LIST_ACTION");  //$NON-NLS-1$//$NON-NLS-2$


	    final BlobCommand bio = BlobCommand.getInstance();
	    bio.execute(db2, db1);

	    System.out.println("Willkommen zum GUI-Ersatz");  //$NON-NLS-1$
	    System.out.println("Hier die Liste der verfuegbaren Events: ");  //$NON-NLS-1$
	    System.out.println();
	    final Vector eventList = db1.getAllValues("_EVENT_LIST");  //$NON-NLS-1$
	    if (db1.getAllValues("_EVENT_LIST") != null) {  //$NON-NLS-1$
	    	for (int i = 0; i < db1.getAllValues("_EVENT_LIST").size(); i++){  //$NON-NLS-1$
	    		System.out.println(eventList.get(i)+"\t\t\t"+i); //$NON-NLS-1$
	    	}
	    } else {
	    	System.out.println("ne, junge, keine events");  //$NON-NLS-1$
	    }

	    System.out.println();
	    System.out.println("Geben Sie die gewuenschte Nummer ein");  //$NON-NLS-1$
	    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	    final String input = in.readLine();


	    db2.clear();
	    db1.clear();
	    db2.setValue("_LICENSE", 0, "");  //$NON-NLS-1$//$NON-NLS-2$
	    db1.setValue("_ACTION", 0, "readEvent");  //$NON-NLS-1$//$NON-NLS-2$
	    db1.setValue("_EVENT_NUMBER", 0, input);  //$NON-NLS-1$

	    bio.execute(db2, db1);

	    Enumeration<String> allKeys = db1.getAllKeys();
	    while (allKeys.hasMoreElements()){
	            String ename = allKeys.nextElement();
	    	Vector evOrder = db1.getAllValues("_EVENT_ORDER");   //$NON-NLS-1$
	    	if (ename.equals("_EVENT_ORDER")){  //$NON-NLS-1$
	    		if (db1.getAllValues("_EVENT_ORDER") != null) {  //$NON-NLS-1$
	    			System.out.println("So, hier kommt die _EVENT_ORDER fuer das Event "+db1.getStringValue("_EVENT_NAME",0)+": "); //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
	    			for (int z=0; z< evOrder.size(); z++){
	    				String evna = (String)evOrder.get(z);
	
	    				if ((evna.equalsIgnoreCase("_filename")||evna.equalsIgnoreCase("_Event_Name")||evna.equalsIgnoreCase("_Action")||evna.equalsIgnoreCase("_Event_List"))){  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	    				} else {
	    					System.out.println(evna);
	
	    					System.out.println("   "+db1.getAllValues(evna)); //$NON-NLS-1$
	    				}
	    			}
	    		}
	    	}
	      }


	      db2.addValue("_DESCRIPTOR","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("_FILENAME","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("_ACTION","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.addValue("BEVERSION",""); //$NON-NLS-1$//$NON-NLS-2$


	      db2.setValue("_DESCRIPTOR",0,"C:\\notes\\ubv.blz");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("_FILENAME",0,blobHome + "zipblob12.blz");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("_ACTION",0,"writeBlob");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("BEID",0,"0");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("BEID",1,"0");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("BEID",2,"0");  //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("BEID",3,"19"); //$NON-NLS-1$//$NON-NLS-2$
	      db1.setValue("BEVERSION",0,"1");  //$NON-NLS-1$//$NON-NLS-2$

	      bio.execute(db2, db1);

	      System.out.println("------------------------------------------------------"); //$NON-NLS-1$
	      System.out.println("fertig"); //$NON-NLS-1$

	      System.out.println(db1.getStringValue("_EXCEPTIONS",0)); //$NON-NLS-1$

	        }
}
