/*
 * Builds a Swing chat view that shows messages as stacked bubble panels inside a scroll pane. In
 * parallel it writes a plain styled transcript to chat_doc, which getChatDocument exposes.
 * Incoming messages pass through addMessage, which works on the event thread and merges
 * consecutive messages from the same sender, sent within a minute, into the last ChatBubble.
 * Otherwise addMessage appends a new bubble through BubbleAdder, which keeps the shared typing
 * bubble and a stretching filler as the last two rows. Typing notices go to that typing bubble,
 * and a HideTypingBubbleThread clears it about two seconds after the last update. Subclasses
 * supply isCustomerFacing, which decides which side's bubbles are blue, and sendMessage, which
 * receives the entered text or a link ID.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.util.DateFormatterUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.utils.Debugger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.progtools.threads.KillableRepeatAction;
import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.browser.Browser;
import utils.swing.components.JWrapLabel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.components.notifications.InAppNotification;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

/**
 * Field initializers, including typingBubble and the attribute sets declared further down, all run
 * before the constructor body, so initStyles and initGraphics can use them.
 */
public abstract class ChatPanel implements ChatEntryPanel.ChatEntryListener {
	/**
	 * Shared by the chat window, the filler, the notice bubbles and the area around chat bubbles,
	 * so all of them blend into one background.
	 */
	private final static Color mainPanelBackground = OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_LIGHT
			: new Color(249, 250, 250);
	
	private final GbPanel rootComponent = new GbPanel();

	public JPanel getRootComponent() {
		return rootComponent;
	}

	//Chat window
	private final StyledDocument chat_doc = new DefaultStyledDocument();
	private boolean hasChatContent = false;
	/**
	 * Last ChatBubble added, used by addMessage for grouping and by highlightLastMessage.
	 * BubbleAdder resets it to null when a notice bubble is added, so a message after a date or
	 * notice line always starts a new bubble.
	 */
	private ChatBubble lastBubble = null;
	/**
	 * Guards topNotificationPanel.
	 */
	private final Object LOCK = new Object();
	private InAppNotification topNotificationPanel;
	private final JPanel chat_panel_top = new JPanel();
	private final JPanel chat_panel_bottom = new JPanel();
	/**
	 * Kept as the last row of chatWindow with a large vertical weight, so bubbles stay packed at
	 * the top while the content is shorter than the view.
	 */
	private final JPanel chatWindowFiller = new JPanel();
	private final GbPanel chatWindow = new GbPanel();

	private final JScrollPane chat_scroll = new JScrollPane(chatWindow);

	private JLabel headerLabel;
	
	protected final RootPaneContainer rpc;
	private final boolean showAvatars;

	private JLabel warningLabel;
	private JPanel warningPanel;
	protected String displayName;

	protected JPanel chatEntryCardPanel;
	protected CardLayout chatEntryCardLayout;
	protected ChatEntryPanel chatEntryPanel;

	/**
	 * Width of chat_panel_top, updated on each resize; 0 until the first resize event.
	 */
	protected int chatPanelWidth=0;

	/**
	 * Pending scroll task, or null once its action has run; guarded by SCROLLER_LOCK.
	 */
	private ScrollDownThread scrollerRunner;
	private final Object SCROLLER_LOCK = new Object();

	/**
	 * Schedules itself on construction. Its action queues an event-thread update that sets the
	 * vertical bar to its maximum, then clears scrollerRunner so the next scrollToBottom can
	 * schedule again. The maximum is read inside the queued lambda, so it reflects the scroll
	 * range when the event thread runs it, not when the request was made.
	 */
	class ScrollDownThread extends KillableRepeatAction {
		ScrollDownThread() {
			super(10, 10, TimeUnit.MILLISECONDS, 50, SwingThreadPools.UI_THREAD_POOL);
			start();
		}

		@Override
		public void action() {
			SwingUtilities.invokeLater(() -> chat_scroll.getVerticalScrollBar().setValue(chat_scroll.getVerticalScrollBar().getMaximum()));
			synchronized (SCROLLER_LOCK) {
				scrollerRunner = null;
			}
		}
	}

	/**
	 * Coalesces requests: while a scheduled ScrollDownThread is still alive, further calls return
	 * without scheduling another, so a burst of messages leads to one scroll.
	 */
	public synchronized void scrollToBottom() {
		synchronized (SCROLLER_LOCK) {
			if (scrollerRunner != null && !scrollerRunner.isDead()) {
				return;
			}
			scrollerRunner = new ScrollDownThread();
		}
	}

	/**
	 * @param showAvatars True to show avatars next to chat messages
	 */
	public ChatPanel(RootPaneContainer rpc, String displayName, boolean showAvatars) {
		this.rpc = rpc;
		this.displayName = displayName;
		this.showAvatars = showAvatars;
		// initStyles must run first, because the initial date stamp added by initGraphics is
		// written to chat_doc with attr_plain. initStyles also calls the abstract isCustomerFacing
		// before any subclass field initializers have run, so overrides must not rely on subclass
		// instance fields.
		initStyles();
		initGraphics();
		initEventHandling();
	}

