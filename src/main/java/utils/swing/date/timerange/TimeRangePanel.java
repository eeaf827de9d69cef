/*
 * Builds a Swing grid with one row per weekday and 48 half-hour blocks per row, which the user
 * toggles between on (permitted) and off by clicking and dragging, and converts the grid to and
 * from a WeeklyTimeRange. Construction first lays out the header and rows, filling the
 * day-to-blocks map, and then colours each block from the supplied ranges. During a drag, the
 * shared startBlock, endBlock and isDragging fields track the gesture, and blocks between the
 * start and the pointer take the start block's state. A label in the window's popup layer shows
 * the covered span. getResult merges runs of equal blocks back into ranges.
 */
package utils.swing.date.timerange;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import valriza.message.Message;

import utils.swing.SwingUtil;
import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.layout.GbPanel;

public class TimeRangePanel {

    /**
     * Grid container for the header labels, day labels, spacer cells and blocks; each add call
     * sets the grid position explicitly.
     */
    private GbPanel rootComponent = new GbPanel();
    /**
     * Blocks for each weekday in time order, from 0:00 to 23:30; filled by addRowForDayOfWeek and
     * read both when loading and when building the result.
     */
    private HashMap<DayOfWeek, ArrayList<RangeBlock>> map = new HashMap<>();

    /**
     * Drag state shared by all blocks: set on mouse press and cleared on release.
     */
    private boolean isDragging = false;

    /**
     * Block where the current drag started; it is null when no drag is active, which makes
     * updateToggleState do nothing.
     */
    private RangeBlock startBlock = null;

    /**
     * Block most recently reached during the drag; used only to place and label the popup.
     */
    private RangeBlock endBlock;

    /**
     * Created lazily by showPopup and set back to null by hidePopup, so each drag builds a fresh
     * popup.
     */
    private JPanel popupPanel;

    private JLabel popupLabel;

    public TimeRangePanel() {
        this(new WeeklyTimeRange());
    }

    public TimeRangePanel(Message m) {
        this(new WeeklyTimeRange(m));
    }

    /**
     * Blocks default to on. Each block takes the flag of the range that covers its start time, and
     * blocks that no range covers keep the default. For example, a stored off range 22:00–24:00
     * turns off the four blocks from 22:00 to 23:30. A null argument leaves every block on.
     */
    public TimeRangePanel(WeeklyTimeRange weeklyTimeRange) {
        initUI();
        if (weeklyTimeRange != null) {
            for (DayOfWeek day : DayOfWeek.values()) {
                final ArrayList<RangeBlock> rangeBlocks = this.map.get(day);
                final DayTimeRange timeRangeToLoad = weeklyTimeRange.getTimeRangeFor(day);
                for (RangeBlock block : rangeBlocks) {
                    final Boolean permited = timeRangeToLoad.isPermited(LocalTime.of(block.h, block.m));
                    if (permited != null) {
                        block.setOn(permited.booleanValue());
                    }
                }
            }
        }
    }

