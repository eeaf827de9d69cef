/*
 * Accepts a combo box only when its current selection is in an allowed set, tried by index list
 * first; any other component type is logged and rejected.
 */
package utils.swing.cui.validators;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ComboBoxValidator extends Validator
  {
  /**
   * Null skips the index check and an empty array rejects every selection; with nothing selected
   * getSelectedIndex gives -1, which passes only if listed.
   */
  private int[] setOfValidIndices = null;

  private Object[] setOfValidObjects = null;

  public ComboBoxValidator(int[] setOfValidIndices)
    {
    this.setOfValidIndices = setOfValidIndices;
    }

  @Override
  public boolean isValid(JComponent component)
    {
    if(!(component instanceof JComboBox))
      {
      System.out.println("["+ComboBoxValidator.class.getSimpleName()+"] Unknown component type: " + component.getClass().getName());
      return false;
      }

    JComboBox box = (JComboBox)component;
    int selectedIndex = box.getSelectedIndex();
    Object selectedObject = box.getSelectedItem();

    if(setOfValidIndices != null)
      {
      for(int setOfValidIndex : setOfValidIndices)
        if(setOfValidIndex == selectedIndex)
          return true;

      return false;
      }

    if(setOfValidObjects != null)
      {
      // Objects are compared with ==, so a listed item must be the very instance that is selected,
      // not merely an equal one.
      for(Object setOfValidObject : setOfValidObjects)
        if(setOfValidObject == selectedObject)
          return true;

      return false;
      }

    return false;
    }
  }
