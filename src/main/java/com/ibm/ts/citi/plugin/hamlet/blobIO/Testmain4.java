/*
 * Console driver that exercises the BlobCommand singleton in two steps. The first step runs
 * READ_LIST_ACTION on a blob file with a descriptor and prints each available event with its
 * number. The second step reads a number from standard input, clears both beans and runs readEvent
 * for that number. It then prints the keys listed in _EVENT_ORDER together with their values.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.model.DataBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class Testmain4 {

    public static final String blobHome = "C:\\temp\\blobs\\";

    public static void main(String[] args) throws IOException {
         DataBean contentBean = new DataBean();
         DataBean configBean = new DataBean();

     	 configBean.setValue("_DESCRIPTOR",0,"C:\\notes\\ubv.blz");
     	 configBean.setValue("_LICENSE",0,"");

         contentBean.setValue("_FILENAME", 0, blobHome + "test.blz");
         contentBean.setValue("_ACTION",0,"READ_LIST_ACTION");

         // The same singleton instance serves both execute calls.
         BlobCommand blobCommand = BlobCommand.getInstance();
         blobCommand.execute(configBean, contentBean);

         System.out.println("Willkommen zum GUI-Ersatz");
         System.out.println("Hier die Liste der verfuegbaren Events: ");
         System.out.println();
         Vector eventList = contentBean.getAllValues("_EVENT_LIST");
         // The null check sits in the loop condition, so an absent event list prints nothing.
         for (int i = 0; eventList != null && i < eventList.size(); i++){
        	 System.out.println(eventList.get(i)+"\t\t\t"+i);
         }
         System.out.println();
         System.out.println("Geben Sie die gewuenschte Nummer ein");
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
         String input = in.readLine();

         // After the clear, the second request carries only _LICENSE, _ACTION and _EVENT_NUMBER;
         // no file name or descriptor is set again. The typed line is passed through as text.
         configBean.clear();
		 contentBean.clear();

		 configBean.setValue("_LICENSE",0,"");

		 contentBean.setValue("_ACTION",0,"readEvent");
         contentBean.setValue("_EVENT_NUMBER", 0, input);

	     blobCommand.execute(configBean, contentBean);

         // All keys are walked, but output happens only when the key is _EVENT_ORDER, so the order
         // list is printed at most once.
         Enumeration allKeys = contentBean.getAllKeys();
         while (allKeys.hasMoreElements()){
        	 String ename = (String)allKeys.nextElement();
        	 Vector evOrder = contentBean.getAllValues("_EVENT_ORDER");
        	 if (ename.equals("_EVENT_ORDER")){
        		 if (contentBean.getAllValues("_EVENT_ORDER") != null) {
		        	 System.out.println("So, hier kommt die _Event_Order fuer das Event "+contentBean.getStringValue("_EVENT_NAME",0)+": ");
		        	 for (int z=0; z< evOrder.size(); z++){
		        		 String evna = (String)evOrder.get(z);
		
		       	         // These bookkeeping keys are matched case-insensitively and skipped. This
		       	         // variant compares against "filename" without a leading underscore.
		       	         if ((evna.equalsIgnoreCase("filename")||evna.equalsIgnoreCase("_Event_Name")||evna.equalsIgnoreCase("_Action")||evna.equalsIgnoreCase("_Event_List"))){
		        		 } else {
		        				 System.out.println(evna);
		
		        			 // Prints the whole value vector for that key, indented by three
		        			 // spaces.
		        			 System.out.println("   "+contentBean.getAllValues(evna));
		        		 }
		        	 }
        		 }
        	 }
         }

		 System.out.println("------------------------------------------------------");
		 System.out.println("fertig");
    }
}
