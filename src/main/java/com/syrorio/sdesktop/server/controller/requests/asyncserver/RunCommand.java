package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Run a generic command. It consists of three parts:<br>
 * <ul> 
 * 	<li> The command itself </li>
 * 	<li> The directory the command is executed in </li>
 * 	<li> Indicates if command should be run elevated</li>
 * </ul>
 *
 */
public class RunCommand extends TypedSerialisableMessage {

	/** The command to run */
	public String command;
	
	/** The directory the execution is done */
	public String directory;

	
	/** Indicates the command should be run elevated */
	public boolean elevate;
	

	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.command);
		m.append(this.directory);
		// The elevate flag goes last, so decoding depends on both strings being present before it.
		m.append(this.elevate);
		return m;
	}

	/**
	 * Fields are read in write order: command, directory, then the elevate flag.
	 */
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		command = m.getNextString();
		directory = m.getNextString();
		elevate = m.getNextBoolean();
	}

	
 
}
