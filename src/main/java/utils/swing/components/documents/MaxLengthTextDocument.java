package utils.swing.components.documents;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that refuses input past a maximum number of characters; a longer insert is cut.
 */
public class MaxLengthTextDocument extends PlainDocument {

    private final int maxLength;

    public MaxLengthTextDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null)
            return;
        int room = maxLength - getLength();
        if (room <= 0)
            return;
        if (str.length() > room)
            str = str.substring(0, room);
        super.insertString(offs, str, a);
    }
}
