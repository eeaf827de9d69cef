/*
 * Holds one weekday's list of time ranges, each marking a span of the day as permitted or not, and
 * answers whether a given time falls in a permitted span. The ranges keep their insertion order,
 * and the first range that contains a time decides the answer. The same state is written out as
 * XML elements or as a flat message, and it is read back from a message in the same field order.
 */
package utils.swing.date.timerange;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;

import valriza.message.Message;

import utils.message.MessageSerialisable;
import utils.serialize.xml.XML14Util;

public class DayTimeRange implements MessageSerialisable {

    private DayOfWeek day;

    /**
     * A span from a start time to an end time within one day, with a permitted flag; the end hour
     * may be 24 so that 24:00 can close a range at midnight.
     */
    public static class TimeRange {

        int startHour;
        int startMinute;
        int endHour;
        int endMinute;
        boolean permitted;

        public TimeRange(int startHour, int startMinute, int endHour, int endMinute, boolean permitted) {
            this.startMinute = startMinute;
            this.startHour = startHour;
            this.endHour = endHour;
            this.endMinute = endMinute;
            this.permitted = permitted;
        }

        /**
         * The start is inclusive and the end is exclusive, at minute precision, and seconds are
         * ignored. For 8:00–12:30, both 8:00 and 12:29 are included, but 12:30 is not, because
         * endHour equals the hour and endMinute 30 is not greater than 30.
         */
        public boolean includes(LocalTime localTime) {
            final int h = localTime.getHour();
            final int m = localTime.getMinute();
            if (startHour > h) {
                return false;
            }
            if (startHour == h && startMinute > m) {
                return false;
            }
            if (endHour < h) {
                return false;
            }
            if (endHour == h && endMinute <= m) {
                return false;
            }
            return true;
        }

        public boolean isPermitted() {
            return permitted;
        }

    }

    private ArrayList<TimeRange> timeRanges = new ArrayList<>();

    public DayTimeRange(DayOfWeek dayOfWeek) {
        this.day = dayOfWeek;
    }

    /**
     * Each range becomes a self-closing Range element with sH, sM, eH, eM and allowed attributes,
     * nested inside a Day element that carries the day number (Monday 1 to Sunday 7); child lines
     * are indented one level deeper.
     */
    public void toXML(StringBuffer buffer, int indent) {
        buffer.append(XML14Util.getIndent(indent)).append("<Day dow=\"").append(getDayOfWeek().getValue()).append("\">").append("\n");
        for (TimeRange range : this.timeRanges) {
            buffer.append(XML14Util.getIndent(indent + 1)).append("<Range");
            buffer.append(" sH=\"").append(range.startHour).append("\"");
            buffer.append(" sM=\"").append(range.startMinute).append("\"");
            buffer.append(" eH=\"").append(range.endHour).append("\"");
            buffer.append(" eM=\"").append(range.endMinute).append("\"");
            buffer.append(" allowed=\"").append(range.isPermitted()).append("\"");
            buffer.append("/>\n");
        }
        buffer.append(XML14Util.getIndent(indent)).append("</Day>").append("\n");
    }

    public void addTimeRange(TimeRange timeRange) {
        this.timeRanges.add(timeRange);
    }

    /**
     * A day counts as unrestricted when it has no ranges, or when it has exactly one permitted
     * range covering 0:00 to 24:00, which is what an all-permitted day from the panel produces;
     * anything else, even several ranges that are all permitted, counts as a restriction.
     */
    public boolean hasRestrictions() {
        if (this.timeRanges.size() == 0) {
            return false;
        }
        if (this.timeRanges.size() == 1) {
            TimeRange timeRange = this.timeRanges.get(0);
            if (timeRange.permitted && timeRange.startHour == 0 && timeRange.startMinute == 0
                    && timeRange.endHour == 24 && timeRange.endMinute == 0) {
                return false;
            }
        }
        return true;
    }

    public DayOfWeek getDayOfWeek() {
        return this.day;
    }

    /**
     * Returns the flag of the first range that includes the time, or null when no range covers it,
     * so callers must check for null before unboxing.
     */
    public Boolean isPermited(LocalTime time) {
        for (TimeRange range : this.timeRanges) {
            if (range.includes(time)) {
                return range.isPermitted();
            }
        }
        return null;
    }

    /**
     * Writes the day number, then the range count, then five fields per range; loadFromMessage
     * reads them back in exactly this order.
     */
    @Override
    public Message toMessage() {
        final Message m = new Message();
        m.append(day.getValue());
        m.append(this.timeRanges.size());
        for (TimeRange range : this.timeRanges) {
            m.append(range.startHour);
            m.append(range.startMinute);
            m.append(range.endHour);
            m.append(range.endMinute);
            m.append(range.permitted);
        }
        return m;
    }

    @Override
    public void loadFromMessage(Message m) {
        // Any previous ranges are discarded; DayOfWeek.of throws if the stored number is outside 1
        // to 7.
        this.day = DayOfWeek.of(m.getNextInt());
        this.timeRanges.clear();
        final int size = m.getNextInt();
        for (int i = 0; i < size; i++) {
            final TimeRange range = new TimeRange(m.getNextInt(), m.getNextInt(), m.getNextInt(), m.getNextInt(), m.getNextBoolean());
            this.timeRanges.add(range);
        }
    }

}
