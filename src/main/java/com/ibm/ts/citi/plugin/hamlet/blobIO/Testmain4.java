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
         DataBean db1 = new DataBean();
         DataBean db2 = new DataBean();

     	 db2.setValue("_DESCRIPTOR",0,"C:\\notes\\ubv.blz");
     	 db2.setValue("_LICENSE",0,"");

         db1.setValue("_FILENAME", 0, blobHome + "test.blz");
         db1.setValue("_ACTION",0,"READ_LIST_ACTION");

         BlobCommand bio = BlobCommand.getInstance();
         bio.execute(db2, db1);

         System.out.println("Willkommen zum GUI-Ersatz");
         System.out.println("Hier die Liste der verfuegbaren Events: ");
         System.out.println();
         Vector eventList = db1.getAllValues("_EVENT_LIST");
         for (int i = 0; eventList != null && i < eventList.size(); i++){
        	 System.out.println(eventList.get(i)+"\t\t\t"+i);
         }
         System.out.println();
         System.out.println("Geben Sie die gewuenschte Nummer ein");
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
         String input = in.readLine();

         db2.clear();
		 db1.clear();

		 db2.setValue("_LICENSE",0,"");

		 db1.setValue("_ACTION",0,"readEvent");
         db1.setValue("_EVENT_NUMBER", 0, input);

	     bio.execute(db2, db1);

         Enumeration allKeys = db1.getAllKeys();
         while (allKeys.hasMoreElements()){
        	 String ename = (String)allKeys.nextElement();
        	 Vector evOrder = db1.getAllValues("_EVENT_ORDER");
        	 if (ename.equals("_EVENT_ORDER")){
        		 if (db1.getAllValues("_EVENT_ORDER") != null) {
		        	 System.out.println("So, hier kommt die _Event_Order fuer das Event "+db1.getStringValue("_EVENT_NAME",0)+": ");
		        	 for (int z=0; z< evOrder.size(); z++){
		        		 String evna = (String)evOrder.get(z);
		
		       	         if ((evna.equalsIgnoreCase("filename")||evna.equalsIgnoreCase("_Event_Name")||evna.equalsIgnoreCase("_Action")||evna.equalsIgnoreCase("_Event_List"))){
		        		 } else {
		        				 System.out.println(evna);
		
		        			 System.out.println("   "+db1.getAllValues(evna));
		        		 }
		        	 }
        		 }
        	 }
         }

		 System.out.println("------------------------------------------------------");
		 System.out.println("fertig");
    }
}
