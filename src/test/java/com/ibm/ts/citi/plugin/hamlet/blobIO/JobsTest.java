/*
 * Runs each job end to end against the Fixture files and checks the files, output and exit codes
 * it produces. Most tests start a tool's main in a child JVM through Fixture.tool and then read
 * what it left in the shared temporary folder. Others drive Blob2XML, Blob2Report, BlobCompare,
 * BlobCommand and BlobElementReader in this JVM, the way a host would. Tests that need their own
 * inputs work in subfolders such as j6, j8 or j10, or under file names used by no other test.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.tools.DataFormat;

/**
 * One test a job, through the tools as they are started.
 */
public class JobsTest
{
	/**
	 * Both test classes call this; only the first call does any work.
	 */
	@BeforeClass
	public static void build() throws Exception
	{
		Fixture.build();
	}

	/** A folder holding the descriptor and the dump under the fixed names of the test drivers. */
	private static File fixedNames(String name) throws Exception
	{
		// Gives tools that are started in this folder their inputs under these literal names.
		// Where the separator is '/', each backslashed string is a single file name inside d.
		File d = new File(Fixture.dir, name);
		d.mkdirs();
		Files.copy(new File(Fixture.desc).toPath(), new File(d, "C:\\notes\\ubv.blz").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(Fixture.dump).toPath(), new File(d, "C:\\temp\\blobs\\test.blz").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The same gzip-compressed dump again, under the .GZ name.
		Files.copy(new File(Fixture.dump).toPath(), new File(d, "C:\\tmp\\SV0T1585.BLB.GZ").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return d;
	}

	private static BlobElementReader reader(String file, String licence)
	{
		// A null licence is accepted; RulesTest shows it gives the lowest key level, 0.
		BlobElementReader r = new BlobElementReader(Fixture.desc, licence);
		assertTrue(r.loadSingleBlob(file));
		return r;
	}

	/**
	 * XmlCommand READ fills the bean with one key per element or attribute name, each key holding
	 * all its values in document order. DATABEAN_ID carries the path to read.
	 */
	private static DataBean xml(File f)
	{
		DataBean config = new DataBean();
		DataBean content = new DataBean();
		config.setValue("ACTION", 0, "READ");
		content.setValue("DATABEAN_ID", 0, f.getPath());
		new XmlCommand().execute(config, content);
		return content;
	}

	@Test
	public void xml2BlobWritesStampedDescriptorFilteredByLicenceAndModel() throws Exception
	{
		// The descriptor compiled with lic=ALL is stamped with the running user and a d.m.yyyy
		// date. It holds both 0x03000003 and the MODEL ONLY element 0x0300000A.
		Descriptor d = new Descriptor(new File(Fixture.desc));
		assertEquals(System.getProperty("user.name"), d.getFileHeader().getDescFileCreator());
		assertTrue(d.getFileHeader().getDescFileCreationDate().matches("\\d+\\.\\d+\\.\\d{4}"));
		assertNotNull(d.getDescriptorElementByID(0x03000003, 1));
		assertNotNull(d.getDescriptorElementByID(0x0300000A, 1));

		// OEM refuses elements whose key is above its level, as the log line for key 50 at level
		// 30 shows. nonmodelized drops MODEL ONLY, whose key is 0 but whose model tag is 3.
		Fixture.Run run = Fixture.tool(Fixture.dir, "XML2Blob", "XMLFolder=xml/desc", "subFolder=BlobDescriptor",
				"blobFile=filtered.blz", "lic=OEM", "nonmodelized", "verbose");
		assertEquals(0, run.code);
		assertTrue(run.out, run.out.contains("BlobKey: 50 ParaKey: 30 => Key not accepted"));
		d = new Descriptor(new File(Fixture.dir, "filtered.blz"));
		assertNull(d.getDescriptorElementByID(0x03000003, 1));
		assertNull(d.getDescriptorElementByID(0x0300000A, 1));
		// The shipped FA INFORMATION element passes both filters.
		assertEquals("FA INFORMATION", d.getDescriptorElementByID(0x03000001, 1).getName());

		// no arguments (so no subFolder either): the defaults, no files
		run = Fixture.tool(Fixture.dir, "XML2Blob");
		assertEquals(run.out, 0, run.code);
		assertTrue(run.out, run.out.contains("Total number of files to process: 0"));
		// a descriptor element that cannot be written fails the run
		run = Fixture.tool(Fixture.dir, "XML2Blob", "XMLFolder=xml/desc", "subFolder=BlobDescriptor", "blobFile=nodir/x.blz");
		// Exit code 1, because the folder nodir does not exist and the descriptor cannot be
		// written.
		assertEquals(run.out, 1, run.code);
	}

	@Test
	public void xml2BlobAutomatedWritesEveryBlobFile() throws Exception
	{
		// 1F 8B are the gzip magic bytes, so XML2BlobAutomated writes compressed blobs.
		byte[] first = Files.readAllBytes(new File(Fixture.nested).toPath());
		assertArrayEquals(new byte[] {0x1F, (byte) 0x8B}, Arrays.copyOf(first, 2));
		assertArrayEquals(first, Files.readAllBytes(new File(Fixture.dir, "nested2.blz").toPath()));
		// The written name is inner.gz, not the ATTACH_FILENAME placeholder from the element XML.
		Event e = reader(Fixture.nested, null).decodeEventByFullName("Nested DUMP");
		assertEquals("inner.gz", e.getEventElementByName("File_Name").getValue(0));
	}

	@Test
	public void blob2XmlWritesTheXmlTheDescriptorWasMadeFrom() throws Exception
	{
		// INPUT is the descriptor blob itself, so Blob2XML turns the descriptor back into the XML
		// sources it was compiled from.
		File out = new File(Fixture.dir, "blob2xml");
		Blob2XML tool = new Blob2XML();
		tool.parseCommandLine(new String[] {"DESCRIPTOR=" + Fixture.desc, "INPUT=" + Fixture.desc, "OUTPUT=" + out});
		tool.run();
		DataBean source = xml(new File(Fixture.PROJECT, "lib/xeubv/BlobDescriptor/ERROR LOG_V1.xml"));
		DataBean written = xml(new File(out, "BlobDescriptor/Metro/ERROR LOG_V1.xml"));
		// DATABEAN_ID holds each file's own path, which differs between the two beans.
		source.clear("DATABEAN_ID");
		// Only the source's keys are compared, so keys that appear only in the written file do not
		// fail the test.
		for (Enumeration<String> keys = source.getAllKeys(); keys.hasMoreElements();)
		{
			String key = keys.nextElement();
			assertEquals(key, source.getAllValues(key), written.getAllValues(key));
		}
		DataBean matchList = xml(new File(out, "MatchList/ERROR_CODES.xml"));
		// The match list values come back in file order, with -1 last.
		assertEquals(Arrays.asList("0", "1", "2", "-1"), matchList.getAllValues("VALUE"));

		// a calculator list, and a descriptor element (version 2) without a name
		String[][] kinds = {{"CALC", "65", "67", "86", "1", "CALC NAME", "23"}, {"NAMELESS", "68", "72", "68", "2", "BE ID 1", "1"}};
		for (String[] k : kinds)
		{
			Fixture.write(new File(Fixture.dir, "xml/calc/" + k[0] + ".xml"), "<BLOBDESCRIPTOR><DESCRIPTOR_VERSION>1</DESCRIPTOR_VERSION>"
					+ "<BE_ID>1145586754</BE_ID><BE_ID_1>" + k[1] + "</BE_ID_1><BE_ID_2>" + k[2] + "</BE_ID_2><BE_ID_3>" + k[3] + "</BE_ID_3>"
					+ "<BE_ID_4>66</BE_ID_4><BE_VERSION>" + k[4] + "</BE_VERSION><BE_NAME>" + k[0] + "</BE_NAME><BE_ACCESS_KEY>0</BE_ACCESS_KEY>"
					+ "<MODEL_TAG>0</MODEL_TAG><DESCRIPTOR_TAG>" + k[1] + "</DESCRIPTOR_TAG><REPEAT_OFFSET>255</REPEAT_OFFSET><DECODE_AND_HIDE>0"
					+ "</DECODE_AND_HIDE><REPEATED><FIELD FIELD_NAME=\"" + k[5] + "\" FIELD_TYPE=\"" + k[6] + "\" FIELD_LENGTH=\"1\" MATCHLIST_TAG=\"0\"/>"
					+ "</REPEATED></BLOBDESCRIPTOR>");
		}
		// calcdata/1 is data for the CALC element; calcdata/2 is a version-2 element that carries
		// only BE_ID_1.
		Fixture.element(Fixture.dir, "calcdata/1", 1094932034, "<CALC_NAME>sum</CALC_NAME>");
		Fixture.write(new File(Fixture.dir, "xml/calcdata/2.xml"),
				"<DumpData><DESCRIPTOR_VERSION>2</DESCRIPTOR_VERSION><BE_ID>1145586754</BE_ID><BE_ID_1>3</BE_ID_1></DumpData>");
		// CALC and NAMELESS are compiled into calc.blz first, because calcdata is compiled with
		// calc.blz as its descriptor.
		assertEquals(0, Fixture.tool(Fixture.dir, "XML2Blob", "XMLFolder=xml", "subFolder=calc", "blobFile=calc.blz").code);
		assertEquals(0, Fixture.tool(Fixture.dir, "XML2Blob", "XMLFolder=xml", "subFolder=calcdata", "blobFile=calcdata.blz", "desc=calc.blz").code);
		out = new File(Fixture.dir, "calcxml");
		// The same Blob2XML instance is reused; parseCommandLine replaces its paths before the
		// second run.
		tool.parseCommandLine(new String[] {"DESCRIPTOR=" + new File(Fixture.dir, "calc.blz"), "INPUT=" + new File(Fixture.dir, "calcdata.blz"),
			"OUTPUT=" + out});
		tool.run();
		// The calculator entry is filed under CalculatorList and named after its CALC_NAME value.
		assertEquals("sum", xml(new File(out, "CalculatorList/sum.xml")).getStringValue("CALC_NAME", 0));

		// A missing input is reported in the output; the exit code is not checked.
		Fixture.Run run = Fixture.tool(Fixture.dir, "Blob2XML", "DESCRIPTOR=lib/xeubv.blz", "INPUT=missing.blz", "OUTPUT=missingxml");
		assertTrue(run.out, run.out.contains("Exceptions: The BLOB-file specified is not a valid BLOB-file"));
	}

	@Test
	public void blob2ReportWritesSemicolonSummary() throws Exception
	{
		// No CONFIG argument; the expected columns below are those of the BLOB2REPORT.xml copied
		// into the folder.
		Fixture.Run run = Fixture.tool(Fixture.dir, "Blob2Report", "INPUT=dump.blz", "OUTPUT=j4.txt");
		assertEquals(run.out, 0, run.code);
		String[] lines = Fixture.read(new File(Fixture.dir, "j4.txt")).split("\r?\n");
		assertEquals("FILENAME;RESULT;EXCEPTION;Serial Number;Microcode;Last Error;ERROR LOG.Error_Text;Created By", lines[0]);
		// Text fields keep their padding: the serial number is 12 wide and the microcode 8. servo
		// comes from the ERROR LOG that is newest in the file, dump/3.
		assertTrue(lines[1], lines[1].startsWith("dump.blz;NO_ERROR;NO_EXCEPTION;78A1234     ;D3I3    ;Unknown 7;servo;"));

		// as a host: setValues, then generateReport
		DataBean config = new DataBean();
		config.setValue(Blob2Report._REPORT_FILE, 0, new File(Fixture.dir, "BLOB2REPORT.xml").getPath());
		config.setValue(Blob2Report._OUTPUT_FILE, 0, new File(Fixture.dir, "host.txt").getPath());
		config.setValue(Blob2Report._DESC_FILE, 0, Fixture.desc);
		Blob2Report report = new Blob2Report();
		report.setValues(config);
		// VALUE holds only the configured columns, so its index 3 is the fourth column, ERROR
		// LOG.Error_Text.
		DataBean result = report.generateReport(Fixture.dump);
		assertEquals("NO_ERROR", result.getStringValue("_CMD_KEY_EC", 0));
		assertEquals("servo", result.getStringValue("VALUE", 3));
		// The line written for the host matches the command-line line column for column.
		assertEquals(lines[1], Fixture.read(new File(Fixture.dir, "host.txt")).split("\r?\n")[1]);
	}

	@Test
	public void blob2ReportXmlReportsFieldsWholeEventsAndRawData() throws Exception
	{
		// Four entries: whole ERROR LOG events; FA INFORMATION as raw bytes renamed FA RAW; every
		// event except ERROR LOG; Serial_No alone renamed SN.
		Fixture.write(new File(Fixture.dir, "j5.xml"), "<B2R><_DESCRIPTOR>lib/xeubv.blz</_DESCRIPTOR>"
				+ "<BLOB_ELEMENT name=\"*.*\" index=\"\" newName=\"\">ERROR LOG</BLOB_ELEMENT>"
				+ "<BLOB_ELEMENT name=\"*.*\" index=\"RAW\" newName=\"FA RAW\">FA INFORMATION</BLOB_ELEMENT>"
				+ "<BLOB_ELEMENT name=\"*.*\" index=\"EXCLUDE: ERROR LOG\" newName=\"\">*.*</BLOB_ELEMENT>"
				+ "<BLOB_ELEMENT name=\"Serial_No\" index=\"\" newName=\"SN\">FA INFORMATION</BLOB_ELEMENT></B2R>");
		Fixture.Run run = Fixture.tool(Fixture.dir, "Blob2Report", "INPUT=dump.blz", "OUTPUT=j5.xml.out", "CONFIG=j5.xml", "XML");
		assertEquals(run.out, 0, run.code);
		String report = Fixture.read(new File(Fixture.dir, "j5.xml.out"));
		// both ERROR LOG events once, from the first entry only: the third excludes them
		assertEquals(2, report.split("NAME=\"ERROR LOG\"", -1).length - 1);
		assertTrue(report.contains("<VALUE INDEX=\"1\">motor</VALUE>"));
		assertTrue(report.contains("NAME=\"FA RAW\""));
		// RAW data is written as space-separated hex bytes, sixteen to a line.
		assertTrue(report.contains("37 38 41 31 32 33 34 20 20 20 20 20 44 33 49 33\n20 20 20 20"));
		assertTrue(report.contains("NAME=\"ALL KINDS\""));
		assertTrue(report.contains("NEW_NAME=\"SN\""));
	}

	@Test
	public void validationSummarizesNewDumpsUnderTmpAndSkipsKnownAndOldOnes() throws Exception
	{
		// root/a holds a fresh dump and root/b one dated back, both in the tmp folders the job
		// scans.
		File d = new File(Fixture.dir, "j6");
		new File(d, "root/a/tmp").mkdirs();
		new File(d, "root/b/tmp").mkdirs();
		new File(d, "lib").mkdirs();
		Files.copy(new File(Fixture.desc).toPath(), new File(d, "lib/xeubv.blz").toPath());
		Files.copy(new File(Fixture.dir, "BLOB2REPORT.xml").toPath(), new File(d, "BLOB2REPORT.xml").toPath());
		Files.copy(new File(Fixture.dump).toPath(), new File(d, "root/a/tmp/new.blz").toPath());
		File old = new File(d, "root/b/tmp/old.blz");
		Files.copy(new File(Fixture.dump).toPath(), old.toPath());
		// Ten days in milliseconds is 10 * 24 * 3600 * 1000 = 864,000,000, set back from now so
		// the file counts as old.
		old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);

		Fixture.Run run = Fixture.tool(d, "Blob2ValidationMicrocode", "INPUT=root");
		assertTrue(run.out, run.out.contains("New dump files processed:    1"));
		assertTrue(run.out.contains("Old age dump files skipped:    1"));
		String summary = Fixture.read(new File(d, "Summary.txt"));
		// Unknown 7 is the match list's default display, so validation marks it with
		// ValueIsMatchListDefaultDisplay.
		assertTrue(summary, summary.contains("new.blz;NO_ERROR;NO_EXCEPTION;78A1234     ;D3I3    ; #######ValueIsMatchListDefaultDisplay:Unknown 7;servo;"));
		assertFalse(summary.contains("old.blz"));
		// History holds the file name and its modification time; the second run skips the file as
		// known.
		assertTrue(Fixture.read(new File(d, "History.txt")).contains("new.blz;" + new File(d, "root/a/tmp/new.blz").lastModified() + ";"));

		run = Fixture.tool(d, "Blob2ValidationMicrocode", "INPUT=root");
		assertTrue(run.out, run.out.contains("New dump files processed:    0"));
		assertTrue(run.out.contains("Known dump files skipped:    1"));
		assertEquals(0, run.code);

		// a match list the descriptor lacks, then one without default entry
		Fixture.write(new File(d, "lists.xml"), "<B><_DESCRIPTOR>lib/xeubv.blz</_DESCRIPTOR><BLOB_ELEMENT name=\"Error_Code\" index=\"EVENT_DATA_INDEX==1\" "
				+ "newName=\"\" validationRegEx=\"\" validationMatchList=\"MISSING;NO_DEFAULT\">ERROR LOG</BLOB_ELEMENT></B>");
		run = Fixture.tool(d, "Blob2ValidationMicrocode", "INPUT=root", "CONFIG=lists.xml", "OUTPUT=lists.txt", "HISTORYFILE=lists-history.txt");
		assertTrue(run.out, Fixture.read(new File(d, "lists.txt")).contains("new.blz;NO_ERROR;NO_EXCEPTION; #######ValueNotInMatchList:Unknown 7"));
		run = Fixture.tool(d, "Blob2ValidationMicrocode", "INPUT=root", "CONFIG=missing.xml", "OUTPUT=missing.txt", "HISTORYFILE=missing-history.txt");
		// A missing configuration exits with 21, the same code Blob2Report uses in RulesTest.
		assertEquals(run.out, 21, run.code);

		// XML summary appended to one left without its closing tag; an INPUT path with a blank; a file that is no blob
		new File(d, "my root/a/tmp").mkdirs();
		Files.copy(new File(Fixture.dump).toPath(), new File(d, "my root/a/tmp/new.blz").toPath());
		Fixture.write(new File(d, "my root/b/tmp/bad.blz"), "no blob");
		Fixture.write(new File(d, "v.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<REPORT>\n");
		// The blank splits INPUT into two arguments, and the job still scans "my root". Exit code
		// 50 comes from bad.blz, which is no blob, the same code Blob2Report gives for such input.
		run = Fixture.tool(d, "Blob2ValidationMicrocode", "INPUT=my", "root", "OUTPUT=v.xml", "HISTORYFILE=v-history.txt", "XML");
		assertEquals(run.out, 50, run.code);
		// v.xml lacked its closing tag, yet after the run it parses and holds the two records
		// written to it.
		DataBean report = xml(new File(d, "v.xml"));
		assertEquals("NO_ERROR", report.getStringValue("_CMD_KEY_EC", 0));
		assertEquals(2, report.size("RECORD"));
		assertTrue(report.getAllValues("FIELD").toString(), report.getAllValues("FIELD").contains("78A1234"));
	}

	@Test
	public void blobCompareMatchesEventsOfTwoBlobs() throws Exception
	{
		// A file compared with itself matches every event; "Raiming Items" is spelled as the tool
		// prints it.
		Fixture.Run run = Fixture.tool(Fixture.dir, "BlobCompare", "INPUT1=dump.blz", "INPUT2=dump.blz");
		assertTrue(run.out, run.out.contains("6 Match ALL KINDS"));
		assertFalse(run.out.contains("No matching"));
		assertTrue(run.out.contains("Raiming Items:0\nBlobCompare done PASSED"));
		// dump.blz and nested.blz share no event, so the first unmatched event is listed and the
		// compare fails.
		run = Fixture.tool(Fixture.dir, "BlobCompare", "INPUT1=dump.blz", "INPUT2=nested.blz");
		assertTrue(run.out, run.out.contains("0 No matching event found Serial_No: 78A1234"));
		assertTrue(run.out.contains("BlobCompare done FAILED"));

		// the dump with its first element once more, and with its second once more
		byte[] raw = new GZIPInputStream(Files.newInputStream(new File(Fixture.dump).toPath())).readAllBytes();
		int first = DataFormat.getValueAsInt(raw, 0);
		File twiceFirst = new File(Fixture.dir, "twice-first.blz");
		File twiceSecond = new File(Fixture.dir, "twice-second.blz");
		Files.write(twiceFirst.toPath(), raw);
		Files.write(twiceFirst.toPath(), Arrays.copyOf(raw, first), StandardOpenOption.APPEND);
		Files.write(twiceSecond.toPath(), raw);
		Files.write(twiceSecond.toPath(), Arrays.copyOfRange(raw, first, first + DataFormat.getValueAsInt(raw, first)), StandardOpenOption.APPEND);
		// compareFiles reads these static fields; the values stay set for the rest of the JVM.
		BlobCompare.DESCRIPTOR_LOCATION = Fixture.desc;
		String[][] differing = {{twiceFirst.getPath(), Fixture.dump}, {Fixture.dump, twiceSecond.getPath()}};
		for (String[] c : differing)
		{
			BlobCompare.INPUTFILE1 = c[0];
			BlobCompare.INPUTFILE2 = c[1];
			// An extra copy of an element on either side makes the files differ.
			assertFalse(c[0] + " " + c[1], new BlobCompare().compareFiles());
		}
	}

	@Test
	public void eventBrowserListsEventsAndShowsTheChosenOne() throws Exception
	{
		File d = fixedNames("j8");
		// Testmain4 lists the events with their numbers, then reads a choice from stdin; 6 is FA
		// INFORMATION. Element 0x03000003 is listed as unknown because it is not decoded.
		Fixture.Run run = Fixture.toolWithInput(d, "6\n", "Testmain4");
		assertTrue(run.out, run.out.contains("ALL KINDS\t\t\t0\n"));
		assertTrue(run.out.contains("unknown event 0x03000003 v1\t\t\t3\n"));
		assertTrue(run.out.contains("Serial_No: 78A1234"));

		// Testmain5 decodes 0x03000003 as CV DIAGNOSTICS and, for choice 3, shows its fields.
		run = Fixture.toolWithInput(d, "3\n", "Testmain5");
		assertTrue(run.out, run.out.contains("CV DIAGNOSTICS\t\t\t3\n"));
		assertTrue(run.out.contains("Drive_Temperature: 41.5"));
		assertTrue(run.out.contains("NO valid Descriptor for ID 0(0x0) Version 1(0x1)"));
	}

	@Test
	public void blobWriterWritesAnXmlElement() throws Exception
	{
		File d = fixedNames("j9");
		// BlobWriter reads this XML from its fixed name; BEID and BEVERSION pick the element, here
		// FA INFORMATION version 1.
		Fixture.write(new File(d, "C:\\temp\\xml/test.xml"),
				"<E><BEID>50331649</BEID><BEVERSION>1</BEVERSION><Serial_No>99Z0001</Serial_No></E>");
		Fixture.tool(d, "BlobWriter");
		Event e = reader(new File(d, "c:\\temp\\xml\\test.blz").getPath(), null).decodeEventByFullName("FA INFORMATION");
		// The serial number is padded to 12 characters, like the fixture's.
		assertEquals("99Z0001     ", e.getEventElementByName("Serial_No").getValue(0));
	}

	@Test
	public void blobCommandListsReadsAndDetachesAsTheHostCallsIt() throws Exception
	{
		File d = new File(Fixture.dir, "j10");
		d.mkdirs();
		String dump = new File(d, "dump.blz").getPath();
		Files.copy(new File(Fixture.dump).toPath(), new File(dump).toPath());
		BlobCommand command = BlobCommand.getInstance(dump);
		// Instances are kept per file name, so asking again for the same name returns the same
		// object.
		assertSame(command, BlobCommand.getInstance(dump));
		DataBean config = new DataBean();
		DataBean content = new DataBean();
		// a descriptor path relative to the plug-in's folder
		config.setValue("_DESCRIPTOR", 0, Fixture.PROJECT.toPath().relativize(new File(Fixture.desc).toPath()).toString());
		config.setValue("_ACTION", 0, "READ_LIST_ACTION");
		content.setValue("_FILENAME", 0, dump);
		command.execute(config, content);
		// The list is in reverse file order, newest first: dump/7 ALL KINDS down to dump/1 FA
		// INFORMATION. No licence is given, so 0x03000003 stays unknown.
		assertEquals(Arrays.asList("ALL KINDS", "READ_DUMP", "CONFIG HEADER", "unknown event 0x03000003 v1", "ERROR LOG", "ERROR LOG",
				"FA INFORMATION"), content.getAllValues("_EVENT_LIST"));

		DataBean event = new DataBean();
		event.setValue("_ACTION", 0, "readEvent");
		event.setValue("_EVENT_NUMBER", 0, "6");
		// readEvent works on the events this instance already holds, so an empty config is enough;
		// 6 indexes the list above.
		command.execute(new DataBean(), event);
		assertEquals("FA INFORMATION", event.getStringValue("_EVENT_NAME", 0));
		event = new DataBean();
		event.setValue("_ACTION", 0, "readEvent");
		// Names match regardless of case. Of the two ERROR LOG events the newest, dump/3, is
		// returned, and it holds motor.
		event.setValue("_EVENT_NAME", 0, "error log");
		command.execute(new DataBean(), event);
		assertTrue(event.getStringValue("_EVENT_ORDER", 0).contains("Error_Text: motor"));

		config.setValue("_ACTION", 0, "detachNestedDumps");
		command.execute(config, content);
		// READ_DUMP's File_A and File_B become files named after the dump, written next to it.
		assertEquals(Arrays.asList("dump.blz.a.dmp", "dump.blz.b.dmp"), content.getAllValues("DETACHED_FILES"));
		assertEquals("bbbb", Fixture.read(new File(d, "dump.blz.b.dmp")));

		// a report whose configuration names no descriptor: the caller's relative one
		Fixture.write(new File(d, "report.xml"), "<B><BLOB_ELEMENT name=\"Serial_No\" index=\"\" newName=\"\">FA INFORMATION</BLOB_ELEMENT></B>");
		DataBean report = new DataBean();
		report.setValue("_ACTION", 0, "blob2report");
		report.setValue("_CONFIGURATION_FILE", 0, new File(d, "report.xml").getPath());
		report.setValue("_DESCRIPTOR", 0, config.getStringValue("_DESCRIPTOR", 0));
		report.setValue("_FILENAME", 0, dump);
		command.execute(new DataBean(), report);
		// The configuration has a single column, so VALUE 0 is the padded serial number.
		assertEquals("78A1234     ", report.getStringValue("VALUE", 0));

		String nested = new File(d, "nested.blz").getPath();
		Files.copy(new File(Fixture.nested).toPath(), new File(nested).toPath());
		content = new DataBean();
		content.setValue("_FILENAME", 0, nested);
		config.setValue("_ACTION", 0, "READ_LIST_ACTION");
		// READ_LIST_ACTION loads the new _FILENAME into the same instance before detaching.
		command.execute(config, content);
		config.setValue("_ACTION", 0, "detachNestedDumps");
		command.execute(config, content);
		// The attached gzip is written uncompressed, and the Buffer of nested/1 goes to a file
		// named after its page code.
		assertEquals(Arrays.asList("nested.blz.nested.dmp", "nested.blz.READ_BUFFER_3584_PAGE_CODE__01h"), content.getAllValues("DETACHED_FILES"));
		assertEquals("inner dump", Fixture.read(new File(d, "nested.blz.nested.dmp")));
		assertEquals("buffer data", Fixture.read(new File(d, "nested.blz.READ_BUFFER_3584_PAGE_CODE__01h")));

		BlobCommand.removeInstance(dump);
		// removeInstance empties the instance's events, which this reference to it also sees.
		assertEquals(0, command.getEvents().size());
	}

	@Test
	public void blobElementReaderLooksUpEvents() throws Exception
	{
		BlobElementReader r = reader(Fixture.dump, "DEVELOPER_LIC");
		// Full names match regardless of case; ending and starting names match a part of the name.
		assertEquals("78A1234     ", r.decodeEventByFullName("fa information").getEventElementByName("Serial_No").getValue(0));
		assertEquals("FA INFORMATION", r.decodeEventByEndingName("INFORMATION").getEventName());
		// With the starting name ERROR, index 0 gives head and 1 gives servo; index 5, beyond the
		// two events, still gives head.
		assertEquals("head", r.decodeEventByStartingName("ERROR", 0).getEventElementByName("Error_Text").getValue(0));
		assertEquals("servo", r.decodeEventByStartingName("ERROR", 1).getEventElementByName("Error_Text").getValue(0));
		assertEquals("head", r.decodeEventByStartingName("ERROR", 5).getEventElementByName("Error_Text").getValue(0));
		// The ID is given as its four parts plus version; DEVELOPER_LIC decodes the CV element.
		assertEquals("CV DIAGNOSTICS", r.decodeEventByID(3, 0, 0, 3, 1).getEventName());
		assertEquals(new LinkedList<String>(Arrays.asList("head", "servo")), r.getMultiBeSingleField("ERROR", "Error_Text"));
		// Blanks around the name and its case are ignored.
		assertEquals("READ_DUMP", r.getEventByName(" read_dump ").getEventName());

		Fixture.Run run = Fixture.tool(fixedNames("j11"), "BlobElementReader");
		assertTrue(run.out, run.out.contains("Serial_No: 78A1234"));
	}
}
