package valriza.stream;

/** Base of utils.stream.VariableLengthStreamUtils */
public class VariableLengthStreamUtils {
}
