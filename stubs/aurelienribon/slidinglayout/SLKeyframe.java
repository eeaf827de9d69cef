// Stand-in for the sliding-layout library's SLKeyframe (no registry serves it): a target layout,
// its duration in seconds, and the sides components enter from and leave by.
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public class SLKeyframe {
    final SLConfig config;
    final float duration;
    final Map<Component, SLSide> startSides = new HashMap<Component, SLSide>();
    final Map<Component, SLSide> endSides = new HashMap<Component, SLSide>();

    public SLKeyframe(SLConfig config, float duration) {
        this.config = config;
        this.duration = duration;
    }

    public SLKeyframe setStartSide(SLSide side, Component... cmps) {
        for (Component c : cmps) {
            startSides.put(c, side);
        }
        return this;
    }

    public SLKeyframe setEndSide(SLSide side, Component... cmps) {
        for (Component c : cmps) {
            endSides.put(c, side);
        }
        return this;
    }
}
