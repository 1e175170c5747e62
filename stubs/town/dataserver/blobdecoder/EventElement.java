// Stand-in for the blob decoder library's EventElement: the decoded values of one field of a blob element.
package town.dataserver.blobdecoder;

import java.util.ArrayList;

public class EventElement
{
	private String name;
	private ArrayList<String> values = new ArrayList<String>();
	private int dataSize = 0;

	EventElement(String name)
	{
		this.name = name;
	}

	void addValue(String value, int size)
	{
		values.add(value);
		dataSize += size;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Gets the display value of the field's index-th occurrence, or null past the end.
	 */
	public String getValue(int index)
	{
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public int getValuesListSize()
	{
		return values.size();
	}

	/**
	 * Gets the number of data bytes of all values.
	 */
	public int getDataSize()
	{
		return dataSize;
	}
}
