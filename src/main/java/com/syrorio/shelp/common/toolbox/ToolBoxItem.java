/*
 * Describes one toolbox entry and converts it to and from a versioned Message. The entry holds a
 * command line, working directory, target OS, attached resources, script and interpreter, icon,
 * notes, running context, and wait and cleanup flags. toMessage writes a version header and then
 * the fields in a fixed order. fromMessage must read them back in exactly that order, skipping
 * fields newer than the sender's version. A definition-only form omits resources, icon and notes,
 * and equals and hashCode rest only on the id.
 */
package com.syrorio.shelp.common.toolbox;

import java.util.ArrayList;

import valriza.message.Message;
import valriza.ostools.OSType;

import utils.swing.images.transofmspecs.ImageSpec;

public class ToolBoxItem
{
	/**
	 * The values 1 to 3 are what toMessage writes and fromMessage reads back for the running
	 * context.
	 */
	public static enum RunningContext
	{
		USER( 1 ), SYSTEM_USER_VISIBLE( 2 ), SYSTEM( 3 );

		private final int value;
		RunningContext( int value )
		{
			this.value = value;
		}
		public static RunningContext fromValue( int value )
		{
			// Any value other than 1 or 2, such as 0 or 7, maps to SYSTEM.
			switch( value )
			{
			case 1:
				return USER;
			case 2:
				return SYSTEM_USER_VISIBLE;
			default:
				return SYSTEM;
			}
		}
		public int getValue()
		{
			return value;
		}
		@Override
		public String toString()
		{
			switch( value )
			{
			case 1:
				return "user";
			case 2:
				return "system (user visible)";
			default:
				return "system";
			}
		}
	}
	
	//------------------------------------------------------------------------------------------
	
	private static int COUNT = 0;

	private byte toolBoxItemType = 0;
	private String id;
	private String name;
	private int targetOperatingSystem;
	private String workingDirectory;
	private String commandLine;
	private ArrayList<ToolBoxResource> resources = new ArrayList<>();
	private String successReturnCodes = null;
	private String scriptInterpretterID;
	private String scriptInterpretterCommand;
	private String scriptContents; //scripts
	private ImageSpec iconFieldName;
	private String notes;
	private boolean deleteResources = false;
	private RunningContext runningContext = RunningContext.SYSTEM_USER_VISIBLE;
	private boolean waitForProcessToFinish = true;
	
	private final transient ArrayList<ToolBoxResource> recentlyRemovedResources = new ArrayList<>();
	private final transient ArrayList<ToolBoxResource> recentlyAddedResources = new ArrayList<>();

	public ToolBoxItem()
	{
		// Each new item gets a distinct placeholder id from a shared counter, first "--0", then
		// "--1"; fromMessage replaces it with the received id.
		id = "--" + COUNT++;
	}

	public boolean deleteResourcesWhenFinished()
	{
		return deleteResources;
	}

