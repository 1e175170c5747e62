/*
 * Builds the descriptor and blob files the tests decode, using the project's own tools in child
 * JVMs instead of stored binaries. build copies the shipped descriptor XML sources and adds two
 * test descriptor elements and a match list. It runs XML2Blob to make lib/xeubv.blz, then writes
 * element XMLs and runs XML2Blob and XML2BlobAutomated against that descriptor to make the dumps.
 * The static fields are the shared state: desc, dump and nested hold paths into dir. dir is set
 * only once every step has succeeded, so it also marks the build as done. tool and toolWithInput
 * start a tool's main with that folder as working directory and home, and return its merged output
 * and exit code.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * Inputs the tests share, made once per JVM in a temporary folder by the tools themselves:
 * lib/xeubv.blz from the shipped sources and the tests' own descriptor elements (XML2Blob),
 * dump.blz (XML2Blob) and nested.blz, nested2.blz (XML2BlobAutomated).
 */
final class Fixture
{
	/**
	 * Joined to a tool's simple name to form the main class that the child JVM starts.
	 */
	static final String PACKAGE = "com.ibm.ts.citi.plugin.hamlet.blobIO.";
	/**
	 * The folder the tests run from, made absolute; lib/xeubv and BLOB2REPORT.xml are read
	 * relative to it.
	 */
	static final File PROJECT = new File("").getAbsoluteFile();
	/**
	 * Stays null if build throws, so the next test class that calls build starts over in a new
	 * temporary folder.
	 */
	static File dir;
	static String desc;
	static String dump;
	static String nested;
	/**
	 * Console output of the XML2Blob run that compiled lib/xeubv.blz.
	 */
	static String xml2BlobOutput;

	/** Output and exit code of a tool run in a child JVM. */
	static class Run
	{
		/**
		 * Standard output and standard error merged, decoded as ISO-8859-1 so each byte becomes
		 * exactly one char.
		 */
		String out;
		int code;
	}

