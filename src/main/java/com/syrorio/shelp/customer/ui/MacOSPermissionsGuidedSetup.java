/*
 * Builds a Swing guide that walks the user through granting a macOS privacy permission, either
 * screen recording or accessibility, to a given application. The left side has three numbered
 * steps: a button that opens the matching System Preferences pane, a text step, and a box whose
 * icon can be dragged out as a copy of the target file. The right side shows a screenshot. When
 * the mouse comes near step two or step three, a shared flag is set and the screenshot dims
 * everything except one highlighted rectangle. showDialog wraps the guide in a modal dialog and
 * tries to swap in a downloaded screenshot, waiting at most three seconds, before the dialog
 * blocks until it is closed.
 */
package com.syrorio.shelp.customer.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.util.MacOSPrivacyUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.TransferHandler;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.swing.GlobalEventListener;
import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.borders.RoundRectBorder;
import utils.swing.components.FitImagePanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dnd.FileTransferable;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class MacOSPermissionsGuidedSetup {
	
	/**
	 * Holds the whole guide; showDialog embeds it, and the hover handlers repaint it so the
	 * screenshot overlay follows the flags.
	 */
	private JPanel rootComponent = new JPanel(new BorderLayout());

	/**
	 * Set while the mouse is within 10 pixels of step two's panel; postImagePaint checks it before
	 * highlightTwo, so it wins if both are set.
	 */
	private boolean highlightOne;
	private boolean highlightTwo;

	/**
	 * Kept in fields, so the listener objects stay reachable as long as this guide does.
	 */
	private GlobalEventListener.SwingEventAdapter swingEventHandlerOne;
	private GlobalEventListener.SwingEventAdapter swingEventHandlerTwo;
	
	private GlobalEventListener.SwingEventAdapter swingEventHandler;
	
	/**
	 * Assigned in initUI; fetchMacOSImageFromServer replaces its image, so the fetch must run
	 * after the constructor.
	 */
	private FitImagePanel imagePanel;
	
	/**
	 * A dialogType of 1 selects the screen recording texts and any other value selects the
	 * accessibility texts; the open button instead sends only 2 to the accessibility pane and
	 * every other value to screen recording.
	 */
	public MacOSPermissionsGuidedSetup(File targetApp, Icon appIcon, int dialogType) {
		initUI(targetApp, appIcon, dialogType);
	}
	
	/**
	 * A null rpc centres the dialog on the screen. The fetch must come before setVisible, because
	 * a modal setVisible blocks until Close hides the dialog; dispose then releases it.
	 */
	public static void showDialog(RootPaneContainer rpc, File targetApp, Icon appIcon, int dialogType) {
		MacOSPermissionsGuidedSetup setup = new MacOSPermissionsGuidedSetup(targetApp, appIcon, dialogType);
		
		JButton close = new JButton(Language.get("CLOSE"));
		GbPanel buttonPanel = new GbPanel();
		buttonPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 20, 10));
		buttonPanel.add(close, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0);
		
		JPanel buttonedPanel = new JPanel(new BorderLayout());
		buttonedPanel.add(setup.rootComponent, BorderLayout.CENTER);
		buttonedPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		JDialog dialog = new JDialog();
		dialog.setModal(true);
		dialog.setTitle(Language.get("MACOS_TITLE"));
		dialog.getContentPane().add(buttonedPanel);
		dialog.pack();
		close.addActionListener(e -> dialog.setVisible(false));
		// Widens the packed dialog by 100 scaled pixels and keeps the packed height.
		dialog.setSize(dialog.getWidth() + SHLF.scale(100), dialog.getHeight());
		if (rpc != null) {
			dialog.setLocationRelativeTo(rpc.getContentPane());
		} else {
			dialog.setLocationRelativeTo(null);
		}

		// Runs on the calling thread, so opening the dialog can be delayed by up to three seconds.
		setup.fetchMacOSImageFromServer();
		
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Runs on a pool thread and leaves the bytes in result, which is read only after the future
	 * has completed. An IOException is rethrown unchecked, so the future fails and get throws into
	 * the catch in fetchMacOSImageFromServer.
	 */
	class ImageDownloader implements Runnable {

		private final URL url;

		byte[] result;

		ImageDownloader(URL url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				result = FileUtil.downloadFileAsBytes(url);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void fetchMacOSImageFromServer() {
		try {
			String imageURL;
			if (JWLaunchProperties.isDortaNixSetup()) {
				imageURL = JWSystem.getUpdateURL();
			} else {
				imageURL = "http://localhost:5401";
			}
			int doubleSlash = imageURL.indexOf("://");
			int nextSlash = imageURL.indexOf('/', doubleSlash + 3);
			if (nextSlash != -1) {
				imageURL = imageURL.substring(0, nextSlash);
			}
			imageURL += ClientSharedIcons.MACOS_SCREENSHOT_ACCESSIBILITY.getImageString(true);

			ImageDownloader downloader = new ImageDownloader(new URL(imageURL));
			@SuppressWarnings("unchecked")
			Future<byte[]> future = (Future<byte[]>) SwingThreadPools.UI_THREAD_POOL.runImmediately(downloader);

			// A null from the future counts as a finished download. A timeout or a failed download
			// throws instead and is caught below, which leaves the bundled screenshot in place.
			if (future.get(3, TimeUnit.SECONDS) == null) {
				System.out.println("[MacOSPermissionsSetup] Downloaded server image");
				BufferedImage newImage = ImageIO.read(new ByteArrayInputStream(downloader.result));
				imagePanel.setImage(newImage);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Lays out three rows: the title and description on top, the numbered steps in the centre, and
	 * the screenshot on the east side.
	 */
	private void initUI(File targetApp, Icon appIcon, int dialogType) {
		GbPanel leftPanel = new GbPanel(new ScaledInsets(0,0,10,0));
		leftPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DragPanel dragPanel = new DragPanel(targetApp, appIcon);
		dragPanel.setBorder(BorderFactory.createCompoundBorder(
				new RoundRectBorder(SHStyle.THEME_COLOR_BORDER, SHLF.scale(10), SHLF.scale(10), 
						SHStyle.PANEL_BACKGROUND_WHITE).setWidth(SHLF.scale(2f)), 
				SHBorderFactory.createEmptyBorder(10, 10, 10, 10)));
		
		GbPanel onePanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		JLabel one = new JLabel(ImageLoader.getImageIcon(ClientSharedIcons.MACOS_ONE));
		SwingUtil.setWidth(one, SHLF.scale(24));
		JLabel oneText = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_1"));
		JLabel ensureLabel;
		// dialogType 1 = screen recording, 2 = accessibility
		if (dialogType == 1) {
			ensureLabel = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_SR"));
		} else {
			ensureLabel = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_ACC")); 
		}
		JButton openSystemPreferencesButton = new JButton(Language.get("MACOS_OPEN"));
		// Any exception while opening the preferences pane is printed and the dialog stays open.
		openSystemPreferencesButton.addActionListener(e -> {
			try {
				if (dialogType == 2) {
					MacOSPrivacyUtil.openSystemPreferencesAccessibility();
				} else {
					MacOSPrivacyUtil.openSystemPreferencesScreenRecording();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		onePanel.add(one, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, 0, new ScaledInsets(7, 5, 5, 5));
		onePanel.add(oneText, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		onePanel.add(openSystemPreferencesButton, 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, 0);
		onePanel.add(ensureLabel, 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		GbPanel twoPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		JLabel two = new JLabel(ImageLoader.getImageIcon(ClientSharedIcons.MACOS_TWO));
		SwingUtil.setWidth(two, SHLF.scale(24));
		JLabel twoText = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_2"));
		twoPanel.add(two, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, 0, new ScaledInsets(7, 5, 5, 5));
		twoPanel.add(twoText, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// Repaints only when the flag changes, not on every mouse move, and only within 10 pixels
		// of the watched panel.
		swingEventHandlerOne = new GlobalEventListener.SwingEventAdapter() {

			@Override
			public void mouseNear(JComponent component, int distance) {
				if (distance <= 10) {
					if (!highlightOne) {
						highlightOne = true;
						rootComponent.repaint();
					}
				} else {
					if (highlightOne) {
						highlightOne = false;
						rootComponent.repaint();
					}
				}
			}

		};
		// The handler for the first highlight watches step two's panel; the second highlight is
		// tied to step three below.
		GlobalEventListener.registerMouseNearListener(twoPanel, swingEventHandlerOne);

		GbPanel threePanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		JLabel three = new JLabel(ImageLoader.getImageIcon(ClientSharedIcons.MACOS_THREE));
		SwingUtil.setWidth(three, SHLF.scale(24));
		JLabel threeText = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_3"));

		JLabel leftArrow = new JLabel(ImageLoader.getImageIcon(ClientSharedIcons.MACOS_RIGHT_ROUND_ARROW));
		leftArrow.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 20, 16));
		
		JPanel buffer = new GbPanel.SpacerPanel();
		// The arrow and the empty spacer get the same width, so the drag box stays centred between
		// them.
		SwingUtil.setSizesToWidest(leftArrow, buffer);
		
		JPanel dragPanelWrapper = new JPanel(new BorderLayout());
		dragPanelWrapper.add(buffer, BorderLayout.EAST);
		dragPanelWrapper.add(dragPanel, BorderLayout.CENTER);
		dragPanelWrapper.add(leftArrow, BorderLayout.WEST);
		
		threePanel.add(three, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, 0, new ScaledInsets(7, 5, 5, 5));
		threePanel.add(threeText, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		threePanel.add(dragPanelWrapper, 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, 0);

		swingEventHandlerTwo = new GlobalEventListener.SwingEventAdapter() {
			
			@Override
			public void mouseNear(JComponent component, int distance) {
				if (distance <= 10) {
					if (!highlightTwo) {
						highlightTwo = true;
						rootComponent.repaint();
					}
				} else {
					if (highlightTwo) {
						highlightTwo = false;
						rootComponent.repaint();
					}
				}
			}
			
		};
		GlobalEventListener.registerMouseNearListener(threePanel, swingEventHandlerTwo);

		// Only the fill colour of the drag box border changes: light blue while the mouse is
		// inside, white after it leaves.
		swingEventHandler = new GlobalEventListener.SwingEventAdapter() {
			@Override
			public void mouseEntered(JComponent component) {
				dragPanel.setBorder(BorderFactory.createCompoundBorder(
						new RoundRectBorder(SHStyle.THEME_COLOR_BORDER, SHLF.scale(10), SHLF.scale(10), SHStyle.PANEL_BACKGROUND_BLUE_LIGHTER).setWidth(SHLF.scale(2f)),
						SHBorderFactory.createEmptyBorder(10, 10, 10, 10)));
			}

			@Override
			public void mouseExited(JComponent component) {
				dragPanel.setBorder(BorderFactory.createCompoundBorder(
						new RoundRectBorder(SHStyle.THEME_COLOR_BORDER, SHLF.scale(10), SHLF.scale(10), SHStyle.PANEL_BACKGROUND_WHITE).setWidth(SHLF.scale(2f)),
						SHBorderFactory.createEmptyBorder(10, 10, 10, 10)));
			}
		};
		GlobalEventListener.registerMouseEnterListener(dragPanel, swingEventHandler);
		GlobalEventListener.registerMouseExitListener(dragPanel, swingEventHandler);

		// Y advances one row per step. The spacer's weighty of 1000 takes the leftover height, so
		// the steps stay packed at the top.
		int Y = 0;
		leftPanel.add(onePanel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 20, 0));
		leftPanel.add(twoPanel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 20, 0));
		leftPanel.add(threePanel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 20, 0));
		leftPanel.add(new GbPanel.SpacerPanel(), 0, Y++, 2, 1, 1, 1000, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		GbPanel rightPanel = new GbPanel();
		rightPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		imagePanel = new FitImagePanel() {

			@Override
			protected void postImagePaint(Graphics2D g2d, int x, int y, int w, int h) {

				// Highlight positions are given in a 1500 by 1300 reference frame and scaled to
				// the drawn image. For w=375 and h=325 both ratios are 0.25, so circleOne sits at
				// x+27.5, y+280 and measures 22.5 by 22.5.
				float xRatio = w / 1500f;
				float yRatio = h / 1300f;
				RoundRectangle2D main = new RoundRectangle2D.Float(
						x + SHLF.scale(40f), y + SHLF.scale(30f),
						w - SHLF.scale(80f), h - SHLF.scale(60f),
						SHLF.scale(30f), SHLF.scale(30f));

				RoundRectangle2D circleOne = new RoundRectangle2D.Float(
						x + (110f * xRatio), y + (1120f * yRatio), 
						(90f * xRatio), (90f * yRatio),
						10f, 10f);
				RoundRectangle2D circleTwo = new RoundRectangle2D.Float(
						x + (640f * xRatio), y + (390f * yRatio),
						(670f * xRatio), (380f * yRatio),
						10f, 10f);

				// With neither flag set, the screenshot is drawn without any overlay.
				Shape target;
				if (highlightOne) {
					target = circleOne;
				} else if (highlightTwo) {
					target = circleTwo;
				} else {
					return;
				}

				// The dimmed region is the inset rounded rectangle minus the highlight, so the
				// highlight keeps full opacity.
				Area outside = new Area(main);
				outside.subtract(new Area(target));
				
				Shape clip = g2d.getClip();
				try {
					g2d.setClip(outside);
					g2d.setColor(Color.BLACK);
					Composite composite = g2d.getComposite();
					try {
						// DST_OUT with an extra alpha of 0.5 halves the destination alpha inside
						// the clip, which fades the screenshot there. The composite and the clip
						// are restored in finally blocks, so later painting is unaffected.
						g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, 0.5f));
						g2d.fillRect(x, y, w, h);
					} finally {
						g2d.setComposite(composite);
					}
				} finally {
					g2d.setClip(clip);
				}

				// Outlines the highlight with a 5 pixel stroke after the clip has been restored,
				// so the outline is never cut off.
				g2d.setStroke(new BasicStroke(5f));
				g2d.setColor(SHStyle.ROW_SELECTION_BACKGROUND);
				g2d.draw(target);
			}
			
		};
		// The bundled screenshot shows at once; showDialog may replace it with the downloaded one.
		imagePanel.setImage(ImageLoader.getAsImage(ClientSharedIcons.MACOS_SCREENSHOT_ACCESSIBILITY));
		rightPanel.add(imagePanel, 0, 0, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		// Fixes the screenshot column at a 400 scaled pixel square, whatever the image size.
		SwingUtil.setWidth(rightPanel, SHLF.scale(400));
		SwingUtil.setHeight(rightPanel, SHLF.scale(400));
		
		JPanel topPanel = new JPanel(new BorderLayout(SHLF.scale(10), SHLF.scale(10)));
		topPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JLabel title;
		JLabel description;
		if (dialogType == 1) {
			title = new JLabel(Language.get("MACOS_GUIDE_SR_REQ"));
			description = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_SR_TITLE"));
		} else {
			title = new JLabel(Language.get("MACOS_GUIDE_ACC_REQ"));
			description = new JWrapLabel("<html>" + Language.get("MACOS_GUIDE_ACC_TITLE"));
		}
		title.setFont(SHStyle.largeFont);
		topPanel.add(title, BorderLayout.NORTH);
		topPanel.add(description, BorderLayout.CENTER);
		
		rootComponent.add(topPanel, BorderLayout.NORTH);
		rootComponent.add(leftPanel, BorderLayout.CENTER);
		rootComponent.add(rightPanel, BorderLayout.EAST);
	}

    /**
     * Only COPY is offered, and the drag image is set each time the source actions are queried,
     * which happens just before a drag starts.
     */
    class DragTransferHandler extends TransferHandler {

		private final File sourceFile;
		private final Image image;

		public DragTransferHandler(File sourceFile, Image image) {
			this.sourceFile = sourceFile;
			this.image = image;
		}

		@Override 
		public int getSourceActions(JComponent c) {
			setDragImage(image);
			return COPY;
		}

        @Override 
		public Transferable createTransferable(JComponent c) {
            // The transfer always carries a single file, the target application.
            ArrayList<File> files = new ArrayList<>();
			files.add(sourceFile);
			return new FileTransferable(files);
		}
    }

    /**
     * The drag image is the icon painted at its own size into an ARGB image. An icon with zero
     * width or height makes the BufferedImage constructor throw.
     */
    class DragPanel extends JPanel {
    	
    	public DragPanel(File sourceFile, Icon icon) {
    		JLabel iconLabel = new JLabel(icon);
    		setLayout(new GridLayout(1, 1));
    		add(iconLabel);
    		
    		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    		Graphics2D graphics = image.createGraphics();
    		try {
    			icon.paintIcon(null, graphics, 0, 0);
    		} finally {
    			graphics.dispose();
    		}
    		
    		setTransferHandler(new DragTransferHandler(sourceFile, image));
    		addMouseListener(new DragMouseAdapter());
    	}
    }

    /**
     * Starts the drag on a press rather than waiting for mouse motion. It needs the transfer
     * handler that DragPanel installs.
     */
    private class DragMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            JComponent c = (JComponent)e.getSource();
            TransferHandler handler = c.getTransferHandler();
            handler.exportAsDrag(c, e, TransferHandler.COPY);
        }
    }
}
