/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.syrorio.utils.crc;

public abstract class CRC 
{
}
