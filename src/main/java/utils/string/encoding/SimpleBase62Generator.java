/*
 * Builds random strings from one shared Random seeded with the start time; for each character a
 * coin flip picks the lowercase-and-digits set or its uppercase copy, so digits can come from
 * either half.
 */
package utils.string.encoding;

import java.util.Random;

public class SimpleBase62Generator
{
   private static final Random random = new Random(System.currentTimeMillis());
   private static final String sourceUpper = "abcdefghijklmnopqrstuvwxyz0123456789".toUpperCase();

   public static String getAnotherBase62String(int IdLength)
   {
      StringBuilder id = new StringBuilder();
      // An IdLength of zero or less yields an empty string.
      for (int i = 0; i < IdLength; i++)
      {
         if (random.nextBoolean())
            id.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt("abcdefghijklmnopqrstuvwxyz0123456789".length())));
         else id.append(sourceUpper.charAt(random.nextInt(sourceUpper.length())));
      }
      return id.toString();
   }
}
