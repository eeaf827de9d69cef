package com.syrorio.sdesktop.interfaces;

/**
 * Shared marker for the session message types; message printers are handed this class to name
 * the types they show.
 */
public interface MSG
{

}
