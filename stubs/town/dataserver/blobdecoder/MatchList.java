// Stand-in for the blob decoder library's MatchList: finds the default entry of a match list.
package town.dataserver.blobdecoder;

import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.MatchListValues;

public class MatchList
{
	/**
	 * Gets the entry with the value -1, the one shown for values the list does not hold, or null.
	 */
	public static MatchListValues getDefaultEntry(LinkedList values)
	{
		for (Object o : values)
		{
			if (((MatchListValues) o).getValue() == -1)
			{
				return (MatchListValues) o;
			}
		}
		return null;
	}
}
