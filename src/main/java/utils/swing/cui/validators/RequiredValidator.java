/*
 * Checks that text inputs in a component are filled in, recursing through panels and unwrapping
 * scroll panes. Components implementing RequiredValidatable decide for themselves, and unknown
 * types are logged and pass.
 */
package utils.swing.cui.validators;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

/**
 * Validates that every JTextField inside the component being validated actually contains text...
 */
public class RequiredValidator extends Validator
  {
  private final boolean isRequired;

  /**
   * Shared instance for the common case; a validator built with false accepts everything.
   */
  public static final RequiredValidator REQUIRED_INSTANCE = new RequiredValidator(true);

  public RequiredValidator(boolean isRequired)
    {
    this.isRequired = isRequired;
    }

  @Override
  public boolean isValid(JComponent component)
    {
    if(!isRequired)
      return true;

    // Checked before the panel case, so a panel implementing the interface is judged as a whole
    // and its children are not visited.
    if(component instanceof RequiredValidatable)
      return ((RequiredValidatable)component).isRequiredValid();

    if(component instanceof JPanel)
      {
      // Every JComponent child must pass, non-JComponent children are skipped, and a panel with no
      // children passes.
      for(Component c : component.getComponents())
        {
        if(c instanceof JComponent)
          {
          if(!isValid((JComponent) c))
            return false;
          }
        }
      return true;
      }

    if(component instanceof JScrollPane)
      {
      JViewport viewport = ((JScrollPane)component).getViewport();
      // The view replaces the component, so a text area inside a scroll pane reaches the text
      // checks below.
      component = (JComponent)viewport.getView();
      }

    if(component instanceof JTextField)
      {
      String contents = ((JTextField)component).getText();
      return (contents.length() > 0);
      }
    else if(component instanceof JTextArea)
      {
      String contents = ((JTextArea)component).getText();
      return (contents.length() > 0);
      }
    else if(component instanceof JLabel)
      {
      String contents = ((JLabel)component).getText();
      // Only labels are null-checked here; a label with null or empty text fails.
      return (contents != null && contents.length() > 0);
      }
    else
      {
      System.out.println("["+RequiredValidator.class.getSimpleName()+"] Don't know how to validate an instance of " + component.getClass().toString());
      return true;
      }
    }

  public static interface RequiredValidatable
    {
    boolean isRequiredValid();
    }
  }
