/*
 * Checks the rules the jobs depend on: the decoder reads back each field kind the writer wrote,
 * licence names map to key levels, and condition strings select values. It also checks
 * Blob2Report's exit codes and configuration bean, and BlobCommand's exception messages. Readers,
 * writers and commands run in this JVM against the Fixture files; only the exit-code test starts
 * Blob2Report in child JVMs.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import town.dataserver.blobdecoder.Event;
import town.dataserver.tools.DataFormat;

/**
 * The rules and error paths the jobs rest on.
 */
public class RulesTest
{
	/**
	 * Shares the build with JobsTest; whichever class runs first makes the files.
	 */
	@BeforeClass
	public static void build() throws Exception
	{
		Fixture.build();
	}

	/**
	 * The assertion fails the test if the file does not load; otherwise the event is looked up by
	 * name.
	 */
	private static Event event(String file, String licence, String name)
	{
		BlobElementReader r = new BlobElementReader(Fixture.desc, licence);
		assertTrue(r.loadSingleBlob(file));
		return r.getEventByName(name);
	}

	/**
	 * Joins every value of the field with '|', so two repeated entries give "Read Error|Unknown
	 * 7".
	 */
	private static String values(Event e, String field)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < e.getEventElementByName(field).getValuesListSize(); i++)
		{
			sb.append(i > 0 ? "|" : "").append(e.getEventElementByName(field).getValue(i));
		}
		return sb.toString();
	}

	@Test
	public void decoderReadsBackEveryFieldKindTheWriterWrote() throws Exception
	{
		Event e = event(Fixture.dump, null, "ALL KINDS");
		// Pairs of field name and expected value. FIX is padded to its length of 6. RAW was not
		// given in the XML and reads as three zero bytes. R_CODE 7 has no list entry and shows
		// Unknown 7, while R_PLAIN 6 stays 6 because its list has no default.
		String[] expected = {"U8", "200", "S16", "-2", "HEX", "1Fh", "HEXNS", "ABCD", "F4", "1.5", "F8", "2.25", "FIX", "ab    ",
			"RAW", "00 00 00", "R_CODE", "Read Error|Unknown 7", "R_PLAIN", "Five|6", "R_TEXT", "x|y"};
		for (int i = 0; i < expected.length; i += 2)
		{
			assertEquals(expected[i], expected[i + 1], values(e, expected[i]));
		}

		e = event(Fixture.nested, null, "Nested DUMP");
		byte[] attached = Files.readAllBytes(new File(Fixture.dir, "inner.gz").toPath());
		assertEquals("inner.gz", values(e, "File_Name"));
		// Attached_File decodes to the embedded bytes of inner.gz, in getBINARY's form.
		assertEquals(DataFormat.getBINARY(attached, 0, attached.length), values(e, "Attached_File"));

		// a writer switched to another element, whose text matches another field's match list, writes a fresh file twice
		BlobElementWriter writer = new BlobElementWriter(Fixture.desc, 0x03000001, 1);
		assertTrue(writer.setWriteBlobElement(0x03000002, 1));
		String[][] fields = {{"Entry_Count", "1"}, {"Error_Code", "Write Error"}, {"Error_Text", "No Error"}};
		for (String[] f : fields)
		{
			writer.putFieldValues(new Vector<String>(Arrays.asList(f[1])), f[0]);
		}
		String fresh = new File(Fixture.dir, "fresh.blz").getPath();
		assertTrue(writer.writeToBlob(fresh, false));
		// With false, the second write replaces the file instead of adding to it, so the blob
		// holds one event.
		assertTrue(writer.writeToBlob(fresh, false));
		BlobElementReader r = new BlobElementReader(Fixture.desc, null);
		assertTrue(r.loadSingleBlob(fresh));
		assertEquals(1, r.getEventList().size());
		for (String[] f : fields)
		{
			assertEquals(f[0], f[1], values((Event) r.getEventList().get(0), f[0]));
		}
	}

	@Test
	public void licenceLevelsDecideWhichElementsDecode() throws Exception
	{
		String[][] levels = {{null, "0"}, {"OEM OPEN", "20"}, {"OEM_HP", "40"}, {"DFT4LTO OEM", "30"}, {"DFT4LTO CV", "50"},
			{"DEVELOPER_LIC", "255"}, {"WIN-DDD-CV", "0"}};
		for (String[] level : levels)
		{
			// The last key in the list is the highest level the licence reaches.
			int[] keys = new BlobElementReader(Fixture.desc, level[0]).getAclKeyList();
			assertEquals(level[0], Integer.parseInt(level[1]), keys[keys.length - 1]);
		}
		BlobElementReader r = new BlobElementReader(Fixture.desc, "OEM OPEN");
		assertTrue(r.loadSingleBlob(Fixture.dump));
		// At OEM OPEN, level 20, the CV element in fourth place is not decoded: it keeps a generic
		// name and no data.
		Event unknown = (Event) r.getEventList().get(3);
		assertEquals("unknown event 0x03000003 v1", unknown.getEventName());
		assertEquals(0, unknown.getEventDataList().size());
		assertEquals("41.5", values(event(Fixture.dump, "DFT4LTO CV", "CV DIAGNOSTICS"), "Drive_Temperature"));

		// argParser has its own mapping: here OEM OPEN gives 0, while BlobElementReader gives it
		// 20.
		String[][] lic = {{"ALL", "255"}, {"CV", "50"}, {"OEM_HP", "40"}, {"OEM", "30"}, {"OEMOPEN", "20"}, {"OEM OPEN", "0"}};
		for (String[] l : lic)
		{
			assertEquals(l[0], Integer.parseInt(l[1]), new argParser(new String[] {"lic=" + l[0]}).getLicAsInt());
		}
	}

	@Test
	public void conditionParserPicksEventAndValue() throws Exception
	{
		BlobElementReader r = new BlobElementReader(Fixture.desc, null);
		assertTrue(r.loadSingleBlob(Fixture.dump));
		// the events come newest first: the last ERROR LOG of the file is index 0
		BlobConditionParser parser = new BlobConditionParser(r, r.getEvents("ERROR LOG"), "Error_Text");
		// Pairs of condition and expected value. An empty condition gives the newest event's first
		// value, and a bare number picks that data index. && conditions must all hold;
		// DISPLAY_VALUE replaces the result only then. No match gives the empty string.
		String[] cases = {"", "servo", "1", "motor", "EVENT_LIST_INDEX==1", "head", "EVENT_DATA_INDEX==1", "motor",
			"Error_Code==Unknown 7", "motor", "EVENT_LIST_INDEX==1&&Error_Code==Write Error", "head", "DISPLAY_VALUE==n/a", "n/a",
			"Error_Code==No Error", "", "Error_Code==Read Error&&DISPLAY_VALUE==FAIL", "FAIL", "Error_Code==Write Error&&DISPLAY_VALUE==FAIL", ""};
		for (int i = 0; i < cases.length; i += 2)
		{
			assertEquals(cases[i], cases[i + 1], parser.getValue(cases[i]));
		}
		// A null condition gives the empty string as well.
		assertEquals("", parser.getValue(null));
	}

	@Test
	public void blob2ReportExitCodesNameTheFailure() throws Exception
	{
		// bad-desc names a file that is no blob as its descriptor; binary-only adds a FILE_TYPE
		// filter; no-desc names no descriptor.
		Fixture.write(new File(Fixture.dir, "bad-desc.xml"), "<B><_DESCRIPTOR>BLOB2REPORT.xml</_DESCRIPTOR></B>");
		Fixture.write(new File(Fixture.dir, "binary-only.xml"),
				"<B><_DESCRIPTOR>lib/xeubv.blz</_DESCRIPTOR><FILE_TYPE>FILE_BINARY</FILE_TYPE></B>");
		Fixture.write(new File(Fixture.dir, "no-desc.xml"), "<B><FILE_TYPE>FILE_BINARY</FILE_TYPE></B>");
		// Each row is the expected exit code followed by the arguments. 11 for no INPUT, 21 for a
		// missing CONFIG, 20 for a CONFIG without descriptor, 31 for a bad descriptor. 41 for
		// input refused by FILE_TYPE, 50 for input that is no blob, 1 for an XML output that
		// cannot be written.
		String[][] cases = {{"11", "OUTPUT=x.txt"}, {"21", "INPUT=dump.blz", "CONFIG=missing.xml"},
			{"20", "INPUT=dump.blz", "CONFIG=no-desc.xml"},
			{"31", "INPUT=dump.blz", "CONFIG=bad-desc.xml"}, {"41", "INPUT=BLOB2REPORT.xml", "CONFIG=binary-only.xml"},
			{"50", "INPUT=BLOB2REPORT.xml"}, {"1", "INPUT=dump.blz", "OUTPUT=missing/x.xml", "XML"}};
		for (String[] c : cases)
		{
			Fixture.Run run = Fixture.tool(Fixture.dir, "Blob2Report", Arrays.copyOfRange(c, 1, c.length));
			assertEquals(run.out, Integer.parseInt(c[0]), run.code);
		}
	}

	@Test
	public void reportConfigurationMapsEveryEntryToTheSameIndex() throws Exception
	{
		Blob2Report report = new Blob2Report();
		// The index of each attribute key matches that of BLOB_ELEMENT, so index 2 of every key
		// describes the third entry.
		DataBean config = report.getConfigurationBean(new File(Fixture.PROJECT, "BLOB2REPORT.xml").getPath());
		assertEquals("lib/xeubv.blz", config.getStringValue("_DESCRIPTOR", 0));
		for (String key : new String[] {"name", "index", "newName", "validationRegEx", "validationMatchList"})
		{
			assertEquals(key, config.size("BLOB_ELEMENT"), config.size(key));
		}
		assertEquals("ERROR LOG", config.getStringValue("BLOB_ELEMENT", 2));
		assertEquals("EVENT_DATA_INDEX==1", config.getStringValue("index", 2));
		assertEquals("ERROR_CODES", config.getStringValue("validationMatchList", 2));

		// A missing file and unparsable XML both come back as a code in _CMD_KEY_EC rather than as
		// an exception.
		assertEquals("FILE_NOT_FOUND", report.getConfigurationBean("missing.xml").getStringValue("_CMD_KEY_EC", 0));
		Fixture.write(new File(Fixture.dir, "broken.xml"), "<B><unclosed></B>");
		assertEquals("FILE_READ_ERROR", report.getConfigurationBean(new File(Fixture.dir, "broken.xml").getPath()).getStringValue("_CMD_KEY_EC", 0));
	}

	@Test
	public void blobCommandReportsWhatIsMissing() throws Exception
	{
		BlobCommand command = BlobCommand.getInstance();
		// Each row is an action, one key and value for the content bean, and the start of the
		// expected exception.
		String[][] cases = {{"readEvent", "_EVENT_NUMBER", "9", "The Event with the eventnumber 9 was not found"},
			{"readEvent", "_EVENT_NAME", "NOPE", "The Event with the eventname NOPE was not found"},
			{"writeBlob", "BEID", "1", "The Descriptor or the BLOB-filename was not specified"},
			{"READ_LIST_ACTION", "_FILENAME", "missing.blz", "Descriptor-filename missing"},
			{"unknown", "x", "y", "Invalid BlobIO.ACTION entry"}};
		for (String[] c : cases)
		{
			DataBean content = new DataBean();
			content.setValue("_ACTION", 0, c[0]);
			// BEVERSION is set for every case; in the writeBlob case it goes with BEID.
			content.setValue("BEVERSION", 0, "1");
			content.setValue(c[1], 0, c[2]);
			command.execute(new DataBean(), content);
			// Each failing call adds exactly one exception.
			assertEquals(c[0] + ": " + content.getAllValues("_EXCEPTIONS"), 1, content.size("_EXCEPTIONS"));
			assertTrue(content.getStringValue("_EXCEPTIONS", 0).startsWith(c[3]));
		}

		DataBean config = new DataBean();
		config.setValue("_DESCRIPTOR", 0, Fixture.desc);
		DataBean content = new DataBean();
		content.setValue("_ACTION", 0, "READ_LIST_ACTION");
		// An XML file given as the blob is reported with the code BLB_INVALID_BLOB.
		content.setValue("_FILENAME", 0, new File(Fixture.dir, "BLOB2REPORT.xml").getPath());
		command.execute(config, content);
		assertEquals(new LinkedList<String>(Arrays.asList("The BLOB-file specified is not a valid BLOB-file")), content.getAllValues("_EXCEPTIONS"));
		assertEquals("BLB_INVALID_BLOB", content.getStringValue("_CMD_KEY_EC", 0));

		content = new DataBean();
		content.setValue("_ACTION", 0, "writeBlob");
		content.setValue("_FILENAME", 0, new File(Fixture.dir, "none.blz").getPath());
		content.setValue("BEID", 0, "0");
		content.setValue("BEVERSION", 0, "1");
		// BEID 0 has no descriptor element; the message gives the ID and version in decimal and in
		// hex.
		command.execute(config, content);
		assertEquals("NO valid Descriptor for ID 0(0x0) Version 1(0x1)", content.getStringValue("_EXCEPTIONS", 0));
	}
}
