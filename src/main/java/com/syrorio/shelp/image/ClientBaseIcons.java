/*
 * Declares the client's image constants as interface fields. Each one is an ImageSpec built from
 * an SVG path, with an optional second path and an optional integer, or it is derived from another
 * spec. Interface fields are implicitly public static final and are initialized once, in textual
 * order, so a spec must be declared above any field that reads it. Several fields are aliases that
 * hold the same object as another field, and the one static method builds a height-scaled logo for
 * a field below it. Members of ClientServerSharedIcons are reused here, and one of them is hidden.
 */
package com.syrorio.shelp.image;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

public interface ClientBaseIcons extends ClientServerSharedIcons {
    /* =============================================================================================================
     * Login screen
     * =============================================================================================================
     */
    ImageSpec SH_LOGO_INTERNAL = new ImageSpec("images/svg/logos/simplehelp-blue.svg");
    /**
     * SH_TEXT_INTERNAL must stay above SH_LOGO_LARGE, because getLogoOfHeight reads it while that
     * field is being initialized, and a field declared later would still be null at that moment.
     */
    ImageSpec SH_TEXT_INTERNAL = new ImageSpec("images/svg/logos/simplehelp-text.svg");

    /**
     * This is the two-path form: the spec carries a second SVG path alongside the main one, as
     * RUNNER_INTERNAL, SPANNER_INTERNAL and TOOL_OPTION_SCRIPT also do.
     */
    ImageSpec LOGIN_LOGIN_INTERNAL = new ImageSpec("images/svg/arrows/right-moving.svg", "images/svg/arrows/right-moving-dm.svg");
    /**
     * This is an alias, not a copy: both names hold one object, so a change made through a
     * TransformedImage method such as setHeightScale shows through both.
     */
    TransformedImage LOGIN_LOGIN = LOGIN_LOGIN_INTERNAL;

    /**
     * Holds the very object inherited through ClientServerSharedIcons, with no integer argument
     * applied.
     */
    ImageSpec ADMIN_SIM_SESSIONS_NOSIZE = ClientServerSharedIcons.SCREEN_INTERNAL;

    /* =============================================================================================================
     * Glyphs for session settings
     * =============================================================================================================
     */

    TransformedImage GLYPH_PRINT           = new ImageSpec("images/svg/glyph/settings/print.svg");
    /**
     * The settings glyphs use the single-path constructor with no integer, unlike GLYPH_ADD_TAG
     * below.
     */
    TransformedImage GLYPH_BACKGROUND      = new ImageSpec("images/svg/glyph/settings/background.svg");
    TransformedImage GLYPH_CONTROL         = new ImageSpec("images/svg/glyph/settings/control.svg");
    TransformedImage GLYPH_BLANK           = new ImageSpec("images/svg/glyph/settings/blank.svg");
    TransformedImage GLYPH_LOCK_DISPLAY    = new ImageSpec("images/svg/glyph/settings/lock-display.svg");
    TransformedImage GLYPH_LOGOUT          = new ImageSpec("images/svg/glyph/settings/logout.svg");
    TransformedImage GLYPH_WRENCH          = new ImageSpec("images/svg/glyph/settings/wrench.svg");
    TransformedImage GLYPH_KEYBOARD_SEND   = new ImageSpec("images/svg/glyph/settings/keyboard-send.svg");
    TransformedImage GLYPH_NUMLOCK         = new ImageSpec("images/svg/glyph/settings/numlock.svg");
    TransformedImage GLYPH_VIDEO           = new ImageSpec("images/svg/glyph/settings/video.svg");
    TransformedImage GLYPH_SOUND           = new ImageSpec("images/svg/glyph/settings/sound.svg");
    TransformedImage GLYPH_CAMERA          = new ImageSpec("images/svg/glyph/settings/camera.svg");
    TransformedImage GLYPH_BUG             = new ImageSpec("images/svg/glyph/settings/bug.svg");
    TransformedImage GLYPH_NO_MONITOR      = new ImageSpec("images/svg/glyph/settings/nomonitor.svg");
    TransformedImage GLYPH_KEYBOARD_CAPTURE= new ImageSpec("images/svg/glyph/settings/keyboard-capture.svg");
    TransformedImage GLYPH_CURSOR_CAPTURE  = new ImageSpec("images/svg/glyph/settings/cursor-capture.svg");
    TransformedImage GLYPH_RECORD          = new ImageSpec("images/svg/glyph/settings/record.svg");

