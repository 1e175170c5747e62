// Stand-in for the blob decoder library's DescriptorElementField: name, data type, length and match list of one field.
package town.dataserver.blobdecoder.descriptor;

public class DescriptorElementField
{
	private String fieldName;
	private byte fieldDataType;
	private int fieldLength;
	private int fieldMatchListTag;

	DescriptorElementField(String fieldName, int fieldDataType, int fieldLength, int fieldMatchListTag)
	{
		this.fieldName = fieldName;
		this.fieldDataType = (byte) fieldDataType;
		this.fieldLength = fieldLength;
		this.fieldMatchListTag = fieldMatchListTag;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public byte getFieldDataType()
	{
		return fieldDataType;
	}

	public int getFieldLength()
	{
		return fieldLength;
	}

	public int getFieldMatchListTag()
	{
		return fieldMatchListTag;
	}
}
