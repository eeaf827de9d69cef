package utils.swing.dialog.glassdialog;

import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SimpleHelpLookAndFeel;

/**
 *	Glass dialog whose width and height are scaled by the look and feel.
 */
public class ScaledGlassDialog extends GlassDialog
{
    /**
     * Width and height are passed through SimpleHelpLookAndFeel.scale before they reach
     * GlassDialog, so callers give unscaled sizes.
     */
    public ScaledGlassDialog(RootPaneContainer rootPane, int w,int h,boolean modal, boolean makeVisible, boolean tint)
    {
        super(rootPane,
                SimpleHelpLookAndFeel.scale(w),
                SimpleHelpLookAndFeel.scale(h),
                modal,
                makeVisible,
                tint);
    }
}