    TransformedImage TAGS = new ImageSpec("images/svg/general/tags-stack.svg");
    /**
     * Uses the three-argument form of main path, second path and the integer 12, the same integer
     * that PAUSE_SMALLER and PLAY_SMALLER pass.
     */
    TransformedImage GLYPH_ADD_TAG = new ImageSpec("images/svg/glyph/add.svg", "images/svg/glyph/add-dm.svg", 12) ;


    /* =============================================================================================================
     * Alert categories and alert overlays
     * =============================================================================================================
     */
    ImageSpec ALERT_CAT_RESOURCES = new ImageSpec(SCREEN_INTERNAL, 40);
    /**
     * Every alert category passes 40, including ALERT_CAT_RESOURCES and ALERT_CAT_CUSTOM, which
     * wrap existing specs; every overlay below passes 24 instead.
     */
    ImageSpec ALERT_CAT_PROCESSES = new ImageSpec("images/svg/computing/window.svg", 40);
    ImageSpec ALERT_CAT_NETWORK   = new ImageSpec("images/svg/computing/network.svg", 40);
    ImageSpec ALERT_CAT_FILE      = new ImageSpec("images/svg/files-folders/files.svg", 40);
    ImageSpec ALERT_CAT_DISK      = new ImageSpec("images/svg/computing/database.svg", 40);
    ImageSpec ALERT_CAT_SCHEDULE  = new ImageSpec("images/svg/general/clock-simple.svg", 40);
    ImageSpec ALERT_CAT_SOFTWARE  = new ImageSpec("images/svg/general/cube.svg", 40);

    ImageSpec RUNNER_INTERNAL = new ImageSpec("images/svg/users/runner.svg", "images/svg/users/runner-dm.svg");
    /**
     * RUNNER_INTERNAL is the base for both this category and ALERT_OVERLAY_RUNNER, with integers
     * 40 and 24, so its two paths are stated once.
     */
    ImageSpec ALERT_CAT_CUSTOM = new ImageSpec(RUNNER_INTERNAL, 40);

    /**
     * ALERT_OVERLAY_DISK and ALERT_CAT_DISK name the same SVG but are separate specs, built with
     * 24 and 40.
     */
    ImageSpec ALERT_OVERLAY_VIRUS       = new ImageSpec("images/svg/security/shield.svg", 24);
    ImageSpec ALERT_OVERLAY_CPU         = new ImageSpec("images/svg/charts/meter.svg", 24);
    ImageSpec ALERT_OVERLAY_MEMORY      = new ImageSpec("images/svg/computing/memory.svg", 24);
    ImageSpec ALERT_OVERLAY_DISK        = new ImageSpec("images/svg/computing/database.svg", 24);
    ImageSpec ALERT_OVERLAY_HUB         = new ImageSpec("images/svg/computing/monolith.svg", 24);
    ImageSpec ALERT_OVERLAY_TICK        = new ImageSpec("images/svg/general/ok.svg", 24);
    ImageSpec ALERT_OVERLAY_CLOCK       = new ImageSpec("images/svg/general/clock-simple.svg", 24);
    ImageSpec ALERT_OVERLAY_MEASURE     = new ImageSpec("images/svg/general/compass-measure.svg", 24);
    ImageSpec ALERT_OVERLAY_BLOCK       = new ImageSpec("images/svg/general/accessdenied.svg", 24);
    ImageSpec ALERT_OVERLAY_HEART       = new ImageSpec("images/svg/general/heartbeat.svg", 24);
    ImageSpec ALERT_OVERLAY_WINDOWS     = new ImageSpec("images/svg/os/windows.svg", 24);
    ImageSpec ALERT_OVERLAY_HOURGLASS   = new ImageSpec("images/svg/general/hourglass.svg", 24);
    ImageSpec ALERT_OVERLAY_RUNNER      = new ImageSpec(RUNNER_INTERNAL, 24);
    ImageSpec ALERT_OVERLAY_TOOLBOX     = new ImageSpec("images/svg/general/box.svg", 24);
    ImageSpec ALERT_OVERLAY_CLOUD       = new ImageSpec("images/svg/computing/cloud-download-purple.svg", 24);
    ImageSpec ALERT_OVERLAY_APP         = new ImageSpec("images/svg/computing/window-2.svg", 24);


