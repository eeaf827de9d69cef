/*
 * Accepts text only if the compiled regex matches the whole string, as matches() is used; empty
 * text already passes in the base class.
 */
package utils.swing.cui.validators;

import java.util.regex.Pattern;

public class TextFieldRegexContentValidator extends AbstractTextFieldValidator
  {
  public static String NUMBER_INTEGER_POSITIVE_REGEX = "^[\\d]+$";

  public static String NUMBER_FLOAT_POSITIVE_REGEX = "^[\\d]*[\\d\\.]??[\\d]+$";

  private final Pattern pattern;

  private String regex = null;

  public TextFieldRegexContentValidator(String regex)
    {
    this.regex = regex;
    // An invalid regex throws PatternSyntaxException here, at construction.
    this.pattern = Pattern.compile(regex);
    }

  @Override
  protected boolean isValid(String contents)
    {
    return pattern.matcher(contents).matches();
    }
  }
