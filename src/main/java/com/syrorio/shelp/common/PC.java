package com.syrorio.shelp.common;

/**
 * Interface implemented by ALL PC classes.
 *
 */
public interface PC extends GeneralPC {
	
}
