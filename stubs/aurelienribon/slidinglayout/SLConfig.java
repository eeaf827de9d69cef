// Stand-in for the sliding-layout library's SLConfig (no registry serves it): a grid of weighted
// rows and columns, each cell holding one component.
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

public class SLConfig {
    private final SLPanel panel;
    private int hgap, vgap;
    private float[] cols = {1f};
    private float[] rows = {1f};
    private final Map<Component, int[]> cells = new LinkedHashMap<Component, int[]>();

    public SLConfig(SLPanel panel) {
        this.panel = panel;
    }

    public SLConfig gap(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
        return this;
    }

    public SLConfig col(float... weights) {
        cols = weights;
        return this;
    }

    public SLConfig row(float... weights) {
        rows = weights;
        return this;
    }

    public SLConfig place(int row, int col, Component c) {
        cells.put(c, new int[] {row, col});
        return this;
    }

    Iterable<Component> components() {
        return cells.keySet();
    }

    boolean holds(Component c) {
        return cells.containsKey(c);
    }

    /** The bounds of a placed component inside the panel's current size. */
    Rectangle boundsOf(Component c) {
        int[] cell = cells.get(c);
        int[] xs = split(panel.getWidth(), hgap, cols);
        int[] ys = split(panel.getHeight(), vgap, rows);
        int col = cell[1], row = cell[0];
        return new Rectangle(xs[col], ys[row], xs[col + 1] - xs[col] - (col + 1 < cols.length ? hgap : 0),
                ys[row + 1] - ys[row] - (row + 1 < rows.length ? vgap : 0));
    }

    private static int[] split(int size, int gap, float[] weights) {
        float total = 0;
        for (float w : weights) {
            total += w;
        }
        int free = Math.max(0, size - gap * (weights.length - 1));
        int[] edges = new int[weights.length + 1];
        float acc = 0;
        for (int i = 0; i < weights.length; i++) {
            acc += weights[i];
            edges[i + 1] = Math.round(free * acc / total) + gap * (i + 1);
        }
        edges[weights.length] = size;
        return edges;
    }
}
