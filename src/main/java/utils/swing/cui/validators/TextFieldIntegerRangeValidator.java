/*
 * Accepts text that parses as a decimal int within inclusive bounds; for 1..10, "10" passes while
 * "0" and "abc" fail, and empty text already passes in AbstractTextFieldValidator.
 */
package utils.swing.cui.validators;

public class TextFieldIntegerRangeValidator extends AbstractTextFieldValidator
  {
  private final int minIncluding;
  private final int maxIncluding;

  public TextFieldIntegerRangeValidator(int minIncluding, int maxIncluding)
    {
    this.minIncluding = minIncluding;
    this.maxIncluding = maxIncluding;
    }

  @Override
  protected boolean isValid(String contents)
    {
    try
      {
      int val = Integer.parseInt(contents);
      return (val >= minIncluding && val <= maxIncluding);
      }
    catch(Throwable t)
      {
      // Parsing error...
      return false;
      }
    }
  }
