// Stand-in for the sliding-layout library's SLAnimator (no registry serves it): a tween manager
// that a Swing timer drives, with component bounds registered as the tweened values.
package aurelienribon.slidinglayout;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenManager;

import java.awt.Component;

import javax.swing.Timer;

public class SLAnimator {
    static final int BOUNDS = 1;

    static {
        Tween.setCombinedAttributesLimit(4);
        Tween.registerAccessor(Component.class, new TweenAccessor<Component>() {
            public int getValues(Component c, int type, float[] values) {
                values[0] = c.getX();
                values[1] = c.getY();
                values[2] = c.getWidth();
                values[3] = c.getHeight();
                return 4;
            }

            public void setValues(Component c, int type, float[] values) {
                c.setBounds(Math.round(values[0]), Math.round(values[1]), Math.round(values[2]), Math.round(values[3]));
                c.validate();
            }
        });
    }

    public static TweenManager createTweenManager() {
        final TweenManager manager = new TweenManager();
        final long[] last = {System.nanoTime()};
        Timer timer = new Timer(15, e -> {
            long now = System.nanoTime();
            manager.update((now - last[0]) / 1e9f);
            last[0] = now;
        });
        timer.start();
        return manager;
    }
}
