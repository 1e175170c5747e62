// Stand-in for the CITI host framework's CitiCommandCodes: stores return and extended codes in a bean.
package com.ibm.ts.citi.common;

import com.ibm.ts.citi.model.DataBean;

public class CitiCommandCodes
{
	private static final String KEY_RC = "_CMD_KEY_RC";
	private static final String KEY_EC = "_CMD_KEY_EC";

	private static final CitiCommandCodes INSTANCE = new CitiCommandCodes();

	private CitiCommandCodes()
	{
	}

	public static CitiCommandCodes getInstance()
	{
		return INSTANCE;
	}

	/** Sets the return code (key _CMD_KEY_RC, index 0). */
	public void setReturnCode(DataBean bean, String code)
	{
		bean.setValue(KEY_RC, 0, code);
	}

	/** Sets the extended code (key _CMD_KEY_EC, index 0). */
	public void setExtendedCode(DataBean bean, String code)
	{
		bean.setValue(KEY_EC, 0, code);
	}
}
