package com.syrorio.shelp.common;

import com.syrorio.sdesktop.interfaces.MSG;

/**
 * The translation PC objects that are shared by the customer and technician.
 */
public interface GeneralPC {
	/**
	 * Translation classes needed by both consoles; register here any class both sides share.
	 */
	public final static Class REFS[] = new Class[] {
		PC.class,
		MSG.class
	};
}
