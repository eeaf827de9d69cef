package utils.swing.layout;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A panel that shows one card at a time and slides between cards.
 */
public class AnimCardPanel extends SLPanel {
    public static final SLSide TOP = SLSide.TOP;

    public static final SLSide BOTTOM = SLSide.BOTTOM;

    public static final SLSide LEFT = SLSide.LEFT;

    public static final SLSide RIGHT = SLSide.RIGHT;

    /**
     * Default slide duration, in seconds, used by the two-argument showCard.
     */
    private final double DEF_SECONDS = 0.6;

    private final TweenManager manager;

    /**
     * The component that is currently being shown
     */
    private JComponent current;

    /**
     * If set true, transitions to cards will not be added to the
     * current backward arraylist.
     */
    private boolean skipHistory = false;

    /**
     * Guards every add to history; showCard only ever appends under this lock.
     */
    private final Object history_LOCK = new Object();

    /**
     * Entries are appended in the order cards are left, so the most recent way back is the last
     * element.
     */
    private final ArrayList<Back> history = new ArrayList<Back>();


    public AnimCardPanel() {
        manager = SLAnimator.createTweenManager();
        setTweenManager(manager);
    }

    /**
     * A one-cell grid with no gap, so the shown card fills the whole panel.
     */
    private SLConfig getBasicConfig(JComponent showme) {
        return new SLConfig(this).gap(0, 0).col(1f).row(1f).place(0, 0, showme);
    }

    /**
     * A history entry describing how to return to a previously shown card.
     */
    static class Back {
        final JComponent showme;
        final SLSide side;
        final double seconds;
        final boolean reverseTransition;

        public Back(JComponent showme, SLSide side, double seconds, boolean reverseTransition) {
            this.showme = showme;
            this.side = side;
            this.seconds = seconds;
            this.reverseTransition = reverseTransition;
        }
    }

    /**
     * Updated by both show methods, even when showCard returns early because the card is already
     * showing.
     */
    long lastCardShown = 0L;

    /**
     * Shows the given component immediately, without any transition.
     *
     * @param showme the component to show
     */
    public void showInstantCard(JComponent showme) {
        lastCardShown = System.currentTimeMillis();
        // Replaces the layout outright with no animation; also used by showCard for the very first
        // card.
        initialize(getBasicConfig(showme));
        current = showme;
    }

    /**
     * 
     * @param side a side
     * @return the opposite side, or LEFT if the side is not recognised
     */
    public static SLSide opposite(SLSide side) {
        if (side == TOP) {
            return BOTTOM;
        } else if (side == BOTTOM) {
            return TOP;
        } else if (side == RIGHT) {
            return LEFT;
        } else if (side == LEFT) {
            return RIGHT;
        } else {
            // Any side other than the four constants maps to LEFT rather than null.
            return LEFT;
        }
    }

    /**
     * 
     * @param showme the component to show
     * @param side the side the component slides in from
     */
    public void showCard(JComponent showme, SLSide side) {
        showCard(showme, side, DEF_SECONDS, false);
    }

    /**
     * 
     * @param showme the component to show
     * @param side the side the component slides in from
     * @param seconds the duration of the transition
     * @param reverseTransition true to also slide the current card out on the opposite side
     */
    public void showCard(JComponent showme, SLSide side, double seconds, boolean reverseTransition) {
        lastCardShown = System.currentTimeMillis();
        // Showing the current card again starts no transition and records no history.
        if (isShowing(showme)) {
            return;
        }
        if (!isInitialized()) {
            showInstantCard(showme);
            return;
        }
        // Sized to zero before the transition so the incoming card starts collapsed rather than at
        // a stale size.
        showme.setSize(new Dimension(0,0));
        SLConfig config = getBasicConfig(showme);

        SLTransition trans;
        if (reverseTransition) {
            trans = new SLTransition(this, manager).push(new SLKeyframe(config, (float) seconds).
                    setStartSide(side, showme).
                    setEndSide(opposite(side), current));

            // With a reverse transition the outgoing card also slides out on the opposite side,
            // with ease-in instead of ease-out.
            trans.setEase(Quint.IN);
        } else {
            trans = new SLTransition(this, manager).push(new SLKeyframe(config, (float) seconds).
                    setStartSide(side, showme));

            trans.setEase(Quint.OUT);
        }
        new DoTransition(trans).start();
        // The very first card has no predecessor, so nothing is recorded for it.
        if (!skipHistory && current != null) {
            synchronized (history_LOCK) {
                // Going back slides in from the opposite side and flips reverseTransition, so the
                // return undoes the forward move.
                history.add(new Back(current, opposite(side), seconds, !reverseTransition));
            }
        }
        // Set only after the transition and history entry are built, because both still refer to
        // the outgoing card.
        current = showme;
    }

    /**
     * Is this component the currently visible card
     * @param comp The component
     * @return true if the component is the current card
     */
    public boolean isShowing(JComponent comp) {
        return current == comp;
    }

    /**
     * Has a card been shown yet
     * @return true if there is a current card
     */
    public boolean isInitialized() {
        return current != null;
    }

}