	/**
	 * Read once, during construction, when initGraphics builds the ChatEntryPanel; the same
	 * subclass-field caveat as for isCustomerFacing applies.
	 */
	protected boolean showNotifyButton() {
		return false;
	}

	/**
	 * Starts a new animation thread on every call, even while one is already running for the same
	 * bubble. Does nothing when the last item added was a notice.
	 */
	public void highlightLastMessage() {
		if(lastBubble!=null) {
			new MessageHighlightThread(lastBubble);
		}
	}

	static class MessageHighlightThread extends Thread {
		private final ChatBubble bubble;
		public MessageHighlightThread(ChatBubble bubble) {
			this.bubble = bubble;
			start();
		}
		public void run() {
			final Color endColor = new Color(227, 80, 79);
			final Color startColor = bubble != null ? bubble.getExistingBubbleBackground() : Color.BLUE;

			// Builds 20 border colours: ten fading from the bubble's own background to the red end
			// colour and ten fading back. For a red channel rising from 71 to 227, rStep is 156/9
			// ≈ 17.33, which gives 71, 88, … 227 at index 9; the second half starts at 227 and
			// falls to about 71 at index 19.
			int steps = 10;
			double rStep = (double)(endColor.getRed()-startColor.getRed()) /(steps-1);
			double gStep = (double)(endColor.getGreen()-startColor.getGreen()) /(steps-1);
			double bStep = (double)(endColor.getBlue()-startColor.getBlue()) /(steps-1);

			Color[] values = new Color[steps*2];
			int i=0;
			for(;i<steps;i++) {
				int r = (int) (rStep*i + startColor.getRed());
				int g = (int) (gStep*i + startColor.getGreen());
				int b = (int) (bStep*i + startColor.getBlue());
				values[i] = new Color(r, g, b);
			}

			// Negating the steps reverses the ramp for the return half, which counts from 0 again
			// through i-steps.
			rStep = -1*rStep;
			gStep = -1*gStep;
			bStep = -1*bStep;

			for(;i<steps*2;i++) {
				int r = (int) (rStep*(i-steps) + endColor.getRed());
				int g = (int) (gStep*(i-steps) + endColor.getGreen());
				int b = (int) (bStep*(i-steps) + endColor.getBlue());
				values[i] = new Color(r, g, b);
			}

			// Forces the final frame to the exact start colour, so truncation to int leaves no
			// residual tint on the border.
			values[values.length-1] = startColor;

			// Each colour is applied on the event thread with 30 ms between frames, so the flash
			// lasts about 600 ms; the sleeping happens on this background thread.
			for(Color c : values) {
				SwingUtilities.invokeLater(()->{
					if(bubble!=null) {
						bubble.setChatBorder(c);
						bubble.repaint();
					}
				});
				try { Thread.sleep(30); } catch (InterruptedException e1) { e1.printStackTrace(); }
			}
		}
	}

	/**
	 * chat_panel_top holds the header and the scrolling bubble list and takes the spare space;
	 * chat_panel_bottom holds the entry card panel at the bottom.
	 */
	protected void initGraphics() {
		this.rootComponent.setOpaque(false);

		JPanel topBottomPanel = new JPanel(new BorderLayout());
		topBottomPanel.add(chat_panel_top, BorderLayout.CENTER);
		topBottomPanel.add(chat_panel_bottom, BorderLayout.SOUTH);
		this.rootComponent.add(topBottomPanel, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));

		chatEntryCardLayout = new CardLayout();
		chatEntryCardPanel = new JPanel(chatEntryCardLayout);
		chatEntryPanel = new ChatEntryPanel(showNotifyButton(), this);
		chatEntryPanel.setBackground(getEntryPanelBackground());
		// Registered under the card name "OK"; subclasses can add other cards to
		// chatEntryCardPanel and switch between them with chatEntryCardLayout.
		chatEntryCardPanel.add(chatEntryPanel.getRootComponent(), "OK");

		headerLabel = new JLabel(Language.get("CHAT_TITLE"), JLabel.CENTER);

		warningLabel = new JWrapLabel("<html>" + Language.get("CHAT_WARNING_BLANKED") + "</html>");
		warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
		warningLabel.setForeground(Color.white);

		warningPanel = new JPanel(new GridLayout(1, 1));
		warningPanel.setBackground(new Color(169, 82, 82));
		warningPanel.add(warningLabel);
		// Starts hidden; nothing in this class makes it visible.
		warningPanel.setVisible(false);

