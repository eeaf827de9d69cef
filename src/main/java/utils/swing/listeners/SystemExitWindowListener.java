package utils.swing.listeners;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import utils.progtools.SafeSystem;

/**
 * A window listener that gracefully terminates the
 * application.
 */

public class SystemExitWindowListener
        extends WindowAdapter
        {

    /**
     * Closing any window with this listener ends the whole application, not just that window.
     */
    @Override
    public void windowClosing(final WindowEvent e)
        {
        // Exit status 0 reports a normal termination.
        SafeSystem.exit( 0 );
        }
    }
