// Stand-in for the LongMai mToken SDK string helper (com.longmai.security.plugin.util.StringUtils).
package com.longmai.security.plugin.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
