// Stand-in for the blob decoder library's MatchListEntry: a named match list that turns field values into descriptions.
package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

public class MatchListEntry
{
	/** The header of a match list. */
	public static class Header
	{
		private String matchListName;

		Header(String matchListName)
		{
			this.matchListName = matchListName;
		}

		public String getMatchListName()
		{
			return matchListName;
		}
	}

	private Header matchListHeader;
	private LinkedList<MatchListValues> valuesList = new LinkedList<MatchListValues>();

	MatchListEntry(String matchListName)
	{
		matchListHeader = new Header(matchListName);
	}

	public Header getMatchListHeader()
	{
		return matchListHeader;
	}

	public LinkedList<MatchListValues> getValuesList()
	{
		return valuesList;
	}
}
