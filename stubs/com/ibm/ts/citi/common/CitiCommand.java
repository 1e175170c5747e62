// Stand-in for the CITI host framework's CitiCommand: a command run with a config bean and a content bean.
package com.ibm.ts.citi.common;

import com.ibm.ts.citi.model.DataBean;

public interface CitiCommand
{
	/**
	 * Runs the command.
	 * @param configBean tells the command what to do (e.g. key ACTION)
	 * @param contentBean data read and written by the command
	 */
	void execute(DataBean configBean, DataBean contentBean);
}
