/*
 * Reports the stage of a toolbox run, from initialising through copying resources and launching to
 * running, success or error, with optional error text and output. toMessage serialises it as a
 * version byte of 0, the status byte and three strings in a fixed order. fromMessage reads them
 * back in that same order.
 */
package com.syrorio.shelp.common.toolbox;

import valriza.message.Message;

public class ToolBoxStatus
{
	public static enum ToolBoxStatusEnum
	{
		INITIALISING( (byte)0x01 ), COPY_RESOURCES( (byte)0x2 ), LAUNCHING_PROCESS( (byte)0x3 ), RUNNING( (byte)0x4 ), SUCCESS( (byte)0x5 ), ERROR( (byte)0x06 );

		private final byte index;
		ToolBoxStatusEnum( byte index )
		{
			this.index = index;
		}
		public static ToolBoxStatusEnum fromIndex( byte b )
		{
			ToolBoxStatusEnum[] all = ToolBoxStatusEnum.values();
			for( ToolBoxStatusEnum s : all )
				if( s.index == b ) { return s; }

			// An unrecognised byte falls back to INITIALISING instead of failing.
			return INITIALISING;
		}
	};

	public ToolBoxStatusEnum statusCode;
	public String error;
	public String stdout;
	public String stderr;

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		// Output text is summarised as lengths only, for example "Status:RUNNING StdOut-len:12".
		result.append( "Status:" ).append( statusCode );
		if( error != null )
			result.append( " Error:" ).append( error );
		if( stdout != null )
			result.append( " StdOut-len:" ).append( stdout.length() );
		if( stderr != null )
			result.append( " StdErr-len:" ).append( stderr.length() );

		return result.toString();
	}

	public ToolBoxStatus( ToolBoxStatusEnum state, String stdout, String stderr )
	{
		this( state );
		this.stdout = stdout;
		this.stderr = stderr;
	}

	public ToolBoxStatus( ToolBoxStatusEnum statusCode )
	{
		this.statusCode = statusCode;
	}

	public ToolBoxStatus( String error )
	{
		// This constructor always sets the ERROR state along with the text.
		this( ToolBoxStatusEnum.ERROR );
		this.error = error;
	}

	public Message toMessage()
	{
		Message status = new Message( 1589706790 );

		status.append( (byte)0 ); //version
		// Sent as the enum's own byte index rather than its ordinal, so INITIALISING travels as 1.
		status.append( statusCode.index );
		status.append( error );
		status.append( stdout );
		status.append( stderr );

		return status;
	}

	public static ToolBoxStatus fromMessage( Message m )
	{
		m.getNextByte(); //version
		ToolBoxStatus status = new ToolBoxStatus( ToolBoxStatusEnum.fromIndex( m.getNextByte() ) );
		status.error = m.getNextString();
		status.stdout = m.getNextString();
		status.stderr = m.getNextString();
		
		return status;
	}
}
