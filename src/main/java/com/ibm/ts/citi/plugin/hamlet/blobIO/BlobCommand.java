/*
 * Reads, writes and converts blob files for DataBean-driven commands, choosing the work from an
 * ACTION value in the config or content bean. readEventList and blob2Xml decode a blob through a
 * BlobElementReader, turn each Event into a DataBean in the instance's events vector, and register
 * the instance in a static table under the blob file name. readEvent and detachNestedDumps then
 * look events up in that vector, so one of those two reads must have run on the same instance
 * first. writeBlob builds a blob through a BlobElementWriter, and blob2report/blob2ReportXML pull
 * single field values into report entries. Errors go back to the caller as text under EXCEPTIONS
 * and, on some paths, as return and extended codes.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.common.CitiCommandCodes;
import com.ibm.ts.citi.file.FileCommand;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

import town.dataserver.blobdecoder.DumpCompressedFileDecoder;
import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;
import town.dataserver.tools.DataFormat;
import town.dataserver.tools.OutputFileHandler;

/**
 * Instances come only from getInstance, either fresh or shared through the static table, so loaded
 * events can be reached by key from later calls.
 */
public class BlobCommand implements CitiCommand
{
	/**
	 * Set in the constructor to the shared logger; every failure path below logs through it before
	 * writing to EXCEPTIONS.
	 */
	LoggerCommand logger = null;
	
	// The events of the latest loaded file
	private Vector events = new Vector(0);
	
	// Buffer handed to the BlobElementWriter
	public ByteBuffer writeBuffer;
	
	/**
	 * Static and shared by every instance; keys are the caller keys of getInstance(String) or blob
	 * file names put there by readEventList and blob2Xml, and values are BlobCommand instances.
	 */
	private static Hashtable htBlobCommands = new Hashtable();
	
	//////////////////////////////////////////
    //
    //Configuration attributes
    //
    //////////////////////////////////////////
	
	// Key of the number of the event
    public final static String EVENT_NUMBER = "_EVENT_NUMBER";
    
    /**
     * Content key under which error messages are appended; readEventList and blob2Xml reset it to
     * an empty vector first, the other actions only append.
     */
    public final static String EXCEPTIONS = "_EXCEPTIONS";
    
    /**
     * Holds, per event bean, the value returned by Event.getEventData in getDataBean.
     */
    public final static String EVENT_ORDER = "_EVENT_ORDER";
    
    /**
     * Used both as input to readEvent (the name to search for) and as the key of each event bean's
     * name.
     */
    public final static String EVENT_NAME = "_EVENT_NAME";
    
    /**
     * Content key holding one name per loaded event, stored in reverse order so slot n names the
     * event readEvent returns for number n.
     */
    public final static String EVENT_LIST = "_EVENT_LIST";
    
    // Filename of the descriptor
    public final static String DESCRIPTOR = "_DESCRIPTOR";
    
    // Configuration file (XML) of a BlobDecoder (Descriptor etc)
    public final static String CONFIGURATION_FILE = "_CONFIGURATION_FILE";
    
    // Path to the license file
    public final static String LICENSE = "_LICENSE";
    
    // Key of the filename of the blob file
    public final static String FILENAME = "_FILENAME";
    
    /**
     * Target path of the gzip file written by blob2zip.
     */
    public final static String ZIPFILENAME = "_ZIPFILENAME";
    
    // The action to perform (readEvent,readEventsList)
    public final static String ACTION = "_ACTION";
    
    // ID and version of a blob element (to write to blob)
    public final static String BEID     = "BEID";
    /**
     * Read first from the config bean and then from the content bean in writeBlob; both values
     * must parse as integers.
     */
    public final static String BEVERSION="BEVERSION";
    
    // Tags for searching within XML Config file for the XML report
    public static final String REPEAT_OFFSET = "RepeatOffset";
    /**
     * Holds the decoded Event object itself; detachNestedDumps reads it back to get the raw bytes.
     */
    public static final String EVENT_RAW_DATA = "EVENT_RAW_DATA";
    /**
     * Holds the list that Event.getEventData filled in getDataBean.
     */
    public static final String EVENT_FORMATTING = "EVENT_FORMATTING";
    
    /**
     * Read as a boolean in blob2ReportXML, where true turns on the reader's debug flag.
     */
    public static final String DEBUG = "DEBUG";
    
    public static final String MATCHLIST = "MATCHLIST";
    /**
     * One of the control keys that writeBlob leaves unescaped.
     */
    public static final String DESCRIPTOR_VERSION = "DESCRIPTOR_VERSION";
    
    /**
     * Report output key; blob2report and blob2ReportXML store the field name here at the same
     * index as its value under "VALUE".
     */
    public static final String FIELD = "FIELD";
    
    /**
     * Root output folder of blob2Xml; a subfolder per event type is created beneath it.
     */
    public final static String FOLDERNAME = "_FOLDERNAME";
    
    /**
     * Turned into ";crlf;" when values are written to XML by blob2Xml and turned back by
     * writeBlob, so values with line breaks survive a round trip.
     */
    static final String CR_LF = "\r\n";
    
    //value for ACTION which indicates to read an single event from a blob file
    public final static String READ_EVENT_ACTION = "readEvent";
    
    //value for ACTION which indicates to read a vector of all events which are in a blob list
    public final static String READ_LIST_ACTION = "READ_LIST_ACTION";
    
    //value for ACTION which indicates to write data into a blob
    public final static String WRITE_ACTION = "writeBlob";

    //value for ACTION which indicates to convert blob to xml file
    public final static String BLOB2XML = "blob2xml";

    //value for ACTION which indicates to convert blob to a report
    public final static String BLOB2REPORT = "blob2report";
    
    //value for ACTION which indicates to detach nested dumps from a blob
    public final static String DETACH_NESTED_DUMPS = "detachNestedDumps";
    
    public final static String XML_FILE_COUNT = "XMLCOUNT";
    
    //value for ACTION which indicates to convert blob to zip file
    public final static String BLOB2ZIP = "blob2zip";

    /**
     * Read from the report configuration; when present the blob's type found by FileCommand must
     * equal it.
     */
    public final static String FILE_TYPE = "FILE_TYPE";

    /**
     * Each value is one report field: an event name or type to search; the keys below are parallel
     * lists read at the same index.
     */
    public final static String BLOB_ELEMENT = "BLOB_ELEMENT";

    public final static String FIELD_NAME = "name";

    public final static String FIELD_INDEX = "index";

    public final static String FIELD_NEW_NAME = "newName";

    public final static String FIELD_VALIDATION = "validation";

    /**
     * Holds the one-based number of the first report field whose new name ends in CR-LF; cleared
     * at the start of each report run.
     */
    public final static String FIRST_CR_LF_INDEX = "FIRST CR-LF Index";
    
    /**
     * Content key listing the base names of the files written by detachNestedDumps.
     */
    public final static String DETACHED_FILES = "DETACHED_FILES";
    
    /**
     * Creates an instance of BlobIO 
     */
    private BlobCommand()
    {
    	// Gets the shared logger; events start empty and stay so until a read action runs on this
    	// instance.
    	logger = LoggerCommand.getInstance();
    	events = new Vector(0);
    }
    
    /**
     * Gets the instance of BlobIO 
     * @return BlobIO
     */
    public static BlobCommand getInstance()
    {
    	// Returns a new instance that is not put in the table, so its events are reachable only
    	// through the returned reference.
    	return new BlobCommand();
    }
    
    /**
     * Gets the instance of BlobIO 
     * @return BlobIO
     */
    public static BlobCommand getInstance(String key)
    {
    	// Creates and registers an instance on the first call for a key and returns the same one
    	// afterwards. Because readEventList registers under the blob file name, getInstance(path)
    	// after reading path returns the instance holding that file's events.
    	BlobCommand blobIo = (BlobCommand) htBlobCommands.get(key);
    	if (blobIo == null)
    	{
    		blobIo = new BlobCommand();
    		htBlobCommands.put(key,blobIo);
    	}
    	return blobIo;
    }
    
    /**
	 * Gets the vector DataBean events.
	 * @return Vector the vector with all read Events
	 */
	public Vector<DataBean> getEvents() 
	{
		// Returns the field itself rather than a copy, so changes by the caller show up in later
		// readEvent calls.
		return events;
	}
	
