// Stand-in for the blob decoder library's Descriptor: reads a descriptor blob (.blz) into element layouts and match lists.
package town.dataserver.blobdecoder.descriptor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.Blob;
import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;

public class Descriptor
{
	private static final int FILE_HEADER_ID = 1212564546;
	private static final int ELEMENT_DESCRIPTOR_ID = 1145586754;
	private static final int FIELD_LIST_ID = 1279673410;
	private static final int MATCH_LIST_ID = 1096174669;

	/** The header of a descriptor file. */
	public static class FileHeader
	{
		private String descFileCreator = "";
		private String descFileCreationDate = "";
		private String descVersion = "";

		public String getDescFileCreator()
		{
			return descFileCreator;
		}

		public String getDescFileCreationDate()
		{
			return descFileCreationDate;
		}

		public String getDescVersion()
		{
			return descVersion;
		}
	}

	// key "id/version"
	private HashMap<String, DescriptorElement> elements = new HashMap<String, DescriptorElement>();
	private HashMap<String, DescriptorElement> builtIn = new HashMap<String, DescriptorElement>();
	private HashMap<Integer, MatchListEntry> matchList = new HashMap<Integer, MatchListEntry>();
	private FileHeader fileHeader = new FileHeader();

	/** A descriptor that knows the built-in layouts of the descriptor elements only. */
	private Descriptor()
	{
		DescriptorElement de = addBuiltIn(FILE_HEADER_ID, 1, "DESCRIPTOR FILE HEADER", 255);
		addField(de, "DescriptorCreator", 21, 32);
		addField(de, "CreationDate", 21, 16);
		addField(de, "DescVersion", 21, 16);

		de = addBuiltIn(ELEMENT_DESCRIPTOR_ID, 1, "BLOB DESCRIPTOR", 255);
		addField(de, "BE ID 1", 1, 1);
		addField(de, "BE ID 2", 1, 1);
		addField(de, "BE ID 3", 1, 1);
		addField(de, "BE ID 4", 1, 1);
		addField(de, "BE VERSION", 1, 4);
		addField(de, "BE NAME", 23, 0);
		addField(de, "BE ACCESS KEY", 1, 1);
		addField(de, "MODEL TAG", 1, 2);
		addField(de, "DESCRIPTOR TAG", 1, 4);
		addField(de, "REPEAT OFFSET", 1, 1);
		addField(de, "DECODE AND HIDE", 1, 1);

		de = addBuiltIn(FIELD_LIST_ID, 1, "DESCRIPTOR FIELD LIST", 1);
		addField(de, "DESCRIPTOR TAG", 1, 4);
		addField(de, "FIELD NAME", 23, 0);
		addField(de, "FIELD TYPE", 1, 1);
		addField(de, "FIELD LENGTH", 1, 4);
		addField(de, "MATCHLIST TAG", 1, 4);

		de = addBuiltIn(MATCH_LIST_ID, 2, "MATCH LIST", 3);
		addField(de, "MATCHLIST NAME", 23, 0);
		addField(de, "FUNCTION TAG", 1, 2);
		addField(de, "MATCHLIST TAG", 1, 4);
		addField(de, "VALUE", 2, 4);
		addField(de, "VALUE DESCRIPTION", 23, 0);
	}

