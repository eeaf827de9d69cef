/*
 * Declares an empty utility class with no fields or methods.
 */
package valriza.progtools;

public class DataUtilJW {
}
