/*
 * A single null-safe emptiness test, used by LanguageUtil and XMLUtils.
 */
package no.melnebex.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * True for null or "". Blank text such as " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
