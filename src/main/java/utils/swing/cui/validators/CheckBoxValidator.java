/*
 * Checks a check box's selection against a fixed expected state, accepting either a plain
 * JCheckBox or a ConfigurableCheckBox that wraps one; any other component is logged and reported
 * invalid.
 */
package utils.swing.cui.validators;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import utils.swing.cui.types.fields.CheckBoxField;

public class CheckBoxValidator extends Validator
  {
  /**
   * Valid only when the selection equals this; true demands a tick, false an empty box.
   */
  private final boolean desiredValue;

  public CheckBoxValidator(boolean desiredValue)
    {
    this.desiredValue = desiredValue;
    }

  @Override
  public boolean isValid(JComponent component)
    {
    if(!(component instanceof JCheckBox || component instanceof CheckBoxField.ConfigurableCheckBox))
      {
      System.out.println("["+CheckBoxValidator.class.getSimpleName()+"] Unknown component type: " + component.getClass().getName());
      return false;
      }

    if(component instanceof JCheckBox)
      return ((JCheckBox)component).isSelected() == desiredValue;

    return ((CheckBoxField.ConfigurableCheckBox)component).getCheckBox().isSelected() == desiredValue;
    }
  }
