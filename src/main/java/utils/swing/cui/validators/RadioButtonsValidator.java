/*
 * Validates a GbPanel of radio buttons by checking that a selected button sits at one of the
 * allowed positions; any other component is logged and rejected.
 */
package utils.swing.cui.validators;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import utils.swing.layout.GbPanel;

public class RadioButtonsValidator extends Validator
  {
  /**
   * Positions count every child of the panel, not just radio buttons: with a label at 0 and
   * buttons at 1 and 2, the valid indices are 1 or 2.
   */
  private final int[] setOfValidIndices;

  public RadioButtonsValidator(int[] setOfValidIndices)
    {
    this.setOfValidIndices = setOfValidIndices;
    }

  private boolean isValidIndex(int index)
    {
    for(int setOfValidIndex : setOfValidIndices)
      if(setOfValidIndex == index)
        return true;

    return false;
    }

  @Override
  public boolean isValid(JComponent component)
    {
    if(!(component instanceof GbPanel))
      {
      System.out.println("["+RadioButtonsValidator.class.getSimpleName()+"] Unknown component type: " + component.getClass().getName());
      return false;
      }

    GbPanel panel = (GbPanel)component;
    int childComponents = panel.getComponentCount();

    for(int i=0;i<childComponents;i++)
      {
      Component comp = panel.getComponent(i);

      if(comp instanceof JRadioButton)
        {
        JRadioButton button = (JRadioButton)comp;

        if(button.isSelected())
          {
          if(isValidIndex(i))
            return true;
          }
        }
      }

    // Reached when no button is selected or no selected button is at an allowed position.
    return false;
    }
  }
