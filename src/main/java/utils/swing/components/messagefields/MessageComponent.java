/*
 * Lets callers replace the placeholder hint of any message field.
 */
package utils.swing.components.messagefields;

public interface MessageComponent {
    void setMessageText(String message);
}
