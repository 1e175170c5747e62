/*
 * Console driver that runs three BlobCommand steps against one shared singleton. First it lists
 * the events of a blob file, using a descriptor and a license value, and prints them with their
 * numbers. Next it reads a number from standard input and runs readEvent, printing each key named
 * in _EVENT_ORDER with its values. Last it sends a writeBlob request for another blob file with
 * fixed BEID and BEVERSION values, then prints the _EXCEPTIONS entry at index 0. The beans are
 * cleared only between the first and second steps.
 */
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
	    final DataBean contentBean = new DataBean();
	    final DataBean configBean = new DataBean();

	    configBean.setValue("_DESCRIPTOR", 0, "C:\\notes\\ubv.blz");  //$NON-NLS-1$//$NON-NLS-2$
	    configBean.setValue("_LICENSE", 0, "DFT4LTO CV");   //$NON-NLS-1$//$NON-NLS-2$

	    contentBean.setValue("_FILENAME", 0, blobHome + "test.blz");  //$NON-NLS-1$//$NON-NLS-2$
	    contentBean.setValue("_ACTION", 0, "READ_LIST_ACTION");  //$NON-NLS-1$//$NON-NLS-2$


	    final BlobCommand blobCommand = BlobCommand.getInstance();
	    blobCommand.execute(configBean, contentBean);

	    System.out.println("Willkommen zum GUI-Ersatz");  //$NON-NLS-1$
	    System.out.println("Hier die Liste der verfuegbaren Events: ");  //$NON-NLS-1$
	    System.out.println();
	    final Vector eventList = contentBean.getAllValues("_EVENT_LIST");  //$NON-NLS-1$
	    // When the list is missing, a message is printed and the prompt still follows.
	    if (contentBean.getAllValues("_EVENT_LIST") != null) {  //$NON-NLS-1$
	    	for (int i = 0; i < contentBean.getAllValues("_EVENT_LIST").size(); i++){  //$NON-NLS-1$
	    		System.out.println(eventList.get(i)+"\t\t\t"+i); //$NON-NLS-1$
	    	}
	    } else {
	    	System.out.println("ne, junge, keine events");  //$NON-NLS-1$
	    }

	    System.out.println();
	    System.out.println("Geben Sie die gewuenschte Nummer ein");  //$NON-NLS-1$
	    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	    final String input = in.readLine();


	    configBean.clear();
	    contentBean.clear();
	    // The readEvent request carries an empty license, unlike the list request above.
	    configBean.setValue("_LICENSE", 0, "");  //$NON-NLS-1$//$NON-NLS-2$
	    contentBean.setValue("_ACTION", 0, "readEvent");  //$NON-NLS-1$//$NON-NLS-2$
	    contentBean.setValue("_EVENT_NUMBER", 0, input);  //$NON-NLS-1$

	    blobCommand.execute(configBean, contentBean);

	    Enumeration<String> allKeys = contentBean.getAllKeys();
	    while (allKeys.hasMoreElements()){
	            String ename = allKeys.nextElement();
	    	Vector evOrder = contentBean.getAllValues("_EVENT_ORDER");   //$NON-NLS-1$
	    	if (ename.equals("_EVENT_ORDER")){  //$NON-NLS-1$
	    		if (contentBean.getAllValues("_EVENT_ORDER") != null) {  //$NON-NLS-1$
	    			System.out.println("So, hier kommt die _EVENT_ORDER fuer das Event "+contentBean.getStringValue("_EVENT_NAME",0)+": "); //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
	    			for (int z=0; z< evOrder.size(); z++){
	    				String evna = (String)evOrder.get(z);
	
	    				// Unlike Testmain4, this skip list compares against "_filename" with the
	    				// underscore.
	    				if ((evna.equalsIgnoreCase("_filename")||evna.equalsIgnoreCase("_Event_Name")||evna.equalsIgnoreCase("_Action")||evna.equalsIgnoreCase("_Event_List"))){  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	    				} else {
	    					System.out.println(evna);
	
	    					System.out.println("   "+contentBean.getAllValues(evna)); //$NON-NLS-1$
	    				}
	    			}
	    		}
	    	}
	      }


	      // The beans are not cleared after readEvent, so the write request also carries whatever
	      // that step left in contentBean.
	      configBean.addValue("_DESCRIPTOR","");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.addValue("_FILENAME","");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.addValue("_ACTION","");  //$NON-NLS-1$//$NON-NLS-2$
	      // BEID gets four addValue calls, matching the four indexes 0 to 3 that are set below.
	      contentBean.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.addValue("BEID","");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.addValue("BEVERSION",""); //$NON-NLS-1$//$NON-NLS-2$


	      configBean.setValue("_DESCRIPTOR",0,"C:\\notes\\ubv.blz");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.setValue("_FILENAME",0,blobHome + "zipblob12.blz");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.setValue("_ACTION",0,"writeBlob");  //$NON-NLS-1$//$NON-NLS-2$
	      // BEID is written at indexes 0 to 3 as 0, 0, 0 and 19; BEVERSION is 1.
	      contentBean.setValue("BEID",0,"0");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.setValue("BEID",1,"0");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.setValue("BEID",2,"0");  //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.setValue("BEID",3,"19"); //$NON-NLS-1$//$NON-NLS-2$
	      contentBean.setValue("BEVERSION",0,"1");  //$NON-NLS-1$//$NON-NLS-2$

	      blobCommand.execute(configBean, contentBean);

	      System.out.println("------------------------------------------------------"); //$NON-NLS-1$
	      System.out.println("fertig"); //$NON-NLS-1$

	      // Prints the _EXCEPTIONS entry left by the write step.
	      System.out.println(contentBean.getStringValue("_EXCEPTIONS",0)); //$NON-NLS-1$

	        }
}
