/*
 * Callback receiving native key press and release codes with a mapped flag.
 */
package com.syrorio.utils.nativeutils;

public interface BasicKeyboardOps {
	void keyDown(int nativeKeycode, boolean keyIsMapped);
	void keyUp(int nativeKeycode, boolean keyIsMapped);
}
