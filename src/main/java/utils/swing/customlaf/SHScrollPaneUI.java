/*
 * Scroll pane UI that applies SHStyle's scroll increments to each pane it is created for, and
 * otherwise behaves as BasicScrollPaneUI.
 */
package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class SHScrollPaneUI extends BasicScrollPaneUI {

    public static ComponentUI createUI(JComponent c) {

        JScrollPane p = (JScrollPane) c;
        
        SHStyle.setScrollPaneIncrements(p);

        return new SHScrollPaneUI();
    }

}
