// Stand-in for the blob decoder library's DumpCompressedFileDecoder: detaches a gzip-compressed dump embedded in a blob.
package town.dataserver.blobdecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class DumpCompressedFileDecoder
{
	/**
	 * Finds the first gzip stream (1F 8B 08) inside the blob and writes its inflated bytes to file.nested.dmp.
	 * @return the path of the detached dump, or null when the blob holds none
	 */
	public String detachEmbeddedDump(String fileName)
	{
		try
		{
			byte[] data = Blob.read(new File(fileName));
			for (int i = 0; i + 2 < data.length; i++)
			{
				if ((data[i] & 0xFF) == 0x1F && (data[i + 1] & 0xFF) == 0x8B && data[i + 2] == 8)
				{
					String nested = fileName + ".nested.dmp";
					try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data, i, data.length - i));
						FileOutputStream out = new FileOutputStream(nested))
					{
						out.write(in.readAllBytes());
					}
					return nested;
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("No embedded dump detached from " + fileName + ": " + e.getMessage());
		}
		return null;
	}
}
