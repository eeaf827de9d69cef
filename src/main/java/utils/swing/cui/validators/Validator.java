package utils.swing.cui.validators;

import javax.swing.JComponent;

/**
 * Checks whether the current value of a component is valid.
 */
public abstract class Validator
  {
  /**
   * Returns true when the component's current value is acceptable.
   */
  public abstract boolean isValid(JComponent component);
  }
