package utils.swing.components.iconnedfields;

import javax.swing.JTextField;

import utils.swing.components.messagefields.MessageComponent;
import utils.swing.components.messagefields.MessageFieldHandler;

/**
 * A search field with a grey placeholder that reports its filter text to a settable listener as
 * the user types.
 */
public class JSearchTextField extends JTextField implements MessageComponent {

    private MessageFieldHandler.FilterListener filterListener;
    private final MessageFieldHandler handler;

    public JSearchTextField(String message) {
        handler = new MessageFieldHandler(this, message, (filter, immediately) -> {
            if (filterListener != null)
                filterListener.setFilter(filter, immediately);
        });
        handler.init();
    }

    public void setFilterListener(MessageFieldHandler.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public String getText() {
        return handler.hasEnteredText() ? super.getText() : "";
    }

    @Override
    public void setMessageText(String message) {
        handler.setMessageText(message);
    }
}
