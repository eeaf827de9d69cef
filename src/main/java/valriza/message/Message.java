/*
 * Holds a growable, ordered list of mixed values tagged with an int message type. The values can
 * be strings, boxed numbers, arrays, array references, Properties or nested messages. Values are
 * appended at the end, removed only from the end, and read either by index or through one shared
 * cursor that every get call moves. getType maps each stored value to a TYPE_ code from
 * MessageConstants. toString renders the whole tree and can use reflection over caller-supplied
 * classes to name the type code. Equality and hashing both go through that string form.
 */
package valriza.message;

import java.lang.reflect.Field;
import java.util.Properties;

/** Generic message encapsulating a command reference and raw data block */
public class Message implements MessageConstants {
  /**
   * Initial capacity of the backing array for the constructors that start empty.
   */
  final int MINLEN = 10;

  /**
   * Only slots [0, length) hold entries; slots at or past length are unused and kept null by pop.
   */
  private Object[] data;
  private int type = 0;
  private int length = 0;
  /** OPTIONAL string used to store info on the calling thread/function */
  StringBuffer callstack = null;

  /** used to iterate through field without resetting index*/
  private int nextIndex = 0;

  /** new Message of default type 0 */
  public Message() {
    data = new Object[MINLEN];
  }

  /** new Message of given type (MSG_CMD_xx)*/
  public Message(int type) {
    this.type = type;
    data = new Object[MINLEN];
  }

  /** new Message of given type, and append args */
  public Message(int type, boolean ...objects) {
    // Only boolean varargs are accepted here; each one is boxed to a Boolean entry in order.
    this(type);
    for(boolean o: objects) append(o);
  }

  /** Copy of message 
      WARNING: this deep copies sub-messages and byte, String, int and double arrays, but does not new strings
  */
  public Message(Message m){
    type = m.type;
    length = m.length;
    // Sized exactly to the source's length, not MINLEN, so the next append grows it. For an empty
    // source the array has 0 slots and add grows it to (int)(0*1.5)+1 = 1.
    data = new Object[m.length];
    System.arraycopy(m.data, 0, data, 0, data.length);
    for (int i = 0; i < data.length; i++) {
      // Nested messages, byte[], String[], int[] and double[] get fresh copies. All other entries,
      // such as long[], char[], ByteArrayRef and Properties, stay shared with the source. The
      // cursor is not copied and starts at 0.
      if (data[i] instanceof Message) {
        data[i] = new Message((Message)data[i]);
      } else if (data[i] instanceof byte[]){
        data[i] = ((byte[])data[i]).clone();
      } else if (data[i] instanceof String[]) {
        data[i] = ((String[])data[i]).clone();
      } else if (data[i] instanceof int[]) {
        data[i] = ((int[])data[i]).clone();
      } else if (data[i] instanceof double[]) {
        data[i] = ((double[])data[i]).clone();
      }
    }
    if (m.callstack != null) {
      callstack=new StringBuffer(m.callstack.toString());
    }
  }

  /** add an object, growing array if required*/
  private void add(Object o){
    // Grows by half plus one when full, for example 10 to 16 to 25. add does not bump length; each
    // caller increments it afterwards.
    if (length==data.length){
      Object[] ndata = new Object[((int)(data.length*1.5))+1];
      System.arraycopy(data, 0, ndata, 0, length);
      data=ndata;
    }
    data[length] = o;
  }

  private Object internal_remove(int index) {
    Object o = data[index];
    // For the last slot the count is 0, so nothing shifts. The caller (pop) must then decrement
    // length.
    if ((length-1-index) >= 0) {
      System.arraycopy(data, index+1, data, index, length-1-index);
    }
    // Clears the vacated tail slot so no stale reference stays past the new length.
    data[length-1]=null;
    return o;
  }
  
