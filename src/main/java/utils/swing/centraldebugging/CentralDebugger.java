/*
 * Builds a tabbed debugging window with logging, tracing, switches and counters tabs around one
 * debugging object. The constructor records itself and that object in static fields, fills the log
 * area with system information and buffered output, and reflects over the object's class to build
 * one editable row for each public field. Every button feeds a single private dispatcher keyed on
 * the event source. A background thread re-enters that dispatcher to refresh the counters on a
 * timer. Apply copies the row values back into the static fields and then calls
 * applyDebugSettings.
 */
package utils.swing.centraldebugging;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import valriza.stream.OpenByteArrayOutputStream;

import utils.centraldebugging.AbstractCentralDebugging;
import utils.files.FileUtil;
import utils.ostools.SystemInfo;
import utils.progtools.StackDumper;
import utils.stream.FixedByteBuffer;
import utils.swing.SwingUtil;
import utils.swing.components.TextFieldPrintStream;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.components.iconnedfields.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.GbPanel;
import utils.swing.screenshot.ScreenshotTaker;

/**
 * Debug console frame that is also the listener for its own buttons, its window and its switch
 * filter field.
 */
public class CentralDebugger extends SimpleHelpFrame implements ActionListener, WindowListener, MessageFieldHandler.FilterListener
{
	/**
	 * Formats the timestamp printed at the top of every counters snapshot.
	 */
	private final SimpleDateFormat  sdf             = new SimpleDateFormat("yyyy MMM dd (EEE), HH:mm:ss.SSS");
	
	/**
	 * Rows in the same order they were added to allRowsPanel, which is alphabetical by field name;
	 * setFilter walks this list to show or hide them.
	 */
	private final ArrayList<RowPanel> allRows    = new ArrayList<>();
	private final GbPanel             allRowsPanel;
	
	private final JPanel              tracer     = new JPanel();
	private final JButton             trace      = new JButton("Dump Threads");
	private final JButton             heap       = new JButton("Dump Memory");
	private final JButton             tcopy      = new JButton("Copy All");
	private final JButton             sshots     = new JButton("SShots");
	private final JButton             automaton  = new JButton("Automation");
	private final JToggleButton       screenshot = new JToggleButton("ScreenShot");
	private final JToggleButton       stepping   = new JToggleButton("Stepping");
	private final JTextField          steptext   = new JTextField("step after this text");
	private final JButton             step       = new JButton("Step");
	/**
	 * Holds the latest thread dump, which the tracing Copy All button places on the clipboard.
	 */
	private final JTextArea           tshow      = new SHDebugTextArea();
	
	private final JPanel              simulation = new JPanel();
	private final JTextField          simname    = new JTextField("SimulationOne");
	private final JToggleButton       record     = new JToggleButton("Record");
	private final JToggleButton       playback   = new JToggleButton("Play");
	private final JLabel              recstatus  = new JLabel("");
	private final ButtonGroup         simgroup   = new ButtonGroup();
	
	private final JPanel              logging    = new JPanel();
	private final JToggleButton       sclock     = new JToggleButton("Scroll", true);
	private final JButton             lcopy      = new JButton("Copy All");
	private final JButton             lmark      = new JButton("Mark");
	private final JButton             clear      = new JButton("Clear");	
	private final JToggleButton       bufB       = new JToggleButton("100KB", true);
	private final JToggleButton       bufC       = new JToggleButton("1MB");
	private final JToggleButton       bufD       = new JToggleButton("5MB");
	private final JTextArea           logsTextArea    = new SHDebugTextArea();
	/**
	 * Created once in the constructor, and every logging-tab button (scroll, clear, buffer size)
	 * acts on this stream.
	 */
	private final TextFieldPrintStream  logstream;
	
	private final JPanel              switches   = new JPanel();
	private final JButton             apply      = new JButton("Apply");
	private final JSearchTextField    searchTextField   = new JSearchTextField("Filter ...");
	
