/*
 * A table UI that hides horizontal and vertical grid lines and sets zero intercell spacing before
 * the basic installation runs, so cells sit edge to edge.
 */
package utils.swing.customlaf;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

public class SHTableUI extends BasicTableUI {
        public static ComponentUI createUI(JComponent c) {
            return new SHTableUI();
        }

        @Override
        public void installUI(JComponent c) {
            // Any component that is not a JTable causes a ClassCastException.
            JTable table = (JTable) c;
            table.setShowHorizontalLines(false);
            table.setShowVerticalLines(false);
            table.setIntercellSpacing(new Dimension());
            super.installUI(c);
        }

        @Override
        public void uninstallUI(JComponent c) {
            super.uninstallUI(c);
        }
}
