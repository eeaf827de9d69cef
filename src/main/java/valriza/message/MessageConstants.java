package valriza.message;

/** Constants shared by Message and its wire format (MessageUtils) */
public interface MessageConstants {

  /** Marker value: a Message element that stands for "same as before" rather than a value */
  public static final class EquivalenceValue {
    private EquivalenceValue() {}
  }

  /** The single EquivalenceValue instance; Message.getType reports it as type 15 */
  public static final EquivalenceValue EQUIVALENCE = new EquivalenceValue();

  /** Element type codes, as returned by Message.getType(int) and written by MessageUtils */
  public static final int TYPE_STRING = 0;
  public static final int TYPE_INT = 1;
  public static final int TYPE_LONG = 2;
  public static final int TYPE_DOUBLE = 3;
  public static final int TYPE_MESSAGE = 4;
  public static final int TYPE_BYTES = 5;
  public static final int TYPE_BOOLEAN = 7;
  public static final int TYPE_BYTE = 8;
  public static final int TYPE_INT_ARRAY = 9;
  public static final int TYPE_STRING_ARRAY = 10;
  public static final int TYPE_DOUBLE_ARRAY = 12;
  public static final int TYPE_LONG_ARRAY = 13;
  public static final int TYPE_PROPERTIES = 14;
  public static final int TYPE_EQUIVALENCE = 15;
  public static final int TYPE_CHAR_ARRAY = 16;
}
