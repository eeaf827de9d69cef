/*
 * A single-line field that shows a gray hint while empty and unfocused and passes its trimmed text
 * to a filter listener.
 */
package utils.swing.components.messagefields;

import javax.swing.JTextField;

public class MessageTextField extends JTextField implements MessageComponent {
    private final MessageFieldHandler handler;
    public MessageTextField(String message, MessageFieldHandler.FilterListener filterListener) {
        handler = new MessageFieldHandler(this, message, filterListener);
        handler.init();
    }

    public String getText() {
        if(handler.hasEnteredText()){
            return super.getText();
        }else{
            return "";
        }
    }

    public void setText(String text) {
        // Empty or null text brings back the hint when unfocused, but leaves a blank field while
        // the user is typing in it.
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
        // The listener gets a null filter before the field's text changes.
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
