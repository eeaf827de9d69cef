// Stand-in for the sliding-layout library's DoTransition (no registry serves it): starts a
// transition on the Swing event thread.
package aurelienribon.slidinglayout;

import javax.swing.SwingUtilities;

public class DoTransition {
    private final SLTransition transition;

    public DoTransition(SLTransition transition) {
        this.transition = transition;
    }

    public void start() {
        SwingUtilities.invokeLater(transition::play);
    }
}
