/*
 * Empty entry point that takes no action and ignores its arguments.
 */
package utils.vm;

public class Preloader {
	public static void main(String[] args) {
		
	}
}