	/**
	 * The synchronized lock together with the dir check makes repeated calls from both test
	 * classes build only once.
	 */
	static synchronized void build() throws Exception
	{
		if (dir != null)
		{
			return;
		}
		File d = Files.createTempDirectory("blobio").toFile();
		// Only this JVM sees the property; the child JVMs get no -D for it, just user.home.
		System.setProperty("citi.log.dir", new File(d, "log").getPath());
		new File(d, "lib").mkdirs();
		// Copies the shipped descriptor tree into xml/desc, so the test elements below are added
		// beside it without touching the project folder.
		copy(new File(PROJECT, "lib/xeubv").toPath(), new File(d, "xml/desc").toPath());
		// every field kind, a repeated group, match lists with and without default entry
		descriptor(d, "ALL KINDS", 9, 0, 0, 8, "U8,1,1,0 S16,2,2,0 HEX,4,2,0 HEXNS,8,4,0 F4,11,4,0 F8,12,8,0 FIX,21,6,0 RAW,30,3,0 "
				+ "R_CODE,1,2,1 R_PLAIN,1,1,2 R_TEXT,23,0,0");
		descriptor(d, "MODEL ONLY", 10, 0, 3, 255, "M,1,1,0");
		// Match list tag 2 has one entry and no default entry; RulesTest expects R_PLAIN 5 to read
		// back as Five and 6 to stay 6.
		write(new File(d, "xml/desc/MatchList/NO_DEFAULT.xml"), "<MATCHLIST><DESCRIPTOR_VERSION>2</DESCRIPTOR_VERSION><BE_ID>1096174669</BE_ID>"
				+ "<MATCHLIST_NAME>NO_DEFAULT</MATCHLIST_NAME><FUNCTION_TAG>0</FUNCTION_TAG><MATCHLIST_TAG>2</MATCHLIST_TAG>"
				+ "<REPEATED><FIELD VALUE=\"5\" VALUE_DESCRIPTION=\"Five\"/></REPEATED></MATCHLIST>");
		// With lic=ALL every element goes into the descriptor whatever its access key; the OEM run
		// in JobsTest shows what a lower licence drops.
		Run run = tool(d, "XML2Blob", "XMLFolder=xml/desc", "subFolder=DescriptorFileHeader,BlobDescriptor,MatchList",
				"blobFile=lib/xeubv.blz", "lic=ALL", "verbose");
		// The tool's output is the assertion message, so a failed build shows its log.
		assertEquals(run.out, 0, run.code);
		xml2BlobOutput = run.out;

		// Element IDs are written in decimal, for example 50331657 in dump/7 is 0x03000009, the
		// ALL KINDS element. The dump/N names keep the files in a fixed order.
		element(d, "dump/1", 50331649, "<Serial_No>78A1234</Serial_No><Microcode_Level>D3I3</Microcode_Level>");
		element(d, "dump/2", 50331650, "<Entry_Count>1</Entry_Count><REPEATED><FIELD Error_Code=\"Write Error\" Error_Text=\"head\"/></REPEATED>");
		// Error_Code 7 has no entry in its match list, so it decodes as Unknown 7, the Last Error
		// value the report tests expect.
		element(d, "dump/3", 50331650, "<Entry_Count>2</Entry_Count><REPEATED><FIELD Error_Code=\"Read Error\" Error_Text=\"servo\"/>"
				+ "<FIELD Error_Code=\"7\" Error_Text=\"motor\"/></REPEATED>");
		element(d, "dump/4", 50331651, "<Drive_Temperature>41.5</Drive_Temperature><Power_On_Hours>1200</Power_On_Hours>");
		element(d, "dump/5", 1212630595, "");
		element(d, "dump/6", 50331652, "<START_TIME>08:00</START_TIME><Dump_Type>1</Dump_Type><File_A>aaa</File_A><File_B>bbbb</File_B>");
		element(d, "dump/7", 50331657, "<U8>200</U8><S16>-2</S16><HEX>1Fh</HEX><HEXNS>ABCD</HEXNS><F4>1.5</F4><F8>2.25</F8><FIX>ab</FIX>"
				+ "<REPEATED><FIELD R_CODE=\"Read Error\" R_PLAIN=\"5\" R_TEXT=\"x\"/><FIELD R_CODE=\"7\" R_PLAIN=\"6\" R_TEXT=\"y\"/></REPEATED>");
		// Compiles every XML under xml/dump into dump.blz using the descriptor just made.
		assertEquals(0, tool(d, "XML2Blob", "XMLFolder=xml", "subFolder=dump", "blobFile=dump.blz", "desc=lib/xeubv.blz").code);

		// inner.gz is a real gzip stream; after detachNestedDumps the nested dump file holds the
		// uncompressed text "inner dump".
		try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(new File(d, "inner.gz").toPath())))
		{
			gz.write("inner dump".getBytes(StandardCharsets.US_ASCII));
		}
		element(d, "nested/1", 50331653, "<START_TIME>08:00</START_TIME><Page_Code>1</Page_Code><Buffer>buffer data</Buffer>");
		// File_Name is given as ATTACH_FILENAME, but JobsTest reads it back as inner.gz, the name
		// of the attached file.
		element(d, "nested/2", 50331654, "<File_Name>ATTACH_FILENAME</File_Name><Attached_File>inner.gz</Attached_File>");
		// The comma list makes one run write both files; the exit code is not checked here, and
		// JobsTest compares the two files byte for byte.
		tool(d, "XML2BlobAutomated", "XMLFolder=xml", "subFolder=nested", "blobFile=nested.blz,nested2.blz", "desc=lib/xeubv.blz");

		// Copied so that tools running in dir find the report configuration under its usual
		// relative name.
		Files.copy(new File(PROJECT, "BLOB2REPORT.xml").toPath(), new File(d, "BLOB2REPORT.xml").toPath());
		desc = new File(d, "lib/xeubv.blz").getPath();
		dump = new File(d, "dump.blz").getPath();
		nested = new File(d, "nested.blz").getPath();
		dir = d;
	}

	/** Runs a tool's main in a child JVM in the folder cwd, its home there too. */
	static Run tool(File cwd, String tool, String... args) throws IOException, InterruptedException
	{
		// The empty input still closes the child's stdin at once, so a tool that prompts reads end
		// of stream instead of waiting.
		return toolWithInput(cwd, "", tool, args);
	}

	static Run toolWithInput(File cwd, String input, String tool, String... args) throws IOException, InterruptedException
	{
		// The child uses the same java binary and classpath as the test JVM. With user.home set to
		// cwd, anything a tool keeps under its home stays in the test folder.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + cwd,
				"-cp", System.getProperty("java.class.path"), PACKAGE + tool));
		cmd.addAll(List.of(args));
		// Merging standard error into standard output leaves a single pipe to drain, so the child
		// cannot stall on a full, unread error pipe.
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.US_ASCII));
		p.getOutputStream().close();
		Run run = new Run();
		// All output is read before waitFor, so the child never blocks on a full output pipe while
		// the test waits for it to exit.
		run.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		run.code = p.waitFor();
		return run;
	}

	static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		// ISO-8859-1 writes each char below 256 as one byte, so read returns exactly the text that
		// was written.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Writes an element XML as Blob2XML does: version, ID, then the fields. */
	static void element(File d, String name, int id, String fields) throws IOException
	{
		write(new File(d, "xml/" + name + ".xml"), "<DumpData><DESCRIPTOR_VERSION>1</DESCRIPTOR_VERSION><BE_ID>" + id + "</BE_ID>" + fields + "</DumpData>");
	}

	/** Writes a descriptor element XML for ID 3.0.0.id4; fields "name,type,length,matchListTag ...". */
	private static void descriptor(File d, String name, int id4, int key, int model, int repeatOffset, String fields) throws IOException
	{
		StringBuilder sb = new StringBuilder("<BLOBDESCRIPTOR><DESCRIPTOR_VERSION>1</DESCRIPTOR_VERSION><BE_ID>1145586754</BE_ID>");
		sb.append("<BE_ID_1>3</BE_ID_1><BE_ID_2>0</BE_ID_2><BE_ID_3>0</BE_ID_3><BE_ID_4>" + id4 + "</BE_ID_4><BE_VERSION>1</BE_VERSION>");
		sb.append("<BE_NAME>" + name + "</BE_NAME><BE_ACCESS_KEY>" + key + "</BE_ACCESS_KEY><MODEL_TAG>" + model + "</MODEL_TAG>");
		// DESCRIPTOR_TAG is 100 plus the last ID part, for example 110 for MODEL ONLY.
		sb.append("<DESCRIPTOR_TAG>" + (100 + id4) + "</DESCRIPTOR_TAG><REPEAT_OFFSET>" + repeatOffset + "</REPEAT_OFFSET>");
		sb.append("<DECODE_AND_HIDE>0</DECODE_AND_HIDE><REPEATED>");
		// Entries are split on single spaces and then on commas; each entry needs all four parts
		// or p[3] throws ArrayIndexOutOfBoundsException.
		for (String f : fields.split(" "))
		{
			String[] p = f.split(",");
			sb.append("<FIELD FIELD_NAME=\"" + p[0] + "\" FIELD_TYPE=\"" + p[1] + "\" FIELD_LENGTH=\"" + p[2] + "\" MATCHLIST_TAG=\"" + p[3] + "\"/>");
		}
		write(new File(d, "xml/desc/BlobDescriptor/" + name + ".xml"), sb.append("</REPEATED></BLOBDESCRIPTOR>").toString());
	}

	private static void copy(Path from, Path to) throws IOException
	{
		Files.createDirectories(to.getParent());
		try (Stream<Path> paths = Files.walk(from))
		{
			// Files.walk returns the root first and each directory before its contents. Files.copy
			// of a directory creates it empty, so every parent exists before its files are copied.
			// The relativized root is empty, so it resolves to to itself.
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
