// Stand-in for the blob decoder library's OutputFileHandler: saves a part of a byte array to a file.
package town.dataserver.tools;

import java.io.FileOutputStream;
import java.io.IOException;

public class OutputFileHandler
{
	/**
	 * Writes length bytes from offset to the file, no more than the array holds.
	 * @return true when the file was written
	 */
	public static boolean saveFile(String fileName, byte[] data, int offset, int length)
	{
		offset = Math.min(offset, data.length);
		int count = Math.max(0, Math.min(length, data.length - offset));
		try (FileOutputStream out = new FileOutputStream(fileName))
		{
			out.write(data, offset, count);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
