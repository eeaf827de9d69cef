/*
 * A debug text area wired to MessageFieldHandler, so it shows a gray hint when empty and unfocused
 * and reports its text as a filter.
 */
package utils.swing.components.messagefields;

import utils.swing.components.debug.SHDebugTextArea;

public class MessageTextArea extends SHDebugTextArea implements MessageComponent {
    private final MessageFieldHandler handler;
    public MessageTextArea(String message, MessageFieldHandler.FilterListener filterListener) {
        handler = new MessageFieldHandler(this, message, filterListener);
        handler.init();
    }

    public String getText() {
        // While the hint is showing, callers see an empty string rather than the hint.
        if(handler.hasEnteredText()){
            return super.getText();
        }else{
            return "";
        }
    }

    public void setText(String text) {
        if (text == null || text.length() == 0) {
            if (!hasFocus()) {
                clear();
            } else {
                super.setText("");
            }
        } else {
            super.setText(text);
            // Real text switches to the normal color; the handler's own hint writes also pass
            // through here and set gray right afterward.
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
