/*
 * A styled text pane with the same gray-hint and filter behavior as the other message fields,
 * using the text area font. Because a text pane draws its text from document attributes, it keeps
 * the foreground color in its own field and applies it as paragraph attributes, which is what the
 * handler's color-based state relies on.
 */
package utils.swing.components.messagefields;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MessageTextPane extends JTextPane implements MessageComponent {
    private final MessageFieldHandler handler;
    public MessageTextPane(String message, MessageFieldHandler.FilterListener filterListener) {
        this.handler = new MessageFieldHandler(this, message, filterListener);
        handler.init();

        setFont(UIManager.getFont("TextArea.font"));
    }

    private Color foregroundColor;

    @Override
    public void setForeground(Color c) {
        // Recorded before the null check so getForeground reports the color even before a document
        // exists.
        foregroundColor = c;

        StyledDocument doc = getStyledDocument();
        if (doc == null) {
            return;
        }

        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs, c);
        // Merges only the color into every paragraph, keeping other attributes.
        doc.setParagraphAttributes(0, doc.getLength(), attrs, false);

        // Reinstalls the same document so the view is rebuilt with the new attributes.
        setDocument(doc);
        repaint();
    }

    @Override
    public Color getForeground() {
        return foregroundColor;
    }

    @Override
    public String getText() {
        if (handler.hasEnteredText()) {
            return super.getText();
        }else {
            return "";
        }
    }

    @Override
    public void setText(String text) {
        if (text == null || text.length() == 0) {
            if (!hasFocus()) {
                clear();
            } else {
                super.setText("");
            }
        } else {
            super.setText(text);
            handler.setDefaultColor();
        }
        repaint();
    }

    public void clear() {
        handler.clear();
        if (!hasFocus()) {
            super.setText(handler.getMessageText());
            handler.setGrayColor();
        } else {
            super.setText("");
        }

    }



    @Override
    public void setMessageText(String message) {
        handler.setMessageText(message);
    }
}