  /** Append common objects */
  public void append(Message message) { add(message); length++; }
  public void append(Properties propertes) { add(propertes); length++; }
  public void append(String string) { add(string); length++; }
  public void appendAll(String ...strings) { for (String string:strings) append(string); }
  public void append(int integer) { add(integer); length++; }
  public void append(Integer integer) { add(integer); length++; }
  public void append(long longint) { add(longint); length++; }
  public void append(Long longint) { add(longint); length++; }
  public void append(byte byteInt) { add(byteInt); length++; }
  public void append(Byte byteInt) { add(byteInt); length++; }
  public void append(double longfloat) { add(longfloat); length++; }
  public void append(Double longfloat) { add(longfloat); length++; }
  public void append(boolean bool) { add(bool); length++; }
  public void append(Boolean bool) { add(bool); length++; }
  public void append(byte[] bytes){ add(bytes); length++; }
  public void append(int[] ints){ add(ints); length++; }
  public void append(String[] strings){ add(strings); length++; }
  /**
   * Stores a reference to the caller's array without copying, so later changes to that range show
   * through. The entry reads back as a ByteArrayRef via get or getNext. The typed byte[] getter
   * casts to byte[] and does not match it.
   */
  public void appendRef_WARNING_NO_GETS(byte[] bytes, int off, int len) { add(new ByteArrayRef(bytes,off,len)); length++; }
  public static class StringArrayRef { 
    public String[] array; public int off; public int len;
  }
  public static class LongArrayRef { 
    public long[] array; public int off; public int len;
  }
  public static class DoubleArrayRef { 
    public double[] array; public int off; public int len;
  }
  public static class CharArrayRef { 
    public char[] array; public int off; public int len;
  }
  public static class IntegerArrayRef { 
    public int[] array; public int off; public int len;
  }
  public static class ByteArrayRef { 
    public final byte[] array; 
    public final int off; 
    public final int len;
    public ByteArrayRef(byte[] ar, int off, int len) { array=ar; this.off=off; this.len=len; }
  }
  public void append(byte[] bytes,int off,int len){
    // Unlike appendRef_WARNING_NO_GETS, each ranged append copies len elements from off into a new
    // array. The copy throws if off+len exceeds the source length.
    byte []b = new byte[len];
    System.arraycopy(bytes, off, b, 0, len);
    add(b);
    length++;
  }
  public void append(int[] ints,int off,int len){
    int []b = new int[len];
    System.arraycopy(ints, off, b, 0, len);
    add(b);
    length++;
  }
  public void append(double[] doubles,int off,int len){
    double []b = new double[len];
    System.arraycopy(doubles, off, b, 0, len);
    add(b);
    length++;
  }
  public void append(long[] longs,int off,int len) {
    long []b = new long[len];
    System.arraycopy(longs, off, b, 0, len);
    add(b);
    length++;
  }
  public void append(char[] chars,int off,int len) {
    char []b = new char[len];
    System.arraycopy(chars, off, b, 0, len);
    add(b);
    length++;
  }
  public void append(String[] strings,int off,int len) {
    String []b = new String[len];
    System.arraycopy(strings, off, b, 0, len);
    add(b);
    length++;
  }
  public void append(EquivalenceValue equivalenceValue) { 
    add(equivalenceValue);
    length++; 
  }
  
  /** return type of the object at the iteration index, without moving the index */
  public int getNextType() {
    return getType(nextIndex);
  }
  
  /** reset iteration index */
  public void resetIndex() {
    nextIndex=0;
  }

  /** get type code of the object at the given index */
  public int getType(int i) {
    // get moves the cursor, so it is saved and restored to keep getNextType from advancing.
    int savedIndex = nextIndex;
    Object o = get(i);
    nextIndex = savedIndex;//reset
    // A null entry reports as a string, matching how toString prints it as "STR (null)".
    if (o == null) return TYPE_STRING;
    if (o instanceof String) return TYPE_STRING;
    if (o instanceof Integer) return TYPE_INT;
    if (o instanceof Long) return TYPE_LONG;
    if (o instanceof Double) return TYPE_DOUBLE;
    if (o instanceof Boolean) return TYPE_BOOLEAN;
    if (o instanceof Message) return TYPE_MESSAGE;
    if (o instanceof ByteArrayRef) return TYPE_BYTES;
    if (o instanceof IntegerArrayRef) return TYPE_INT_ARRAY;
    if (o instanceof StringArrayRef) return TYPE_STRING_ARRAY;
    if (o instanceof CharArrayRef) return TYPE_CHAR_ARRAY;
    if (o instanceof DoubleArrayRef) return TYPE_DOUBLE_ARRAY;
    if (o instanceof LongArrayRef) return TYPE_LONG_ARRAY;
    if (o instanceof Byte) return TYPE_BYTE;
    if (o instanceof int[]) return TYPE_INT_ARRAY;
    if (o instanceof double[]) return TYPE_DOUBLE_ARRAY;
    if (o instanceof char[]) return TYPE_CHAR_ARRAY;
    if (o instanceof long[]) return TYPE_LONG_ARRAY;
    if (o instanceof String[]) return TYPE_STRING_ARRAY;
    if (o instanceof Properties) return TYPE_PROPERTIES;
    // Identity comparison: only the EQUIVALENCE constant itself maps here. Any other unmatched
    // object, including plain byte[], falls through to TYPE_BYTES.
    if (o == EQUIVALENCE) return TYPE_EQUIVALENCE;
    return TYPE_BYTES;
  }

