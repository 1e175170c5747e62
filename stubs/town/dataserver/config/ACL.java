// Stand-in for the blob decoder library's ACL: the access keys of blob elements that a licence level may decode.
package town.dataserver.config;

public class ACL
{
	/**
	 * Gets the access keys a licence level sees; an unknown level sees key 0 only.
	 * @param level -1 none, 0 OEM OPEN, 1 OEM_HP, 2 DFT4LTO OEM, 3 DFT4LTO CV, 111 DEVELOPER_LIC
	 * @return the access keys, 0 up to the level's highest key
	 */
	public int[] getACL(byte level)
	{
		int highest;
		switch (level)
		{
			case 0:
				highest = 20;
				break;
			case 1:
				highest = 40;
				break;
			case 2:
				highest = 30;
				break;
			case 3:
				highest = 50;
				break;
			case 111:
				highest = 255;
				break;
			default:
				highest = 0;
				break;
		}
		int[] keys = new int[highest + 1];
		for (int i = 0; i <= highest; i++)
		{
			keys[i] = i;
		}
		return keys;
	}
}
