/*
 * Builds the pieces of a report XML document: element lines from a label and a value, and file
 * contents as Base64 text. getFieldXML makes each tag with toCamelCase and escapes the value with
 * escape, so callers supply only readable labels and raw text; joining the pieces is left to the
 * callers.
 */
package no.melnebex.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;

/**
 * Builds the parts of the report XML that is mailed with a quick report.
 */
public class XMLUtils {

    /**
     * The file's bytes as Base64 on one line, or "" when the file is missing or unreadable.
     */
    public static String getImageBase64Str(String path) {
        // This check, together with isFile below, turns a null, empty, missing or directory path
        // into "" before any stream is opened.
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try {
            byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(file));
            // The whole file is held in memory. NO_WRAP keeps the Base64 free of line breaks, so
            // it sits on one line inside its element.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * One element line: the name goes through toCamelCase ("Date and time" gives DateAndTime)
     * and the value is escaped; null is written as empty.
     */
    public static String getFieldXML(String name, String value) {
        String tag = toCamelCase(name);
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(tag).append(">");
        // For example, ("Date and time", "a<b") gives <DateAndTime>a&lt;b</DateAndTime> followed
        // by a newline.
        sb.append(escape(value));
        sb.append("</").append(tag).append(">\n");
        return sb.toString();
    }

    /**
     * Turns a label into an XML element name: words are joined with their first letter in upper
     * case ("Report by" gives ReportBy). A name starting with a digit gets a leading "_", and one
     * with no letters or digits becomes "Field".
     */
    public static String toCamelCase(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            boolean upper = true;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Any Unicode letter or digit is kept, and every other char only ends a word. Only
                // a word's first char is raised and the rest keep their case, so "rEPORT by" gives
                // REPORTBy.
                if (Character.isLetterOrDigit(c)) {
                    sb.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                } else {
                    upper = true;
                }
            }
        }
        if (sb.length() == 0) {
            return "Field";
        }
        // XML names cannot start with a digit, so "1st aid" gives _1stAid.
        if (Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    /**
     * Replaces the five XML special chars with entities and drops the control chars XML forbids;
     * null gives "". For example, Tom & "Jerry" gives Tom &amp; &quot;Jerry&quot;.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    // Control characters other than tab and line breaks are not allowed in XML.
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