  /** Get object */
  public Object get(int i){
    // Only the upper bound is checked here. A negative index throws from the array access instead.
    if (i>=length) throw new ArrayIndexOutOfBoundsException("index "+i+" is larger than length "+length);
    // Moves the cursor to just past i, so getNext after get(3) reads index 4.
    nextIndex=i+1;
    return data[i];
  }
  /** Get exact object as requested type */
  public String getAsString(int i){ return (String)get(i); }
  /**
   * Unboxing casts require the exact wrapper type: an Integer entry read with getAsLong throws
   * ClassCastException, and a null entry throws NullPointerException.
   */
  public byte getAsByte(int i){ return (Byte)get(i); }
  public int getAsInt(int i){ return (Integer)get(i); }
  public double getAsDouble(int i){ return (Double)get(i); }
  public long getAsLong(int i) { return (Long)get(i); }
  public int getFirstInt() { return getAsInt(0); }
  public boolean getAsBoolean(int i) { return (Boolean)get(i); }
  public Message getAsMessage(int i) { return (Message)get(i); }

  /** Get next object as requested type, advancing the iteration index */
  public String getNextString(){ return (String)get(nextIndex); }
  public String[] getNextStringArray(){ return (String[])get(nextIndex); }
  public byte getNextByte(){ return (Byte)get(nextIndex); }
  public int getNextInt(){ return (Integer)get(nextIndex); }
  public Object getNext(){ return get(nextIndex); }
  public int[] getNextIntArray(){ return (int[])get(nextIndex); }
  public byte[] getNextByteArray(){ return (byte[])get(nextIndex); }
  public double getNextDouble(){ return (Double)get(nextIndex); }
  public long getNextLong() { return (Long)get(nextIndex); }
  public boolean getNextBoolean() { return (Boolean)get(nextIndex); }
  /** Test if we have more data this way */
  public boolean hasNext() { return nextIndex < length(); }
  public Message getNextMessage() { return (Message)get(nextIndex); }
  /** Pop the last object */
  public Object pop(){ 
    // On an empty message this reads data[-1] and throws ArrayIndexOutOfBoundsException before
    // length changes. The cursor is left as is.
    Object o = internal_remove(length-1); 
    length--;
    return o; }
  /** peek the last object */
  public Object peek(){ return get(length-1); }

