/*
 * Bounds text length, with -1 disabling either bound; empty text already passes in the base class,
 * so a minimum never rejects it.
 */
package utils.swing.cui.validators;

public class TextFieldLengthValidator extends AbstractTextFieldValidator
  {
  private final int max;
  private final int min;

  /**
   * Takes the maximum first, then the minimum.
   */
  public TextFieldLengthValidator(int max, int min)
    {
    this.min = min;
    this.max = max;
    }

  @Override
  protected boolean isValid(String contents)
    {
    if(min != -1 && min > contents.length())
      return false;

    if(max != -1 && max < contents.length())
      return false;

    return true;
    }
  }
