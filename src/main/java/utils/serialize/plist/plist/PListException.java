/*
 * Checked exception that carries only a message text.
 */
package utils.serialize.plist.plist;

public class PListException extends Exception {
    public PListException(String text) { super(text); }
}
