// Stand-in for the CITI host framework's PluginInformation: tells the folder a plug-in runs from.
package com.ibm.ts.citi.util;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class PluginInformation
{
	/**
	 * Returns the folder of the bundle with a trailing separator. Without a bundle
	 * (no OSGi running) or when it cannot be located, the working folder is returned.
	 */
	public static String getAbsolutePath(Bundle bundle)
	{
		if (bundle != null)
		{
			try
			{
				return FileLocator.getBundleFile(bundle).getAbsolutePath() + File.separator;
			}
			catch (IOException e)
			{
				// fall back to the working folder
			}
		}
		return System.getProperty("user.dir") + File.separator;
	}
}
