package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Structure for date & time values.
 *
 */
public final class DateTime {

    /** Last two digits of year */
    public byte year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;

    /**
     * Shared by every DateTime, so concurrent setTime calls from different threads interleave on
     * the same Date and Calendar.
     */
    private static Date sharedDate = new Date();
    private static Calendar sharedCalendar = Calendar.getInstance();

    /**
     * Set all date and time fields at once.
     */
    private void setFields(
        final byte yy,
        final byte mm,
        final byte dd,
        final byte h,
        final byte m,
        final byte s
    ) {
        year = yy;
        month = mm;
        day = dd;
        hour = h;
        minute = m;
        second = s;
    }

    public DateTime(
            final byte yy,
            final byte mm,
            final byte dd,
            final byte h,
            final byte m,
            final byte s
    ) {
      setFields(yy, mm, dd, h, m, s);
    }

    /**
     * Get string representation of given date and time.
     *
     * @return Formatted string representation of date and time.
     */
    public final String toString() {
      return format('-', ':');
    }
    
    private String format(char dateSeparator, char timeSeparator) {
        // Fields are printed without zero padding, e.g. 9-3-7 5:4:2.
        return String.valueOf(year) + dateSeparator + String.valueOf(month) + dateSeparator
            + String.valueOf(day) + ' ' + String.valueOf(hour) + timeSeparator
                    + String.valueOf(minute) + timeSeparator + String.valueOf(second);
    }

    /**
     * Fill structure with values from other DateTime.
     *
     * @param src
     *            DateTime object to copy from.
     */
    public final void copyFrom(final DateTime src) {
      setFields(src.year, src.month, src.day, src.hour, src.minute, src.second);
    }

    /**
     * Fill structure from a time in milliseconds.
     */
    public final void setTime(final long time) {
        sharedDate.setTime(time);
        sharedCalendar.setTime(sharedDate);
        day = (byte) sharedCalendar.get(Calendar.DAY_OF_MONTH); 
        // Calendar months start at 0, hence the +1 to get 1..12.
        month = (byte) (sharedCalendar.get(Calendar.MONTH) + 1);
        // Keeps only the last two digits, e.g. 2024 becomes 24, which fits in a byte.
        year = (byte) (sharedCalendar.get(Calendar.YEAR) % 100);
        hour = (byte) sharedCalendar.get(Calendar.HOUR_OF_DAY);
        minute = (byte) sharedCalendar.get(Calendar.MINUTE);
        second = (byte) sharedCalendar.get(Calendar.SECOND);
    }

}
