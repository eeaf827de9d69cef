package utils.swing.components.messagefields;

import java.awt.Color;

import javax.swing.JPasswordField;

import utils.swing.customlaf.SHPasswordFieldUI;

/**
 * Password field with a gray placeholder message; the placeholder is shown in clear, typed text
 * is masked.
 */
public class MessagePasswordTextField extends JPasswordField implements MessageComponent {
    private final MessageFieldHandler handler;

    public MessagePasswordTextField(String message, MessageFieldHandler.FilterListener filterListener) {
        handler = new MessageFieldHandler(this, message, filterListener);
        handler.init();
        updateEchoChar();
    }

    /**
     * The handler switches between placeholder and typed text through the foreground colour, so
     * the mask follows it here.
     */
    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        updateEchoChar();
    }

    private void updateEchoChar() {
        if (handler != null)
            setEchoChar(handler.hasEnteredText() ? SHPasswordFieldUI.getEchoChar() : (char) 0);
    }

    @Override
    public String getText() {
        return handler.hasEnteredText() ? new String(super.getPassword()) : "";
    }

    @Override
    public char[] getPassword() {
        return handler.hasEnteredText() ? super.getPassword() : new char[0];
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
