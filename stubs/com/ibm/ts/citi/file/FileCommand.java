// Stand-in for the CITI host framework's FileCommand: checks whether a file exists and holds text.
package com.ibm.ts.citi.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.common.CitiCommandCodes;
import com.ibm.ts.citi.model.DataBean;

/**
 * ACTION=CHECK looks at the file FILENAME. Extended code FILE_ASCII when its first
 * 4096 bytes are printable text, FILE_BINARY otherwise, FILE_NOT_FOUND when missing
 * and FILE_READ_ERROR when it cannot be read.
 */
public class FileCommand implements CitiCommand
{
	private static final int CHECK_SIZE = 4096;

	public void execute(DataBean configBean, DataBean contentBean)
	{
		String action = configBean.getStringValue("ACTION", 0);
		if (!"CHECK".equalsIgnoreCase(action))
		{
			return;
		}

		CitiCommandCodes codes = CitiCommandCodes.getInstance();
		File file = new File(contentBean.getStringValue("FILENAME", 0));
		if (!file.isFile())
		{
			codes.setReturnCode(contentBean, "ERROR");
			codes.setExtendedCode(contentBean, "FILE_NOT_FOUND");
			return;
		}

		byte[] head;
		try (InputStream in = new FileInputStream(file))
		{
			head = in.readNBytes(CHECK_SIZE);
		}
		catch (IOException e)
		{
			codes.setReturnCode(contentBean, "ERROR");
			codes.setExtendedCode(contentBean, "FILE_READ_ERROR");
			return;
		}

		codes.setReturnCode(contentBean, "NO_ERROR");
		codes.setExtendedCode(contentBean, isText(head) ? "FILE_ASCII" : "FILE_BINARY");
	}

	/** True when all bytes are 0x20..0x7E, tab, CR or LF. */
	private static boolean isText(byte[] bytes)
	{
		for (byte b : bytes)
		{
			if ((b < 0x20 || b > 0x7E) && b != '\t' && b != '\r' && b != '\n')
			{
				return false;
			}
		}
		return true;
	}
}
