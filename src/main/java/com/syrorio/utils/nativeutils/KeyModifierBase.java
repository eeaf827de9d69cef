/*
 * Static helpers that set and test modifier bits in an int: shift is 1, control 2, meta 4, alt 8
 * and alt-graph 32, the same values as the legacy java.awt.event.InputEvent masks.
 */
package com.syrorio.utils.nativeutils;

public abstract class KeyModifierBase {

	public static int getAltGraphJavaMask() {
		return 1 << 5;
	}

	/**
	 * The alt mask is private; callers reach it only through setAltDown and isAltDown.
	 */
	private static int getAltJavaMask() {
		return 1 << 3;
	}

	public static int getShiftJavaMask() {
		return 1;
	}

	public static int getControlJavaMask() {
		return 1 << 1;
	}

	public static int getMetaJavaMask() {
		return 1 << 2;
	}

	/**
	 * The setters only OR bits in; nothing here clears a modifier.
	 */
	private static int setSomethingDown(int modifiers, int mask) {
		return modifiers | mask;
	}

	/**
	 * A modifier counts as down only when every bit of its mask is set, which for these one-bit
	 * masks is a single-bit test.
	 */
	private static boolean isSomethingDown(int modifiers, int mask) {
		return (modifiers & mask) == mask;
	}

	public static int setShiftDown(int modifiers) {
		return setSomethingDown(modifiers, getShiftJavaMask());
	}

	public static int setControlDown(int modifiers) {
		return setSomethingDown(modifiers, getControlJavaMask());
	}

	public static int setAltDown(int modifiers) {
		return setSomethingDown(modifiers, getAltJavaMask());
	}

	public static int setAltGraphDown(int modifiers) {
		return setSomethingDown(modifiers, getAltGraphJavaMask());
	}

	public static boolean isShiftDown(int modifiers) {
		return isSomethingDown(modifiers, getShiftJavaMask());
	}

	public static boolean isControlDown(int modifiers) {
		return isSomethingDown(modifiers, getControlJavaMask());
	}

	public static boolean isAltDown(int modifiers) {
		return isSomethingDown(modifiers, getAltJavaMask());
	}

	public static boolean isAltGraphDown(int modifiers) {
		return isSomethingDown(modifiers, getAltGraphJavaMask());
	}

	public static boolean isMetaDown(int modifiers) {
		return isSomethingDown(modifiers, getMetaJavaMask());
	}

	/**
	 * Identity by default; an override can translate platform modifier bits into the masks above.
	 */
	public int mapToJavaModifiers(int osSpecificModifiers){
		return osSpecificModifiers;
	}

}
