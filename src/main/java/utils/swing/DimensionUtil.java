package utils.swing;

import java.awt.Dimension;

/**
 * Utilities for {@link Dimension} objects.
 *
 */
public class DimensionUtil
{
   /**
    * Calculates scale factor between an original dimension and a dimension to
    * fit it to (i.e. the current window). <br>
    * Fitting the image in this way will mean that the image is smaller than both
    * the width and height of the window. <br>
    * Put simply if {@link #getScaleFactorToFill(Dimension, Dimension)} is used,
    * one dimension should be overflowing the window, whereas if this fit method is
    * used, it should fit inside.
    *
    * @param ORIGINAL       Original dimensions, generally the size of the image
    * @param TO_FIT         Dimension to fit to, generally the size of the window
    * @return Scale factor between two dimensions
    */
   private static double getScaleFactorToFit(Dimension ORIGINAL, Dimension TO_FIT)
   {
      // Either dimension null leaves the factor at 1, but getScaledDimension still reads ORIGINAL
      // afterwards.
      double dScale = 1;
      if (ORIGINAL != null && TO_FIT != null)
      {
         double dScaleWidth = getRatio(ORIGINAL.width, TO_FIT.width);
         double dScaleHeight = getRatio(ORIGINAL.height, TO_FIT.height);
         // Taking the smaller ratio keeps both sides inside. Example: 800x400 into 400x400 gives
         // ratios 0.5 and 1, so 0.5 and a 400x200 result.
         dScale = Math.min(dScaleHeight, dScaleWidth);
      }
      return dScale;
   }

   private static double getRatio(double original, double bound)
   {
      // A zero original side divides a double by zero, giving infinity or NaN rather than
      // throwing.
      return bound / original;
   }

   /**
    * Calculates scale factor between an original dimension and a dimension to
    * fill (i.e. the current window). <br>
    * Fiting the image in this way means that the image can be larger than either
    * the width or height of the window. <br>
    */
   private static double getScaleFactorToFill(Dimension ORIGINAL, Dimension TO_FILL)
   {
      double dScale = 1;
      if (ORIGINAL != null && TO_FILL != null)
      {
         double dScaleWidth = getRatio(ORIGINAL.width, TO_FILL.width);
         double dScaleHeight = getRatio(ORIGINAL.height, TO_FILL.height);
         // Taking the larger ratio makes both sides reach the bound, so one may overflow. Example:
         // 800x400 into 400x400 gives 1, leaving 800x400.
         dScale = Math.max(dScaleHeight, dScaleWidth);
      }
      return dScale;
   }

   /**
    * Calculates new scaled dimension using an original and to_bound dimension
    *
    * @param ORIGINAL       Original dimensions, generally the size of the image
    * @param BOUND          Dimension to fit to, generally the size of the window
    * @param SCALE_UP       if the image is smaller than the bounds, scale it up
    *                       to fit
    * @param SCALE_FILL     if true, scales image to fill fully
    * @return New scaled dimension
    *
    * @see #getScaleFactorToFit(Dimension, Dimension)
    * @see #getScaleFactorToFill(Dimension, Dimension)
    */
   public static Dimension getScaledDimension(Dimension ORIGINAL, Dimension BOUND, boolean SCALE_UP, boolean SCALE_FILL)
   {
      double factor;
      if (SCALE_FILL)
         factor = getScaleFactorToFill(ORIGINAL, BOUND);
      else factor = getScaleFactorToFit(ORIGINAL, BOUND);
      // A factor below 1 always shrinks; a factor of 1 or more returns ORIGINAL itself unless
      // SCALE_UP is set. Example: 200x100 into 400x400 fit gives factor 2, so 400x200 with
      // SCALE_UP, else 200x100 unchanged.
      if (factor < 1 || SCALE_UP)
         return new Dimension((int) (ORIGINAL.getWidth() * factor), (int) (ORIGINAL.getHeight() * factor));
      else return ORIGINAL;
   }
}