	/**
	 * Reads the descriptor file. A file that does not exist gives the built-in layouts only.
	 * @throws IllegalArgumentException when the file is not a blob
	 */
	public Descriptor(File file)
	{
		this();
		if (!file.exists())
		{
			System.err.println("Descriptor file not found: " + file.getPath());
			return;
		}
		// decoded while this descriptor knows its built-in layouts only
		Blob blob = new Blob(file.getPath(), this, new int[] {0}, false);
		if (blob.open() != 0)
		{
			throw new IllegalArgumentException("Not a descriptor file: " + file.getPath());
		}
		HashMap<String, LinkedList<DescriptorElementField>> byTag = new HashMap<String, LinkedList<DescriptorElementField>>();
		LinkedList<Event> headers = new LinkedList<Event>();
		for (Event e : blob.getEventList())
		{
			if (e.getBlobID() == ELEMENT_DESCRIPTOR_ID && e.getBlobVersion() == 1)
			{
				headers.add(e);
			}
			else if (e.getBlobID() == FIELD_LIST_ID && e.getBlobVersion() == 1)
			{
				LinkedList<DescriptorElementField> fields = new LinkedList<DescriptorElementField>();
				EventElement names = e.getEventElementByName("FIELD NAME");
				for (int i = 0; i < names.getValuesListSize(); i++)
				{
					fields.add(new DescriptorElementField(names.getValue(i), number(e, "FIELD TYPE", i), number(e, "FIELD LENGTH", i),
							number(e, "MATCHLIST TAG", i)));
				}
				byTag.put(value(e, "DESCRIPTOR TAG", 0), fields);
			}
			else if (e.getBlobID() == MATCH_LIST_ID && e.getBlobVersion() == 2)
			{
				MatchListEntry entry = new MatchListEntry(value(e, "MATCHLIST NAME", 0));
				EventElement values = e.getEventElementByName("VALUE");
				for (int i = 0; i < values.getValuesListSize(); i++)
				{
					entry.getValuesList().add(new MatchListValues(number(e, "VALUE", i), value(e, "VALUE DESCRIPTION", i)));
				}
				matchList.put(number(e, "MATCHLIST TAG", 0), entry);
			}
			else if (e.getBlobID() == FILE_HEADER_ID && e.getBlobVersion() == 1)
			{
				fileHeader.descFileCreator = value(e, "DescriptorCreator", 0).trim();
				fileHeader.descFileCreationDate = value(e, "CreationDate", 0).trim();
				fileHeader.descVersion = value(e, "DescVersion", 0).trim();
			}
		}
		for (Event e : headers)
		{
			int id = number(e, "BE ID 1", 0) << 24 | number(e, "BE ID 2", 0) << 16 | number(e, "BE ID 3", 0) << 8 | number(e, "BE ID 4", 0);
			DescriptorElement de = new DescriptorElement(value(e, "BE NAME", 0), number(e, "BE ACCESS KEY", 0),
					number(e, "REPEAT OFFSET", 0), number(e, "DECODE AND HIDE", 0) != 0);
			LinkedList<DescriptorElementField> fields = byTag.get(value(e, "DESCRIPTOR TAG", 0));
			if (fields != null && number(e, "DESCRIPTOR TAG", 0) != 0)
			{
				de.getElementFieldList().getFieldList().addAll(fields);
			}
			elements.put(id + "/" + number(e, "BE VERSION", 0), de);
		}
	}

	/**
	 * Gets the layout of the element with this ID and version, or null when there is none.
	 */
	public DescriptorElement getDescriptorElementByID(int id, int version)
	{
		DescriptorElement de = elements.get(id + "/" + version);
		return de != null ? de : builtIn.get(id + "/" + version);
	}

	/**
	 * Gets the match lists by their match list tag.
	 */
	public HashMap getMatchList()
	{
		return matchList;
	}

	public FileHeader getFileHeader()
	{
		return fileHeader;
	}

	private DescriptorElement addBuiltIn(int id, int version, String name, int repeatOffset)
	{
		DescriptorElement de = new DescriptorElement(name, 0, repeatOffset, false);
		builtIn.put(id + "/" + version, de);
		return de;
	}

	private static void addField(DescriptorElement de, String name, int type, int length)
	{
		de.getElementFieldList().getFieldList().add(new DescriptorElementField(name, type, length, 0));
	}

	private static String value(Event e, String name, int index)
	{
		String value = e.getEventElementByName(name).getValue(index);
		return value == null ? "" : value;
	}

	private static int number(Event e, String name, int index)
	{
		return (int) Long.parseLong(value(e, name, index));
	}
}
