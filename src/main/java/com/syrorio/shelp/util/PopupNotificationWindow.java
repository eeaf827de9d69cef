package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A small always-on-top window in the corner of the screen that puts a request to the user.
 */
public class PopupNotificationWindow {

	/** The user did not answer in time. */
	public static class NotificationTimedOut extends Exception {
		public NotificationTimedOut() {
			super("Notification timed out");
		}
	}

	/**
	 * A request popup that closes itself, unanswered, when the link it belongs to dies.
	 */
	public static class ClosablePopupNotificationWindow implements NodeLinkStatusListener {
		private final CountDownLatch answered = new CountDownLatch(1);
		private volatile boolean allowed = false;
		private JDialog dialog;

		/**
		 * Shows the request and waits for the answer.
		 * @param timeout Milliseconds to wait; zero or less waits until answered.
		 * @return True if the user allowed it, false if denied or the link died.
		 */
		public boolean showMessage(ImageIcon header, ImageIcon avatar, String message, long timeout) throws NotificationTimedOut {
			if (GraphicsEnvironment.isHeadless()) {
				System.out.println("[PopupNotificationWindow] No display, request denied");
				return false;
			}
			SwingUtilities.invokeLater(() -> show(header, avatar, message));
			try {
				if (timeout > 0) {
					if (!answered.await(timeout, TimeUnit.MILLISECONDS)) {
						close();
						throw new NotificationTimedOut();
					}
				} else {
					answered.await();
				}
			} catch (InterruptedException ie) {
				close();
				return false;
			}
			close();
			return allowed;
		}

		private void show(ImageIcon header, ImageIcon avatar, String message) {
			if (answered.getCount() == 0) return;
			dialog = new JDialog();
			dialog.setUndecorated(true);
			dialog.setAlwaysOnTop(true);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			JPanel panel = new JPanel(new BorderLayout(8, 8));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			if (header != null) panel.add(new JLabel(header), BorderLayout.NORTH);
			if (avatar != null) panel.add(new JLabel(avatar), BorderLayout.WEST);
			panel.add(new JLabel("<html>" + message + "</html>"), BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton allow = new JButton(Language.get("ACCEPT"));
			JButton deny = new JButton(Language.get("CANCEL"));
			allow.addActionListener(e -> answer(true));
			deny.addActionListener(e -> answer(false));
			buttons.add(deny);
			buttons.add(allow);
			panel.add(buttons, BorderLayout.SOUTH);
			dialog.setContentPane(panel);
			dialog.pack();
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			dialog.setLocation(screen.x + screen.width - dialog.getWidth() - 10, screen.y + screen.height - dialog.getHeight() - 10);
			dialog.setVisible(true);
		}

		private void answer(boolean allow) {
			allowed = allow;
			answered.countDown();
		}

		private void close() {
			SwingUtilities.invokeLater(() -> {
				if (dialog != null) {
					dialog.dispose();
					dialog = null;
				}
			});
		}

		@Override
		public void linkDown(NodeLink node, Throwable t) {
		}

		@Override
		public void linkOK(NodeLink node) {
		}

		@Override
		public void linkDead(NodeLink node, String message) {
			System.out.println("[PopupNotificationWindow] Link dead, withdrawing request");
			answer(false);
			close();
		}
	}
}