    /* =============================================================================================================
     * Application likenesses
     * =============================================================================================================
     */
    ImageSpec APP_PRESENT_UNSIZED = PRESENTATION_INTERNAL;
    /**
     * APP_GROUPACCESS_UNSIZED and APP_REMOTEWORK_UNSIZED are two distinct objects built from one
     * path; only APP_PRESENT_UNSIZED above is an alias of another field.
     */
    ImageSpec APP_GROUPACCESS_UNSIZED = new ImageSpec("images/svg/logos/simplehelp-blue.svg");
    ImageSpec APP_REMOTEACCESS_UNSIZED = new ImageSpec("images/svg/logos/simplehelp-green.svg");
    ImageSpec APP_REMOTEWORK_UNSIZED = new ImageSpec("images/svg/logos/simplehelp-blue.svg");


    /* =============================================================================================================
     * Targets, operating systems and media controls
     * =============================================================================================================
     */

    TransformedImage TOOLBOX_TARGET = new ImageSpec("images/svg/general/box.svg", 24);
    /**
     * TECHNICIAN_INTERNAL feeds NOTIFY_TARGET (24), AVATAR_DEFAULT (48) and PERSON_DIALOG (48),
     * and it must stay above all three because each reads it during initialization.
     */
    ImageSpec TECHNICIAN_INTERNAL = new ImageSpec("images/svg/users/technician.svg");
    TransformedImage NOTIFY_TARGET = new ImageSpec(TECHNICIAN_INTERNAL, 24);
    TransformedImage TAG_TARGET = new ImageSpec("images/svg/general/tags-stack.svg", 24) ;

    ImageSpec WINDOWS_SERVER_NOSIZE = new ImageSpec("images/svg/os/windows.svg");
    ImageSpec WINDOWS_NOSIZE = new ImageSpec("images/svg/os/windows-10.svg");
    ImageSpec MACOS_NOSIZE = new ImageSpec("images/svg/os/mac.svg");
    ImageSpec LINUX_NOSIZE = new ImageSpec("images/svg/os/linux.svg");
    ImageSpec ANDROID_NOSIZE = new ImageSpec("images/svg/os/phone-android.svg");
    ImageSpec IOS_NOSIZE = new ImageSpec("images/svg/os/phone-ios.svg");
    /**
     * PAUSE_SMALLER and PAUSE share one SVG path, and only the integer 12 separates them;
     * PLAY_SMALLER follows the same pattern.
     */
    TransformedImage PAUSE_SMALLER = new ImageSpec("images/svg/av/pause.svg", 12);
    TransformedImage PLAY_SMALLER = new ImageSpec("images/svg/av/play.svg", 12);
    TransformedImage PAUSE = new ImageSpec("images/svg/av/pause.svg");
    TransformedImage VIDEO_REWIND = new ImageSpec("images/svg/av/restart.svg");
    TransformedImage RECORD = new ImageSpec("images/svg/av/record.svg");

