/*
 * Picks a file through a native AWT FileDialog on the caller's frame, optionally filtered by
 * extension, and also supplies a JFileChooser subclass. Both start in the desktop folder, or in
 * the SensitivePII folder when USE_PII_FOLDER is true, and the subclass turns off the Windows
 * shell folder whenever its UI is rebuilt.
 */
package utils.swing;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import utils.ostools.OS;
import utils.ostools.OSDirs;
import utils.progtools.SensitivePII;

/**
 * A {@link JFileChooser} that avoids the Windows shell folder, with helpers to
 * pick a file through a native {@link FileDialog}.
 *
 */
public class SafeJFileChooser extends JFileChooser
{
   private static boolean USE_PII_FOLDER = false;

   private static File getDefaultFolder()
   {
      if (USE_PII_FOLDER) return SensitivePII.getPiiFolder();
      else return OSDirs.getDesktopDir();

   }

   static class ExtensionFilter implements FilenameFilter
   {
      private final String[] extensions;

      /**
       * @param EXTENSIONS Don't include the . (dot)
       *
       */
      public ExtensionFilter(String[] EXTENSIONS)
      {
         extensions = EXTENSIONS;
      }

      @Override
      public boolean accept(File dir, String name)
      {
         // Null accepts every name; the one-argument pickFile passes null.
         if (extensions == null) return true;

         for (String extension : extensions)
         {
            // Case-insensitive suffix match with no dot added, so "png" accepts "Photo.PNG".
            if (name.toLowerCase().endsWith(extension.toLowerCase())) return true;
         }
         return false;
      }
   }

   public static File pickFile(Component parent)
   {
      return pickFile(parent, getDefaultFolder(), null);
   }

   public static File pickFile(Component parent, File currentDirectory, final String[] acceptedExtensions)
   {
      final Frame FRAME = SwingUtil.getParentFrame(parent);
      FileDialog dialog = new FileDialog(FRAME, "", FileDialog.LOAD);

      init(dialog, FRAME, acceptedExtensions, currentDirectory);
      // FileDialog is modal, so this blocks until the user closes it; getFile is null on cancel.
      dialog.setVisible(true);
      if (dialog.getFile() == null) return null;
      return new File(dialog.getDirectory(), dialog.getFile());

   }

   private static void init(FileDialog dialog, Frame frame, final String[] acceptedExtensions, File currentDirectory)
   {
      dialog.setLocationRelativeTo(frame);
      dialog.setFilenameFilter(new ExtensionFilter(acceptedExtensions));
      // currentDirectory must be non-null or getAbsolutePath throws.
      dialog.setDirectory(currentDirectory.getAbsolutePath());
   }

   public static SafeJFileChooser getSafeJFileChooser()
   {
      return new SafeJFileChooser();
   }

   private SafeJFileChooser(File currentDirectory)
   {
      super(FileSystemView.getFileSystemView());
      setCurrentDirectory(currentDirectory);
   }

   private SafeJFileChooser()
   {
      // Both constructors are private, so instances come only from getSafeJFileChooser, starting
      // in the default folder.
      this(getDefaultFolder());
   }

   /**
    * Is called when The UI component is created or when the Look and Feel changes
    *
    * @see javax.swing.JComponent#updateUI()
    */
   @Override
   public void updateUI()
   {
      // Set before super.updateUI so the UI delegate built there already sees it.
      if (OS.isWindows()) putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
      super.updateUI();

   }

}
