package com.dorvorix.app.im.utils;

import java.util.Map;
import java.util.TreeMap;

public class SignHelper {

    /**
     * Joins every entry as key=value with '&', in key order, so equal maps always give the same
     * text (a null value counts as empty). Example: {b=2, a=1} gives "a=1&b=2".
     */
    public static String concatParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }
}
