// Stand-in for the blob decoder library's Blob: reads a blob file (plain or gzip) into decoded events.
package town.dataserver.blobdecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.tools.DataFormat;

public class Blob
{
	public boolean debug = false;

	private String fileName;
	private Descriptor descriptor;
	private int[] aclKeys;
	private LinkedList<Event> eventList = new LinkedList<Event>();

	/**
	 * @param aclKeys the access keys the licence sees; other elements become unknown events
	 */
	public Blob(String fileName, Descriptor descriptor, int[] aclKeys, boolean unused)
	{
		this.fileName = fileName;
		this.descriptor = descriptor;
		this.aclKeys = aclKeys;
	}

	/**
	 * Reads the file, gunzipping it first when it is compressed.
	 * @return 0, 1 when the file cannot be read, 2 when its element lengths do not fit
	 */
	public int open()
	{
		byte[] data;
		try
		{
			data = read(new File(fileName));
		}
		catch (IOException e)
		{
			return 1;
		}
		eventList.clear();
		int pos = 0;
		while (pos < data.length)
		{
			if (pos + 12 > data.length)
			{
				return 2;
			}
			int length = DataFormat.getValueAsInt(data, pos);
			if (length < 12 || length > data.length - pos)
			{
				return 2;
			}
			byte[] element = Arrays.copyOfRange(data, pos, pos + length);
			int id = DataFormat.getValueAsInt(element, 4);
			int version = DataFormat.getValueAsInt(element, 8);
			if (debug)
			{
				System.out.println(String.format("Blob element at %d: ID 0x%08X version %d length %d", pos, id, version, length));
			}
			DescriptorElement de = descriptor.getDescriptorElementByID(id, version);
			if (de != null && !licensed(de.getAccessKey()))
			{
				de = null;
			}
			eventList.add(new Event(element, de, descriptor.getMatchList()));
			pos += length;
		}
		return 0;
	}

	/**
	 * Gets the bytes of a blob file, gunzipped when it starts with the gzip magic 1F 8B.
	 */
	static byte[] read(File file) throws IOException
	{
		byte[] data = Files.readAllBytes(file.toPath());
		if (data.length > 1 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B)
		{
			try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
			{
				data = in.readAllBytes();
			}
		}
		return data;
	}

	private boolean licensed(int accessKey)
	{
		for (int key : aclKeys)
		{
			if (key == accessKey)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the events in file order.
	 */
	public LinkedList<Event> getEventList()
	{
		return eventList;
	}

	/**
	 * Events are decoded when the blob is opened; nothing is left to do.
	 */
	public void decodeEvent(Event event)
	{
	}

	/**
	 * Gets the events whose trimmed name equals the name, in any case.
	 */
	public LinkedList<Event> getAllEventsOfName(String name)
	{
		LinkedList<Event> events = new LinkedList<Event>();
		for (Event e : eventList)
		{
			if (e.getEventName().trim().equalsIgnoreCase(name.trim()))
			{
				events.add(e);
			}
		}
		return events;
	}

	/**
	 * Gets the events whose name starts with the name, in any case.
	 */
	public LinkedList<Event> getAllEventsOfType(String name)
	{
		LinkedList<Event> events = new LinkedList<Event>();
		for (Event e : eventList)
		{
			if (e.getEventName().trim().toUpperCase().startsWith(name.trim().toUpperCase()))
			{
				events.add(e);
			}
		}
		return events;
	}
}