    /**
     * Row 0 holds the header, and rows 1 to 7 follow DayOfWeek order, Monday to Sunday.
     */
    private void initUI() {
        addHeader();
        int Y = 1;
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            addRowForDayOfWeek(Y++, dayOfWeek);
        }
    }

    /**
     * Walks each day's blocks and closes a range whenever the state changes, then ends the last
     * run at 24:00. For example, blocks on from 0:00 to 7:30 and off from 8:00 give a permitted
     * range 0:00–8:00 and a non-permitted range 8:00–24:00. An all-on day gives a single permitted
     * range 0:00–24:00, which DayTimeRange treats as unrestricted.
     */
    public WeeklyTimeRange getResult() {
        final WeeklyTimeRange wtr = new WeeklyTimeRange();
        for (DayOfWeek day : DayOfWeek.values()) {
            // A fresh WeeklyTimeRange has an entry for every weekday, so this lookup finds one for
            // each day.
            DayTimeRange storedTimeRange = wtr.getTimeRangeFor(day);
            final ArrayList<RangeBlock> rangeBlocks = this.map.get(day);
            RangeBlock startBlock = null;
            for (RangeBlock block : rangeBlocks) {
                if (startBlock != null && block.isOn != startBlock.isOn) {
                    storedTimeRange.addTimeRange(new DayTimeRange.TimeRange(startBlock.h, startBlock.m, block.h, block.m, startBlock.isOn));
                    startBlock = block;
                } else {
                    if (startBlock == null) {
                        startBlock = block;
                    }
                }
            }
            if (startBlock != null) {
                // Close the last range
                storedTimeRange.addTimeRange(new DayTimeRange.TimeRange(startBlock.h, startBlock.m, 24, 0, startBlock.isOn));
            }
        }
        return wtr;
    }

    /**
     * Pads minutes below ten but not hours: (9, 5) gives 9:05 and (14, 30) gives 14:30.
     */
    private String formatTime(int h, int m) {
        if (m < 10) {
            return h + ":0" + m;
        }
        return h + ":" + m;
    }

    /**
     * One half-hour cell of a day row, linked to its neighbours in the same row so that a drag can
     * walk along the row.
     */
    class RangeBlock extends JPanel {

        private final int m;
        private final int h;
        private final DayOfWeek day;
        /**
         * On means permitted; every block starts on.
         */
        private boolean isOn = true;
        private RangeBlock previous;
        private RangeBlock next;

        public RangeBlock(DayOfWeek day, int h, int m, RangeBlock previous) {
            this.day = day;
            this.h = h;
            this.m = m;
            this.previous = previous;
            setToolTipText(formatTime(h, m));
            setOn(this.isOn);
            setBorder(SHBorderFactory.createLineBorder(SHStyle.PANEL_BACKGROUND_MEDIUM));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    isDragging = false;
                    startBlock = null;
                    hidePopup();
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    setOn(!RangeBlock.this.isOn);
                    startBlock = RangeBlock.this;
                    isDragging = true;
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    if (isDragging) {
                        updateToggleState();
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    if (isDragging && RangeBlock.this != e.getSource()) {
                        updateToggleState();
                    }
                }

            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // updateToggleState returns at once while startBlock is null, and startBlock
                    // is null whenever no press is active.
                    updateToggleState();
                }

            });
        }

        /**
         * Copies the anchor's state onto the blocks from the anchor up to, but not including, this
         * one, walking forward through next or backward through previous depending on the time
         * order. If this block is in another row, the walk never meets it and stops at the end of
         * the anchor's row. Reaching the anchor itself does nothing, so a bare press shows no
         * popup.
         */
        private void updateToggleState() {
            if (startBlock != this) {
                if (startBlock != null) {
                    if (startBlock.isBefore(this)) {
                        RangeBlock current = startBlock;
                        while (current != null && current != this) {
                            current.setOn(startBlock.isOn);
                            current = current.next;
                        }
                    } else {
                        RangeBlock current = startBlock;
                        while (current != null && current != this) {
                            current.setOn(startBlock.isOn);
                            current = current.previous;
                        }
                    }
                    endBlock = this;
                    showPopup();
                }
            }
        }

        /**
         * Compares time of day only, hour first and then minute; the day is not considered.
         */
        private boolean isBefore(RangeBlock rangeBlock) {
            if (h < rangeBlock.h) {
                return true;
            } else {
                if (h == rangeBlock.h) {
                    return m < rangeBlock.m;
                }
            }
            return false;
        }

        /**
         * Keeps the flag and the background colour in step; every state change goes through here.
         */
        public void setOn(boolean isOn) {
            this.isOn = isOn;
            if (isOn) {
                setBackground(SHStyle.OK_TEXT_COLOR);
            } else {
                setBackground(SHStyle.PANEL_BACKGROUND_DARKEST);
            }
        }

        public void setNext(RangeBlock block) {
            this.next = block;
        }

    }

    /**
     * Places the popup horizontally midway between the anchor and the end block, and vertically
     * just below the anchor's row, or above it for Sunday, the last row. Positions are computed in
     * rootComponent coordinates and then shifted by its origin in the layered pane.
     */
    private void showPopup() {
        if (startBlock != null && endBlock != null) {
            // For example, an anchor at x 200 and an end block at x 100 give a diff of 100 and a
            // middle of 150; in either order the result is the midpoint.
            final int diff = Math.abs(startBlock.getLocation().x - endBlock.getLocation().x);
            int middle;
            if (startBlock.getLocation().x < endBlock.getLocation().x) {
                middle = startBlock.getLocation().x + diff / 2;
            } else {
                middle = startBlock.getLocation().x - diff / 2;
            }
            int y = startBlock.getY() + startBlock.getHeight() + SHLF.scale(5);
            if (startBlock.day == DayOfWeek.SUNDAY) {
                y = startBlock.getY() - SHLF.scale(35);
            }

            final JLayeredPane layeredPane = SwingUtil.getRootPaneContainer(rootComponent).getLayeredPane();
            // Origin of the root component in layered pane coordinates
            Point p = new Point();
            p = SwingUtilities.convertPoint(rootComponent, p, layeredPane);
            // Built once per drag and added to the popup layer, so it floats over the grid without
            // changing its layout.
            if (popupPanel == null) {
                popupLabel = new JLabel();
                popupLabel.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
                popupLabel.setOpaque(true);
                popupPanel = new JPanel(new GridLayout(1, 1));
                popupPanel.setOpaque(false);
                popupPanel.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
                popupPanel.setBorder(new ImprovedRoundRectBorder(popupPanel.getBackground(), new Color(0, 0, 0, 0), popupPanel.getBackground()));
                popupPanel.add(popupLabel);
                layeredPane.add(popupPanel, JLayeredPane.POPUP_LAYER);
            }
            popupLabel.setText(startBlock.getToolTipText() + " - " + endBlock.getToolTipText());

            popupPanel.setSize(popupPanel.getPreferredSize());
            // Shifts left by half the label width so that the text is centred on the midpoint.
            middle = middle - popupLabel.getPreferredSize().width / 2;
            popupPanel.setLocation(middle + p.x, y + p.y);
            layeredPane.repaint();
        }
    }

    /**
     * Removes the popup from its parent and forgets it; does nothing when no popup exists.
     */
    private void hidePopup() {
        if (popupPanel != null) {
            final Container parent = popupPanel.getParent();
            parent.remove(popupPanel);
            parent.revalidate();
            parent.repaint();
            popupPanel = null;
        }
    }

    /**
     * Places labels 0:00, 4:00 and so on up to 24:00, each spanning eight grid columns, which is
     * four hours of half-hour blocks, with a tick at its centre. Blocks occupy columns 5 to 52, so
     * the label for hour h starts at column 1 + 2h and its tick falls on the left edge of the h:00
     * block. The label for 24 covers columns 49 to 56, and its tick lands on the right edge of the
     * 23:30 block. The four spacers on each side give the end labels room.
     */
    private void addHeader() {
        final int step = 4;
        for (int h = 0; h <= 24; h += step) {
            final JLabel label = new JLabel() {
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.setColor(SHStyle.BORDER_COLOR_DARK);
                    getText();
                    float width = getWidth();
                    width /= 2;
                    // Tick mark at the horizontal centre of the label
                    g.drawLine((int) width, getHeight() - SHLF.scale(5), (int) width, getHeight());
                }
            };
            label.setFont(SHStyle.smallerFont);
            label.setText(h + ":00");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setVerticalAlignment(SwingConstants.BOTTOM);
            label.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 10, 10));
            this.rootComponent.add(label, 1 + h * 2, 0, step * 2, 1, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH);
        }
    }

    /**
     * Lays out one row: the day name in column 0, four spacer cells, 48 blocks linked through
     * previous and next, and then four more spacers. The spacers and blocks are collected so they
     * can all be given the width of the widest, which keeps the columns aligned with the header
     * ticks.
     */
    private void addRowForDayOfWeek(int Y, DayOfWeek dayOfWeek) {
        int X = 0;
        final JLabel dayLabel = new JLabel(dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()));
        dayLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dayLabel.setBorder(SHBorderFactory.createEmptyBorder(2, 0, 2, 0));
        this.rootComponent.add(dayLabel, X++, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH);
        // Spacer cells
        final ArrayList<JComponent> c = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            final JPanel panel = new JPanel();
            c.add(panel);
            this.rootComponent.add(panel, X++, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        }
        RangeBlock previous = null;
        ArrayList<RangeBlock> rangeBlocks = this.map.get(dayOfWeek);
        // The map entry is created on first use; initUI lays out each day once.
        if (rangeBlocks == null) {
            rangeBlocks = new ArrayList<>();
            this.map.put(dayOfWeek, rangeBlocks);
        }
        for (int h = 0; h < 24; h++) {
            for (int m = 0; m < 60; m += 30) {
                final RangeBlock block = new RangeBlock(dayOfWeek, h, m, previous);
                rangeBlocks.add(block);
                c.add(block);
                if (previous != null) {
                    previous.setNext(block);
                }
                this.rootComponent.add(block, X++, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
                previous = block;
            }
        }
        // Spacer cells
        for (int i = 0; i < 4; i++) {
            final JPanel panel = new JPanel();
            c.add(panel);
            this.rootComponent.add(panel, X++, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        }
        SwingUtil.setSizesToWidest(c);
    }

    /**
     * Demo: shows an editable panel, waits five seconds, prints the grid as XML, and then opens a
     * second panel rebuilt from the serialised message.
     */
    public static void main(String[] args) throws InterruptedException {
        TimeRangePanel trp = new TimeRangePanel();
        SimpleHelpFrame frame = SimpleHelpFrame.createFrame();
        frame.getContentPane().add(trp.rootComponent);
        frame.setVisible(true);
        Thread.sleep(5000);
        StringBuffer builder = new StringBuffer();
        trp.getResult().toXML(builder, "LoginRestrictions", 0);
        System.out.println(builder);

        Message m = trp.getResult().toMessage();
        trp = new TimeRangePanel(m);
        frame = SimpleHelpFrame.createFrame();
        frame.getContentPane().add(trp.rootComponent);
        frame.setVisible(true);
    }

}
