/*
 * Static logging entry point used across the app; log takes any object, so call sites pass both
 * strings and caught exceptions.
 */
package by.renvitro.iptv;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.LinkedList;

public class Log {

    private static final LinkedList<String> logs = new LinkedList<>();
    private static final HashMap<String, Integer> tagCounts = new HashMap<>();
    private static DateFormat timeFormat = DateFormat.getDateTimeInstance();

    // Logging is disabled; messages are discarded
    public static void log(Object msg) {
    }

}
