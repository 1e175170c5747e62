/*
 * Looks up one value of a named event element in a list of decoded events, choosing the event and
 * the value index through a small condition language. The constructor stores the events in reverse
 * order, so index 0 is the last event passed in. getValue accepts an empty string, a plain value
 * index, or name==value conditions joined by "&&". parseConditions splits those conditions and
 * getConditionValue evaluates them; getRegularValue does the actual read of the element named at
 * construction. The selected event and value indexes are static fields shared by every instance.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;

public class BlobConditionParser {

	private BlobElementReader blobReader = null;
	
	private LinkedList<Event> events = null;

	private String eventElementName;

	private Vector<String> conditions;

	public static final String COND_SEP_AND = "&&";

	public static final String COMPARE_OPERATOR_EQUAL = "==";

	public static final String KEY_WORD_EVENT_LIST_INDEX = "EVENT_LIST_INDEX";

	public static final String KEY_WORD_EVENT_DATA_INDEX = "EVENT_DATA_INDEX";

	public static final String KEY_WORD_DISPLAY_VALUE = "DISPLAY_VALUE";

	public final static boolean DEBUG = false;
	
	public static int eventIndex = 0;
	
	public static int elementIndex = 0;

	/**
	 * Events are copied in reverse, so [A,B,C] is stored as [C,B,A], and EVENT_LIST_INDEX==0 then
	 * selects C.
	 */
	public BlobConditionParser(BlobElementReader blobReader, LinkedList<Event> events, String eventElementName) {
		this.blobReader = blobReader;
		// keep the events in reverse order
		if (events.size()>1) {
			this.events = new LinkedList<Event>();
			for (int j=events.size()-1;events.size()>0 && j>=0;j--) {
				this.events.add(events.get(j));
			}
		} else {
			// With zero or one event, the caller's list itself is kept instead of a copy.
			this.events = events;
		}
		this.eventElementName = eventElementName;
		conditions = new Vector<String>();
	}


	public String getValue(String condition) {
		
		String emptyString = "";
		// A null reader, event list or condition yields "" without evaluating anything.
		if (blobReader == null || events == null || condition == null) {
			return emptyString;
		}	
		if (!conditions.isEmpty()) {
			conditions.clear();
		}
		parseConditions(condition);
		// An empty condition reads value 0 of the element in event 0, which is the last event
		// passed in.
		if (condition != null && condition.length() == 0) {
			return getRegularValue(0,0);
			
		}
		
		if (condition != null && condition.length() > 0) {
			elementIndex = 0;
			try {
				// A plain integer such as "2" reads value index 2 of event 0. Any text that does
				// not parse as an integer is evaluated as conditions instead.
				elementIndex = Integer.valueOf(condition);
				return getRegularValue(0,elementIndex);
			}
			catch (NumberFormatException e) {
				return getConditionValue();
			}
		}
		
		return emptyString;
		
	}

	/**
	 * Conditions are evaluated in order, and the value from the last one wins. An empty result
	 * ends the evaluation with "". For example, "Code==AB && DISPLAY_VALUE==Present" returns
	 * "Present" only if some value of element Code in event 0 equals "AB"; otherwise it returns
	 * "".
	 */
	private String getConditionValue() {
		String value = "";
		Event event = null;
		eventIndex = 0;
		for (int i = 0; i < conditions.size(); i++) {
			String condition = conditions.get(i);
			Pattern p = Pattern.compile(COMPARE_OPERATOR_EQUAL);
		    String[] conds = p.split(condition);
		    // A condition that does not split into exactly two parts on "==" is skipped and leaves
		    // value unchanged.
		    if( conds.length == 2) {
		    	String lvalue = conds[0].trim();
		    	String rvalue = conds[1].trim();
		    	value = "";
		    	if (lvalue.length() == 0 || rvalue.length() == 0) {
		    		continue;
		    	}
		    	if (lvalue.compareToIgnoreCase(KEY_WORD_DISPLAY_VALUE) == 0) {
		    		value = rvalue;
		    		continue;
		    	}
		    	// An event-list index produces a value by itself only when it is the only
		    	// condition; otherwise it just selects the event for the conditions after it. An
		    	// index that fails to parse is skipped without ending the AND.
		    	if (lvalue.compareToIgnoreCase(KEY_WORD_EVENT_LIST_INDEX) == 0) {
		    		try {
		    			eventIndex = Integer.parseInt(rvalue);
		    			
		    			if (eventIndex <= events.size()) {
		    				if (conditions.size() == 1) {
		    				  value = getRegularValue(eventIndex, 0);
		    				}
		    				continue;
		    			}
		    		} catch (Exception e) {
		    			continue;
		    		}
		    	
		    	}
		    	if (events != null && eventIndex < events.size()) {
		    		event = events.get(eventIndex);
		    		if (lvalue.compareToIgnoreCase(KEY_WORD_EVENT_DATA_INDEX) == 0) {
		    			try {
		    				elementIndex = Integer.parseInt(rvalue);
		    				value = getRegularValue(eventIndex, elementIndex);
		    			}catch (NumberFormatException e) {
		    			}
		    		} 
		    		else {
		    			EventElement ee = event.getEventElementByName(lvalue);
		    			if (ee != null) {
		    				try {
		    					// Every value of the named field is scanned, and the last one
		    					// equal to rvalue, ignoring case, selects the value index that is
		    					// read from eventElementName.
		    					for (int j = 0; j < ee.getValuesListSize(); j++ ) {
		    						String fieldValue = ee.getValue(j);
		    						if (fieldValue.compareToIgnoreCase(rvalue) == 0) {
		    							elementIndex = j;
		    							value = getRegularValue(eventIndex, elementIndex);
		    						}	    							
		    					}
		    					
		    				} catch (Exception e) {
		    				}
		    			}
		    		}
		    	} 
		    	// a condition that does not hold ends the AND
		    	if (value == null || value.length() == 0) {
		    		return value;
		    	}
		    }
		}
		return value;
	}
	
	private String getRegularValue(int eventIndex, int elementIndex) {
		// An index equal to the list size passes this check, but get then throws, and the
		// exception leaves the result as "".
		if (events.size() < eventIndex) {
			return "";
		}
		Event e = null;
		try {
			e = events.get(eventIndex);
		}catch (Exception e1) {
			e = null;
		}
		String value = "";
		if (e != null) {
			EventElement ee = e.getEventElementByName(eventElementName);
			if (ee != null) {
				try {
					value = ee.getValue(elementIndex);
				} 
				catch (Exception e1) {
				}
			}
			else {
				value = "";
			}
		}
		return value;
	}

	

	/**
	 * Conditions containing EVENT_LIST_INDEX, in any case, are inserted at the front, so several
	 * of them end up in reverse order while the other conditions keep their order. For example,
	 * "Code==AB && EVENT_LIST_INDEX==2" becomes [" EVENT_LIST_INDEX==2", "Code==AB "]; the spaces
	 * are trimmed later.
	 */
	private void parseConditions(String condition) { 
		List<String> tmpList;
		if( condition.indexOf(COND_SEP_AND) != -1 ) {
	      	Pattern p = Pattern.compile(COND_SEP_AND);
	      	String[] conds = p.split(condition);	      
	      	tmpList = Arrays.asList(conds);
		} else {
			String[] t = {condition};
			tmpList = Arrays.asList(t);
		} 
		// event list index conditions are evaluated first
		for (int i = 0; i < tmpList.size(); i++) {
			String s = tmpList.get(i);
			if (s.toUpperCase().indexOf(KEY_WORD_EVENT_LIST_INDEX) != -1  ) {
				conditions.add(0, s);
			}
			else {
				conditions.add(s);
			}
		}  
		
	}
	
}
