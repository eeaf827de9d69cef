package com.syrorio.shelp.util;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives a component the focus once it is shown, e.g. in an option pane, then stops listening.
 */
public class RequestFocusListener implements AncestorListener {
	@Override
	public void ancestorAdded(AncestorEvent e) {
		JComponent component = e.getComponent();
		component.requestFocusInWindow();
		component.removeAncestorListener(this);
	}

	@Override
	public void ancestorRemoved(AncestorEvent e) {
	}

	@Override
	public void ancestorMoved(AncestorEvent e) {
	}
}