		GbPanel headerPanel = new GbPanel(new ScaledInsets(0, 0, 0, 0));
		headerPanel.add(headerLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		headerPanel.add(warningPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		chat_panel_top.setLayout(new BorderLayout());
		chat_panel_top.add(BorderLayout.NORTH, headerPanel);
		chat_panel_top.add(BorderLayout.CENTER, chat_scroll);
		// Keeps the typing bubble's label width tied to the top panel width, so the label follows
		// the panel as it is resized.
		chat_panel_top.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				chatPanelWidth = chat_panel_top.getWidth();
				typingBubble.setMaxWidth(chatPanelWidth);
			}
		});

		chat_panel_bottom.setLayout(new BorderLayout());
		chat_panel_bottom.add(BorderLayout.CENTER, chatEntryCardPanel);
		chat_scroll.setBorder(SHBorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.BORDER_COLOR));

		chatWindow.setBackground(mainPanelBackground);
		chatWindowFiller.setBackground(mainPanelBackground);

		// Becomes the first row of the chat window and the first line of the transcript.
		addInitialDateStampToChat();
	}

	/**
	 * A null title hides the header label instead of showing empty text.
	 */
	public void setTitle(String title) {
		if(title!=null) {
			headerLabel.setVisible(true);
			headerLabel.setText(title);
		} else {
			headerLabel.setVisible(false);
		}
	}

	protected Color getEntryPanelBackground() {
		return SHStyle.PANEL_BACKGROUND_DARK;
	}

	private void addInitialDateStampToChat() {
		addNotificationMessageToChat(DateFormatterUtil.formatChatDateFull(System.currentTimeMillis()) +"\n\n");
	}



	/**
	 * Single shared instance; BubbleAdder moves it so it always sits directly below the newest
	 * bubble.
	 */
	final IsTypingBubble typingBubble = new IsTypingBubble();



	/**
	 * The bottom check is taken before the label changes, so a notice that makes the bubble taller
	 * still scrolls when the user was at the end. Each call either starts the hide thread or
	 * pushes its deadline back with touch, so the notice disappears about two seconds after the
	 * last update.
	 */
	public void updateIsTyping(String message) {
		// Check if we should automatically scroll
		boolean end  = isVerticalScrollerAtBottom();

		typingBubble.setMessage(message);

		if(end) {
			scrollToBottom();
		}

		// Under the lock, at most one hide thread is current; later calls only extend its
		// deadline.
		synchronized(typingBubbleLock) {
			if(typingBubbleThread==null) {
				typingBubbleThread = new HideTypingBubbleThread();
				typingBubbleThread.start();
			} else {
				typingBubbleThread.touch();
			}
		}

	}



	/**
	 * Guards typingBubbleThread, which is touched from the caller of updateIsTyping, from
	 * addMessage on the event thread and from the hide thread's queued callback.
	 */
	final Object typingBubbleLock = new Object();
	HideTypingBubbleThread typingBubbleThread = null;
	public class HideTypingBubbleThread extends Thread {
		private long targetTime;

		public void touch() {
			// 5000 - 3000 sets the deadline 2000 ms from now. updateIsTyping calls this from
			// another thread while run may be sleeping.
			targetTime = System.currentTimeMillis() + (5000-3000);
		}

		@Override
		public void run() {
			touch();
			try {
				// Loops because touch can move targetTime later during a sleep: after waking, it
				// re-checks the deadline and sleeps for the remaining time. An interrupt from
				// addMessage ends the wait at once.
				while(System.currentTimeMillis()<targetTime) {
					// Interrupts cancel the wait
					long timeToSleep = Math.max(targetTime-System.currentTimeMillis(),0);
					Thread.sleep(timeToSleep);
				}
			} catch (InterruptedException e) {
				// Do nothing.  This is a canceling action
			}
			SwingUtilities.invokeLater(() -> {
				synchronized(typingBubbleLock) {
					// Clears the notice only if this thread is still the current one. addMessage
					// interrupts the thread and sets the field to null, so an interrupted or
					// replaced thread does nothing here.
					if(typingBubbleThread==HideTypingBubbleThread.this) {
						clearTypingBubble();
						typingBubbleThread=null;
					}
				}
			});
		}

	}

	/**
	 * Adds a centred notice bubble and writes the same text in plain style to the transcript.
	 * Because the notice is not a ChatBubble, BubbleAdder clears lastBubble, so the next message
	 * opens a new bubble.
	 */
	protected void addNotificationMessageToChat(String message) {
		try {
			MessageBubble dateBubble = new MessageBubble(message);

			addBubbleToChatWindow(dateBubble);
			chat_doc.insertString(chat_doc.getLength(), message,attr_plain);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run on the event thread because it changes chatWindow's children; addBubbleToChatWindow
	 * arranges this.
	 */
	class BubbleAdder implements Runnable {

		private final JComponent bubble;

		public BubbleAdder(JComponent bubble) {
			this.bubble = bubble;
		}

		@Override
		public void run() {
			if (bubble instanceof IsTypingBubble) {
				chatWindow.remove(bubble);
			} else if (bubble instanceof ChatBubble) {
				// Only ChatBubble entries can be extended by later messages; any other entry ends
				// grouping.
				lastBubble = (ChatBubble) bubble;
			} else {
				lastBubble = null;
			}

			// Once anything has been added, the last two components are typingBubble and then
			// chatWindowFiller. Both are taken out and put back after the new bubble. Example:
			// with a date stamp and one message there are 4 components; the count drops to 2, the
			// new bubble goes in row 2, the typing bubble in row 3 and the filler in row 4.
			int currentComponentCount = chatWindow.getComponentCount();

			if(currentComponentCount>0) {
				chatWindow.remove(chatWindowFiller);
				currentComponentCount--;

				chatWindow.remove(typingBubble);
				currentComponentCount--;
			}

			// Bubble rows get weighty 1, the typing bubble 0 and the filler 1000, so nearly all
			// spare height goes to the filler.
			chatWindow.add(bubble,     0, currentComponentCount++, 1, 1, 1,    1, GridBagConstraints.NORTH,  GridBagConstraints.HORIZONTAL);
			chatWindow.add(typingBubble,  0, currentComponentCount++, 1, 1, 1,    0, GridBagConstraints.NORTH,  GridBagConstraints.BOTH);
			chatWindow.add(chatWindowFiller, 0, currentComponentCount++, 1, 1, 1, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

			// Needed because children changed after the last layout; without it the new rows would
			// not be laid out or painted until some other event.
			chatWindow.revalidate();
			chatWindow.repaint();
		}

	}

	/**
	 * Runs the adder at once on the event thread; from any other thread it queues the adder there.
	 */
	private void addBubbleToChatWindow(JComponent bubble) {
		BubbleAdder adder = new BubbleAdder(bubble);
		if(SwingUtilities.isEventDispatchThread()) {
			adder.run();
		} else {
			SwingUtilities.invokeLater(adder);
		}


	}

	/**
	 * Holds the plain transcript written alongside the bubbles: times, sender names and message
	 * text.
	 */
	public StyledDocument getChatDocument() {
		return chat_doc;
	}

	/**
	 * Hook called on the caller's thread before the UI update is queued; the default does nothing.
	 */
	protected void sendSessionEvent(final SessionChatMessage message) {}

	public void addMessage(final SessionChatMessage message) {
		hasChatContent =true;
		sendSessionEvent(message);
		SwingUtilities.invokeLater(()->{
			// Taken before anything is inserted, so adding a message scrolls only if the user was
			// already at the end.
			boolean atTheEnd = isVerticalScrollerAtBottom();
			try {
				// Any pending typing notice is removed at once and its hide thread cancelled,
				// since the message itself has arrived.
				synchronized(typingBubbleLock) {
					clearTypingBubble();
					if(typingBubbleThread!=null) typingBubbleThread.interrupt();
					typingBubbleThread=null;
				}

				// Grouping needs the same sender as the last bubble and less than 60000 ms since
				// that bubble last received text. lastMessageTime is refreshed on every append, so
				// messages arriving 30 s apart keep extending one bubble.
				boolean useLastBubble = lastBubble != null && lastBubble.chatMessage.isFromSameUser(message);
				useLastBubble = useLastBubble && System.currentTimeMillis() - lastBubble.lastMessageTime < 60000;
				boolean isTechnician = message.isTechnicianMessage();
				if (useLastBubble) {
					lastBubble.appendMessage(message);
				} else {
					BufferedImage technicianAvatar = null;
					if (message.getTechnicianDetails() != null) {
						// The avatar is looked up once, when the bubble is created; later
						// setAvatar calls affect only new bubbles.
						technicianAvatar = AvatarMap.getAvatarFor(message.getTechnicianDetails().uniqueID);
					}
					ChatBubble bubble = new ChatBubble(message, technicianAvatar);
					addBubbleToChatWindow(bubble);

					// The transcript gets a time and sender header only when a new bubble starts;
					// grouped messages add just the tabbed text line below.
					chat_doc.insertString(chat_doc.getLength(), "\n"+DateFormatterUtil.formatChatTime(System.currentTimeMillis()), isTechnician ? attr_hname_local : attr_hname_remote);
					chat_doc.insertString(chat_doc.getLength(), "     "+message.getSendersName(), isTechnician ? attr_uname_local : attr_uname_remote);
					chat_doc.insertString(chat_doc.getLength(), "\n", isTechnician ? attr_hname_local : attr_hname_remote);
				}
				if(atTheEnd)scrollToBottom();
				// Written for both new and grouped messages; the text comes from the message's
				// string form, whereas bubbles use getMessage.
				chat_doc.insertString(chat_doc.getLength(), "\t"+message+"\n", isTechnician ? attr_message_local : attr_message_remote);
			} catch (Throwable e) {
				if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] Error adding message "+e.getMessage());
				e.printStackTrace();
				Debugger.error("problem adding message", e);
			}
		});

	}

	/**
	 * Uses a single space rather than empty text, as the IsTypingBubble constructor does, so the
	 * label keeps its line height.
	 */
	private void clearTypingBubble(){
		typingBubble.timeLabel.setText(" ");
		typingBubble.timeLabel.repaint();
	}

	/**
	 * True when the bar's value plus its visible extent equals its maximum; being a pixel short of
	 * the end counts as not at the bottom.
	 */
	protected boolean isVerticalScrollerAtBottom() {
		final JScrollBar vbar = chat_scroll.getVerticalScrollBar();
		return vbar.getMaximum()==vbar.getValue() + vbar.getVisibleAmount();
	}

	/**
	 * Swaps which side's bubbles are blue; also called from initStyles during construction.
	 */
	protected abstract boolean isCustomerFacing();

	@Override
	public void notifyKeyTyped(){
	}

	protected void initEventHandling() {
		//NO-OP
	}

	@Override
	public void invokeScreenRecordingMessage() {}
	@Override
	public void invokeNotifyMessage() {}


	final SimpleAttributeSet attr_plain = new SimpleAttributeSet();
	SimpleAttributeSet attr_date = new SimpleAttributeSet();
	SimpleAttributeSet attr_message_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_message_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_uname_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_uname_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_hname_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_hname_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_tiny = new SimpleAttributeSet();
	final SimpleAttributeSet attr_underline_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_underline_remote = new SimpleAttributeSet();

	/**
	 * In a customer-facing panel technician messages get the blue background and others the gray
	 * one; otherwise the mapping is reversed. DARK_THEME selects the shade of each.
	 */
	protected Color getBubbleBackground(boolean isTechnician) {
		final Color blueBackground = OEMSwitches.DARK_THEME ? new Color(55,115,189) : new Color(71, 149, 245);
		final Color otherBackground = OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_DARKEST : SHStyle.PANEL_BACKGROUND_DARK;
		if(isCustomerFacing()) {
			if(isTechnician) {
				return blueBackground;
			} else {
				return otherBackground;
			}
		} else {
			if(isTechnician) {
				return otherBackground;
			} else {
				return blueBackground;
			}
		}
	}

	/**
	 * Follows the same swap as getBubbleBackground, so the text colour for a message pairs with
	 * the background it receives.
	 */
	protected Color getBubbleForeground(boolean isTechnician) {
		final Color otherForeground = Color.WHITE;
		final Color blueForeground = OEMSwitches.DARK_THEME ? UIManager.getColor("textText") : SHStyle.EXAMPLE_TEXT_COLOR_DARKER;
		if(isCustomerFacing()) {
			if(isTechnician) {
				return blueForeground;
			} else {
				return otherForeground;
			}
		} else {
			if(isTechnician) {
				return otherForeground;
			} else {
				return blueForeground;
			}
		}
	}

	/**
	 * Each derived set is a clone of attr_plain taken after its font settings, so each starts from
	 * the same scaled 13-point SansSerif base and then overrides colour or size. The clones are
	 * independent copies, so changing one does not alter the others.
	 */
	protected void initStyles() {
		StyleConstants.setFontSize(attr_plain, SimpleHelpLookAndFeel.scale(13));
		StyleConstants.setBold(attr_plain, false);
		StyleConstants.setItalic(attr_plain, false);
		StyleConstants.setForeground(attr_plain, UIManager.getColor("textText"));
		StyleConstants.setFontFamily(attr_plain, "SansSerif");

		// The 6-point style used for the blank lines that separate grouped messages in a bubble.
		attr_tiny = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setFontSize(attr_tiny, SimpleHelpLookAndFeel.scale(6));

		attr_date = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_date, OEMSwitches.DARK_THEME ? new Color(200,200,200) : Color.DARK_GRAY);
		StyleConstants.setAlignment(attr_date, StyleConstants.ALIGN_CENTER);

		attr_message_local = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_message_local, getBubbleForeground(false));

		attr_uname_local = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_uname_local, SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
		StyleConstants.setFontSize(attr_uname_local, SHStyle.smallFont.getSize());

		attr_hname_local = (SimpleAttributeSet) attr_plain.clone();

		// Not cloned from attr_plain: it holds only underline and colour, and it is merged over
		// the existing text attributes when links are marked, so the message font stays.
		StyleConstants.setUnderline(attr_underline_local, true);
		StyleConstants.setForeground(attr_underline_local, SHStyle.EXAMPLE_TEXT_COLOR);

		attr_message_remote = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_message_remote, getBubbleForeground(true));

		attr_uname_remote = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_uname_remote, SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
		StyleConstants.setFontSize(attr_uname_remote, SHStyle.smallFont.getSize());

		attr_hname_remote = (SimpleAttributeSet) attr_plain.clone();

		// Cloned from attr_underline_local, so it also carries the underline flag.
		attr_underline_remote = (SimpleAttributeSet) attr_underline_local.clone();
		StyleConstants.setForeground(attr_underline_remote, SHStyle.EXAMPLE_TEXT_COLOR);
	}

	/**
	 * Takes the entered text from the entry panel and hands it to sendMessage; this method does
	 * not add the text to the chat view itself.
	 */
	@Override
	public void invokeSendMessage() {
		final String message = chatEntryPanel.removeEnteredText();
		sendMessage(message);
	}


	@Override
	public void invokeSendLinkID(String linkID) {
		sendMessage(linkID);
	}

	protected abstract void sendMessage(final String message);





	// ==================================================
	// ==================== MESSAGE BUBBLE ====================
	// ==================================================
	static class IsTypingBubble extends MessageBubble {

		public IsTypingBubble() {
			super(" "); // needs a default message set to get layout right
			timeLabel.setFont(SHStyle.smallerFont);
		}

		/**
		 * Sets the label to the panel width less a scaled 40-pixel margin; called on each resize
		 * of the top panel.
		 */
		public void setMaxWidth(int chatPanelWidth) {
			SwingUtil.setWidth(timeLabel, chatPanelWidth-SimpleHelpLookAndFeel.scale(40));
		}

		/**
		 * Callable from any thread: it updates directly on the event thread and otherwise queues
		 * the update there.
		 */
		public void setMessage(final String message) {
			if(SwingUtilities.isEventDispatchThread()) {
				timeLabel.setText(message);
				timeLabel.repaint();
			}
			else {
				SwingUtilities.invokeLater(()->{
					timeLabel.setText(message);
					timeLabel.repaint();
				});
			}
		}
	}


	/**
	 * A plain, centred single-label row used for date stamps and notices and as the base of the
	 * typing bubble; timeLabel holds the whole text.
	 */
	static class MessageBubble extends GbPanel {

		protected final JLabel timeLabel;

		public MessageBubble(String message) {
			super();
			setBackground(mainPanelBackground);
			timeLabel = new JLabel(message);
			timeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			timeLabel.setFont(SHStyle.smallFont);
			timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			add(timeLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 5, 5));
		}
	}





	/**
	 * The sender name is shown in an "<html>" label. Escaping the five markup characters keeps a
	 * name such as "<b>x" from being rendered as markup. Returns null for null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isURL(String potentialURL) {
		try {
			new URL(potentialURL);
			return true;
		} catch (Throwable t) {
			return URLPATTERN.matcher(potentialURL).matches();
		}
	}

	private static final LinkController LINKCONTROLLER = new LinkController();
	/**
	 * Needs a scheme followed by a colon, a www prefix, or a domain followed by a slash, then at
	 * least one more character. Because isURL calls matches(), the whole word must fit;
	 * "example.org" without a slash does not.
	 */
	public static final Pattern URLPATTERN = Pattern.compile("(?xi)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z\\d%])|www\\d{0,3}[.]|[a-z\\d.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?]))",
			Pattern.CASE_INSENSITIVE);

	/**
	 * An inner class, because it reads chatWindow, showAvatars, the attribute sets and
	 * getBubbleBackground from the enclosing panel.
	 */
	class ChatBubble extends GbPanel {

		private final StyledDocument chatBubbleDoc = new DefaultStyledDocument();
		private final JTextPane chatBubbleTextPane = new JTextPane(chatBubbleDoc) {
			@Override
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				// Caps the preferred width at the chat window's width minus a scaled 80 pixels, so
				// long messages wrap inside the bubble instead of widening the window.
				dim.width = Math.min(dim.width, chatWindow.getWidth() -SHLF.scale(80));
				return dim;
			}

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
			}
		};

		private AvatarPanel avatarPanel;
		private final JLabel timeLabel;
		private SessionChatMessage chatMessage;
		private final JLabel nameLabel;
		/**
		 * Set on every addMessage, so the one-minute grouping window restarts with each message
		 * added to this bubble.
		 */
		private long lastMessageTime;
		/**
		 * Fixed for the bubble's lifetime; the highlight animation starts and ends on it.
		 */
		private final Color bubbleBackground;

		/**
		 * Also recolours the avatar, time label and text pane. The null checks are needed because
		 * the constructor calls this before timeLabel is assigned, and avatarPanel may never be
		 * created.
		 */
		@Override
		public void setBackground(Color c) {
			super.setBackground(c);
			if (avatarPanel != null) {
				avatarPanel.setBackground(c);
			}
			if (timeLabel != null) {
				timeLabel.setBackground(c);
			}
			if (chatBubbleTextPane != null) {
				chatBubbleTextPane.setBackground(c);
			}
		}

		public Color getExistingBubbleBackground() {
			return bubbleBackground;
		}

		public ChatBubble(SessionChatMessage message, Image avatar) {
			super();
			this.chatMessage  = message;
			// A zero minimum size lets GridBagLayout shrink the pane when the window is narrower
			// than its preferred width.
			chatBubbleTextPane.setMinimumSize(new Dimension(0,0));


			// Computed before the first text is inserted and before initUI draws the border with
			// it.
			bubbleBackground = getBubbleBackground(message.isTechnicianMessage());
			try {
				addMessage(message);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}

			// An avatar panel is created only when an image exists and avatars are enabled; for
			// non-technician messages null is passed in place of the image, alongside the default
			// icon.
			if(avatar!=null && showAvatars) {
				if(message.isTechnicianMessage()) {
					avatarPanel = new AvatarPanel(AvatarMap.AVATAR_WIDTH / 2, AvatarMap.AVATAR_HEIGHT / 2, avatar, ImageLoader.getAsImage(ClientBaseIcons.AVATAR_DEFAULT), null);
				}
				else {
					avatarPanel = new AvatarPanel(AvatarMap.AVATAR_WIDTH / 2, AvatarMap.AVATAR_HEIGHT / 2, null, ImageLoader.getAsImage(ClientBaseIcons.AVATAR_DEFAULT), null);
					avatarPanel.setBackground(mainPanelBackground);
				}
			}

			// setBackground also gives the text pane the panel colour, so the bubble colour is
			// applied to it again right after.
			setBackground(mainPanelBackground);
			chatBubbleTextPane.setEditable(false);
			chatBubbleTextPane.setBackground(bubbleBackground);

			// One shared LinkController serves every bubble.
			chatBubbleTextPane.addMouseListener(LINKCONTROLLER);

			timeLabel = new JLabel(DateFormatterUtil.formatChatTime(System.currentTimeMillis()));
			timeLabel.setForeground(OEMSwitches.DARK_THEME ? SHStyle.EXAMPLE_TEXT_COLOR : SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			timeLabel.setFont(SHStyle.smallFont);

			nameLabel = new JWrapLabel("<html>" +escapeHtml(message.getSendersName()));
			nameLabel.setForeground(OEMSwitches.DARK_THEME ? SHStyle.EXAMPLE_TEXT_COLOR : SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			nameLabel.setFont(SHStyle.smallFont);
			// The name row is shown only for technician messages.
			nameLabel.setVisible(message.isTechnicianMessage());

			DefaultCaret caret = (DefaultCaret)chatBubbleTextPane.getCaret();
			// NEVER_UPDATE keeps the caret from following appended text, so appending to a bubble
			// does not pull the scroll pane towards it.
			caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

			initUI();
		}



		private void addMessage(SessionChatMessage chatMessage) throws BadLocationException {

			String message = chatMessage.getMessage();
			lastMessageTime = System.currentTimeMillis();


			// Create version with links determined
			int originalStartIndex = chatBubbleDoc.getLength();
			chatBubbleDoc.insertString(chatBubbleDoc.getLength(), message,
					chatMessage.isTechnicianMessage() ? attr_message_local : attr_message_remote);

			// Check for words that need linking
			String[] words = message.split("\\s");// Split on whitespace to find URLs
			int searchFrom = 0;
			for(String word : words) {
				// Searching from searchFrom finds each word's own occurrence, so a repeated word
				// maps to its later position. Empty strings from consecutive whitespace match at
				// searchFrom and leave it unchanged, and isURL rejects them.
				int indexOf = message.indexOf(word, searchFrom);
				searchFrom = indexOf + word.length();
				if(isURL(word)) {
					// Hyperlink it!
					chatBubbleDoc.setCharacterAttributes(
							originalStartIndex+indexOf,word.length(),
							chatMessage.isTechnicianMessage() ? attr_underline_local : attr_underline_remote,
									false);
				}
			}

		}

		/**
		 * Separates grouped messages with a blank line in the tiny style, then inserts and
		 * link-marks the new text the same way as the first; the repaint is queued on the event
		 * thread.
		 */
		public void appendMessage(SessionChatMessage newMessage) {
			try {
				chatBubbleDoc.insertString(chatBubbleDoc.getLength(), "\n\n",attr_tiny);
				addMessage(newMessage);
				repaintBubble();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		private void repaintBubble() {
			SwingUtilities.invokeLater(this::repaint);
		}

		/**
		 * Rebuilds the text pane's border on every call, from the light border colour, this
		 * panel's background and the given colour, with 5/5/2/5 padding inside. The highlight
		 * animation calls this with each frame colour.
		 */
		public void setChatBorder(Color bubbleBackground) {
			ImprovedRoundRectBorder roundRectBorder = new ImprovedRoundRectBorder(SHStyle.BORDER_COLOR_LIGHT,
					getBackground(), bubbleBackground);
			Border border = SHBorderFactory.createCompoundBorder(roundRectBorder, SHBorderFactory.createEmptyBorder(5, 5, 2, 5));
			roundRectBorder.setWidth(1);
			roundRectBorder.setRadius(SimpleHelpLookAndFeel.scale(4));
			chatBubbleTextPane.setBorder(border);
		}

		private void initUI() {
			// Set base text settings
			SimpleAttributeSet aSet = new SimpleAttributeSet();
			StyleConstants.setLineSpacing(aSet, 0.30f);
			// Technician text is right-aligned and other text left-aligned, matching the side its
			// bubble is laid out on.
			if(!chatMessage.isTechnicianMessage())
				StyleConstants.setAlignment (aSet, StyleConstants.ALIGN_LEFT);
			else
				StyleConstants.setAlignment (aSet, StyleConstants.ALIGN_RIGHT);
			chatBubbleTextPane.setParagraphAttributes (aSet, false);
			setChatBorder(bubbleBackground);

			// Add message bubble
			int topGap    = 5;
			int leftGap   = 10;
			int rightGap  = 10;

			int innerGap  = 10;

			int X = 0;
			// chatPaneGap is 3 for technician messages and 5 otherwise.
			int chatPaneGap = chatMessage.isTechnicianMessage() ? topGap-2 : topGap;

			// A non-technician avatar takes column 0 across two rows on the left; its inset
			// replaces the left gap, which is then zeroed for the text pane.
			if(avatarPanel !=null && !chatMessage.isTechnicianMessage()) {
				add(avatarPanel, X++, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new ScaledInsets(chatPaneGap, leftGap, 0,innerGap));
				leftGap = 0;
			}

			// Row 0 holds the right-aligned name and the time; row 1 holds the text pane, which
			// spans both columns when there is no avatar and otherwise has the avatar to its
			// right.
			if(chatMessage.isTechnicianMessage()) {
				nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				add(nameLabel,  X,   0, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new ScaledInsets(topGap, leftGap, 0,rightGap));
				add(timeLabel,  X+1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new ScaledInsets(topGap, 0, 0, rightGap));
				add(chatBubbleTextPane,  X++, 1, avatarPanel!=null ? 1 : 2, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new ScaledInsets(chatPaneGap, leftGap-3, topGap-2, rightGap-3));

				if(avatarPanel !=null) add(avatarPanel,  X++,   1, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new ScaledInsets(chatPaneGap, 0, 0, rightGap));
			} else {
				// Non-technician messages show no name or time label; the text pane spans two
				// columns in row 1, after the avatar if there is one.
				add(chatBubbleTextPane,  X,   1, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new ScaledInsets(chatPaneGap, leftGap-3, topGap-3, rightGap-3));
			}
		}
	}



	/**
	 * A single static instance, shared by all bubbles, that opens the clicked word in a browser
	 * when it looks like a URL.
	 */
	private static class LinkController extends MouseAdapter implements MouseMotionListener {

		@Override
		public void mouseClicked(MouseEvent event) {
			JTextPane editor = (JTextPane) event.getSource();

			if(editor.isEditable()) {
				return;
			}

			Point pt = new Point(event.getX(), event.getY());
			// The click is converted to a document offset, which is then used as an index into
			// getText.
			int pos = editor.viewToModel(pt);

			String text = editor.getText();
			if(pos<0||pos>=text.length())
				return;

			// Copy text from last white space before cursor to first white space after cursor
			int firstSpace = -1;
			int lastSpace = -1;
			for(int i=pos;i>=0;i--) {
				if(Character.isWhitespace(text.charAt(i))) {
					firstSpace = i+1;
					break;
				}
			}
			if(firstSpace==-1) firstSpace = 0;
			for(int i=pos;i<text.length();i++) {
				if(Character.isWhitespace(text.charAt(i))) {
					lastSpace = i;
					break;
				}
			}
			if(lastSpace==-1) lastSpace = text.length();
			if(firstSpace>=lastSpace) return;




			try {
				String url = text.substring(firstSpace,lastSpace);

				if(isURL(url)) {
					try {
						Browser.openURL(new URL(url));
					} catch (MalformedURLException ex) {
						try {
							Browser.openURL(new URL("http://"+url));
						} catch (Exception exx) {
							exx.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable t) {
				System.out.println("Text = "+text+" First="+firstSpace+" Last="+lastSpace);
				t.printStackTrace();
			}
		}
	}



	/**
	 * Passes straight through to the entry panel.
	 */
	public void setInputEnabled(boolean b) {
		chatEntryPanel.setInputEnabled(b);
	}

	@Override
	public boolean isMobileCustomer() { return false; }



	/**
	 * Keeps at most one top notification: any current one is hidden before the new one is shown
	 * over chat_panel_top. The nested call to hideNotificationPanel takes LOCK again, which Java
	 * monitors allow on the same thread.
	 */
	protected void showTopNotification(String message) {
		synchronized(LOCK) {
			if (topNotificationPanel != null) {
				hideNotificationPanel();
			}
			topNotificationPanel = InAppNotification.showTopNotification(chat_panel_top, message, InAppNotification.NotificationStyle.ERROR);
		}
	}
	protected void hideNotificationPanel() {
		synchronized(LOCK) {
			if(topNotificationPanel!=null) {
				topNotificationPanel.hideNotificationPanel();
				topNotificationPanel=null;
			}
		}
	}

	/**
	 * Decodes and scales the image and stores it under the technician's unique ID for bubbles
	 * created afterwards; existing bubbles keep their image. Null bytes leave the map untouched,
	 * while a decoding or scaling failure stores null for that ID.
	 */
	public void setAvatar(byte[] avatarBytes, BasicTechUser techUser) {
		if (avatarBytes == null) {
			return;
		}
		try {
			BufferedImage technicianAvatar = ImageIO.read(new ByteArrayInputStream(avatarBytes));
			technicianAvatar = AvatarMap.createScaledAvatar(technicianAvatar);
			AvatarMap.setAvatar(techUser.uniqueID, technicianAvatar);
			System.out.println("[ChatPanel] Set avatar for "+techUser.displayName);
		} catch (Throwable e) {
			AvatarMap.setAvatar(techUser.uniqueID, null);
			e.printStackTrace();
		}
	}
}
