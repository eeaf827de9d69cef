/*
 * Exposes the inherited variable-length stream helpers in this package and adds nothing.
 */
package utils.stream;

public class VariableLengthStreamUtils extends valriza.stream.VariableLengthStreamUtils {
}
