/*
 * Holds per-platform lists of script interpreter choices and maps an interpreter command to a
 * likely script file extension. Each choice pairs an id, a display name and a command template
 * containing a ${SCRIPT} token. Each list ends with an entry whose id and command are empty and
 * whose name comes from Language.get. ToolBoxItem calls getBestGuessExtensionFor with its stored
 * command and id.
 */
package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.common.Language;

public class InterpretterOption
{
	public final String id;

	private String interpretterName;
	/**
	 * Public and non-final, unlike id, so the command can be changed after construction.
	 */
	public String interpretterCommand;

	public static final InterpretterOption[] WINDOWS_INTERPRETTERS = new InterpretterOption[]
	{
		new InterpretterOption( "id_bat", "Batch Script", "cmd.exe /c ${SCRIPT}" ),
		new InterpretterOption( "id_ps", "PowerShell Script", "PowerShell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -WindowStyle Hidden -file ${SCRIPT}" ),
		new InterpretterOption( "id_vbs", "Visual Basic Script", "wscript.exe ${SCRIPT}" ),
		new InterpretterOption( "", Language.get( "TOOLBOX_CUSTOM_INTERPRETTER" ) + "...", "" )
	};

	public static final InterpretterOption[] LINUX_INTERPRETTERS = new InterpretterOption[]
	{
		new InterpretterOption( "id_bash", "Bash Script", "/bin/bash ${SCRIPT}" ),
		new InterpretterOption( "id_perl", "Perl Script", "perl ${SCRIPT}" ),
		new InterpretterOption( "id_python", "Python Script", "python ${SCRIPT}" ),
		new InterpretterOption( "id_ruby", "Ruby Script", "ruby ${SCRIPT}" ),
		new InterpretterOption( "id_sh", "Shell Script", "/bin/sh ${SCRIPT}" ),
		new InterpretterOption( "", Language.get( "TOOLBOX_CUSTOM_INTERPRETTER" ) + "...", "" )
	};

	public static final InterpretterOption[] MACOS_INTERPRETTERS = new InterpretterOption[]
	{
		new InterpretterOption( "id_bash", "Bash Script", "/bin/bash ${SCRIPT}" ),
		new InterpretterOption( "id_osa", "OSA Script", "osascript ${SCRIPT}" ),
		new InterpretterOption( "id_perl", "Perl Script", "perl ${SCRIPT}" ),
		new InterpretterOption( "id_python", "Python Script", "python ${SCRIPT}" ),
		new InterpretterOption( "id_ruby", "Ruby Script", "ruby ${SCRIPT}" ),
		new InterpretterOption( "id_sh", "Shell Script", "/bin/sh ${SCRIPT}" ),
		new InterpretterOption( "", Language.get( "TOOLBOX_CUSTOM_INTERPRETTER" ) + "...", "" )
	};

	public InterpretterOption( String id, String name, String command )
	{
		this.id = id;
		this.interpretterName = name;
		this.interpretterCommand = command;
	}
	
	@Override
	public String toString()
	{
		// Returns the display name, so anything that renders the option through toString shows
		// that name rather than the id or command.
		return interpretterName;
	}

	public static String getBestGuessExtensionFor( String scriptInterpretterCommand, String id )
	{
		// A null command skips every test and returns null.
		if( scriptInterpretterCommand != null )
		{
			// Matching is case-insensitive and the first matching test wins, so "cmd.exe /c
			// PowerShell x.ps1" yields "bat" because cmd.exe is tested before powershell.
			String lcCommand = scriptInterpretterCommand.toLowerCase();
			if( lcCommand.contains( "cmd.exe" ) ) { return "bat"; }
			if( lcCommand.contains( "powershell" ) ) { return "ps1"; }
			// Both "/bin/bash" and "/bin/sh" give "sh"; a command with no path, such as "bash x",
			// matches none of these substrings.
			if( lcCommand.contains( "/bash" ) || lcCommand.contains( "/sh" ) ) { return "sh"; }
			if( lcCommand.contains( "osascript" ) ) { return "osa"; }
			if( lcCommand.contains( "wscript.exe" ) || lcCommand.contains( "cscript.exe" ) ) { return "vbs"; }
			if( lcCommand.contains( "ruby" ) ) { return "rb"; }
			if( lcCommand.contains( "perl" ) ) { return "pl"; }
		}
		
		// Reached for commands that no test matches, for example "python ${SCRIPT}" and the empty
		// custom command.
		return null;
	}
}
