/*
 * Wraps an int in a public field so callers can share one counter and change it in place.
 */
package utils.progtools.mutable;

public class MutableInteger {
	public int value;

	public MutableInteger(int value) {
		this.value = value;
	}

	/**
	 * Pre-increment: ++value;
	 * 
	 * @return the incremented value
	 */
	public int increment() {
		value++;
		return value;
	}

	public String toString() {
		return Integer.toString(value);
	}
}
