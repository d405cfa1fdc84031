/*
 * Turns a java.util.Calendar day-of-week constant into the day's localized name, read from the
 * app's string resources through the given Context.
 */
package utils;

import android.content.Context;

import java.util.Calendar;

import fenteza.oasa.oasa_pilot224.R;

public class DateUtils {
    public static String getDayName(int day, Context context){
        // Each Calendar constant from SUNDAY to SATURDAY is checked in turn. Any other int, such
        // as 0 or 8, falls through to an empty string rather than throwing.
        return day == Calendar.SUNDAY ? context.getResources().getString(R.string.sunday)
                : day == Calendar.MONDAY ? context.getResources().getString(R.string.monday)
                : day == Calendar.TUESDAY ? context.getResources().getString(R.string.tuesday)
                : day == Calendar.WEDNESDAY ? context.getResources().getString(R.string.wednsday)
                : day == Calendar.THURSDAY ? context.getResources().getString(R.string.thursday)
                : day == Calendar.FRIDAY ? context.getResources().getString(R.string.friday)
                : day == Calendar.SATURDAY ? context.getResources().getString(R.string.saturday)
                : "";
    }
}
