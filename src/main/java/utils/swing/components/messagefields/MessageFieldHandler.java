/*
 * Gives a Swing text component a light gray placeholder hint and reports its trimmed text to an
 * optional filter listener. The foreground color doubles as the state: light gray means the hint
 * is showing, and the color captured at construction means real text. init must be called once
 * after construction to show the hint and attach the key and focus listeners. Key releases feed
 * notifyListener, which forwards only changed filter values.
 */
package utils.swing.components.messagefields;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

public class MessageFieldHandler extends KeyAdapter implements FocusListener {
    protected final JTextComponent delegate;

    /**
     * Read from the delegate in the constructor, so the delegate's foreground must already be its
     * normal text color then; hasEnteredText compares against it.
     */
    private final Color defaultColor;
    private final Color grayColor;

    private String messageText;


    public String getMessageText() {
        return messageText;
    }

    private final FilterListener            filterListener;
    /**
     * Null means no filter, so typing only spaces into a fresh field sends nothing.
     */
    private       String                    lastNotifiedFilter = null;

    public MessageFieldHandler(JTextComponent delegate, String message, FilterListener filterListener) {
        this.delegate        = delegate;
        this.filterListener  = filterListener;
        this.messageText     = message;
        this.defaultColor = getDefaultTextColor();
        this.grayColor    = Color.LIGHT_GRAY;
    }

    public void init(){
        delegate.setText(messageText);
        delegate.setForeground(grayColor);
        delegate.addKeyListener(this);
        delegate.addFocusListener(this);
    }

    public void focusGained(FocusEvent e) {
        if (!hasEnteredText()) {
            delegate.setText("");
        }

        delegate.setForeground(defaultColor);
    }

    public void focusLost(FocusEvent e) {
        // Whitespace-only text is kept; only an empty field gets the hint back.
        if (delegate.getText().length() == 0) {
            delegate.setText(messageText);
            delegate.setForeground(grayColor);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getSource().equals(delegate)) {
            String filter = null;

            String text = delegate.getText().trim();
            if (text.length() > 0) {
                filter = text;
            }

            boolean isEnter = e.getKeyCode() == KeyEvent.VK_ENTER;
            notifyListener(filter, isEnter);
        }
    }

    protected Color getDefaultTextColor() {
        return delegate.getForeground();
    }

    protected boolean isShowingMessage() {
        return delegate.getForeground().equals(grayColor);
    }

    private void notifyListener(String filter, boolean immediately) {
        if (filterListener == null) {
            return;
        }

        // Fires only when filter differs from the last sent value, nulls included: "ab" after "ab"
        // or null after null is dropped, "ab" after null is sent.
        if ((lastNotifiedFilter != null && filter == null) ||
                (lastNotifiedFilter == null && filter != null) ||
                (lastNotifiedFilter != null && !lastNotifiedFilter.equals(filter))
        ) {
            lastNotifiedFilter = filter;
            filterListener.setFilter(filter, immediately);
        }
    }


    public void setMessageText(String message) {
        messageText = message;

        // Any color other than the default counts as no entered text, so the new hint replaces
        // what is shown.
        if (!hasEnteredText()) {
            delegate.setText(this.messageText);
            setGrayColor();
        }
    }

    public boolean hasEnteredText() {
        return delegate.getForeground().equals(defaultColor);
    }

    /**
     * Sends a null filter at once but leaves text and color to the caller.
     */
    public void clear() {
        notifyListener(null, true);
    }

    public void setDefaultColor(){
        delegate.setForeground(defaultColor);
    }

    public void setGrayColor(){
        delegate.setForeground(grayColor);
    }

    public interface FilterListener {
        void setFilter(String filter, boolean filterNow);
    }
}