    /**
     * An alias of an inherited spec, not a new spec built with an integer.
     */
    TransformedImage ERROR_DIALOG_SMALL = ClientServerSharedIcons.ERROR_INTERNAL;
    TransformedImage AVATAR_DEFAULT = new ImageSpec(TECHNICIAN_INTERNAL, 48);
    /**
     * TOOL_OPTION_ITEM below is this same object, whereas TOOL_OPTION_BOX builds its own spec from
     * the box SVG also used by TOOLBOX_TARGET and ALERT_OVERLAY_TOOLBOX.
     */
    ImageSpec SPANNER_INTERNAL = new ImageSpec("images/svg/general/spanner-dark.svg", "images/svg/general/spanner-dark-dm.svg");
    ImageSpec TOOL_OPTION_ITEM = SPANNER_INTERNAL;
    ImageSpec TOOL_OPTION_SCRIPT = new ImageSpec("images/svg/files-folders/code.svg", "images/svg/files-folders/code-dm.svg");
    ImageSpec TOOL_OPTION_BOX = new ImageSpec("images/svg/general/box.svg");

    /*
     * Scales the text logo to the given height. The gap argument is not used.
     */
    static TransformedImage getLogoOfHeight(int height, int gap) {
        // The height is passed as the integer argument of a new spec that wraps SH_TEXT_INTERNAL,
        // so setHeightScale is then called on that new object, not on SH_TEXT_INTERNAL itself.
        TransformedImage scaledLogo = new ImageSpec(SH_TEXT_INTERNAL, height);
        // Called before the spec is returned, so callers receive it already switched; for example,
        // getLogoOfHeight(64, 20) yields a spec built with 64.
        scaledLogo.setHeightScale();
        return scaledLogo;
    }

    /**
     * Calls the static method during interface initialization, which is why SH_TEXT_INTERNAL has
     * to be initialized first; the 20 goes to the gap parameter.
     */
    TransformedImage SH_LOGO_LARGE = getLogoOfHeight(64,20);

    /**
     * WARNING_INTERNAL and QUESTION_INTERNAL are inherited, so these dialog icons are derived
     * specs at 48 rather than new paths.
     */
    TransformedImage WARNING_DIALOG = new ImageSpec(WARNING_INTERNAL, 48);
    TransformedImage QUESTION_MEDIUM = new ImageSpec(QUESTION_INTERNAL, 48);
    /**
     * Declared just before INFO_DIALOG, which wraps it; moving it below would hand INFO_DIALOG a
     * null spec during initialization.
     */
    ImageSpec INFORMATION_INTERNAL = new ImageSpec("images/svg/dialogs/information.svg");
    TransformedImage INFO_DIALOG = new ImageSpec(INFORMATION_INTERNAL, 48);


    /* =============================================================================================================
     * Chat
     * =============================================================================================================
     */

    ImageSpec CHAT_INTERNAL = new ImageSpec("images/svg/chat/chat.svg");
    /**
     * The same object as CHAT_INTERNAL, exposed through the TransformedImage type.
     */
    TransformedImage CHAT_PRESENCE_BUTTON = CHAT_INTERNAL;

    TransformedImage PERSON_DIALOG = new ImageSpec(TECHNICIAN_INTERNAL, 48);
    TransformedImage SAVE_CHAT_CLIPBOARD = new ImageSpec("images/svg/computing/clipboard.svg", 48);

    /**
     * TIMER_CLOCK and NOSIZE_CLOCK are separate specs built from the clock SVG that
     * ALERT_CAT_SCHEDULE and ALERT_OVERLAY_CLOCK also use.
     */
    TransformedImage TIMER_CLOCK = new ImageSpec("images/svg/general/clock-simple.svg");

    ImageSpec NOSIZE_CLOCK = new ImageSpec("images/svg/general/clock-simple.svg");
}
