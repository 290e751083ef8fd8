package rs.lib.time;

import java.util.Date;

/**
 * A parsed date with the time zone offset, in hours, that was written with it.
 */
public class DateWithOffset {
    private Date myDate;
    private float myOffset;

    public DateWithOffset(Date date, float offset) {
        myDate = date;
        myOffset = offset;
    }

    public Date getDate() {
        return myDate;
    }
}
