/*
 * Declares image constants shared by client and server, each an ImageSpec built from an SVG path
 * with an optional integer or second path, or derived from SH_LOGO_INTERNAL.
 */
package com.syrorio.shelp.image;

import com.syrorio.shelp.images.Icons;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

public interface ClientServerSharedIcons extends Icons {
    /**
     * ClientBaseIcons declares its own field with this name and path, so unqualified uses there
     * resolve to that separate object, while the SH_BLUE fields below use this one.
     */
    ImageSpec SH_LOGO_INTERNAL = new ImageSpec("images/svg/logos/simplehelp-blue.svg");

    ImageSpec QUESTION_SMALLISH = new ImageSpec("images/svg/dialogs/question.svg", 20);

    TransformedImage TICK_SMALLISH = new ImageSpec("images/svg/general/ok.svg", 20);
    TransformedImage CANCEL_SMALL = new ImageSpec("images/svg/general/cancel.svg");
    TransformedImage TICK_SMALL = new ImageSpec("images/svg/general/ok.svg");

    /* =============================================================================================================
     * Logos
     * =============================================================================================================
     */

    TransformedImage SH_BLUE_16 = SH_LOGO_INTERNAL;
    /**
     * Derived with 32, 48 and 256, while SH_BLUE_16 is SH_LOGO_INTERNAL itself with no integer
     * given.
     */
    TransformedImage SH_BLUE_32 = new ImageSpec(SH_LOGO_INTERNAL, 32);
    TransformedImage SH_BLUE_48 = new ImageSpec(SH_LOGO_INTERNAL, 48);
    TransformedImage SH_BLUE_256 = new ImageSpec(SH_LOGO_INTERNAL, 256);

    ImageSpec MAGNIFYING_GLASS_INTERNAL = new ImageSpec("images/svg/general/magnifying-glass.svg", "images/svg/general/magnifying-glass-dm.svg");

    ImageSpec QUESTION_INTERNAL = new ImageSpec("images/svg/dialogs/question.svg");

    ImageSpec REFRESH_INTERNAL = new ImageSpec("images/svg/arrows/refresh.svg");
}
