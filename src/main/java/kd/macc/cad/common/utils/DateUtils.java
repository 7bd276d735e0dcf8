/*
 * Date texts.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(Date date, String pattern) {
        // Builds a new SimpleDateFormat per call, using the JVM's default locale and time zone.
        return new SimpleDateFormat(pattern).format(date);
    }
}
