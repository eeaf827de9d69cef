// Stand-in for the sliding-layout library's SLPanel (no registry serves it): a panel whose
// children are placed by an SLConfig and moved by SLTransitions.
package aurelienribon.slidinglayout;

import aurelienribon.tweenengine.TweenManager;

import java.awt.Component;

import javax.swing.JPanel;

public class SLPanel extends JPanel {
    TweenManager tweenManager;
    SLConfig current;
    boolean animating;

    public SLPanel() {
        super(null);
    }

    public void setTweenManager(TweenManager tweenManager) {
        this.tweenManager = tweenManager;
    }

    public void initialize(SLConfig config) {
        removeAll();
        current = config;
        for (Component c : config.components()) {
            add(c);
        }
        revalidate();
        doLayout();
        repaint();
    }

    @Override
    public void doLayout() {
        if (current == null || animating) {
            return;
        }
        for (Component c : current.components()) {
            c.setBounds(current.boundsOf(c));
        }
    }
}
