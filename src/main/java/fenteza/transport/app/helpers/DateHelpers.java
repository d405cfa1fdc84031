/*
 * Two static time helpers that read the device clock in the default time zone: one packs the
 * calendar day into an int, the other measures whole minutes to a date.
 */
package fenteza.transport.app.helpers;

import java.util.Calendar;
import java.util.Date;

public class DateHelpers {
    /**
     * Today as one number a calendar day, yyyyMMdd, so two days compare with ==.
     */
    public static int getCurrentDay() {
        Calendar now = Calendar.getInstance();
        // MONTH counts from 0, hence the +1: year Y, month index 2, day 5 gives Y*10000 + 300 + 5,
        // and later days always give larger numbers.
        return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100
                + now.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Minutes from now until the given date; negative when it has passed.
     */
    public static long dateDifferenceFrom(Date date) {
        // Integer division cuts toward zero, so 90 s ahead gives 1 and 30 s past still gives 0.
        return (date.getTime() - System.currentTimeMillis()) / (60 * 1000);
    }
}
