/*
 * Holds a string value whose getString hands the default on to getValue, and whose toString writes
 * nothing into the buffer.
 */
package utils.serialize.plist.plist;

public class Key extends PListObject<String> {
	Key(String string) {
		super(string);
	}

	@Override
	public String getString(String def) {
		return(getValue(def));
	}

	@Override
	public void toString(StringBuffer buffer, int level, int indent) {
	}
}
