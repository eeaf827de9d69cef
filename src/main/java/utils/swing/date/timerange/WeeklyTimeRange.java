/*
 * Groups seven DayTimeRange entries, Monday to Sunday, into one week. In message form the week is
 * seven nested day messages in that order, read back into the same array slots. The XML output
 * wraps only the restricted days in an element whose name the caller passes, and it writes nothing
 * when no day has restrictions.
 */
package utils.swing.date.timerange;

import java.time.DayOfWeek;

import valriza.message.Message;

import utils.message.MessageSerialisable;
import utils.serialize.xml.XML14Util;

public class WeeklyTimeRange implements MessageSerialisable {

    /**
     * Fixed at seven entries in DayOfWeek order; the array is never replaced, only reloaded.
     */
    private final DayTimeRange[] dayTimeRanges = new DayTimeRange[] {
            new DayTimeRange(DayOfWeek.MONDAY),
            new DayTimeRange(DayOfWeek.TUESDAY),
            new DayTimeRange(DayOfWeek.WEDNESDAY),
            new DayTimeRange(DayOfWeek.THURSDAY),
            new DayTimeRange(DayOfWeek.FRIDAY),
            new DayTimeRange(DayOfWeek.SATURDAY),
            new DayTimeRange(DayOfWeek.SUNDAY)
    };

    public WeeklyTimeRange() {

    }

    /**
     * Reads the layout written by toMessage, so the message must hold seven nested day messages.
     */
    public WeeklyTimeRange(Message m) {
        loadFromMessage(m);
    }

    public void toXML(StringBuffer buffer, String loginRestrictions, int indent) {
        if (!hasRestrictions()) {
            return;
        }
        buffer.append(XML14Util.getIndent(indent)).append("<").append(loginRestrictions).append(">").append("\n");
        for (DayTimeRange dayTimeRange : this.dayTimeRanges) {
            if (dayTimeRange.hasRestrictions()) {
                dayTimeRange.toXML(buffer, indent + 1);
            }
        }
        buffer.append(XML14Util.getIndent(indent)).append("</").append(loginRestrictions).append(">").append("\n");
    }

    /**
     * Returns the first entry whose day matches, or null when none matches, as happens for a null
     * argument.
     */
    public DayTimeRange getTimeRangeFor(DayOfWeek dayOfWeek) {
        for (DayTimeRange range : this.dayTimeRanges) {
            if (range.getDayOfWeek() == dayOfWeek) {
                return range;
            }
        }
        return null;
    }

    @Override
    public Message toMessage() {
        final Message m = new Message();
        for (DayTimeRange range : this.dayTimeRanges) {
            m.append(range.toMessage());
        }
        return m;
    }

    @Override
    public void loadFromMessage(Message m) {
        // Each slot takes its day number from its nested message, so the slot contents follow the
        // message order.
        for (DayTimeRange range : this.dayTimeRanges) {
            range.loadFromMessage(m.getNextMessage());
        }
    }

    public boolean hasRestrictions() {
        for (DayTimeRange range : this.dayTimeRanges) {
            if (range.hasRestrictions()) {
                return true;
            }
        }
        return false;
    }

}
