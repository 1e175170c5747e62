// Stand-in for the blob decoder library's DataFormat: reads little-endian integers and formats bytes as hex.
package town.dataserver.tools;

public class DataFormat
{
	/**
	 * Gets the unsigned 32 bit little-endian value at the offset.
	 */
	public static int getValueAsInt(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
	}

	/**
	 * Gets the bytes as upper-case hex pairs separated by blanks, e.g. "0A FF".
	 */
	public static String getBINARY(byte[] data, int offset, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + count && i < data.length; i++)
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
