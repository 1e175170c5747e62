// Stand-in for the blob decoder library's MatchListValues: one value of a match list and its description.
package town.dataserver.blobdecoder.descriptor;

public class MatchListValues
{
	private int value;
	private String valueDescription;

	MatchListValues(int value, String valueDescription)
	{
		this.value = value;
		this.valueDescription = valueDescription;
	}

	public int getValue()
	{
		return value;
	}

	public String getValueDescription()
	{
		return valueDescription;
	}
}
