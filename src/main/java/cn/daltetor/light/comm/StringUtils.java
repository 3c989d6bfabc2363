/*
 * Strips one pair of enclosing double quotes, as WifiUtils needs for the SSIDs the system reports.
 */
package cn.daltetor.light.comm;

public class StringUtils {
    /**
     * "\"studio\"" gives "studio"; text without surrounding quotes, and null, come back as given.
     */
    public static String removeQuotes(String text) {
        // The length check matters because a lone quote both starts and ends with a quote, and
        // substring(1, 0) would then throw.
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            return text.substring(1, text.length() - 1);
        return text;
    }
}
