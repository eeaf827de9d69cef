package com.syrorio.shelp.images;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Images of the customer's chat panel buttons.
 */
public interface CustomerSharedIcons extends Icons {
    TransformedImage CHAT_PANEL_SAVE = new ImageSpec("images/svg/files-folders/save.svg");
    TransformedImage CHAT_PANEL_MINIMIZE = new ImageSpec("images/svg/general/minimize.svg");
    TransformedImage CHAT_PANEL_SCREEN_SHARE_PAUSE = new ImageSpec("images/svg/av/pause.svg");
    TransformedImage CHAT_PANEL_SCREEN_SHARE_START = new ImageSpec("images/svg/av/play.svg");
}
