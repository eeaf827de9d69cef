package utils.swing.cui.validators;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Base for validators of a single JTextField; an empty field always passes, so only non-empty text
 * reaches the string check.
 */
public abstract class AbstractTextFieldValidator extends Validator
  {
  @Override
  public boolean isValid(JComponent component)
    {
    if(!(component instanceof JTextField))
      {
      System.out.println("[" + this.getClass().getName() + "] Unknown component type: " + component.getClass().getName());
      return false;
      }

    // Get contents
    String contents = ((JTextField)component).getText();

    // Null checks for some reason
    if(contents == null)
      return false;

    // Empty is valid
    if(contents.length() == 0)
      return true;

    // Fine, use the abstract impl for an actual check
    return isValid(contents);
    }

  /**
   * Called only with non-null, non-empty text.
   */
  abstract protected boolean isValid(String contents);
  }
