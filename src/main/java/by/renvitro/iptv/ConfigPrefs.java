/*
 * Stores three strings, token, pass and m3u, in the private "config" shared preferences. Each
 * getter returns null when the value was never set. Setters use apply, which updates the in-memory
 * values at once and writes to disk in the background, so a getter called right after already sees
 * the new value.
 */
package by.renvitro.iptv;

import android.content.Context;

public class ConfigPrefs {

    public static String getToken(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).getString("token", null);
    }

    public static void setToken(Context context, String value) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("token", value).apply();
    }

    /**
     * Null means no password is set yet; ChannelGridFragment then stores the first one entered
     * when a channel is blocked.
     */
    public static String getPass(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).getString("pass", null);
    }

    public static void setPass(Context context, String value) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("pass", value).apply();
    }

    public static String getM3u(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).getString("m3u", null);
    }

    public static void setM3u(Context context, String value) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("m3u", value).apply();
    }
}