	private final JPanel              counters        = new JPanel();
	private final JButton             update          = new JButton("Update");
	private final JButton             reset           = new JButton("Reset All");
	private final JToggleButton       updateo         = new JToggleButton("(Off)");
	private final JToggleButton       updatef         = new JToggleButton("(Fast)");
	private final JToggleButton       updatem         = new JToggleButton("(Medium)");
	private final JToggleButton       updates         = new JToggleButton("(Slow)");
	
	private final JTabbedPane        pane;
	
	/**
	 * Non-null only while the ScreenShot toggle is selected.
	 */
	private ScreenshotTaker screenshotTaker = null;
	
	private final JTextArea           countersTextArea = new SHDebugTextArea();
	
	private String sysinfo;
	
	/**
	 * Maps a field name to its editor, a JCheckBox for primitive boolean fields and a JTextField
	 * otherwise; it shares its keys with feds.
	 */
	private final HashMap<String,JComponent> gens = new HashMap<>();

	/**
	 * Maps a field name to the reflected field that Apply writes into; it is filled in step with
	 * gens.
	 */
	private final HashMap<String,Field> feds = new HashMap<String,Field>();
	
	/**
	 * Set by the constructor, so the most recently built console replaces any earlier one.
	 */
	private static CentralDebugger            INSTANCE   = null;
	private static AbstractCentralDebugging  CDB_INSTANCE   = null;
	
	// Lock object handed out by the multi printer while stepping is active
	private Object STEP;
	