	/**
     * Removes an Instance of BlobCommand from Hashtable
     * @param key - Key of BlobCommand in Hashtable
     */
    public static void removeInstance(String key)
	{
		// A null key is ignored; a key that is not present leaves the table unchanged.
		if (key == null)
		{
		    return;
		}
		if (htBlobCommands.containsKey(key))
		{
			// The instance is taken out of the table before its events are cleared; any Throwable
			// from clearing is printed and not passed on.
			BlobCommand blobIo = (BlobCommand) htBlobCommands.remove(key);
		    if (blobIo != null)
		    {
		    	try
		    	{
		    		blobIo.clear();
		    	}
		    	catch (Throwable e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		}
	}
    
    /**
	 * Clears the list of events.
	 */
	protected void clear()
	{	
		// Only the events vector is emptied; the instance stays usable and a new read action fills
		// it again.
		events.clear();
	}
	
	/**
	 * Maps a numeric tag to a display name; blob2Xml uses it for the model-tag part of descriptor
	 * file names and to replace MATCHLIST NAME values. Some tags share a name, for example 10000
	 * and 10017, so the mapping cannot be reversed.
	 */
	public String getFunctionName(int id)
	{
	    switch (id)
	    {
	     case 2:
	    	 return "ASC ASCQ";
	     case 8:
	    	 return "CARTstat";
	     case 9:
	    	 return "CARType";
	     case 10:
	    	 return "CDV";
	     case 21:
	    	 return "DIAGID";
	     case 23:
	    	 return "EOD";
	     case 25:
	    	 return "FID";
	     case 29:
	    	 return "MIM";
	     case 30:
	    	 return "MIMEXCP";
	     case 31:
	    	 return "MIMMSG";
	     case 32:
	    	 return "MIMSEV";
	     case 37:
	    	 return "SIM";
	     case 38:
	    	 return "SIMEXCP";
	     case 39:
	    	 return "SIMMSG";
	     case 40:
	    	 return "SIMSEV";
	     case 45:
	    	 return "VF";
	     case 46:
	    	 return "Diag Status";
	     case 51:
	    	 return "PER";
	     case 52:
	    	 return "MODE";
	     case 53:
	    	 return "DCE";
	     case 54:
	    	 return "BIS";
	     case 55:
	    	 return "EPDC";
	     case 56:
	    	 return "DENS";
	     case 60:
	    	 return "AutoClean";
	     case 61:
	    	 return "Mounts since HH";
	     case 62:
	    	 return "ATT";
	     case 63:
	    	 return "LIBFEATURE";
	     case 64:
	    	 return "BIGMsg";
	     case 65:
	    	 return "GOODBAD";
	     case 66:
	    	 return "MISC";
	     case 67:
	    	 return "ISO";
	     case 68:
	    	 return "SARS";
	     
	     
	     // Tags from 10000 up form a second range; the gap between 68 and 10000 falls to the
	     // default.
	     case 10000:
	    	 return "ASCIIFILTER";
	     case 10001:
	    	 return "METRO_GEN4";
	     case 10002:
	    	 return "ID_GEN2";
	     case 10003:
	    	 return "ID_GEN2_SNS";
	     case 10004:
	    	 return "ID_E1";
	     case 10005:
	    	 return "ID_H1";
	     case 10006:
	    	 return "3590B23";
	     case 10007:
	    	 return "3590B24";
	     case 10008:
	    	 return "EC2";
	     case 10009:
	    	 return "SKSV";
	     case 10014:
	    	 return "Sense Key";
	     case 10015:
	    	 return "ID_B1";
	     case 10016:
	    	 return "ML_DEVICE_CAP_CH_BYTE_7";
	     case 10017:
	    	 return "ASCIIFILTER";
	     case 10018:
	    	 return "EC";
	     case 10019:
	    	 return "ID_GEN1";
	     case 10020:
	    	 return "ML_FAILURE_SUCCESS";
	     case 10025:
	    	 return "DUMP_GEN1";
	     case 10026:
	    	 return "DUMP_GEN3";
	     case 10027:
	    	 return "TMBC";
	     case 10028:
	    	 return "ERP";
	     case 10029:
	    	 return "SBC";
	     case 10030:
	    	 return "ML_TEST_RESULT_CODE";
	     case 10031:
	    	 return "ML_TEST_RESULT";
	     case 10032:
	    	 return "ID_GEN_LTO";
	     case 10033:
	    	 return "ROMAN";
	     case 10034:
	    	 return "ML_MS_PAGE_CODE_CHANGER";
	     case 10035:
	    	 return "ML_MS_PAGE_CODE";
	     case 10036:
	    	 return "ML_TEST_ID";
	     case 10037:
	    	 return "ML_DEVICE_TYPE";
	     case 10038:
	    	 return "BC_TEST";
	     case 10039:
	    	 return "BC_CM_USAGE";
	     case 10040:
	    	 return "ML_SCSI_BUS_PHASE";
	     case 10041:
	    	 return "ML_SCSI_COMMANDS";
	     case 10042:
	    	 return "ML_FF_STAR";
	     case 10043:
	    	 return "BC_VPD_MOUNT_HISTOTRY_END";
	     case 10044:
	    	 return "BC_ALWAYS";
	     case 10045:
	    	 return "ML_ASCII_SCD";
	     case 10046:
	    	 return "ML_ECA_SEVERITY";
	     case 10047:
	    	 return "ML_ECA_TYPE";
	     case 10048:
	    	 return "ML_TAPE_ALERT_1";
	     case 10049:
	    	 return "ML_TAPE_ALERT_2";
	     case 10050:
	    	 return "ML_LIB_FEATURE";
	     case 10051:
	    	 return "ML_HW_CFG_BAUDRATE";
	     case 10052:
	    	 return "ML_HW_CFG_CARD_ID";
	     case 10053:
	    	 return "ML_HW_CFG_HOST";
	     case 10054:
	    	 return "BC_POH_BREAK_TEST";
	     case 10055:
	    	 return "ML_LUN";
	     case 10056:
	    	 return "ML_SCSI_MSG_GEN1";
	     case 10058:
	    	 return "ML_SCD_LTO";
	     case 10059:
	    	 return "ML_LIB_TAGS";
	     case 10060:
	    	 return "ML_SCSI_MSG_TYPE";
	     case 10061:
	    	 return "ML_ASCII";
	     case 10062:
	    	 return "ML_FSC_GEN3";
	     case 10064:
	    	 return "ML_FSC Gen1 test";
	     case 10069:
	    	 return "ML_TA_BYTE_1";
	     case 10070:
	    	 return "ML_TA_BYTE_2";
	     case 10071:
	    	 return "ML_TA_BYTE_3";
	     case 10072:
	    	 return "ML_TA_BYTE_567";
	     case 10075:
	    	 return "ML_TA_BYTE_0";
	     case 10076:
	    	 return "ML_NO_ELSE_YES";
	     case 10077:
	    	 return "ML_TA_BYTE_4";
	     case 10078:
	    	 return "BC_REP_10";
	     case 10079:
	    	 return "BC_REP_4";
	     case 10080:
	    	 return "ML_FSC_GEN1";
	     case 10082:
	    	 return "ML_SENSE_VDC";
	     case 10083:
	    	 return "BC_REP_9";
	     case 10085:
	    	 return "ML_Error_Byte";
	     case 10086:
	    	 return "BC_POH_BREAK";
	     case 10087:
	    	 return "ML_SCSI_Status_Codes";
	     case 10088:
	    	 return "ML_Valid-Invalid";
	     case 10089:
	    	 return "ML_Error_Type";
	     case 10090:
	    	 return "ML_Error_type_flags";
	     case 10091:
	    	 return "BC_REP_3";
	     case 10092:
	    	 return "BC_END";
	     case 10093:
	    	 return "ML_CM_VSARS_WRITE_ERR";
	     case 10094:
	    	 return "BC_VALIDITY";
	     case 10095:
	    	 return "ML_HOST_STATUS";
	     case 10096:
	    	 return "ML_TARGET_STATUS";
	     case 10097:
	    	 return "DUMP_LTO";
	     case 10098:
	    	 return "DUMP_GEN2";
	     case 10099:
	    	 return "ML_FSC_GEN2";
	     case 10100:
	    	 return "ML_Clean_Dump_VolValid";
	     case 10101:
	    	 return "ML_Log_Sense_Pages";
	     case 10102:
	    	 return "IS_TAPE_DRV";
	     case 10103:
	    	 return "METRO_GEN1";
	     case 10104:
	    	 return "METRO_GEN2";
	     case 10105:
	    	 return "METRO_GEN23";
	     case 10106:
	    	 return "IS_82_83_84";
	     case 10107:
	    	 return "ML_LS_PAGE_CODE_3592";
	     case 10108:
	    	 return "ML_LS_PAGE_CODE_CHANGER";
	     case 10109:
	    	 return "3590B18";
	     case 10110:
	    	 return "ML_DEVICE_CAP_CH_BYTE_2";
	     case 10111:
	    	 return "ML_DEVICE_CAP_CH_BYTE_4";
	     case 10112:
	    	 return "ML_DEVICE_CAP_CH_BYTE_5";
	     case 10113:
	    	 return "ML_DEVICE_CAP_CH_BYTE_6";
	     case 10114:
	    	 return "ML_OP_MODE_CHANGER";
	     case 10115:
	    	 return "ML_PARITY_CHANGER";
	     case 10116:
	    	 return "ML_AUTOC_CHANGER";
	     case 10117:
	    	 return "ML_MIXED_MED_CHANGER";
	     case 10118:
	    	 return "ML_LCD_SEC_CHANGER";
	     case 10119:
	    	 return "IS_CHANGER";
	     case 10120:
	    	 return "ML_CHG_3581_ET";
	     case 10121:
	    	 return "IS_3581_2U";
	     case 10122:
	    	 return "IS_3582";
	     case 10123:
	    	 return "IS_3583";
	     case 10124:
	    	 return "IS_3584";
	     case 10125:
	    	 return "ML_CHG_3581_2U_CP";
	     case 10126:
	    	 return "ML_CHG_3581_CP";
	     case 10127:
	    	 return "ML_CHG_3581_ED";
	     case 10128:
	    	 return "ML_CHG_3581_EMID";
	     case 10129:
	    	 return "IS_3581";
	     case 10130:
	    	 return "ML_COMPRESSIBLE";
	     case 10131:
	    	 return "IS_3580";
	     case 10132:
	    	 return "ML_LS_PAGE_CODE";
	     case 10133:
	    	 return "IS_3592";
	     case 10134:
	    	 return "ML_LS_TA_RESP_BYTE7";
	     case 10135:
	    	 return "ML_DT_DEVICE_ACTIVITY";
	     case 10136:
	    	 return "ML_DT_VHF_DATA_BYTE0";
	     case 10137:
	    	 return "ML_DT_VHF_DATA_BYTE1";
	     case 10138:
	    	 return "DUMP_GEN234";
	     case 10139:
	    	 return "DUMP_DT_LOG_SCSI";
	     case 10140:
	    	 return "ML_DT_VHF_DATA_BYTE3";
	     case 10141:
	    	 return "ML_LS_TA_RESP_BYTE0";
	     case 10142:
	    	 return "ML_LS_TA_RESP_BYTE1";
	     case 10143:
	    	 return "ML_LS_TA_RESP_BYTE2";
	     case 10144:
	    	 return "ML_LS_TA_RESP_BYTE3";
	     case 10145:
	    	 return "ML_LS_TA_RESP_BYTE4";
	     case 10146:
	    	 return "ML_LS_TA_RESP_BYTE5";
	     case 10147:
	    	 return "ML_LS_TA_RESP_BYTE6";
	     case 10148:
	    	 return "ML_LS_RECOVERY_PROCEDURE";
	     case 10149:
	    	 return "ML_SIM_MIM_INDICATOR";
	     case 10150:
	    	 return "ML_SIM_MIM_MSG_CODE";
	     case 10151:
	    	 return "ML_MS_MEDIUM_TYPE";
	     case 10152:
	    	 return "ML_MS_WORM_FILEMARK";
	     case 10153:
	    	 return "ML_MS_WORM_LABEL";
	     case 10154:
	    	 return "ML_MS_WORM_MODE";
	     case 10155:
	    	 return "ML_MS_WTRE";
	     case 10156:
	    	 return "ML_HW_CONFIG";
	     case 10157:
	    	 return "BC_LOG_PAGES";
	     case 10159:
	    	 return "DUMP_GEN4";
	     case 10161:
	    	 return "METRO_GEN3";
	     case 10171:
	    	 return "METRO_GEN34";
	     case 10172:
	    	 return "DUMP_GEN3";
	     case 10173:
	    	 return "DUMP_GEN34";
	     case 10174:
	    	 return "DUMP_GEN23";
	    	 
	     // Unknown tags give an empty string, so blob2Xml then produces the suffix "_MT_" with
	     // nothing after it and a blank MATCHLIST NAME value.
	     default:
	    	 return "";
	    }
	}
	
    /**
	 * This method uses the action specified by either person at the configBean configuration
	 * or the user at the contentBean configuration. The reading is working different for each
	 * action.
	 * @param configBean
	 *            DataBean for configuration
	 * @param contentBean 
	 *            DataBean for content
	 * @see DataBean
	 */
	public void execute(DataBean configBean, DataBean contentBean)
	{
		// A descriptor in the content bean is written into the config bean at slot 0, so it
		// overrides the configured one for this call and stays in the config bean for later calls
		// that reuse it.
		String descLoc = null;
		
		if (contentBean != null)
			descLoc = contentBean.getStringValue(DESCRIPTOR,0);
		if (descLoc != null)
			configBean.setValue(DESCRIPTOR,0,descLoc);

		// The config bean's action wins; the content bean is asked only when the config has none,
		// and a missing action becomes "" so the comparisons below cannot hit null.
		String action = configBean.getStringValue(ACTION,0);
		if (action == null && contentBean != null) action = contentBean.getStringValue(ACTION,0);
        if (action == null) action = "";		
		
		// Actions are compared ignoring case, so "READEVENT" selects readEvent as well.
		if (action.equalsIgnoreCase(READ_EVENT_ACTION))
		{
			readEvent(configBean,contentBean);
		}
		else if (action.equalsIgnoreCase(READ_LIST_ACTION))
		{
			readEventList(configBean,contentBean);	
		}
		else if (action.equalsIgnoreCase(WRITE_ACTION))
		{
			writeBlob(configBean,contentBean);	
		}
		else if (action.equalsIgnoreCase(BLOB2XML))
		{
			blob2Xml(configBean,contentBean);	
		}
		else if (action.equalsIgnoreCase(BLOB2ZIP))
		{
			blob2zip(configBean,contentBean);
		}
		else if (action.equalsIgnoreCase(BLOB2REPORT))
		{
			blob2report(configBean,contentBean);	
		}
		else if (action.equalsIgnoreCase(DETACH_NESTED_DUMPS))
		{
			detachNestedDumps(configBean,contentBean);	
		}
		else
		{
            // Reached for an empty or unknown action; nothing is read or written, only the log
            // entry and the EXCEPTIONS message are produced.
            logger.execute("SEVERE", "BlobIO", READ_EVENT_ACTION, "Invalid BlobIO.ACTION entry: " +  action);
		    contentBean.addValue(EXCEPTIONS,"Invalid BlobIO.ACTION entry (must be one of " +
		    		"BlobIO.READ_EVENT_ACTION, BlobIO.READ_LIST_ACTION" + 
		    		"and BlobIO.WRITE_ACTION)");
		}
	}
	
	/** 
	 * This method sets the content of the contentBean to one event of the loaded blob file.
	 * the with either the eventnumber or the eventname can be specified. 
	 * @param configBean
	 *            configBean DataBean for configuration
	 * @param contentBean
	 *            contentBean DataBean for content
	 *            
	 * @see DataBean
	 */
	private void readEvent(DataBean configBean,DataBean contentBean)
	{
		// -1 marks "no number given": Integer.parseInt throws NumberFormatException for null or
		// non-numeric text, which leaves this value and sends the call to the name search.
		int eventNumber = -1;
		DataBean db = null;
		
		String eventNumberString = contentBean.getStringValue(EVENT_NUMBER,0);
		try
		{
		    eventNumber = Integer.parseInt(eventNumberString);
		}
		catch (NumberFormatException nfe)
		{
		}
		
		
		// Negative numbers take the same path as a missing one, which detachNestedDumps uses by
		// passing -1 to force a lookup by name.
		if (eventNumber < 0)
		{
		
			// Neither a usable number nor a name leads to an EXCEPTIONS entry and no change to the
			// content.
			String eventString = contentBean.getStringValue(EVENT_NAME,0);
			//No Number and no name
			if (eventString == null)
			{
	            logger.execute("SEVERE", "BlobIO", "readEvent", "The Event with the eventname " + eventString + "was not found");
				
				contentBean.addValue(EXCEPTIONS,"The Event with the eventname " + eventString + " was not found");
				return;
			}
		
			//No Number but event name available, search for event names
			for (int i=events.size() - 1;i>=0;i--)
			{
				
					
				db = (DataBean)events.get(i);	
				String s = db.getStringValue(EVENT_NAME,0);
				if (s!= null && db.getStringValue(EVENT_NAME,0).trim().compareToIgnoreCase(eventString)==0)
				{
				    // The matching event's DataBean is handed to contentBean.set, so the caller
				    // reads EVENT_RAW_DATA and the other event keys from its own content bean
				    // afterwards.
				    contentBean.set((DataBean)events.get(i));
				    return;
				}
			}
			contentBean.addValue(EXCEPTIONS,"The Event with the eventname " + eventString + " was not found");
			return;
		}
		// Event number is specified
		else
		{
			// Numbers equal to or beyond the count are rejected; with an empty events vector every
			// number is.
			if (eventNumber >= events.size()) 
			{
	            logger.execute("SEVERE", "BlobIO", "readEvent", "The Event with the eventnumber " + eventNumber + "was not found");
				
				contentBean.addValue(EXCEPTIONS,"The Event with the eventnumber " + eventNumber + " was not found");
				return;
			}
			else
			{
				// Counts from the end: with 5 events, number 0 returns element 4 and number 4
				// returns element 0, the same order EVENT_LIST uses.
				contentBean.set((DataBean)events.get(events.size() - eventNumber - 1));
				return;
			}
		}
	}
	
	/**
	 * This method fills the vector of Events with the given blob file. 
	 * A DataBean configuration and a DataBean content is required as parameter. 
	 * The filename of the blob file is specified by the key FILENAME.
	 * The filename of the descriptor is specified by the key DESCRIPTOR.
	 * The path to the license file is specified by the key LICENSE.
	 * 
	 * @param configBean
	 *            configBean DataBean for configuration
	 * @param contentBean
	 *            contentBean DataBean for content
	 *            
	 * @see DataBean
	 */
	private void readEventList(DataBean configBean, DataBean contentBean)
	{
		// Earlier messages in the content bean are dropped so EXCEPTIONS reflects only this read.
		contentBean.setValues(EXCEPTIONS,new Vector(0));
		
		BlobElementReader blobReader = null; 
		LinkedList eventList = null;
		Event encoded = null;
		
		int i = 0;
		
		// The blob path comes from the content bean and the descriptor from the config bean;
		// execute has already copied a content-side descriptor into the config bean.
		String file = contentBean.getStringValue(FILENAME,0);
		if (file == null)
		{
            logger.execute("SEVERE", "BlobIO", "readEventList", "No filename specified");
			contentBean.addValue(EXCEPTIONS,"No Blob-Filename was given.");
			return;
		}
		String desc = configBean.getStringValue(DESCRIPTOR,0);
		if (desc == null)
		{
            logger.execute("SEVERE", "BlobIO", "readEventList", "Descriptor-filename missing");
			contentBean.addValue(EXCEPTIONS,"Descriptor-filename missing");
			return;
		}
		// A missing license is passed to the reader as null without a check here.
		String license = configBean.getStringValue(LICENSE,0);
		try
		{
		    // Any exception from building the reader, whatever its cause, is reported as an
		    // invalid descriptor.
		    blobReader = new BlobElementReader(desc,license);
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "readEventList", "The descriptor specified is not a valid descriptor");
			contentBean.addValue(EXCEPTIONS,"The descriptor specified is not a valid descriptor <" + desc +">");
			return;
		}
		
		
		// Logs the descriptor header's creator, creation date and version so a run records which
		// descriptor decoded the blob.
		logger.execute("INFO", "BlobIO", "Descriptor"," Creator:<"+blobReader.getDescriptor().getFileHeader().getDescFileCreator()+
				"> CreationDate:<"+blobReader.getDescriptor().getFileHeader().getDescFileCreationDate()+
				">  Version:<"+blobReader.getDescriptor().getFileHeader().getDescVersion()+">");
		
		// A failed load sets return code ERROR and extended code BLB_INVALID_BLOB besides the
		// message, so callers can tell it apart from a missing file name.
		if (!blobReader.loadSingleBlob(file)) {
            logger.execute("SEVERE", "BlobIO", "readEventList", "The BLOB-file specified is not a valid BLOB-file");
			contentBean.addValue(EXCEPTIONS,"The BLOB-file specified is not a valid BLOB-file");
			CitiCommandCodes.getInstance().setReturnCode(contentBean, "ERROR");
			CitiCommandCodes.getInstance().setExtendedCode(contentBean, "BLB_INVALID_BLOB");
			return;
		}

		// A null list is reported separately from a failed load and sets no return code.
		eventList = blobReader.getEventList();
		if (eventList == null) {
            logger.execute("SEVERE", "BlobIO", "readEventList", "No such BLOB-file");
			contentBean.addValue(EXCEPTIONS,"No such BLOB-file");
			return;
		}
		int elSize = eventList.size();
		
		// The old events are replaced only here, so every failure above leaves the previously
		// loaded events in place.
		events = new Vector(elSize);
		
		Vector elv = contentBean.getAllValues(EVENT_LIST);
		try
		{
		    // An exception inside this loop returns with events holding only the events converted
		    // so far and EVENT_LIST not updated.
		    for (i = 0; i < elSize; i++)
		    {
		    	encoded = (Event)eventList.get(i);
		    	events.addElement(getDataBean(encoded));
		    }
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "readEventList", "Error while reading the BlobFile");
			contentBean.addValue(EXCEPTIONS,"Error while reading the BlobFile.");
			return;
		}
		
	    // Pads EVENT_LIST with empty strings so each setValue below has a slot to write; for 2
	    // existing values and 5 events, 3 are added. A longer existing list is not shortened, so
	    // its extra slots keep older names.
	    if (elv == null || (i = elv.size()) < events.size())
	    {
	    	for (i = (elv == null) ? 0 : elv.size();i<events.size();i++)
	    	{
	    		contentBean.addValue(EVENT_LIST,"");
	    	}
	    }
	    
	    // Writes event i's trimmed name at slot size-i-1; with 3 events the last event's name goes
	    // to slot 0, matching readEvent's numbering. Null names become "".
	    for (i = 0; i < events.size();i++)
	    {
	    	String name = ((DataBean)events.get(i)).getStringValue(EVENT_NAME,0);
    		contentBean.setValue(EVENT_LIST,events.size() - i - 1,name == null ? "" : name.trim());
	    } 
		
		// Registers this instance under the blob path, replacing any instance stored under that
		// path before.
		htBlobCommands.put(file,this);
		
	}
	
