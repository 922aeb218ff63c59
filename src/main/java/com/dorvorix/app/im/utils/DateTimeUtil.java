package com.dorvorix.app.im.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    /**
     * Formats a time in milliseconds with the pattern, e.g. "yyyy-MM-dd" or "HH:mm:ss".
     */
    public static String ConvertLongToDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
