package utils.swing;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Sets the look and feel on the event dispatch thread.
 *
 */
public class SafeLookAndFeel
{

   /**
    * Sets the look and feel.
    *
    * @param INPUT_LOOK_AND_FEEL
    *
    * @throws Exception
    */
   public static void setLookAndFeel(final LookAndFeel INPUT_LOOK_AND_FEEL) throws Exception
   {
      System.out.println("[SafeLookAndFeel] Safely setting look and feel...");
      // Already on the event thread, invokeAndWait would throw, so the call is made directly and
      // its exceptions propagate.
      if (SwingUtilities.isEventDispatchThread())
      {
         UIManager.setLookAndFeel(INPUT_LOOK_AND_FEEL);
      }
      else
      {
         // Blocks until done; an exception inside is kept and rethrown here, so callers see
         // the failure.
         final Exception[] error = new Exception[1];
         SwingUtilities.invokeAndWait(() ->
         {
            try
            {
               UIManager.setLookAndFeel(INPUT_LOOK_AND_FEEL);
            }
            catch (Exception e)
            {
               error[0] = e;
            }
         });
         if (error[0] != null)
         {
            throw error[0];
         }
      }
   }
}