	/**
	 * Copies the blob file byte for byte into a gzip file in 1024-byte chunks; the boolean result
	 * is not used by execute, which relies on the EXCEPTIONS message instead.
	 */
	private boolean blob2zip(DataBean configBean, DataBean contentBean)
	{
		//Get zipfile name
		String zipname = contentBean.getStringValue(ZIPFILENAME,0);
		//Get blob name
		String blobname = contentBean.getStringValue(FILENAME,0);
		int read = 0;
		byte[] data = new byte[1024];
		try
		{
		    //Open the blob file
		    File blobFileName = new File(blobname);
		    FileInputStream blobInputStream = new FileInputStream(blobFileName);
		    //Open the zip file stream
		    GZIPOutputStream gzOutputStream = new GZIPOutputStream(new FileOutputStream(zipname));
		    //Read the data from the blob file and write it to the zip file
		    while ((read=blobInputStream.read(data,0,1024))!=-1)
		    {
		    	// Only the bytes actually read are written, so a final partial chunk adds no
		    	// padding.
		    	gzOutputStream.write(data,0,read);
		    }
		    //Close the stream to the blob file
		    blobInputStream.close();
		    //close the stream to zip file
		    gzOutputStream.close();
		}
		catch (Exception e)
		{
			// Any failure, from opening, reading, compressing or closing, yields the same message
			// naming the zip file.
			contentBean.addValue(EXCEPTIONS,"Error while writing the zip file " + zipname);
			return false;
		}
		return true;
	}
	
