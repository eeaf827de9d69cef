/*
 * Empty abstract base that implements CodingLoop and adds no members.
 */
package com.syrorio.nodelink.fec;

public abstract class CodingLoopBase implements CodingLoop
{
}
