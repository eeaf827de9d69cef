package com.syrorio.sdesktop.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates and times as the chat window shows them, in the user's locale.
 */
public class DateFormatterUtil
{
	public static String formatChatTime(long time)
	{
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
	}

	public static String formatChatDateFull(long time)
	{
		return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(time));
	}
}
