package com.syrorio.shelp.images;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Images of the session panels both the customer and the technician apps show.
 */
public interface ClientSharedIcons extends Icons {
    TransformedImage CHAT_PANEL_TERMINATE = new ImageSpec("images/svg/general/cancel.svg");
    TransformedImage SAVE_CHAT = new ImageSpec("images/svg/files-folders/save.svg");
    TransformedImage RECONNECT_SUPPORT = new ImageSpec("images/svg/arrows/refresh.svg");

    TransformedImage CHAT_PANEL_LINKS = new ImageSpec("images/svg/glyph/add.svg", "images/svg/glyph/add-dm.svg");
    TransformedImage CHAT_PANEL_SUPPORT = new ImageSpec("images/svg/users/technician.svg");
    TransformedImage CHAT_PANEL_ACCESS = new ImageSpec("images/svg/computing/network.svg");
    TransformedImage CHAT_PANEL_RECORD = new ImageSpec("images/svg/av/record.svg");
    TransformedImage CHAT_PANEL_NOTIFY = new ImageSpec("images/svg/chat/chat.svg");

    TransformedImage DETAILS_SECURE = new ImageSpec("images/svg/security/shield.svg");
    TransformedImage DISCLAIMER_TICK = new ImageSpec("images/svg/general/ok.svg");

    TransformedImage MACOS_ONE = new ImageSpec("images/svg/numbers/one.svg", 24);
    TransformedImage MACOS_TWO = new ImageSpec("images/svg/numbers/two.svg", 24);
    TransformedImage MACOS_THREE = new ImageSpec("images/svg/numbers/three.svg", 24);
    TransformedImage MACOS_RIGHT_ROUND_ARROW = new ImageSpec("images/svg/arrows/right-moving.svg", "images/svg/arrows/right-moving-dm.svg", 24);
    /** Also fetched from the server by its path. */
    ImageSpec MACOS_SCREENSHOT_ACCESSIBILITY = new ImageSpec("images/macos/accessibility.png");
}
