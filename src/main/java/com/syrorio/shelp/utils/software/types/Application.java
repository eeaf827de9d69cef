/*
 * A marker with no members, bounding SoftwareCategory's element type.
 */
package com.syrorio.shelp.utils.software.types;

public interface Application
{
}
