/*
 * Read-only 2D integer grid exposing its width, height and a per-cell lookup.
 */
package com.syrorio.utils.logicalarray;

public interface LogicalArray<T extends LogicalArray<?>> {
	int getWidth();
	int getHeight();
	int getXY(int x, int y);
}