  /** Set given message type */
  public void setType(int i){ type=i; }
  /** Get message type */
  public int getType(){ return type; }
  /** Return args length */
  public int length(){ return length; }
  /** equals */
  @Override
  public boolean equals(Object o) {
    if (this==o) return true;
    // Two messages are equal when their printed forms match. Arrays are printed only by kind and
    // length, so arrays with the same length but different contents compare equal.
    if (o instanceof Message) return toString().equals(o.toString());
    return super.equals(o);
  }
  /** hash code consistent with equals */
  @Override
  public int hashCode() {
    // Uses the same string as equals, so equal messages always share a hash code.
    return toString().hashCode();
  }
  /** @return string describing message and its arguments */
  @Override
  public String toString() {
    return toString(0,false,null);
  }
  private static String lookup(int value,Class []srcs) {
    return lookup(value, srcs, false);
  }
  private static String lookup(int value,Class []srcs, boolean shortVersion) {
    try {
      if (srcs != null) {
        for (Class src : srcs) {
          // Scans the declared fields of each class in order, and the first field whose value
          // matches wins.
          for (Field field : src.getDeclaredFields()) {
            try {
              field.setAccessible(true);
              // getInt(null) only succeeds for static int-compatible fields. Instance or
              // non-numeric fields throw and are silently skipped.
              int check = field.getInt(null);
              if (check == value) {
                if (shortVersion) {
                  return field.getName();
                } else {
                  // For example, a static field FOO equal to 26 gives "FOO/26/1a".
                  return field.getName()+"/"+value+"/"+Integer.toHexString(value);
                }
              }
            } catch (Throwable e) {
            }
          }
        }
      }
    } catch (Throwable e) {  }
    // Fallback when nothing matches or srcs is null, for example 26 gives "26/1a".
    return value+"/"+Integer.toHexString(value);
  }
  public String toPretty(Class[]intrefs) {
    // Multi-line form with an entry count, resolving the type code against the given classes.
    return toString(0,true,intrefs);
  }
  public String toPrettyHead(Class[]intrefs) {
    // Single-line form without the count, still resolving the type code against the given classes.
    return toString(0,false,intrefs);
  }
  private void appendDepth(StringBuffer sb, int depth) {
    // Each entry starts on a new line indented three spaces per depth plus one space. At depth 1
    // that is "\n" followed by four spaces.
    sb.append("\n");
    for (int i=0;i<depth;i++) sb.append("   ");
    sb.append(' ');
  }
  /** toString with indentation depth argument, and flag for linefeeds between objects.
      Note, if callstack is set, this is appended at the end.
  */
  public String toString(int depth, boolean pretty, Class[]intrefs){
    StringBuffer sb = new StringBuffer();
    sb.append("Message(");
    if (pretty) {
      sb.append(lookup(type,intrefs));
    } else {
      sb.append(lookup(type,intrefs));
    }
    sb.append(")");
    // " n=" and per-entry line breaks appear only in pretty mode.
    if (pretty) sb.append(" n=").append(length);
    for(int i=0;i<length;i++) {
      Object o = data[i]; // force direct access. get() changes index!
      if (pretty) appendDepth(sb,depth);
      sb.append("[");
      if (o == null) sb.append("STR (null)");
      else if (o instanceof String) {
        sb.append("STR,");sb.append((String)o);
      } else if (o instanceof Integer) {
        sb.append("INT,");sb.append(o);
      } else if (o instanceof Long) {
        sb.append("LONG,");sb.append(o);
      } else if (o instanceof Double) {
        sb.append("DOUBLE,");sb.append(o);
      } else if (o instanceof Message) {
        // Nested messages recurse one level deeper with the same settings. Their own callstack, if
        // any, is appended inside their text.
        sb.append("SUBMSG,");sb.append(((Message)o).toString(depth+1,pretty,intrefs));
      } else if (o instanceof Boolean) {
        sb.append("BOOL,");sb.append(o);
      } else if (o instanceof ByteArrayRef) {
        ByteArrayRef ref = (ByteArrayRef)o;sb.append("DATAREF,");sb.append(ref.len);sb.append(" bytes");
      } else if (o instanceof IntegerArrayRef) {
        IntegerArrayRef ref = (IntegerArrayRef)o;sb.append("DATAREF,");sb.append(ref.len);sb.append(" ints");
      } else if (o instanceof LongArrayRef) {
        LongArrayRef ref = (LongArrayRef)o;sb.append("DATAREF,");sb.append(ref.len);sb.append(" longs");
      } else if (o instanceof CharArrayRef) {
        CharArrayRef ref = (CharArrayRef)o;sb.append("DATAREF,");sb.append(ref.len);sb.append(" chars");
      } else if (o instanceof DoubleArrayRef) {
        DoubleArrayRef ref = (DoubleArrayRef)o;sb.append("DATAREF,");sb.append(ref.len);sb.append(" doubles");
      } else if (o instanceof StringArrayRef) {
        StringArrayRef ref = (StringArrayRef)o;sb.append("DATAREF,");sb.append(ref.len);sb.append(" strings");
      } else if (o instanceof Byte) {
        sb.append("BYTE,");sb.append(o);
      } else if (o instanceof int[]) {
        sb.append("IDATA,");sb.append(((int[])o).length);sb.append(" ints");
      } else if (o instanceof double[]) {
        sb.append("IDATA,");sb.append(((double[])o).length);sb.append(" doubles");
      } else if (o instanceof long[]) {
        sb.append("IDATA,");sb.append(((long[])o).length);sb.append(" longs");
      } else if (o instanceof char[]) {
        sb.append("IDATA,");sb.append(((char[])o).length);sb.append(" chars");
      } else if (o instanceof String[]) {
        sb.append("IDATA,");sb.append(((String[])o).length);sb.append(" strings");
      } else if (o instanceof Properties) {
        sb.append("PROPS,");sb.append(((Properties)o).size());sb.append(" properties");
      } else if (o instanceof EquivalenceValue) {
        sb.append("EQUIV");
      } else {
        // Plain byte[] entries reach this final branch and are printed by length only.
        sb.append("DATA,");sb.append(((byte[])o).length);sb.append(" bytes");
      }
      sb.append("]");
    }
    if(callstack!=null) {sb.append("CALLSTACK,").append(callstack);}
    return sb.toString();
  }
  @Override
  public Object clone() {
    // Returns the copy made by the copy constructor, so it shares the same mix of copied and
    // shared entries.
    return new Message(this);
  }
}
