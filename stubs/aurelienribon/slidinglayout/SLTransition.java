// Stand-in for the sliding-layout library's SLTransition (no registry serves it): plays its
// keyframes one after another, sliding entering components in from their start side, leaving ones
// out by their end side, and moving the rest to their new place.
package aurelienribon.slidinglayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quart;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class SLTransition {
    private final SLPanel panel;
    private final TweenManager manager;
    private final List<SLKeyframe> keyframes = new ArrayList<SLKeyframe>();
    private TweenEquation ease = Quart.INOUT;

    public SLTransition(SLPanel panel, TweenManager manager) {
        this.panel = panel;
        this.manager = manager;
    }

    public SLTransition push(SLKeyframe keyframe) {
        keyframes.add(keyframe);
        return this;
    }

    public SLTransition setEase(TweenEquation ease) {
        this.ease = ease;
        return this;
    }

    /** Plays the keyframes; call on the event thread. */
    public void play() {
        play(0);
    }

    private void play(final int index) {
        if (index >= keyframes.size()) {
            panel.animating = false;
            panel.revalidate();
            panel.doLayout();
            panel.repaint();
            return;
        }
        final SLKeyframe kf = keyframes.get(index);
        final List<Component> leaving = new ArrayList<Component>();
        for (Component c : panel.getComponents()) {
            if (!kf.config.holds(c)) {
                leaving.add(c);
            }
        }
        panel.animating = true;
        panel.current = kf.config;
        final int[] pending = {0};
        TweenCallback done = (type, source) -> {
            if (--pending[0] == 0) {
                for (Component c : leaving) {
                    panel.remove(c);
                }
                play(index + 1);
            }
        };
        for (Component c : kf.config.components()) {
            Rectangle target = kf.config.boundsOf(c);
            if (c.getParent() != panel) {
                panel.add(c, 0);
                SLSide side = kf.startSides.get(c);
                c.setBounds(side == null ? target : offside(target, side));
            }
            pending[0]++;
            tween(c, target, kf.duration).setCallback(done).start(manager);
        }
        for (Component c : leaving) {
            SLSide side = kf.endSides.get(c);
            if (side != null) {
                pending[0]++;
                tween(c, offside(c.getBounds(), side), kf.duration).setCallback(done).start(manager);
            }
        }
        if (pending[0] == 0) {
            play(index + 1);
        }
    }

    private Tween tween(Component c, Rectangle r, float seconds) {
        return Tween.to(c, SLAnimator.BOUNDS, seconds).target(r.x, r.y, r.width, r.height).ease(ease)
                .setCallbackTriggers(TweenCallback.COMPLETE);
    }

    private Rectangle offside(Rectangle r, SLSide side) {
        switch (side) {
            case TOP:
                return new Rectangle(r.x, -r.height, r.width, r.height);
            case BOTTOM:
                return new Rectangle(r.x, panel.getHeight(), r.width, r.height);
            case LEFT:
                return new Rectangle(-r.width, r.y, r.width, r.height);
            default:
                return new Rectangle(panel.getWidth(), r.y, r.width, r.height);
        }
    }
}
