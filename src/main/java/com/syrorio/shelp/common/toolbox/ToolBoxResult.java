/*
 * Carries a finished run's return code, standard output, standard error and any error raised
 * before launch, to and from a Message.
 */
package com.syrorio.shelp.common.toolbox;

import valriza.message.Message;

public class ToolBoxResult
{
	private byte VERSION = 1;

	public int returnCode;
	public String stdout = null;
	public String stderr = null;
	public String preLaunchError = null;

	public static ToolBoxResult fromMessage( Message response )
	{
		ToolBoxResult result = new ToolBoxResult();
		// The version byte is read and dropped only to move past it; the fields after it must
		// follow the order used in toMessage.
		response.getNextByte(); //version
		result.returnCode = response.getNextInt();
		result.stdout = response.getNextString();
		result.stderr = response.getNextString();
		result.preLaunchError = response.getNextString();

		return result;
	}

	public Message toMessage()
	{
		Message m = new Message();
		m.append( VERSION );
		m.append( returnCode );
		m.append( stdout );
		m.append( stderr );
		m.append( preLaunchError );
		
		return m;
	}
}
