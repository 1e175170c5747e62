// Stand-in for the CITI host framework's LoggerCommand: appends log lines to citi.log.
package com.ibm.ts.citi.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one line per message to citi.log in the folder given by the system
 * property citi.log.dir (default: user.home/.citi/log). Write errors are ignored.
 */
public class LoggerCommand
{
	private static LoggerCommand instance = null;

	private final File logFile;

	private LoggerCommand()
	{
		String dir = System.getProperty("citi.log.dir",
				System.getProperty("user.home") + File.separator + ".citi" + File.separator + "log");
		logFile = new File(dir, "citi.log");
	}

	public static synchronized LoggerCommand getInstance()
	{
		if (instance == null)
		{
			instance = new LoggerCommand();
		}
		return instance;
	}

	/** Appends "yyyy-MM-dd HH:mm:ss LEVEL component.method: message" to the log file. */
	public synchronized void execute(String level, String component, String method, String message)
	{
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String line = time + " " + level + " " + component + "." + method + ": " + message
				+ System.lineSeparator();
		logFile.getParentFile().mkdirs();
		// the file is opened in append mode for each line and closed right away
		try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))
		{
			out.write(line);
		}
		catch (IOException e)
		{
			// logging must never disturb the caller
		}
	}

	/** Nothing to close: each line is written with its own writer. */
	public void close()
	{
	}
}
