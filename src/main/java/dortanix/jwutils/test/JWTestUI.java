/*
 * Shows a Swing window of test progress, with completed results and their success or failure
 * counts on the left and tests still running on the right, each row a BasicPanel. testAttempt adds
 * a running row and makes or reuses a completed row under the same name, testSuccess removes one
 * running row and bumps the completed count, and testError adds a failure row. A background
 * UpdateThread polls every half second and turns each run whose completed row has passed its
 * deadline into its own numbered failure row. LOCK guards the name-to-row map and the running
 * list, and component changes are handed to the Swing thread. Closing the window hides it and
 * stops the poller; the next new row reopens it, clears the old rows and restarts the poller.
 */
package dortanix.jwutils.test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWSwing;

import utils.swing.browser.Browser;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.icons.EmptyIcon;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.icons.colorproviders.HueColourProvider;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GridPanel;
import utils.swing.layout.VariableLinePanel;

public class JWTestUI implements JWTestProgress {
    
    final SimpleHelpFrame frame;
    /**
     * runningS is the right-hand column that setSequential takes out of mainGrid and puts back.
     */
    final JScrollPane runningS, completedS;
    final GridPanel mainGrid;
    
    final VariableLinePanel completed;
    final VariableLinePanel running;
    /**
     * Rounded 5-pixel borders: green after a success, pink for failure rows, and the default panel
     * colour otherwise.
     */
    final Border failBorder, winBorder, border;
    final Color failCol, normCol, failClick, winCol;
            
    /**
     * Started by the constructor; showIfNecessary starts a fresh one after quit has ended it.
     */
    final UpdateThread updates;
    /**
     * Set by quit to end the poller loop, and reset by showIfNecessary when it restarts the
     * poller.
     */
    boolean finished = false;
    