	public CentralDebugger(AbstractCentralDebugging centralDebuggingInstance, String dir, String name)
	{
		super("Debugging Console: "+name);
		
		
		INSTANCE = this;
		CDB_INSTANCE = centralDebuggingInstance;

		// getDeclaredFields returns only the fields declared on the concrete class, so fields
		// inherited from a superclass get no row.
		Field[] fields = CDB_INSTANCE.getClass().getDeclaredFields();
		
		this.pane = new JTabbedPane();
		this.getContentPane().add(pane);
		
		this.pane.addTab("Logging", logging);
		this.pane.addTab("Tracing", tracer);
		this.pane.addTab("Switches", switches);
		this.pane.addTab("Counters", counters);
		
		this.logging.setLayout(new BorderLayout());
		final JPanel buttons = new JPanel();
		this.logging.add("North", buttons);
		this.logging.add("Center", new JScrollPane(logsTextArea));
		
		{
			// System info and the fixed buffer's contents are written into an in-memory stream
			// first, so they appear as the initial log text before the live stream takes over.
			OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
			PrintStream pout = new PrintStream(bout);

			this.sysinfo = SystemInfo.getFullInfo();
			pout.println(this.sysinfo);
			
			try
			{
				// A failure here is only printed, so the window still opens with at least the
				// system information.
				FixedByteBuffer.INSTANCE.writeContentsTo(pout);
			}
			catch (Throwable x)
			{
				x.printStackTrace();
			}
			
			this.logsTextArea.setText(new String(bout.getByteArray(), 0, bout.size(), StandardCharsets.UTF_8));
			
			// The header repeats the system info followed by a separator line and is handed to the
			// live log stream.
			final String header = this.sysinfo+"\r\n--- Log follows... ---\r\n";
			this.logstream = new TextFieldPrintStream(this.logsTextArea, header);
		}
		
		this.logsTextArea.setEditable(false);
		buttons.setLayout(new ScaledFlowLayout(FlowLayout.LEFT));
		buttons.add(this.bufB);
		buttons.add(this.bufC);
		buttons.add(this.bufD);
		buttons.add(new JPanel());
		buttons.add(this.sclock);
		buttons.add(this.lcopy);
		buttons.add(this.lmark);
		buttons.add(this.clear);
		buttons.add(new JPanel());
		buttons.add(this.stepping);
		buttons.add(this.step);
		buttons.add(this.steptext);
		// Grouping makes the three buffer sizes mutually exclusive, and each selection sends its
		// own limit to the log stream.
		final ButtonGroup bg = new ButtonGroup();
		bg.add(this.bufB);
		bg.add(this.bufC);
		bg.add(this.bufD);
		
		this.tracer.setLayout(new BorderLayout());
		final JPanel buttons1 = new JPanel();
		this.tracer.add("North", buttons1);
		this.tracer.add("Center", new JScrollPane(this.tshow));
		this.tshow.setEditable(false);
		buttons1.setLayout(new ScaledFlowLayout(FlowLayout.LEFT));
		buttons1.add(this.heap);
		buttons1.add(this.trace);
		buttons1.add(this.tcopy);
		buttons1.add(this.automaton);
		buttons1.add(new JPanel());
		buttons1.add(this.screenshot);
		
		this.counters.setLayout(new BorderLayout());
		final JPanel buttons2 = new JPanel();
		this.counters.add("North", buttons2);
		this.counters.add("Center", new JScrollPane(this.countersTextArea));
		this.countersTextArea.setFont(new Font("Monospaced", Font.PLAIN, SimpleHelpLookAndFeel.scale(12)));
		this.countersTextArea.setEditable(false);
		
		// NEVER_UPDATE keeps the caret from moving when the counters text is replaced on every
		// refresh, so the scrolled view stays where the user left it.
		final DefaultCaret caret = (DefaultCaret)this.countersTextArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		
		buttons2.setLayout(new ScaledFlowLayout());
		buttons2.add(this.update);
		buttons2.add(this.reset);
		buttons2.add(this.updateo);
		buttons2.add(this.updatef);
		buttons2.add(this.updatem);
		buttons2.add(this.updates);
		final ButtonGroup bg1 = new ButtonGroup();
		bg1.add(this.updateo);
		bg1.add(this.updatef);
		bg1.add(this.updatem);
		bg1.add(this.updates);
		// Off is selected at start, so the update thread triggers no refresh until Fast, Medium or
		// Slow is chosen.
		this.updateo.setSelected(true);

		this.switches.setLayout(new BorderLayout());
		
		this.allRowsPanel = new GbPanel();
		this.switches.add("Center", new JScrollPane(allRowsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		
		// Sorting by name makes the switch rows appear alphabetically.
		Arrays.sort(fields, new FieldComparator());
		
		int N = 0;
		for (final Field field1 : fields)
		{
			field1.setAccessible(true);
			if (!Modifier.isPublic(field1.getModifiers()))
				continue;
			N++;
		}
		for (final Field field : fields)
		{
			// Only public fields get a row; the rest are skipped after being made accessible.
			field.setAccessible(true);
			if (!Modifier.isPublic(field.getModifiers()))
				continue;
			
			final RowPanel panel = new RowPanel(field.getName());
			
			// Using the current component count as the grid row places each new row directly below
			// the previous one, and a vertical weight of 0 keeps the rows from stretching.
			this.allRowsPanel.add(panel, 0, this.allRowsPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			allRows.add(panel);
			
			panel.add(new JLabel(field.getName()));
			
			// This test is true only for primitive boolean, so a Boolean wrapper field gets a text
			// field instead of a checkbox.
			if (boolean.class.isAssignableFrom(field.getType()))
			{
				final JCheckBox cb = new JCheckBox();
				panel.add(cb);
				this.gens.put(field.getName(), cb);
				this.feds.put(field.getName(), field);
				try
				{
					// Reading with a null target works only for static fields; an instance field
					// throws here, the exception is printed and the checkbox stays unselected.
					cb.setSelected((Boolean) field.get(null));
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				final JTextField tf = new JTextField();
				panel.add(tf);
				this.gens.put(field.getName(), tf);
				this.feds.put(field.getName(), field);
				try
				{
					// Concatenation renders a null value as the text "null".
					tf.setText(""+field.get(null));
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// A trailing filler with vertical weight 1 takes up the spare height, so the rows stay
		// packed at the top of the scroll pane.
		this.allRowsPanel.add(new JPanel(), 0, this.allRowsPanel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		final GbPanel buttons3 = new GbPanel(new ScaledInsets(3, 5, 3, 5));
		this.switches.add("North", buttons3);
		buttons3.add(this.apply, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		buttons3.add(this.searchTextField, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		// Typing in the search field calls back into setFilter.
		this.searchTextField.setFilterListener(this);

		this.simgroup.add(this.record);
		this.simgroup.add(this.playback);
		this.simulation.setLayout(new ScaledFlowLayout(FlowLayout.CENTER));
		this.simulation.add(this.simname);
		this.simulation.add(this.record);
		this.simulation.add(this.playback);
		this.simulation.add(this.recstatus);
		
		this.heap.addActionListener(this);
		this.trace.addActionListener(this);
		this.tcopy.addActionListener(this);
		this.sshots.addActionListener(this);
		this.automaton.addActionListener(this);
		this.screenshot.addActionListener(this);
		this.stepping.addActionListener(this);
		this.step.addActionListener(this);
		this.update.addActionListener(this);
		this.reset.addActionListener(this);
		this.updatef.addActionListener(this);
		this.updatem.addActionListener(this);
		this.updates.addActionListener(this);
		this.apply.addActionListener(this);

		this.sclock.addActionListener(this);
		this.lcopy.addActionListener(this);
		this.lmark.addActionListener(this);
		this.clear.addActionListener(this);
		this.bufB.addActionListener(this);
		this.bufC.addActionListener(this);
		this.bufD.addActionListener(this);
		
		this.record.addActionListener(this);
		this.playback.addActionListener(this);

		this.addWindowListener(this);
		
		this.setBounds(0, 0, SHLF.scale(800), SHLF.scale(640));
		this.setVisible(true);
		
		// Started after the window is shown; the thread loops without end and polls the
		// update-rate toggles.
		new UpdateThread().start();
	}
	
	/**
	 * Returns the stream that writes into the log area.
	 */
	public PrintStream getPrintStream()
	{
		return logstream;
	}
	
	@Override
	public void setFilter(String filter, boolean immediately)
	{
		String[] filters = null;
		if (filter != null)
		{
			filter = filter.trim();
			filters = filter.split(" ");
		}
		
		for (final RowPanel panel : this.allRows)
			panel.filter(filters);
		
		// Hiding rows changes the grid, so a layout pass and a repaint are needed before the panel
		// shows the change.
		this.allRowsPanel.revalidate();
		this.allRowsPanel.repaint();
	}
	
	/**
	 * Ticks every 100 ms. Fast refreshes on every tick, Medium once N reaches 5 (about 0.5 s) and
	 * Slow once N reaches 25 (about 2.5 s). N restarts at 0 after each refresh.
	 */
	class UpdateThread extends Thread
	{
		@Override
		public void run()
		{
			int N = 0;
			while (true)
			{
				try
				{
					// An interrupt is ignored and the loop simply runs the next tick.
					Thread.sleep(100);
				}
				catch (final Exception e)
				{}
				
				N++;
				if (CentralDebugger.this.updatef.isSelected())
				{
					// Calls the dispatcher on this thread rather than the event thread; the update
					// branch hands its text change to invokeLater for that reason.
					CentralDebugger.this.actionPerformed(CentralDebugger.this.update);
					N = 0;
				}
				
				if (CentralDebugger.this.updatem.isSelected())
				{
					if (N >= 5)
					{
						CentralDebugger.this.actionPerformed(CentralDebugger.this.update);
						N = 0;
					}
				}
				
				if (CentralDebugger.this.updates.isSelected())
				{
					if (N >= 25)
					{
						CentralDebugger.this.actionPerformed(CentralDebugger.this.update);
						N = 0;
					}
				}
			}		
		}
	}
	
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Every registered button reaches the shared dispatcher through this method, identified by
		// its source object.
		final Object o = e.getSource();
		this.actionPerformed(o);
	}
	
	/**
	 * Counts marks, so successive presses print MARK 1, MARK 2, and so on.
	 */
	private int MARK = 0;
	
	/**
	 * Chooses the action by comparing the source object's identity with each button field.
	 */
	private void actionPerformed(final Object o)
	{
		if (o == this.sclock)
			this.logstream.setUpdate(this.sclock.isSelected());
		else if (o == this.lcopy)
		{
			final String data = this.logsTextArea.getText();
			try
			{
				final Clipboard clipb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
				final StringSelection sel = new StringSelection(data);
				clipb.setContents(sel, sel);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
			
		}
		else if (o == this.clear)
			this.logstream.clear();
		else if (o == this.lmark)
		{
			final StringBuilder sb = new StringBuilder();
			// The mark banner goes to standard output rather than straight into logstream.
			sb.append("\r\n---------------------------------\r\n             MARK "+(++this.MARK)+"\r\n---------------------------------\r\n\r\n");
			System.out.println(sb);
		}
		else if (o == this.bufB)
			this.logstream.setMax(100000);
		else if (o == this.bufC)
			this.logstream.setMax(1000000);
		else if (o == this.bufD)
			this.logstream.setMax(5000000);
		else if (o == this.stepping)
		{
			if (this.stepping.isSelected())
			{
				// useStepping returns the lock object that the Step button later notifies;
				// endStepping is called when the toggle is cleared.
				this.STEP = CDB_INSTANCE.getMultiPrinter().useStepping(this.steptext.getText());
			}
			else
			{
				CDB_INSTANCE.getMultiPrinter().endStepping();
			}
		}
		else if (o == this.step)
		{
			try
			{
				// notify needs the monitor of STEP, hence the synchronized block; it wakes one
				// thread waiting on that lock. Any exception is swallowed.
				synchronized (this.STEP)
				{
					this.STEP.notify();
				}
			}
			catch (final Exception e)
			{
			}
		}
		else if (o == this.screenshot)
		{
			if (this.screenshot.isSelected())
			{
				// A new taker is created on select, and the current one is stopped and dropped on
				// deselect.
				this.screenshotTaker = new ScreenshotTaker();
			}
			else
			{
				this.screenshotTaker.die();
				this.screenshotTaker = null;
			}
		}
		else if (o == this.automaton)
		{
			final String[] choices = new String[] {"Session - Infinite Reconnect", "Session - Infinite Terminate + Reconnect"};
			final RootPaneContainer rpc = SwingUtil.getRootPaneContainer(this);
			// Only a non-negative return value, meaning a choice was made, runs an automation.
			final int option = SHGlassOptionPane.showOptionDialog(rpc, "Automation", "Automation", null, choices, 0, "Run");
			
			if (option >= 0)
			{
				System.out.println("[Automation] Running option "+choices[option]);
				try
				{
					if (option == 0)
					{
						// Each option invokes a static no-argument method on a class found by name
						// at runtime; a missing class or method is only printed.
						final Method method = Class.forName("com.syrorio.sdesktop.client.gui.GUI").getDeclaredMethod("test_infiniteReconnect");
						method.invoke(null);
					}
					else if (option == 1)
					{
						final Method method = Class.forName("com.syrorio.sdesktop.client.gui.GUI").getDeclaredMethod("test_infiniteTerminateReconnect");
						method.invoke(null);
					}
				}
				catch (final Exception x)
				{
					x.printStackTrace();
				}
			}
		}
		else if (o == this.sshots)
		{
			final FileDialog fd = new FileDialog(this);
			fd.setMode(FileDialog.SAVE);
			fd.setVisible(true);
			
			File[] files;
			try
			{
				// getFiles is looked up reflectively as it is not present on every runtime
				final Method m = fd.getClass().getMethod("getFiles");
				files = (File[])m.invoke(fd);
			}
			catch (final Throwable t)
			{
				// Fallback builds a single file from the dialog's directory and file name.
				files = new File[1];
				files[0] = new File(new File(fd.getDirectory()), fd.getFile());
			}

			if (files != null && files.length > 0)
			{
				final File parent = files[0].getParentFile();
				String file = files[0].getName();
				
				System.out.println("Selected file "+files[0]);
				
				Frame.getFrames();
				
				// Appends ".html" unless the name already ends in html in any case, so "shots"
				// becomes "shots.html" while "a.HTML" is kept.
				if (!file.toLowerCase().endsWith("html"))
					file += ".html";
				
				System.out.println("Target file "+file);
				
				// The target is built and printed here, but nothing is written to it.
				final File target = new File(parent, file);
				
				System.out.println("Dumping screenshots to "+target);
			}
		}
		else if (o == this.tcopy)
		{
			final String data = this.tshow.getText();
			try
			{
				final Clipboard clipb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
				final StringSelection sel = new StringSelection(data);
				clipb.setContents(sel, sel);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
		}
		else if (o == this.heap)
		{
			final FileDialog fd = new FileDialog(this, "Save Memory Dump", FileDialog.SAVE);
			fd.setVisible(true);
			
			String dir = fd.getDirectory();
			// Adds a trailing separator so that plain concatenation forms a path, for example
			// "/tmp" and "dump" give "/tmp/dump".
			if (dir != null && !dir.endsWith(File.separator))
				dir += File.separator;
			
			// The result is null when the dialog returns no directory or no file name, which skips
			// the dump.
			final String targetFile = (dir != null && fd.getFile() != null) ? dir+fd.getFile() : null;
			if (targetFile != null)
			{
				System.out.println("[MemoryTracking] Dumping heap to '"+targetFile+"' now");
				try
				{
					// Calls dumpHeap(String, boolean) with true on a class found by name at
					// runtime; any failure is printed.
					Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", String.class, boolean.class).invoke(null, targetFile, true);
				}
				catch (final Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		else if (o == this.trace)
		{
			final StringBuilder sb = new StringBuilder();
			
			try
			{
				// Dump the thread stacks to a temp file and read it back
				final java.io.File temp = java.io.File.createTempFile("trace", "trace");
				
				StackDumper.dumpCondensedCompleteThreadStacks(temp);
				
				final String dat = FileUtil.readFileAsStringUTF8(temp);
				this.tshow.setText(dat);
				// Moves the caret to the start so the dump is shown from its first line.
				this.tshow.setCaretPosition(0);
				
				// The temporary file is removed only after its text has been read into the area.
				FileUtil.robustDelete(temp);
			}
			catch (final Throwable t)
			{
				t.printStackTrace();
			}
		}
		else if (o == this.reset)
		{
			// ALL_METRICS is switched on before clearing, as it is in the update branch.
			AbstractCentralDebugging.ALL_METRICS = true;
			AbstractCentralDebugging.clearAllMetrics();
		}
		else if (o == this.update)
		{
			AbstractCentralDebugging.ALL_METRICS = true;
			final HashMap<String,String> map = AbstractCentralDebugging.getMetricsSnapshot();
			// Sorting the keys gives an alphabetical listing that stays stable from one refresh to
			// the next.
			final String[] keys = map.keySet().toArray(new String[0]);
			Arrays.sort(keys);
			
			final StringBuilder sb = new StringBuilder();
			
			sb.append(this.sdf.format(new Date()));
			sb.append("\n\n");
			
			for (final String key : keys)
			{
				sb.append(key).append(" = ").append(map.get(key));
				sb.append("\n");
			}
			sb.append("\n");
			sb.append(AbstractCentralDebugging.getTimerSummary());
			
			// Setting the text is posted to the event thread because this branch also runs from
			// UpdateThread.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					CentralDebugger.this.countersTextArea.setText(sb.toString());
					CentralDebugger.this.countersTextArea.repaint();
				}
			});
		}
		else if (o == this.apply)
		{
			// Writes each editor's value back into its field with a null target, so the fields are
			// set as statics.
			for (final String key : this.feds.keySet())
			{
				final Field field = this.feds.get(key);
				final JComponent comp = this.gens.get(key);
				
				try
				{
					// A checkbox exists only for primitive boolean fields, and its state is
					// written directly.
					if (comp instanceof JCheckBox)
						field.set(null, ((JCheckBox)comp).isSelected());
					else
					{
						// Text is parsed according to the field's type. Unparsable or empty text
						// throws, for example "12a" into an int field, or an empty string for a
						// char field, which reads charAt(0). The exception is caught below, so the
						// remaining fields are still applied.
						final JTextField tf = (JTextField)comp;
						final String val = tf.getText();
						
						// Each type matches as its wrapper class or as the primitive; a Boolean
						// wrapper field matches no branch and is left unchanged.
						if (Long.class.isAssignableFrom(field.getType()) || field.getType() == long.class)
							field.set(null, Long.valueOf(val));
						else if (Integer.class.isAssignableFrom(field.getType()) || field.getType() == int.class)
							field.set(null, Integer.valueOf(val));
						else if (Double.class.isAssignableFrom(field.getType()) || field.getType() == double.class)
							field.set(null, Double.valueOf(val));
						else if (String.class.isAssignableFrom(field.getType()))
							field.set(null, val);
						else if (Float.class.isAssignableFrom(field.getType()) || field.getType() == float.class)
							field.set(null, Float.valueOf(val));
						else if (Short.class.isAssignableFrom(field.getType()) || field.getType() == short.class)
							field.set(null, Short.valueOf(val));
						else if (Character.class.isAssignableFrom(field.getType()) || field.getType() == char.class)
							field.set(null, val.charAt(0));
					}
				}
				catch (final Exception x)
				{
					x.printStackTrace();
				}
			}
			
			// Called once after all fields have been written, even if some of the conversions
			// failed.
			CDB_INSTANCE.applyDebugSettings();
		}
	}
		
	/* Window Event Stuff ------------------------------------------------ */

	@Override
	public void windowActivated(final WindowEvent e)	{}
	/**
	 * Every window callback here is empty, so registering the frame as its own window listener
	 * changes no behaviour.
	 */
	@Override
	public void windowClosed(final WindowEvent e)	{}
	@Override
	public void windowClosing(final WindowEvent e)	{}
	@Override
	public void windowDeactivated(final WindowEvent e)	{}
	@Override
	public void windowDeiconified(final WindowEvent e)	{}
	@Override
	public void windowIconified(final WindowEvent e)	{}
	@Override
	public void windowOpened(final WindowEvent e)	{}

	/**
	 * Orders fields by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
	 * "alpha".
	 */
	static class FieldComparator implements Comparator<Field>
	{
		@Override
		public int compare(final Field f1, final Field f2)
		{
			return f1.getName().compareTo(f2.getName());
		}
	}
	
	/**
	 * One switch row with the label and editor in two equal-width columns; its title is the field
	 * name used for filtering.
	 */
	private static class RowPanel extends JPanel
	{
		final String title;
		
		public RowPanel(final String title)
		{
			this.title = title;
			
			this.setLayout(new GridLayout(1, 2));
			
			// Indents each row by 10 on the left.
			this.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 0));
		}
		
		public void filter(final String[] commands)
		{
			if (commands == null)
				this.setVisible(true);
			else
			{
				for (final String command : commands)
				{
					// The first term missing from the title hides the row and ends the check
					// early.
					if (!this.title.toLowerCase().contains(command.toLowerCase()))
					{
						this.setVisible(false);
						return;
					}
				}
				
				this.setVisible(true);
			}
		}
	}
}
