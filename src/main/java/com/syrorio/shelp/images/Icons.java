package com.syrorio.shelp.images;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Base images every app shares. Sized specs are built from the base specs above them.
 */
public interface Icons {
    ImageSpec SCREEN_INTERNAL = new ImageSpec("images/svg/computing/window.svg");
    ImageSpec PRESENTATION_INTERNAL = new ImageSpec("images/svg/computing/presentation.svg");
    ImageSpec ERROR_INTERNAL = new ImageSpec("images/svg/dialogs/error.svg");
    ImageSpec WARNING_INTERNAL = new ImageSpec("images/svg/dialogs/warning.svg");

    TransformedImage WARNING_DIALOG_SMALL = new ImageSpec(WARNING_INTERNAL, 32);
}