    /**
     * Rows whose name starts with this prefix get the pink border, a "failed" count label and no
     * green highlight.
     */
    final String failPrefix = "FAIL ";
    /**
     * Numbers timeout failure rows, so each timeout gets its own key such as "FAIL 3: name"
     * instead of adding to an earlier row.
     */
    int FAIL = 0;
    /**
     * Removes timed out tasks from the running list and adds them to failed.
     * A timed out task has probably exited without notifying success or error.
     */
    class UpdateThread extends Thread {
        public UpdateThread() {
            super("JWTestUI Updates");
        }
        @Override
        public void run() {
            // The loop sees finished only after its current sleep and pass, and an interrupted
            // sleep is ignored.
            while (!finished) {
                try {
                    Thread.sleep(500);
                } catch(Exception e) {
                    
                }
                synchronized(LOCK) {
                    // Copying the values to an array lets the pass iterate a snapshot of the
                    // completed rows.
                    BasicPanel[] panels = map.values().toArray(new BasicPanel[]{});
                    for(BasicPanel panel : panels) {
                        // The deadline checked is the completed row's, which testAttempt sets;
                        // rows made for successes and errors get 99999999 ms, about 27.8 hours, so
                        // in practice they do not expire.
                        if (panel.timedOut()) {
                            // removeRunning drops one matching run per call and returns false once
                            // none remain, so each outstanding run of that name becomes a separate
                            // failure row, and an expired row with no runs left does nothing on
                            // later passes.
                            while((removeRunning(panel.name))) {
                                System.out.println("[JWTestUI] Removed running " + panel.name + ", timed out, r="+runList.size());
                                FAIL++;
                                BasicPanel failure = getCompleted(failPrefix+FAIL + ": "+panel.name, 99999999);
                                failure.addOne();
                                // The failure row links to the log file that testAttempt recorded
                                // on the expired row.
                                failure.setLogFile(panel.logFile);
                            }
                        }
                    }
                }
                // Repainting every tick makes paint re-check the highlight window, so the green
                // clears within about half a second after its 2250 ms end.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        completed.repaint();
                    }
                });
            }
        }
        
    }
    
    boolean showRunning = true;
    
    /**
     * Disable / enable the 'running' panel for sequential testing
     * @param sequential 
     */
    @Override
    public void setSequential(boolean sequential) {
        // showRunning tracks whether the column is in the grid, so repeated calls never remove or
        // add it twice.
        if (sequential && showRunning) {
            mainGrid.remove(runningS);
            showRunning = false;
        } else if (! sequential && ! showRunning) {
            mainGrid.add(runningS);
            showRunning = true;
        }
        // The grid must be laid out again because its child count changed.
        mainGrid.revalidate();
        mainGrid.repaint();
    }
    
    /**
     * Only stops the poller; the window stays as it is.
     */
    public void quit() {
        finished = true;
    }
    
    public void showIfNecessary() {
        // Does nothing while the window is visible, so rows accumulate until it is closed and
        // reopened.
        if (! frame.isVisible()) {
            completed.removeAll();
            running.removeAll();
            synchronized(LOCK) {
                map.clear();
            }
            // The poller is restarted only after quit, because otherwise the constructor's thread
            // is still running.
            if (finished) {
                finished = false;
                new UpdateThread().start();
            }
            frame.setVisible(true);
        }
    }
    
    public JWTestUI() {
        JWSwing.tryToSetAllFontsAntialiased();
        frame = new SimpleHelpFrame();
        frame.setTitle("Test Results");
        // Closing is handled by the listener below, which hides the frame without disposing it, so
        // showIfNecessary can show it again.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
                setSequential(false);
                quit();
            }
        });
        frame.setAlwaysOnTop(true);
        winCol = new Color(198, 246, 216, 255);
        winBorder = new LineBorder(winCol, 5, true);
        failCol = new Color(255, 204, 217, 255);
        failBorder = new LineBorder(failCol, 5, true);
        normCol = (new JPanel()).getBackground(); failClick = normCol;
        border = new LineBorder(normCol, 5, true);
        // Example on a 1920 by 1080 screen: both margins are 96, height 360, width 1824, x 48 and
        // y 1080 - 360 - 96 = 624, a wide strip near the bottom.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int wborder = (int)(screenSize.width * 0.05);
        int hborder = (int)(screenSize.width * 0.05);
        int height = screenSize.height / 3;
        int width = screenSize.width - wborder;
        int x = wborder / 2;
        int y = screenSize.height - height - hborder;
        frame.setBounds(x, y, width, height);
        ScaledInsets insets = new ScaledInsets(5, 5, 0, 5);
        completed = new VariableLinePanel(0, false, true);
        completed.setGridSpacing(insets);
        completed.setOpaque(false);
        running = new VariableLinePanel(0, false, true);
        running.setGridSpacing(insets);
        running.setOpaque(false);
        Color base = new Color(221,221,221);
        // One row of two cells: completedS is added first on the left and runningS second on the
        // right.
        GridPanel gp = new GridPanel(1, 2, insets);
        mainGrid = gp;
        gp.setOpaque(true);
        gp.setBackground(base);
        GridPanel cbg = new GridPanel(1, 1);
        cbg.setBackground(base);
        cbg.add(completed);
        // Bottom padding of 5 pixels under the last row of each list.
        cbg.setBorder(new EmptyBorder(0, 0, 5, 0));
        completedS = new JScrollPane(cbg);
        // Only vertical scrolling, so rows keep the column width.
        completedS.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        completedS.setBorder(null);
        GridPanel rbg = new GridPanel(1, 1);
        rbg.setBackground(base);
        rbg.add(running);
        rbg.setBorder(new EmptyBorder(0, 0, 5, 0));
        runningS = new JScrollPane(rbg);
        runningS.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        runningS.setBorder(null);
        gp.add(completedS);
        gp.add(runningS);
        frame.getContentPane().add(gp);
        updates = new UpdateThread();
        updates.start();
    }
    
    /**
     * One row of the display: the title fills the centre and the east side holds a spinning
     * progress icon for running rows or a count label for completed ones.
     */
    class BasicPanel extends BorderPanel {
        
        final String name;
        final JLabel title;
        JLabel count;
        CircularProgressLabel progress;
        int num = 0;
        /**
         * Absolute deadline in epoch milliseconds, set through updateTimeout.
         */
        public long timeout = 0;
        String details;
        File logFile;
        
        /**
         * Stamping lastAdded starts the 2250 ms green highlight that paint applies.
         */
        public void addOne() {
            lastAdded = System.currentTimeMillis();
            num++;
            updateCount();
        }
        
        private void updateCount() {
            // For example num 3 gives "3 failed " on a failure row and "3 successes " on any
            // other.
            if (name.startsWith(failPrefix)) {
                count.setText(num + " failed ");
            } else {
                count.setText(num + " successes ");
            }
            repaint();
        }
        
        @Override
        public void paint(Graphics g) {
            // count is null on running rows, so only completed non-failure rows change colour; the
            // border and backgrounds are set before super.paint so this paint already uses them.
            if ((count != null) && (! name.startsWith(failPrefix))) {
                if (System.currentTimeMillis() - lastAdded < showFor) {
                    setBorder(winBorder);                    
                    count.setBackground(winCol);
                    title.setBackground(winCol);
                    if (progress != null) {
                        progress.setBackground(winCol);
                    }
                } else {
                    setBorder(border);
                    count.setBackground(normCol);
                    title.setBackground(normCol);
                    if (progress != null) {
                        progress.setBackground(normCol);
                    }
                }
            }
            super.paint(g);
        }
        
        /**
         * Exact match against the full name given to the constructor, bracket prefixes included.
         */
        public boolean identify(String name) {
            return name.equals(this.name);
        }

        public boolean timedOut() {
            return (getTimeLeft() < 0);
        }

        public void setLogFile(File file) {
            this.logFile = file;
        }
        
        /**
         * Turns a duration into an absolute deadline from now.
         */
        public void updateTimeout(long timeout) {
            this.timeout = System.currentTimeMillis() + timeout;
        }
        
        public long getTimeLeft() {
            return (this.timeout - System.currentTimeMillis());
        }
        
        public void setDetails(String details) {
            this.details = details;
        }
 
       
        long lastAdded = 0;
        final long showFor = 2250;
        
        public BasicPanel(String name, boolean running, long timeout) {
            // Calling this first makes any new row reopen a closed window and clear the stale
            // rows.
            showIfNecessary();
            // The field keeps the full string for map keys and identify; only the local name is
            // shortened below for display.
            this.name = name;
            updateTimeout(timeout);
            final Color col;
            if (name.startsWith(failPrefix)) {
                setBorder(failBorder);
                col = failCol;                
            } else {
                setBorder(border);
                col = normCol;
            }            
            setOpaque(false);
            title = new JLabel(" "+name);
            title.setToolTipText(title.getText());
            title.setOpaque(true);
            title.setBackground(col);
            // name may be of the form:
            // [icon:c2.20.svg][Blah]Description here
            System.out.println("NAME: "+name);
            // Example: "[icon:a.svg][Tag]Run x" splits on "]" into "[icon:a.svg", "[Tag" and "Run
            // x"; the title becomes "Run x" and the first part, with "[" and "icon:" removed,
            // loads images/svg/a.svg.
            if (name.startsWith("[")) {
                if (name.contains("]")) {
                    String[] parts = name.split("]");
                    name = parts[parts.length - 1];
                    title.setText(name);
                    for(String part : parts) {
                        if (part.startsWith("[")) {
                            part = part.substring(1);
                        }
                        part = part.trim();
                        System.out.println("TRIMMED: "+part);
                        // The prefix test ignores case, but the file name after its five
                        // characters is used as written.
                        if (part.toLowerCase().startsWith("icon:")) {
                            part = part.substring(5);
                            System.out.println("LOADING: "+"images/svg/"+part+",16");
                            title.setIcon(ImageLoader.getImageIcon(new ImageSpec("images/svg/"+part)));
                        }
                    }
                }
            }
            addCenter(title);
            if (running) {
                // Running rows show an animated 24 by 24 spinner.
                InfiniteCircularProgressIcon icon = new InfiniteCircularProgressIcon(24, 24);
                icon.setColorProvider(new HueColourProvider(new Color(13,123,84)));
                icon.setArcDimensions(SimpleHelpLookAndFeel.scale(14), SimpleHelpLookAndFeel.scale(2));
                icon.reinitRingCount(3);
                progress = new CircularProgressLabel(icon);
                progress.setOpaque(true);
                progress.setBackground(col);
                icon.setUpdateComponent(progress);
                icon.switchOn();
                addEast(progress);
            } else {
                // Completed rows show the count beside an empty 24-pixel icon, the spinner's size.
                count = new JLabel("", new EmptyIcon(24), 0);
                updateCount();
                count.setOpaque(true);
                count.setBackground(col);
                addEast(count);
            }
            // A click opens the system file explorer with the log file selected, once a log file
            // is set.
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    super.mousePressed(e);
                    if (logFile != null) {
                        Browser.openFileExplorerAndSelectFile(logFile);
                    }
                }
            });
        }
    }
    
    /**
     * Guards map, runList and the poller's failure numbering.
     */
    final Object LOCK = new Object();
    /**
     * Completed rows only, keyed by their full name.
     */
    final HashMap<String, BasicPanel> map = new HashMap<>();
    /**
     * Returns the completed row for name, creating and appending one if absent; millis matters
     * only when a row is created.
     */
    private BasicPanel getCompleted(String name, long millis) {
        // Reopening a closed window clears the old rows first, so the lookup below cannot return one.
        showIfNecessary();
        synchronized(LOCK) {
            BasicPanel bp = map.get(name);
            if (bp == null) {
                bp = new BasicPanel(name, false, millis);
                final BasicPanel fbp = bp;
                try {
                    final JScrollBar sb = completedS.getVerticalScrollBar();
                    // Auto-scroll is decided before the add: with maximum 1000, visible 200 and a
                    // block increment of 180, a value of 650 ends at 850 ≥ 820, so the view
                    // follows the new row.
                    final int endVal = (sb.getValue() + sb.getVisibleAmount());
                    final boolean autoScroll = endVal >= sb.getMaximum() - sb.getBlockIncrement();
                    // invokeAndWait puts the row on screen before the method returns, and as a
                    // Swing rule it throws an Error if called on the event dispatch thread.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            completed.add(fbp);
                            completed.revalidate();
                            completed.repaint();
                        }
                    });
                    // Runs in a second pass, after the add has been processed.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            if (autoScroll) {
                                sb.setValue(sb.getMaximum());
                            }
                        }
                    });
                } catch (InterruptedException | InvocationTargetException _e) {
                    _e.printStackTrace();
                }
            }
            map.put(name, bp);
            return bp;
        }
    }

    /**
     * Running rows in start order; several may share a name when a test is attempted again before
     * it finishes.
     */
    final ArrayList<BasicPanel> runList = new ArrayList<>();
    
 
    @Override
    public void testError(String error) {
        // Error rows are keyed by the message, so repeats of the same message add to one row's
        // count.
        BasicPanel failure = getCompleted(failPrefix+", TEST ERROR : "+error, 99999999);
        failure.addOne();
        // Links the row to this process's own log file.
        failure.setLogFile(JWSystem.getMyLogFile());
    }    
    
    @Override
    public void testAttempt(String name, String details, long millis, String logFilePath) {
        // Integer division, so 90500 ms logs as 90 secs.
        System.out.println("[JWTestUI] Attempt: "+name+" ("+(millis/1000)+" secs)");
        System.out.println("[JWTestUI] "+details);
        // The completed row's deadline is reset to this attempt's, and that deadline is what the
        // poller watches.
        BasicPanel panel = getCompleted(name, millis);
        panel.setDetails(details);
        panel.updateTimeout(millis);
        panel.setLogFile(new File(logFilePath));
        // A separate running row under the same name, so removeRunning can find it on success or
        // timeout.
        final BasicPanel run = new BasicPanel(name, true, millis);
        synchronized(LOCK) {
            runList.add(run);
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    running.add(run);
                    running.revalidate();
                    running.repaint();
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }        
    }  
    
    @Override
    public void testSuccess (String name) {
        System.out.println("[JWTestUI] Success: "+name);
        synchronized(LOCK) {
            // Removes only the first running row with this name, and the success is counted even
            // if none was found.
            removeRunning(name);
            getCompleted(name, 99999999).addOne(); // completed repaints
        }
    } 
    
    /**
     * Removes the first running row with this name and returns true, or returns false if there is
     * none.
     */
    private boolean removeRunning(String name) {
        synchronized(LOCK) {
            for(int i = 0; i < runList.size(); i++) {
                final BasicPanel bp = runList.get(i);
                if (bp.identify(name)) {
                    System.out.println("[JWTestUI] REMOVED running "+bp.name);
                    runList.remove(i--);
                    // The component is removed and relaid out on the Swing thread.
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                running.remove(bp);
                                running.revalidate();
                                running.repaint();
                            }
                        });
                    } catch (InterruptedException | InvocationTargetException e) {
                        e.printStackTrace();
                    }        
                    return true;
                }
            }
            return false;
        }
    }
    
}