	@Override
	public boolean equals( Object o )
	{
		if( o == null ) { return false; }
		if( o == this ) { return true; }
		if( o instanceof ToolBoxItem )
		{
			ToolBoxItem item = (ToolBoxItem)o;
			// An item with a null id equals nothing but itself.
			if( item.getID() == null || id == null ) { return false; }

			return item.getID().equals( id );
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Uses the same id as equals, so equal items share a hash code.
		return ( id == null ) ? 0 : id.hashCode();
	}

	public String getID()
	{
		return id;
	}

	public ArrayList<ToolBoxResource> getResources()
	{
		return resources;
	}

	public String getName()
	{
		return name;
	}

	public OSType getTargetOperatingSystem()
	{
		// The OS is kept as an int index and converted to OSType on each call.
		return OSType.fromIndex( targetOperatingSystem );
	}

	public String getWorkingDirectory()
	{
		return workingDirectory;
	}

	public String getCommandLine()
	{
		return commandLine;
	}
	
	public Message toMessage()
	{
		return toMessage( false );
	}

	public Message toMessage( boolean definitionOnly )
	{
		// Raise this with each new field and add a matching version check in fromMessage.
		int version = 8;
		
		Message message = new Message();
		// a negative version marks a definition-only message
		if( definitionOnly )
			message.append( -1*version );
		else
			message.append( version );
		
		message.append( id );
		message.append( name );
		message.append( targetOperatingSystem );
		message.append( workingDirectory );
		message.append( commandLine );

		if( !definitionOnly )
		{
			// The count comes before the nested resource messages so fromMessage knows how many to
			// read.
			message.append( resources.size() );
			for( ToolBoxResource resource : resources )
				message.append( resource.toMessage() );
		}

		message.append( successReturnCodes );

		//version 2
		message.append( waitForProcessToFinish );
		
		//version 3
		message.append( toolBoxItemType );
		message.append( scriptInterpretterCommand );
		message.append( scriptContents );
		
		//version 4
		message.append( scriptInterpretterID );
	
		// Icon and notes are left out of definition-only messages, matching the skip in
		// fromMessage.
		if( !definitionOnly )
		{
			//version 5
			if( iconFieldName == null )
					message.append( (String)null ); 
			else
				message.append( iconFieldName.getImageString( true ) );
			
			//version 6
			message.append( notes );
		}
		
		//version 7
		message.append( runningContext.value );
		
		//version 8
		message.append( deleteResources );
		
		return message;
	}

	public void fromMessage( Message message )
	{
		//(int) version, (string) id, (string) name, (int) targetOperatingSystem, (string) workingDirectory, (string) commandLine, (int) resourceCount, resources, (string) (successReturnCodes), (boolean)(waitForProcessToFinish), (byte)(type), scriptInterpretterCommand, scriptContents 

		boolean isDefinitionOnly = false;
		int version = 0;
		
		// When the first element's type code is 0, no version is read and the message is treated
		// as a version-6 definition, so the id is the first value taken.
		if( message.getType( 0 ) == 0 )
		{
			version = 6;
			isDefinitionOnly = true;
		}
		else
		{
			version = message.getNextInt();
			// A negative version, such as -8, becomes 8 with isDefinitionOnly set.
			if( version < 0 )
			{
				version *= -1;
				isDefinitionOnly = true;
			}
		}
			
		id = message.getNextString();
		name = message.getNextString();
		targetOperatingSystem = message.getNextInt();
		workingDirectory = message.getNextString();
		commandLine = message.getNextString();

		if( !isDefinitionOnly )
		{
			int resourceSize = message.getNextInt();
			// Each nested message has its index reset before parsing, and resources are appended
			// to the current list.
			for( int i = 0; i < resourceSize; i++ )
			{
				Message m = message.getNextMessage();
				m.resetIndex();
				resources.add( ToolBoxResource.fromMessage( m ) );
			}
		}

		// Each later field is read only if the sender's version includes it. A version-3 message
		// ends after scriptContents, so the interpreter id, icon, notes, running context and
		// deleteResources keep their current values.
		if( version >= 1 )
			successReturnCodes = message.getNextString();

		if( version >= 2 )
			waitForProcessToFinish = message.getNextBoolean();

		if( version >= 3 )
		{
			toolBoxItemType = message.getNextByte();
			scriptInterpretterCommand = message.getNextString();
			scriptContents = message.getNextString();
		}
		
		if( version >= 4 )
			scriptInterpretterID = message.getNextString();
		
		if( !isDefinitionOnly )
		{
			if( version >= 5 )
				iconFieldName = ImageSpec.fromMessageString( message.getNextString() );
			
			if( version >= 6 )
				notes = message.getNextString();
		}
		
		// Sits outside the definition-only check because toMessage writes the running context and
		// deleteResources in both forms.
		if( version >= 7 )
			runningContext = RunningContext.fromValue( message.getNextInt() );
			
		if( version >= 8 )
			deleteResources = message.getNextBoolean();
	}

	public boolean waitForProcessToFinish()
	{
		return waitForProcessToFinish;
	}

	public String getScript()
	{
		return scriptContents;
	}

	public byte getType()
	{
		return toolBoxItemType;
	}
	
	public String getBestGuessExtensionForScript()
	{
		// Delegates the extension guess to InterpretterOption, passing the stored interpreter
		// command and id.
		return InterpretterOption.getBestGuessExtensionFor( scriptInterpretterCommand, scriptInterpretterID );
	}

	public String getScriptInterpretterCommand()
	{
		return scriptInterpretterCommand;
	}

	public String getScriptInterpretterID()
	{
		return scriptInterpretterID;
	}

	public boolean runAsUser()
	{
		// True only for USER; the default SYSTEM_USER_VISIBLE gives false.
		return ( runningContext != null ) && ( runningContext == RunningContext.USER );
	}
	
	public RunningContext getRunningContext()
	{
		return runningContext;
	}
}