	/**
	 * Writes one XML file per decoded event into a subfolder chosen by the event's blob ID, then
	 * rebuilds the events vector and EVENT_LIST the way readEventList does, so readEvent works on
	 * this instance afterwards.
	 */
	private void blob2Xml(DataBean configBean,DataBean contentBean)
	{
		
		// Indentation unit: two spaces per nesting level in the generated XML.
		String tab ="  ";
		
		contentBean.setValues(EXCEPTIONS,new Vector(0));
		
		BlobElementReader blobReader = null; 
		LinkedList eventList = null;
		Event encoded = null;
		
		String file2Parse = contentBean.getStringValue(FILENAME,0);
		if (file2Parse == null)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "No filename specified");
			contentBean.addValue(EXCEPTIONS,"No Blob-Filename was given.");
			return;
		}
		
		String desc = configBean.getStringValue(DESCRIPTOR,0);
		if (desc == null)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "Descriptor-filename missing");
			contentBean.addValue(EXCEPTIONS,"Descriptor-filename missing");
			return;
		}
		String license = configBean.getStringValue(LICENSE, 0);
		try
		{
		    blobReader = new BlobElementReader(desc, license);
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "The descriptor specified is not a valid descriptor");
			contentBean.addValue(EXCEPTIONS,"The descriptor specified is not a valid descriptor <" + desc +">");
			return;
		}
		
		if (!blobReader.loadSingleBlob(file2Parse)) {
            logger.execute("SEVERE", "BlobIO", "blob2xml", "The BLOB-file specified is not a valid BLOB-file");
			contentBean.addValue(EXCEPTIONS,"The BLOB-file specified is not a valid BLOB-file");
			CitiCommandCodes.getInstance().setReturnCode(contentBean, "ERROR");
			CitiCommandCodes.getInstance().setExtendedCode(contentBean, "BLB_INVALID_BLOB");
			return;
		}

		eventList = blobReader.getEventList();
		if (eventList == null) {
            logger.execute("SEVERE", "BlobIO", "blob2xml", "No such BLOB-file");
			contentBean.addValue(EXCEPTIONS,"No such BLOB-file");
			return;
		}
		int elSize = eventList.size();
		// Console output here and below is progress tracing only; results go to files and the
		// content bean.
		System.out.println("Eventlist size is:"+elSize);
		
		// These counters feed only the totals printed after the loop.
		int matchListCount = 0;
		int descriptorCount = 0;
		int modelCount = 0;
		int breakListCount = 0;
		int fieldListCount = 0;
		// Raised while searching for a free output name and reset after each file, so numbering
		// starts at 1 again for the next event.
		int duplicateIndex = 0;
		int headerCount = 0;
		
		for (int Index = 0; Index < elSize; Index++ )
		{
			String fileName = null;
			Event e = (Event)eventList.get(Index);
			String suffix = "";
			EventElement ee = null;
			// An active control field (value 1) adds its name and compare value to the file name:
			// name "X" with compare "3" gives the suffix "_X_3".
			if( (ee = e.getEventElementByName("BE CONTROL FIELD ACTIVE")) != null)
			{
				int value = Integer.parseInt(ee.getValue(0));
				if( value == 1)
				{
					ee = e.getEventElementByName("BE CONTROL FIELD NAME");
					suffix += "_"+ee.getValue(0);
					ee = e.getEventElementByName("BE CONTROL FIELD COMPARE");
					suffix += "_"+ee.getValue(0);
					System.out.println("Control Field Active!!");
				}
			}
			
			String modelTag = "";
			
			// Read per event, so a missing folder name returns before any file is written but only
			// when the list has at least one event; an empty list skips this check.
			String folderName = contentBean.getStringValue(FOLDERNAME,0);
			if (folderName == null)
			{
	            logger.execute("SEVERE", "BlobIO", "blob2xml", "Target folder name missing");
				contentBean.addValue(EXCEPTIONS,"Target folder name missing");
				return;
			}
			// The separator is appended here and the type subfolder is added to folderName in the
			// switch below.
			folderName = folderName+System.getProperty("file.separator");
			String fileNameElement = "";
			// Default root tag, kept for blob IDs that no case below replaces it for.
			String XMLroot = "DumpData";
			
			String ElementName = e.getEventName().trim();

			
			// Events whose name contains "unknown event" get no XML file but are still converted
			// into the events vector after this loop.
			if(ElementName.indexOf("unknown event")==-1)
			{
				// The blob ID chooses the subfolder, the root tag and which element names the
				// file; ee must end up non-null for a file to be written.
				int ID = e.getBlobID();
				switch (ID)
				{
					case 56885249:
						folderName += "CliANDDialog";
						XMLroot = "CLIANDDIALOG";
						// Here the first data element's value becomes the file name.
						ee =(EventElement) e.getEventDataList().get(0);
						fileNameElement = ee.getValue(0);
						break;
						
					case 56885505:
						folderName += "SeqANDPid";
						XMLroot = "SEQANDPID";
						ee =(EventElement) e.getEventDataList().get(0);
						fileNameElement = ee.getValue(0);
						break;			
						
					case 1094932034:
						folderName += "CalculatorList";
						XMLroot = "CALCULATOR";
						ee =(EventElement) e.getEventDataList().get(0);
						fileNameElement = ee.getValue(0);
						break;	
					case 1096174669:
						folderName += "MatchList";
						XMLroot = "MATCHLIST";
						// Counted only for the totals; each such event still gets its own file.
						ee = e.getEventElementByName("MATCHLIST NAME");
						fileNameElement = ee.getValue(0);
						matchListCount += 1;
						break;		
					case 1128420930:
						folderName += "BreakCondition";
						XMLroot = "BREAKCONDITION";
						ee = e.getEventElementByName("FUNCTION NAME");
						fileNameElement = ee.getValue(0);
						breakListCount += 1;
						break;	
					case 1145586754:
						
						ee = e.getEventElementByName("BE ID 1");
						// The BE ID 1 value picks a subfolder of BlobDescriptor. That parent is
						// created first because mkdir, used later, makes only the last missing
						// folder: type 2 gives BlobDescriptor/DFT4LTO, and any unlisted type gives
						// BlobDescriptor/Others.
						int type = Integer.parseInt(ee.getValue(0));
						if (!new File(folderName + "BlobDescriptor").exists())
						{
							new File(folderName + "BlobDescriptor").mkdir();
						}
							
						switch(type)
						{
							case 0: //DDD
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"DDD";
								break;
							case 1: //DFT
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"DFT";
								break;
							case 2: //LTO
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"DFT4LTO";
								break;
							case 3: //METRO
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"Metro";
								break;
							case 250:
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"DDDFA";
								break;
							case 208:
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"Dump";
								break;
							default:
								folderName += "BlobDescriptor"+System.getProperty("file.separator")+"Others";
								break;
						}
						
						XMLroot = "BLOBDESCRIPTOR";	
						// With a BE NAME element the suffix gets the version and, for a model tag
						// other than "0", its function name: version 3 and tag 10001 give
						// "_V3_MT_METRO_GEN4". Without BE NAME, ee is null here and the
						// _CONFIG_NAME fallback below decides whether a file is written.
						ee = e.getEventElementByName("BE NAME");
						if (ee != null)
						{
							EventElement ee2 = e.getEventElementByName("BE VERSION");
							suffix += "_V"+ee2.getValue(0);
							ee2 = e.getEventElementByName("MODEL TAG");
							if (ee2 != null)
							{
								modelTag = ee2.getValue(0);
								if (!modelTag.equals("0"))
									suffix += "_MT_"+getFunctionName(Integer.parseInt(modelTag));
							}
							fileNameElement = ee.getValue(0);
						}
							
						descriptorCount += 1;
						break;
						
					case 1145919042:
						folderName += "ModelDescriptor";
						XMLroot = "MODELDESCRIPTOR";
						ee = e.getEventElementByName("FUNCTION NAME");
						fileNameElement = ee.getValue(0);	
						modelCount += 1;
						break;
						
					// ee is not reset in this case, so it still holds the element found by the
					// control-field lookup above, or null; fileNameElement stays empty, leaving
					// only the suffix in the file name.
					case 1179014722:
						folderName += "FormatterList";
						XMLroot = "FORMATTER";
						break;
					case 1212564546:
						folderName += "DescriptorFileHeader";
						XMLroot = "FILEHEADER";
						// Header events always use the fixed name "DescriptorFileHeader".
						ee = (EventElement) e.getEventDataList().get(0);
						fileNameElement = "DescriptorFileHeader";
						headerCount += 1;
						break;
						
					case 1279673410:
						folderName += "ElementList";
						XMLroot = "ELEMENT";
						// Only ee is set here; fileNameElement stays empty, so the file name
						// consists of the suffix alone.
						ee = e.getEventElementByName("DESCRIPTOR FIELDS");
						fieldListCount += 1;
						break;
						
					default:
						folderName += "Others";
						XMLroot = "OTHERS";	
						ee = (EventElement) e.getEventDataList().get(0);
						fileNameElement = ee.getValue(0);
						
						// For IDs strictly between 50000000 and 70000000, or equal to 859982914,
						// "DumpData" is appended to the folder that already ends in "Others",
						// giving "OthersDumpData", and the trimmed event name becomes the file
						// name.
						if ( (ID > 50000000 && ID < 70000000) || ID ==  859982914)
						{
							folderName += "DumpData";
							XMLroot = "DumpData";
							fileNameElement = e.getEventName().trim();
						}
						break;
				}
				// Falls back to a _CONFIG_NAME element; when that is missing too, no file is
				// written for this event.
				if (ee == null)
				{
					ee = e.getEventElementByName("_CONFIG_NAME");
				}
				
				if (ee != null)
				{
					// Colons and slashes become underscores so the element value cannot add a
					// folder level: "A/B:1" gives "A_B_1".
					fileNameElement = fileNameElement.replace(':', '_');
					fileNameElement = fileNameElement.replace('/', '_');
					
					fileName = folderName+System.getProperty("file.separator")+fileNameElement+suffix+".xml";
					
					System.out.println("Blob ID : " +  e.getBlobID());
					System.out.println("[" + Index + "]" + fileName);
					StringBuffer buf = new StringBuffer();
				
					FileOutputStream fos = null;
					
					// Creates only the last folder level, so the FOLDERNAME root must already
					// exist.
					File testfile = new File(folderName);
					if (!testfile.exists())
					{
						testfile.mkdir();
					}
				
				    File outputFile = new File(fileName);
				    if (outputFile != null)
				    {
				    	// Find a file name that is not used yet
				    	while (outputFile.exists())
				    	{
				    		duplicateIndex +=1;
				    		fileName = folderName+System.getProperty("file.separator")+fileNameElement+suffix+"_index_"+duplicateIndex+".xml";
				    		outputFile = new File(fileName);
				    	}
				    	duplicateIndex = 0;
				    	try
				    	{
				    		// A failed open leaves fos null; the later write then throws and is
				    		// reported through the catch at the end of this block.
				    		fos = new FileOutputStream(outputFile); 
				    	}
				    	catch (IOException ie)
				    	{
				    		
				    	}
				    }
				    
				    // Every file starts with the XML declaration, the root tag, and the event's
				    // descriptor version and blob ID.
				    buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); 
				    buf.append("<" + XMLroot + ">\n");
			    	buf.append(tab + "<DESCRIPTOR_VERSION>"+e.getBlobVersion() +"</DESCRIPTOR_VERSION>\n");
			    	buf.append(tab + "<BE_ID>" + e.getBlobID() + "</BE_ID>\n");
			    	

				    EventElement ee2 = null;
				    String value = "";
				    String description = "";
				    
				    System.out.println("Repeated Offset:" + e.getDescElement().getRepeatOffset());
				    // Elements before the repeat offset are written as simple child tags; those
				    // from the offset on go into the REPEATED section below.
				    int repeatCount = e.getDescElement().getRepeatOffset(); 
				    
				    for (int j = 0; j < e.getEventDataList().size() && j < repeatCount; j++)
				    {
				    	ee2 = (EventElement)e.getEventDataList().get(j);
				    	description = ee2.getName().trim();
				    	value = ee2.getValue(0);
				    	
				    	// Elements without a first value are left out of the file.
				    	if (value != null)
					    {
				    		value = value.trim();
				    		
				    		// For this blob ID at version 1, the MATCHLIST NAME value is replaced
				    		// by the function name of the event's FUNCTION TAG.
				    		if (e.getBlobID() == 1096174669 && e.getBlobVersion() == 1 && description.compareTo("MATCHLIST NAME") == 0)
				    		{
				    			ee = e.getEventElementByName("FUNCTION TAG");
				    			int functionTag = Integer.parseInt(ee.getValue(0));
				    			value = getFunctionName(functionTag);
				    		
				    			System.out.println("Replaced " + value);
				    		}
				    		
				    		// "&" is escaped first so the entities added by the following lines
				    		// are not escaped a second time: "a<b&c" becomes "a&lt;b&amp;c".
				    		// writeBlob undoes these steps in reverse order.
				    		value = value.replaceAll("&", "&amp;");
				    		value = value.replaceAll("<", "&lt;");
				    		value = value.replaceAll(">", "&gt;");
				    		value = value.replaceAll("\"", "&quot;");
				    		value = value.replaceAll(CR_LF, ";crlf;");
				    		// Spaces become underscores so the element name can serve as a tag
				    		// name: "BE NAME" gives BE_NAME.
				    		description = description.trim().replaceAll(" ", "_");
				    		buf.append(tab + "<" + description + ">" + value + "</" + description + ">\n");
						
					    }
				    	
				    }
				    buf.append(tab + "<REPEATED>\n");
				    // For descriptor events the repeated fields come from the element-list event
				    // with the same DESCRIPTOR TAG; e is switched to that event for the rest of
				    // this file. A tag of 0 or no match keeps e.
				    if (e.getBlobID() == 1145586754)
				    {
				    	ee = e.getEventElementByName("DESCRIPTOR TAG");
				    	int descriptorTag = Integer.parseInt(ee.getValue(0));
				    	if (descriptorTag != 0)
				    		for (int ii=0; ii<eventList.size(); ii++)
				    		{
				    			Event descFields = (Event)eventList.get(ii);
				    			if (descFields.getBlobID() == 1279673410)
				    			{
				    				ee = descFields.getEventElementByName("DESCRIPTOR TAG");
				    				int descriptorTag2 = Integer.parseInt(ee.getValue(0));
				    				if (descriptorTag2 == descriptorTag)
				    				{
				    					e = descFields;
				    					break;
				    				}	
				    			}
				    			
				    		}
				    	
				    	
				    }
				    int toDo = 0;
				    LinkedList el = e.getEventDataList();
				    repeatCount = e.getDescElement().getRepeatOffset();
				    // The number of FIELD lines is the value count of the element at the repeat
				    // offset, and only offsets from 1 to 254 count. With offset 3 and element 3
				    // holding 4 values, 4 FIELD lines are written, each with attributes from
				    // elements 3 to the end at that value index.
				    if (repeatCount > 0 && repeatCount < 255)
				    {
				    	ee2 = (EventElement)el.get(repeatCount);
				    	toDo = ee2.getValuesListSize();
				    }
				    
				    for(int index=0; index < toDo; index++)
				    {	
				    	buf.append(tab+tab+"<FIELD ");
				    	for (int j = repeatCount; j < e.getEventDataList().size(); j++)
				    	{
				    		ee2 = (EventElement)el.get(j);
				    		description = ee2.getName();
				    		value = ee2.getValue(index);
				    		if (value != null)
					    	{
				    			value = value.replaceAll("&", "&amp;");
				    			value = value.replaceAll("<", "&lt;");
				    			value = value.replaceAll(">", "&gt;");
				    			value = value.replaceAll("\"", "&quot;");
				    			value = value.replaceAll(CR_LF, ";crlf;");
				    			description = description.trim().replaceAll(" ", "_");
				    			buf.append(description+"=\"" + value + "\"");
							
				    			// Attributes are separated by one space, with none after the last
				    			// element.
				    			if (j != e.getEventDataList().size() - 1) buf.append(" ");
					    	}	
				    	}
				    	buf.append("/>\n");	    
				    }
				    buf.append(tab + "</REPEATED>\n");
				    buf.append("</" + XMLroot +  ">");
				    
				    try
				    {
				    	// The whole document is built in memory and written at once as UTF-8
				    	// bytes.
				    	fos.write(buf.toString().getBytes("UTF-8"));
				    	fos.close();
				    }
				    catch (Exception ie)
				    {
				    	System.err.println("Exception: " + fileName);
				    	contentBean.addValue(EXCEPTIONS,"Error while writing " + fileName);
				    }
				}
			}
		}
		// Only the counted types are summed; the total is printed and not returned.
		int total = matchListCount + descriptorCount + modelCount + breakListCount + fieldListCount + headerCount;
		System.out.println("Total="+ total + " matchlistCount=" + matchListCount + " descriptorCount=" + descriptorCount + " modelCount=" + modelCount + " breakListCount=" + breakListCount + " fieldlistCount="+ fieldListCount + " headerCounter=" + headerCount);
		
		// The remainder builds the same events vector and EVENT_LIST as readEventList, but names
		// come from Event.getEventName, so a null name throws and is reported by the catch.
		events = new Vector(elSize);
		
		int i = 0;
		Vector elv = contentBean.getAllValues(EVENT_LIST);
	    // When elv is null the condition stops before the assignment and i stays 0; otherwise i
	    // starts at the existing size, so only the missing slots are padded.
	    if (elv == null || (i = elv.size()) < elSize)
	    {
	    	for (;i<elSize;i++)
	    	{
	    		contentBean.addValue(EVENT_LIST,"");
	    	}
	    }
		
		try
		{
	    	for (i = 0; i < elSize; i++)
	    	{
			    encoded = (Event)eventList.get(i);
		    	// Reverse order as in readEventList: the last event's trimmed name goes to slot 0.
		    	contentBean.setValue(EVENT_LIST,elSize - i - 1,encoded.getEventName().trim());
			    events.add(i,getDataBean(encoded));
	    	} 
		    
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "readEventList", "Error while reading the BlobFile");
			contentBean.addValue(EXCEPTIONS,"Error while reading the BlobFile.");
			return;
		}
		
		// Registers this instance under the blob path only after every event converted without an
		// exception.
		htBlobCommands.put(file2Parse,this);
	}
	
	/**
	 * Converts one decoded Event into a DataBean holding its name, ordered data, formatting list
	 * and the Event itself; any exception yields an empty bean instead of being passed on.
	 */
	private DataBean getDataBean(Event decoded)
	{
		try
		{
			DataBean db = new DataBean();
			LinkedList edl  = decoded.getEventDataList();
			
			// Makes sure slot 0 of EVENT_NAME exists before setValue writes to it.
			if (db.getAllValues(EVENT_NAME) == null || db.getAllValues(EVENT_NAME).size()<1)
			{
			    db.addValue(EVENT_NAME,"");	
			}
	    	String name = decoded.getEventName();
		    db.setValue(EVENT_NAME,0,decoded.getEventName());
		    // A null event name gives a fresh empty bean, so readEvent cannot find that event by
		    // name.
		    if (name == null)
		    {
		    	return new DataBean();
		    }
		    // Without a data list the bean carries only the name, with no raw data for
		    // detachNestedDumps to read.
		    if (edl == null)
		    {
		    	return db;
		    }
			
		    LinkedList formattingInfo = new LinkedList();
		    // getEventData fills formattingInfo as it runs, so EVENT_FORMATTING is set only after
		    // this call.
		    db.setValue(EVENT_ORDER,0,decoded.getEventData(formattingInfo));
		    db.setValue(EVENT_RAW_DATA,0,decoded);
		    db.setValue(EVENT_FORMATTING,0,formattingInfo);
		    
		    // Save raw data for raw, CM Tape Directory, READ_DUMP and SYSTEM TEST events
		    if (name.indexOf("Raw") != -1 || name.indexOf("CM Tape Directory") != -1 || name.indexOf("READ_DUMP") != -1 || name.indexOf("SYSTEM TEST")!= -1)
		    {
		    	db.setValue(EVENT_RAW_DATA,0,decoded);
		    }
		    
		    return db;
		}
		catch (Exception e)
		{
			// The exception is printed and the event becomes an empty bean, so readEventList's
			// loop keeps going instead of reaching its own catch.
			e.printStackTrace();
			return new DataBean();
		}
	}
	
	
	/**
	 * Builds one blob element of the given ID and version from the content bean's keys and writes
	 * it to FILENAME through BlobElementWriter.
	 */
	private void writeBlob(DataBean configBean,DataBean contentBean)
	{
		
		int beID = 0;
		int beVersion = 0;
		
		String file = contentBean.getStringValue(FILENAME,0);
		String desc = configBean.getStringValue(DESCRIPTOR,0);
		
		// Both the target file and the descriptor are needed before anything else is read.
		if (file == null || desc == null)
		{
            logger.execute("SEVERE", "BlobIO", "writeBlob", "The Descriptor or the BLOB-filename was not specified");
			contentBean.addValue(EXCEPTIONS,"The Descriptor or the BLOB-filename was not specified");
			return;
		}

		String beIDString = configBean.getStringValue(BEID,0);
		String beVersionString = configBean.getStringValue(BEVERSION,0);
		
		// The config pair is used only when both values are there; if either is missing, both come
		// from the content bean. A config with BEID but no BEVERSION thus takes both from content.
		if (beIDString == null || beVersionString == null)
		{
			beIDString = contentBean.getStringValue(BEID,0);
			beVersionString = contentBean.getStringValue(BEVERSION,0);
		}
		
		try
		{
		    // A missing ID reaches parseInt as null, which throws NumberFormatException and ends
		    // the write with the message below.
		    beID = Integer.parseInt(beIDString);
		}
		catch (NumberFormatException nfe)
		{
            logger.execute("SEVERE", "BlobIO", "writeBlob", "The given Blob-ID is not a valid Integer");
			contentBean.addValue(EXCEPTIONS,"The given Blob-ID is not a valid Integer.");
			return;
		}
		try
		{
		    beVersion = Integer.parseInt(beVersionString);
		}
		catch (Exception nfe)
		{
            logger.execute("SEVERE", "BlobIO", "writeBlob", "The given Blob-Version is not a valid Integer");
			contentBean.addValue(EXCEPTIONS,"The given Blob-Version is not a valid Integer.");
			return;
		}
		
		// Initialise the BlobElementWriter to create the blob.
		BlobElementWriter bew = new BlobElementWriter(desc,beID,beVersion,writeBuffer);
		// A null descriptor element means the descriptor has no entry for this ID and version; the
		// message prints both in decimal and hex, e.g. 255 as 255(0xff).
		if (bew.getDE() == null)
		{
			contentBean.addValue(EXCEPTIONS,"NO valid Descriptor for ID "+beID+"(0x"+Integer.toHexString(beID)+") Version "+beVersion+"(0x"+Integer.toHexString(beVersion)+")");
			return;
		}
		//Blob element Writer ready
		
		
		//Get the element list for writing out of contentBean
		Enumeration allKeys = contentBean.getAllKeys();
		String name;
		boolean ok;
		while (allKeys. hasMoreElements())
		{
			name = ((String)allKeys.nextElement()).trim();
			// Unescape the values of all data fields (control keys are left untouched)
			if (!name.equals(BlobCommand.EVENT_LIST) &&
			    !name.equals(BlobCommand.EVENT_NAME) &&
			    !name.equals(BlobCommand.EVENT_ORDER) &&
			    !name.equals(BlobCommand.EVENT_NUMBER) &&
			    !name.equals(BlobCommand.LICENSE) &&
			    !name.equals(EXCEPTIONS) &&
			    !name.equals(ACTION) &&
			    !name.equals(FILENAME) &&
			    !name.equals(BlobCommand.FIELD) &&
			    !name.equals(DESCRIPTOR) &&
			    !name.equals(BEID) &&
			    !name.equals(BEVERSION) &&
			    !name.equals(BlobCommand.REPEAT_OFFSET) &&
			    !name.equals(BlobCommand.DESCRIPTOR_VERSION))
			{
				if (contentBean == null)
					System.out.println("contentbean ist null");
				for (int i =0;i < contentBean.getAllValues(name).size(); i++)
				{			
					String s = contentBean.getStringValue(name,i);
					// Reverses blob2Xml's escaping with "&amp;" last, so "&amp;lt;" becomes "&lt;"
					// and not "<".
					s = s.replaceAll("&lt;", "<");
					s = s.replaceAll("&gt;", ">");
					s = s.replaceAll("&quot;", "\"");
					s = s.replaceAll(";crlf;", CR_LF);
					s = s.replaceAll("&amp;", "&");
					contentBean.setValue(name,i,s);
							
				}
			}
			// All values of the key are passed together, giving the writer every repeated value at
			// once.
			ok = bew.putFieldValues(contentBean.getAllValues(name),name);
			if (!ok) logger.execute("WARNING", "BlobIO", "writeBlob", "EventElement " + name + " not found in Event");
				
		}
		
		try
		{
			// A false result and an exception produce the same log entry and message.
			if (!bew.writeToZippedBlob(file,true))
			{
				logger.execute("SEVERE", "BlobIO", "writeBlob", "Error while writing to file");
				contentBean.addValue(EXCEPTIONS,"Error while writing to file");
			}
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "writeBlob", "Error while writing to file");
			contentBean.addValue(EXCEPTIONS,"Error while writing to file");
		}
	}
	
	/**
	 * Fills parallel FIELD and VALUE lists in content with one value per field listed in an XML
	 * report configuration, each found by searching the decoded blob. Return codes are set on
	 * content: NO_ERROR on completion, ERROR with an extended code on each early exit.
	 */
	private void blob2report(DataBean config, DataBean content)
	{
		
		BlobElementReader blobReader = null; 
		
		
		String configFile = content.getStringValue(CONFIGURATION_FILE,0);
		File f = new File(configFile);
		// An unreadable configuration file sets FILE_NOT_FOUND and stops before anything is
		// decoded.
		if (!f.canRead())
		{
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_NOT_FOUND");
			content.addValue(EXCEPTIONS,"Configuration file missing");
			return;
		}
		// Cleared so FIRST_CR_LF_INDEX reflects only this run.
		content.clear(FIRST_CR_LF_INDEX);
		
		// XmlCommand reads the configuration file named by DATABEAN_ID from the folder in ABS_PATH
		// into this local bean; the report keys read below from contentBean come from it.
		DataBean blob2ReportConfig = new DataBean();
		DataBean contentBean = new DataBean();
		blob2ReportConfig.addValue("TYPE","CUSTOM-SETTING");
		blob2ReportConfig.addValue("DATABEAN_ID","xml_READ");
		blob2ReportConfig.addValue("ACTION","READ");
		
		contentBean.addValue("DATABEAN_ID", f.getName());
		contentBean.addValue("ABS_PATH",f.getParent());
		
		XmlCommand command = new XmlCommand();
		command.execute(blob2ReportConfig,contentBean);
		
		// Values in content take priority; the configuration file supplies license and descriptor
		// only when content has none.
		String license = content.getStringValue(LICENSE, 0);
		if (license == null)
		{
			license = contentBean.getStringValue(LICENSE, 0);
		}
		
		String desc = content.getStringValue(DESCRIPTOR,0);
		if (desc == null)
		{
			desc = contentBean.getStringValue(DESCRIPTOR,0);
		}
		
		if (desc == null)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "Descriptor-filename missing");
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_NOT_FOUND");
            content.addValue(EXCEPTIONS,"Descriptor-filename missing");
			return;
		}
		
		f = new File(desc);
		// A relative descriptor path is resolved against the working directory: "desc/x" with
		// working directory "/work" becomes "/work/desc/x". If the canonical path fails, the
		// relative path is kept.
		if (!f.isAbsolute())
		{			
			File fdir = new File(".");
			String cwd = null;
			try {
				cwd = fdir.getCanonicalPath();
				desc = cwd+System.getProperty("file.separator")+desc;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		
		try
		{
		    blobReader = new BlobElementReader(desc,license);
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "The descriptor specified is not a valid descriptor");
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_READ_ERROR");
			content.addValue(EXCEPTIONS,"The descriptor specified is not a valid descriptor <" + desc +">");
			return;
		}
		
		String file2Parse = content.getStringValue(FILENAME,0);
		if (file2Parse == null)
		{
            logger.execute("SEVERE", "BlobIO", "blob2report", "No filename specified");
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_READ_ERROR");
			content.addValue(EXCEPTIONS,"No Blob-Filename was given.");
			return;
		}
		
		// When the configuration names a file type, FileCommand's CHECK result in _CMD_KEY_EC must
		// equal it; a null result skips the comparison.
		String fileType = contentBean.getStringValue(FILE_TYPE, 0);
		if (fileType != null)
		{
			DataBean fcConfig = new DataBean();
			fcConfig.setValue("ACTION",0,"CHECK");
			FileCommand fc = new FileCommand();
			contentBean.setValue("FILENAME", 0,file2Parse);
			fc.execute(fcConfig,contentBean);
			String actualFileType = contentBean.getStringValue("_CMD_KEY_EC",0);
			if (actualFileType!= null && fileType.compareTo(actualFileType) !=0)
			{
				CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
				CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_INVALID_NAME");
				content.addValue(EXCEPTIONS,"Incorrect Filetype");
				return;
			}
		}
		
		if (!blobReader.loadSingleBlob(file2Parse)) {
            logger.execute("SEVERE", "BlobIO", "blob2xml", "The BLOB-file specified is not a valid BLOB-file");
			content.addValue(EXCEPTIONS,"The BLOB-file specified is not a valid BLOB-file");
			CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
			CitiCommandCodes.getInstance().setExtendedCode(content, "BLB_INVALID_BLOB");
			return;
		}
	              
		
		// The number of BLOB_ELEMENT values sets the number of fields; name, index and newName are
		// read at the same position.
		int fields2Process = contentBean.getAllValues(BLOB_ELEMENT).size();
		
		String searchString;
		String eventElementName;
		String indexString;
		String newName;
		boolean freeSearch;

		
		int fieldIndex = 0;
		for (int field = 0; field < fields2Process; field++)
		{
			searchString = (String) contentBean.getValue(BLOB_ELEMENT,field);
			eventElementName = (String) contentBean.getValue(FIELD_NAME,field);
			indexString = (String) contentBean.getValue(FIELD_INDEX,field);
			newName = (String) contentBean.getValue(FIELD_NEW_NAME,field);
			freeSearch = false;
			

			// An exact event-name search comes first; only when it finds nothing is the text
			// treated as an event type.
			LinkedList events = blobReader.getEvents(searchString);
			if (events== null || events.size() == 0)
			{
				freeSearch = true;
				events = blobReader.getEventsOfType(searchString);
			}
			
			String value = "";
			
			if (events != null && events.size() > 0)
			{
			    
			    // The parser picks the element named eventElementName from the found events, using
			    // the condition in indexString.
			    BlobConditionParser parser = new BlobConditionParser(blobReader,events,eventElementName);
				value = parser.getValue(indexString);	
				// For a type search with no usable value, each event position is tried by
				// rewriting EVENT_LIST_INDEX==n: ==0, ==1 and so on, stopping at the first value
				// without "no_data_to_display". When none fits, value ends null and is reported as
				// "".
				if ( (value == null || value.indexOf("no_data_to_display") != -1) && freeSearch)
				{
					String newIndexString;
					for (int i = 0; i < events.size(); i++)
					{
						newIndexString = indexString;
						newIndexString = newIndexString.replaceFirst("EVENT_LIST_INDEX==[0-9]+", "EVENT_LIST_INDEX==" + i);
						value = parser.getValue(newIndexString);	
						if (value == null)
						{
							continue;
						}
						if (value.indexOf("no_data_to_display") == -1)
						{
							break;
						}
						else
						{
							value = null;
						}
					}
				}
			}
			
			if (value == null) value = "";
			// Naming: a null newName gives "", exactly "CR-LF" gives search.element, and a longer
			// name ending in CR-LF loses that ending, so "Status CR-LF" becomes "Status " with its
			// space kept.
			String newFieldName = newName;
			
			if(newFieldName == null)
			{
				newFieldName = "";
			}
			else if(newFieldName.trim().endsWith("CR-LF"))
			{
				if (newFieldName.trim().equalsIgnoreCase("CR-LF")) 
				{
					newFieldName = searchString + "." + eventElementName;
				}
				else
				{
					newFieldName = newFieldName.substring(0, newFieldName.lastIndexOf("CR-LF"));
				}
				
				// CR-LF fields get a line break plus ";;" after the value, and the first such
				// field's one-based number (field+1) is recorded once.
				value = value+CR_LF+";;";
				if(content.size(FIRST_CR_LF_INDEX) < 1)
				{
					content.addValue(FIRST_CR_LF_INDEX, Integer.valueOf(field+1));
				}
			}
			
			// One-character or empty names are replaced: "" with search "EV" and element "F"
			// becomes "EV.F".
			if (newName != null && newName.length() < 2)
			{
				newFieldName = (searchString + "." + eventElementName);
			}
			
			// fieldIndex rises every pass, so each field's name and value share its position in
			// the config lists.
			content.setValue(FIELD, fieldIndex , newFieldName);
			content.setValue("VALUE", fieldIndex , value);
			
			fieldIndex++;
		}
		// Success codes are set even when no field found a value; empty values are not an error
		// here.
		CitiCommandCodes.getInstance().setReturnCode(content, "NO_ERROR");
        CitiCommandCodes.getInstance().setExtendedCode(content, "NO_ERROR");
	    
	}
	
	/**
	 * Does the same work as blob2report but also adds each result to xmlElement through Event2XML;
	 * license and descriptor fall back from config, not content, to the configuration file.
	 * execute never calls it, so callers invoke it directly.
	 */
	public void blob2ReportXML(DataBean config, DataBean content, Event2XML event2XML, Element xmlElement)
	{
		
		BlobElementReader blobReader = null; 
		
		String configFile = content.getStringValue(CONFIGURATION_FILE,0);
		String file2Parse = content.getStringValue(FILENAME,0);
		// Stays false unless content holds DEBUG; its value is then passed to the reader.
		boolean debug = false;
		
		if (content.containsKey(DEBUG))
		{
			debug = content.getBooleanValue(DEBUG, 0);
		}
		// An unreadable configuration file sets FILE_NOT_FOUND and stops before anything is
		// decoded.
		File f = new File(configFile);
		if (!f.canRead())
		{
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_NOT_FOUND");
			content.addValue(EXCEPTIONS,"Configuration file missing");
			return;
		}
		content.clear(FIRST_CR_LF_INDEX);
		
		DataBean blob2ReportConfig = new DataBean();
		DataBean contentBean = new DataBean();
		blob2ReportConfig.addValue("TYPE","CUSTOM-SETTING");
		blob2ReportConfig.addValue("DATABEAN_ID","xml_READ");
		blob2ReportConfig.addValue("ACTION","READ");
		
		contentBean.addValue("DATABEAN_ID", f.getName());
		contentBean.addValue("ABS_PATH",f.getParent());
		
		XmlCommand command = new XmlCommand();
		command.execute(blob2ReportConfig,contentBean);
		
		String license = config.getStringValue(LICENSE, 0);
		if (license == null)
		{
			license = contentBean.getStringValue(LICENSE, 0);
		}
		
		String desc = config.getStringValue(DESCRIPTOR,0);
		if (desc == null)
		{
			desc = contentBean.getStringValue(DESCRIPTOR,0);
		}
		
		if (desc == null)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "Descriptor-filename missing");
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_NOT_FOUND");
            content.addValue(EXCEPTIONS,"Descriptor-filename missing");
			return;
		}
		
		f = new File(desc);
		// Relative descriptor paths are resolved against the working directory as in blob2report.
		if (!f.isAbsolute())
		{			
			File fdir = new File(".");
			String cwd = null;
			try {
				cwd = fdir.getCanonicalPath();
				desc = cwd+System.getProperty("file.separator")+desc;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		
		try
		{
		    blobReader = new BlobElementReader(desc,license);
		    if (debug)
		    {
		    	blobReader.debug = true;
		    	
		    }
		}
		catch (Exception e)
		{
            logger.execute("SEVERE", "BlobIO", "blob2xml", "The descriptor specified is not a valid descriptor");
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_READ_ERROR");
			content.addValue(EXCEPTIONS,"The descriptor specified is not a valid descriptor <" + desc +">");
			return;
		}
		
		
		// The blob name is read at the start but checked only now, after the descriptor has
		// loaded.
		if (file2Parse == null)
		{
            logger.execute("SEVERE", "BlobIO", "blob2report", "No filename specified");
            CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
            CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_READ_ERROR");
			content.addValue(EXCEPTIONS,"No Blob-Filename was given.");
			return;
		}
		
		String fileType = contentBean.getStringValue(FILE_TYPE, 0);
		if (fileType != null)
		{
			DataBean fcConfig = new DataBean();
			fcConfig.setValue("ACTION",0,"CHECK");
			FileCommand fc = new FileCommand();
			contentBean.setValue("FILENAME", 0,file2Parse);
			fc.execute(fcConfig,contentBean);
			String actualFileType = contentBean.getStringValue("_CMD_KEY_EC",0);
			if (actualFileType!= null && fileType.compareTo(actualFileType) !=0)
			{
				CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
				CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_INVALID_NAME");
				content.addValue(EXCEPTIONS,"Incorrect Filetype");
				return;
			}
		}
		
		if (!blobReader.loadSingleBlob(file2Parse)) {
            logger.execute("SEVERE", "BlobIO", "blob2xml", "The BLOB-file specified is not a valid BLOB-file");
			content.addValue(EXCEPTIONS,"The BLOB-file specified is not a valid BLOB-file");
			CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
			CitiCommandCodes.getInstance().setExtendedCode(content, "BLB_INVALID_BLOB");
			return;
		}
				  
		
		// The count of BLOB_ELEMENT values sets how many report fields are processed.
		int fields2Process = contentBean.getAllValues(BLOB_ELEMENT).size();
		
		String searchString;
		String eventElementName;
		String indexString;
		String newName;
		boolean freeSearch;

		
		int fieldIndex = 0;
		BlobConditionParser parser = null;
		for (int field = 0; field < fields2Process; field++)
		{
			searchString = (String) contentBean.getValue(BLOB_ELEMENT,field);
			eventElementName = (String) contentBean.getValue(FIELD_NAME,field);
			indexString = (String) contentBean.getValue(FIELD_INDEX,field);
			newName = (String) contentBean.getValue(FIELD_NEW_NAME,field);
			freeSearch = false;
			parser = null;
			
			// The index condition is trimmed so "EVENT_LIST_INDEX==2 " still matches the pattern
			// tested below.
			if (indexString != null && indexString.length() > 0)
			{
				indexString = indexString.trim();
			}
			
			//E.g. EXCLUDE: MATCHLIST "CO-48"
			if (eventElementName.equalsIgnoreCase("*.*"))
			{
				// With "*.*" also as search text, the list is walked from the end, skipping
				// decode-and-hide events and names contained in an EXCLUDE: condition; a condition
				// containing "CO-48" thus excludes the event named "CO-48".
				if (searchString.equalsIgnoreCase("*.*"))
				{
					for (int i = blobReader.getEventList().size()-1; i>=0; i--)
					{
						Event e = (Event)blobReader.getEventList().get(i);
						if  (e.getDescElement() != null && e.getDescElement().getDecodeAndHide()) continue;
						if (indexString.contains("EXCLUDE:"))
						{
							if (indexString.contains(e.getEventName().trim())) continue;
						}
						LinkedList<Event> events = blobReader.getEvents(e.getEventName());
						for (int j =0;j<events.size();j++)
						{
							event2XML.addEntireEvent(xmlElement, events.get(j),j,indexString,newName);
							// Each extra event of the same name moves i back one more place, so
							// list positions equal to the number of extra events added are
							// skipped.
							if (j > 0)
							{
								i--;
							}
						}
					}
					continue;
				}
				
				LinkedList<Event> events = blobReader.getEvents(searchString);
				int eventIndex = 0;
				// "EVENT_LIST_INDEX==n" picks one event counted from the end: with 3 events, n=0
				// adds the last and n=2 the first; n of 3 or more adds nothing.
				if (indexString.matches("EVENT_LIST_INDEX==[0-9]+"))
				{
					Pattern p = Pattern.compile("==");
					String[] conds = p.split(indexString);
					if (conds.length == 2)
					{
						String rvalue = conds[1].trim();
						eventIndex = Integer.parseInt(rvalue);
						if (events.size() > eventIndex)
						{
							event2XML.addEntireEvent(xmlElement, events.get(events.size()-1-eventIndex),eventIndex,indexString,newName);
						}
					}
				}
				else
				{	
					// Without an index, every matching event is added from last to first with
					// indexes 0, 1, 2 and so on.
					for (int j =events.size()-1;events.size()>0 && j>=0;j--)
					{
						event2XML.addEntireEvent(xmlElement, events.get(j),eventIndex++,indexString,newName);
					}
				}
				continue;
			}
			
			// From here each field follows blob2report's search and naming, then is also added to
			// the XML element.
			LinkedList events = blobReader.getEvents(searchString);
			if (events== null || events.size() == 0)
			{
				freeSearch = true;
				events = blobReader.getEventsOfType(searchString);
			}
			
			String value = "";
			
			if (events != null && events.size() > 0)
			{
			    
			    parser = new BlobConditionParser(blobReader,events,eventElementName);
				value = parser.getValue(indexString);	
				if ( (value == null || value.indexOf("no_data_to_display") != -1) && freeSearch)
				{
					String newIndexString;
					for (int i = 0; i < events.size(); i++)
					{
						newIndexString = indexString;
						newIndexString = newIndexString.replaceFirst("EVENT_LIST_INDEX==[0-9]+", "EVENT_LIST_INDEX==" + i);
						value = parser.getValue(newIndexString);	
						if (value == null)
						{
							continue;
						}
						if (value.indexOf("no_data_to_display") == -1)
						{
							break;
						}
						else
						{
							value = null;
						}
					}
				}
			}
			
			if (value == null) value = "";
			String newFieldName = newName;
			
			if(newFieldName == null)
			{
				newFieldName = "";
			}
			else if(newFieldName.trim().endsWith("CR-LF"))
			{
				if (newFieldName.trim().equalsIgnoreCase("CR-LF")) 
				{
					newFieldName = searchString + "." + eventElementName;
				}
				else
				{
					newFieldName = newFieldName.substring(0, newFieldName.lastIndexOf("CR-LF"));
				}
				
				// Unlike blob2report, only the line break is appended, without ";;".
				value = value+CR_LF;
				if(content.size(FIRST_CR_LF_INDEX) < 1)
				{
					content.addValue(FIRST_CR_LF_INDEX, Integer.valueOf(field+1));
				}
			}
			
			if (newName != null && newName.length() < 2)
			{
				newFieldName = (searchString + "." + eventElementName);
			}
			
			content.setValue(FIELD, fieldIndex , newFieldName);
			content.setValue("VALUE", fieldIndex , value);
			
			fieldIndex++;
			
			int elementIndex = 0;
			int eventIndex = 0;
			if (parser != null)
			{
				// Read from BlobConditionParser's static fields after getValue, so they hold the
				// positions from the last evaluation; without a parser both stay 0.
				elementIndex = BlobConditionParser.elementIndex;
				eventIndex = BlobConditionParser.eventIndex;
			}
			// Adds one event node per field and the value under it, tagged with the event and
			// element positions found above.
			Element elementEvent = event2XML.addEvent(xmlElement, searchString.trim(),"",String.valueOf(eventIndex));
			event2XML.addEventElement(elementEvent, eventElementName.trim(), value,String.valueOf(elementIndex),newName);
			
		}
		CitiCommandCodes.getInstance().setReturnCode(content, "NO_ERROR");
        CitiCommandCodes.getInstance().setExtendedCode(content, "NO_ERROR");
	    
	}
	
	/**
	 * Writes embedded dump data from the events loaded on this instance into files next to
	 * FILENAME and lists their base names under DETACHED_FILES. READ_DUMP is tried first and ends
	 * the method when found; otherwise a Nested DUMP event and numbered page-code events are
	 * tried.
	 */
	private void detachNestedDumps(DataBean configBean,DataBean content)
	{
	
		DataBean cont = new DataBean();
		DataBean conf = new DataBean();
		String filename = content.getStringValue(FILENAME, 0);
		content.clear(DETACHED_FILES);
		// Number -1 makes readEvent search by name; readEvent ignores conf, so its ACTION value
		// has no effect there.
		cont.addValue(EVENT_NUMBER, String.valueOf(-1));
		cont.addValue(EVENT_NAME, "READ_DUMP");
		conf.addValue(ACTION, READ_EVENT_ACTION);
		readEvent(conf,cont);
		
		
		// No READ_DUMP event leaves EVENT_RAW_DATA unset, so e is null and the other kinds are
		// tried.
		Event e = (Event)cont.getValue(EVENT_RAW_DATA, 0);
		if (e != null)
		{
			byte[] rawData = e.getEventDataByteArray();
			if (rawData == null) return;
			
			String fileNameA = filename+".a.dmp";
			String fileNameB = filename+".b.dmp";
			
			int lengthAFile = 0;
			int lengthBFile = 0;
			
			// The length at offset 12 (lengthStartTime) fixes where file A's 4-byte length lies,
			// 12+lengthStartTime+16, and A's bytes follow it; B's 4-byte length and bytes come
			// right after A. With lengthStartTime 20 and A 100 bytes long, A's length is at 48,
			// its data at 52, B's length at 152 and B's data at 156.
			int lengthStartTime = DataFormat.getValueAsInt(rawData, 12);
			//Check if the file can hold another value
			if (rawData.length > 12 + lengthStartTime + 12 + 4)
			{
				//Read the length of file A
				lengthAFile = DataFormat.getValueAsInt(rawData, 12 + lengthStartTime + 12 +4);
				//Store A file 
				OutputFileHandler.saveFile(fileNameA, rawData, 12 + lengthStartTime + 12 + 4 + 4, lengthAFile);
				
				// Only the base name is listed, with the folder part removed.
				if (fileNameA.lastIndexOf(System.getProperty("file.separator")) != -1)
				{
					fileNameA = fileNameA.substring(fileNameA.lastIndexOf(System.getProperty("file.separator")) + 1);
				}
				
				content.addValue(DETACHED_FILES, fileNameA);
			}
			if (rawData.length > 12 + lengthStartTime + 12 + 4 + lengthAFile +4)
			{
				lengthBFile = DataFormat.getValueAsInt(rawData, 12 + lengthStartTime + 12 + 4 + lengthAFile +4);
				OutputFileHandler.saveFile(fileNameB, rawData, 12 + lengthStartTime + 12 + 4 + lengthAFile + 4 + 4, lengthBFile);
				if (fileNameB.lastIndexOf(System.getProperty("file.separator")) != -1)
				{
					fileNameB = fileNameB.substring(fileNameB.lastIndexOf(System.getProperty("file.separator")) + 1);
				}	
				content.addValue(DETACHED_FILES, fileNameB);
			}
			// Ends here, so a blob with READ_DUMP is not checked for the other kinds.
			return;
		}
		
		cont = new DataBean();
		
		// No EVENT_NUMBER is given here; readEvent's parse of null fails, so the lookup goes by
		// name.
		cont.addValue(EVENT_NAME, "Nested DUMP");
		
		conf.addValue(ACTION,READ_EVENT_ACTION);
		
		readEvent(conf,cont);
		
		e = (Event)cont.getValue(EVENT_RAW_DATA, 0);
		if (e != null)
		{
			DumpCompressedFileDecoder dc = new DumpCompressedFileDecoder();
			// The event only signals that a nested dump is there; the decoder works on the blob
			// file and returns the written file's path, or null.
			String detachedFile = dc.detachEmbeddedDump(filename);
			if (detachedFile != null)
			{
			  
				if (detachedFile.lastIndexOf(System.getProperty("file.separator")) != -1)
				{
					detachedFile = detachedFile.substring(detachedFile.lastIndexOf(System.getProperty("file.separator")) + 1);
				}	
				content.addValue(DETACHED_FILES, detachedFile);
				
			}
		}
		
		// Tries page codes 00h up to FEh; i < 255 stops before FFh. For i=10 the event name ends
		// in "0Ah".
		for (int i = 0; i<255;i++)
		{
			cont = new DataBean();
			String name = "READ BUFFER 3584 PAGE CODE: " + String.format("%02Xh",i);
			cont.addValue(EVENT_NAME, name);
			conf.addValue(ACTION,READ_EVENT_ACTION);
			readEvent(conf,cont);
			e = (Event)cont.getValue(EVENT_RAW_DATA, 0);
			if (e != null)
			{
				byte[] rawData = e.getEventDataByteArray();
				// Spaces and colons become underscores for the output suffix; the file is written
				// at filename + "." + name and listed by the blob's base name with that suffix.
				name = name.replace(' ', '_').replace(':', '_');
				String fileNameA = filename+"."+name;
				if (filename.lastIndexOf(System.getProperty("file.separator")) != -1)
				{
					name = filename.substring(filename.lastIndexOf(System.getProperty("file.separator")) + 1) + "." + name;
				}
				else
				{
					name = filename+"."+name;
				}
				
				// This layout reads the length one byte further than READ_DUMP's: with
				// lengthStartTime 20 the length is at 49 and the data starts at 53.
				int lengthStartTime = DataFormat.getValueAsInt(rawData, 12);
				if (rawData.length > 12 + lengthStartTime + 12 + 4)
				{
					int length = DataFormat.getValueAsInt(rawData, 12 + lengthStartTime + 12 + 4 + 1);
					OutputFileHandler.saveFile(fileNameA, rawData, 12 + lengthStartTime + 12 + 4 + 4 +1, length);
					content.addValue(DETACHED_FILES, name);
				}
			}
		}
	}
}
