// Stand-in for the blob decoder library's Event: one blob element, decoded by its descriptor element.
package town.dataserver.blobdecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.blobdecoder.descriptor.DescriptorElementField;
import town.dataserver.blobdecoder.descriptor.MatchListEntry;
import town.dataserver.blobdecoder.descriptor.MatchListValues;
import town.dataserver.tools.DataFormat;

public class Event
{
	private byte[] data;
	private DescriptorElement descElement;
	private String eventName;
	private LinkedList<EventElement> eventDataList = new LinkedList<EventElement>();

	/**
	 * Decodes the element: [u32 length][u32 id][u32 version] and the fields in descriptor order.
	 * @param data the whole element, header included
	 * @param de its layout, or null for an element that is unknown or not licensed
	 * @param matchLists the descriptor's match lists by tag
	 */
	Event(byte[] data, DescriptorElement de, HashMap matchLists)
	{
		this.data = data;
		this.descElement = de;
		if (de == null)
		{
			eventName = String.format("unknown event 0x%08X v%d", getBlobID(), getBlobVersion());
			return;
		}
		eventName = de.getName();
		LinkedList<DescriptorElementField> fields = de.getElementFieldList().getFieldList();
		int once = de.getRepeatOffset() == 255 ? fields.size() : Math.min(de.getRepeatOffset(), fields.size());
		EventElement[] elements = new EventElement[fields.size()];
		for (int i = 0; i < fields.size(); i++)
		{
			elements[i] = new EventElement(fields.get(i).getFieldName());
			eventDataList.add(elements[i]);
		}
		int end = data.length;
		int pos = 12;
		for (int i = 0; i < once && pos >= 0; i++)
		{
			DescriptorElementField f = fields.get(i);
			if (f.getFieldDataType() == 24 && pos + 4 <= end)
			{
				// the offset of the attached file, which follows the fields
				int offset = DataFormat.getValueAsInt(data, pos);
				if (offset >= pos + 4 && offset < data.length)
				{
					end = offset;
				}
				int size = data.length - end;
				elements[i].addValue(DataFormat.getBINARY(data, end, size), size);
				pos += 4;
				continue;
			}
			pos = readField(f, elements[i], pos, end, matchLists);
		}
		// the rest of the fields repeat as a group until the end of the field data
		while (once < fields.size() && pos >= 0 && pos < end)
		{
			int start = pos;
			for (int i = once; i < fields.size() && pos >= 0; i++)
			{
				pos = readField(fields.get(i), elements[i], pos, end, matchLists);
			}
			if (pos == start)
			{
				break;
			}
		}
	}

	/**
	 * Reads one value of the field at pos into the element.
	 * @return the position after the value, or -1 when it does not fit before end
	 */
	private int readField(DescriptorElementField f, EventElement ee, int pos, int end, HashMap matchLists)
	{
		int type = f.getFieldDataType();
		int length = f.getFieldLength();
		if (type == 23)
		{
			if (pos + 4 > end)
			{
				return -1;
			}
			length = DataFormat.getValueAsInt(data, pos);
			pos += 4;
		}
		if (length < 0 || pos + length > end)
		{
			return -1;
		}
		String value;
		if (type >= 1 && type <= 9 && length <= 8)
		{
			long number = 0;
			for (int i = length - 1; i >= 0; i--)
			{
				number = number << 8 | (data[pos + i] & 0xFF);
			}
			if (type == 2 && length < 8 && length > 0)
			{
				number = number << (64 - 8 * length) >> (64 - 8 * length);
			}
			value = numberValue(number, type, (MatchListEntry) matchLists.get(f.getFieldMatchListTag()));
		}
		else if (type >= 11 && type <= 19 && length == 4)
		{
			value = String.valueOf(Float.intBitsToFloat(DataFormat.getValueAsInt(data, pos)));
		}
		else if (type >= 11 && type <= 19 && length == 8)
		{
			long bits = (DataFormat.getValueAsInt(data, pos) & 0xFFFFFFFFL) | (long) DataFormat.getValueAsInt(data, pos + 4) << 32;
			value = String.valueOf(Double.longBitsToDouble(bits));
		}
		else if (type == 21 || type == 23)
		{
			value = new String(data, pos, length, StandardCharsets.ISO_8859_1);
		}
		else
		{
			value = DataFormat.getBINARY(data, pos, length);
		}
		ee.addValue(value, length);
		return pos + length;
	}

	/**
	 * Formats a number: types 4, 5, 6 as hex with suffix h, type 8 as hex, others decimal;
	 * a value of a match list shows its description.
	 */
	private static String numberValue(long number, int type, MatchListEntry matchList)
	{
		String value;
		if (type >= 4 && type <= 6)
		{
			value = Long.toHexString(number).toUpperCase() + "h";
		}
		else if (type == 8)
		{
			value = Long.toHexString(number).toUpperCase();
		}
		else
		{
			value = type == 2 ? Long.toString(number) : Long.toUnsignedString(number);
		}
		if (matchList == null)
		{
			return value;
		}
		for (MatchListValues v : matchList.getValuesList())
		{
			if (v.getValue() == number)
			{
				return v.getValueDescription();
			}
		}
		MatchListValues defaultEntry = MatchList.getDefaultEntry(matchList.getValuesList());
		return defaultEntry == null ? value : defaultEntry.getValueDescription() + " " + value;
	}

	public String getEventName()
	{
		return eventName;
	}

	public int getBlobID()
	{
		return DataFormat.getValueAsInt(data, 4);
	}

	public int getBlobVersion()
	{
		return DataFormat.getValueAsInt(data, 8);
	}

	/**
	 * Gets the layout of this element, or null when it is unknown.
	 */
	public DescriptorElement getDescElement()
	{
		return descElement;
	}

	public LinkedList<EventElement> getEventDataList()
	{
		return eventDataList;
	}

	/**
	 * Gets the field of this name (trimmed, any case), or null.
	 */
	public EventElement getEventElementByName(String name)
	{
		for (EventElement ee : eventDataList)
		{
			if (ee.getName().trim().equalsIgnoreCase(name.trim()))
			{
				return ee;
			}
		}
		return null;
	}

	/**
	 * Gets the whole element, header included.
	 */
	public byte[] getEventDataByteArray()
	{
		return data;
	}

	/**
	 * Gets the decoded event as text, a line "NAME: value" per value.
	 * @param info when not null, gets the name of each line
	 */
	public String getEventData(LinkedList info)
	{
		StringBuilder sb = new StringBuilder();
		for (EventElement ee : eventDataList)
		{
			for (int i = 0; i < ee.getValuesListSize(); i++)
			{
				sb.append(ee.getName().trim()).append(": ").append(ee.getValue(i)).append("\n");
				if (info != null)
				{
					info.add(ee.getName().trim());
				}
			}
		}
		return sb.toString();
	}
}
