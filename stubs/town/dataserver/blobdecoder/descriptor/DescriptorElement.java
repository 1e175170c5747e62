// Stand-in for the blob decoder library's DescriptorElement: the layout of one kind of blob element.
package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

public class DescriptorElement
{
	/** The fields of an element, in the order they are stored. */
	public static class FieldList
	{
		private LinkedList<DescriptorElementField> fieldList = new LinkedList<DescriptorElementField>();

		public LinkedList<DescriptorElementField> getFieldList()
		{
			return fieldList;
		}
	}

	private String name;
	private int accessKey;
	private int repeatOffset;
	private boolean decodeAndHide;
	private FieldList elementFieldList = new FieldList();

	/**
	 * @param repeatOffset number of fields stored once; the rest repeat as a group (255: every field once)
	 */
	DescriptorElement(String name, int accessKey, int repeatOffset, boolean decodeAndHide)
	{
		this.name = name;
		this.accessKey = accessKey;
		this.repeatOffset = repeatOffset;
		this.decodeAndHide = decodeAndHide;
	}

	public String getName()
	{
		return name;
	}

	public int getAccessKey()
	{
		return accessKey;
	}

	public int getRepeatOffset()
	{
		return repeatOffset;
	}

	public boolean getDecodeAndHide()
	{
		return decodeAndHide;
	}

	public FieldList getElementFieldList()
	{
		return elementFieldList;
	}
}
