/*
 * Keeps two saved channel lists, favorites and blocked, each as a JSON array in an app-private
 * file ("favor" or "blocked"). Each array holds one object per channel with name, link and img.
 * Each list is loaded lazily into a static cache on first access. Every add or remove changes the
 * cached list first and then rewrites the file on its own by reading it again, so the stored order
 * comes from the file and not from the cache. File entries are matched by link, while cached
 * entries are matched by the list's own remove. Errors are logged and swallowed, so callers never
 * see a failure.
 */
package by.renvitro.iptv;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import by.renvitro.iptv.model.Channel;

public class ChannelStore {

    /**
     * Stays null until the first getter or mutator for that list runs. After that, every caller
     * gets the same list instance, so any change a caller makes to it shows up here too.
     */
    private static ArrayList<Channel> blockedChannels;
    private static ArrayList<Channel> favoriteChannels;

    public static ArrayList<Channel> getFavorites(Context context) {
        if(favoriteChannels == null) {
            favoriteChannels = loadChannels(context, "favor");
        }
        return favoriteChannels;
    }

    public static ArrayList<Channel> getBlocked(Context context) {
        if(blockedChannels == null) {
            blockedChannels = loadChannels(context, "blocked");
        }
        return blockedChannels;
    }

    /**
     * Lines are joined without separators before parsing, which does not affect the JSON. Any
     * failure is logged and gives back an empty array instead of an exception. That includes a
     * missing file before the first save and text that cannot be parsed.
     */
    private static JSONArray readJsonFile(Context context, String fileName) {
        JSONArray jsonArr = new JSONArray();
        try {
            FileInputStream in = context.openFileInput(fileName);
            Scanner sc = new Scanner(in);
            StringBuilder sb = new StringBuilder();
            while(sc.hasNextLine()) {
                sb.append(sc.nextLine());
            }
            sc.close();
            in.close();
            jsonArr = new JSONArray(sb.toString());
        } catch (Exception e) {
            Log.log(e);
        }
        return jsonArr;
    }

    /**
     * Loading stops at the first entry that is not an object or lacks a required key. Channels
     * parsed before that entry are still returned.
     */
    private static ArrayList<Channel> loadChannels(Context context, String fileName) {
        ArrayList<Channel> result = new ArrayList<Channel>();
        try {
            JSONArray jsonArr = readJsonFile(context, fileName);
            for(int i=0; i<jsonArr.length(); i++) {
                result.add(channelFromJson(jsonArr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.log(e);
        }
        return result;
    }

    /**
     * name and link are required and throw when absent. img is optional, and optString gives an
     * empty string when it is missing.
     */
    private static Channel channelFromJson(JSONObject jsonObject) throws JSONException {
        Channel result = new Channel();
        result.setName(jsonObject.getString("name"));
        result.setUrl(jsonObject.getString("link"));
        result.setImageUrl(jsonObject.optString("img"));
        return result;
    }

    public static void addFavorite(Context context, Channel channel) {
        if(favoriteChannels == null) {
            favoriteChannels = loadChannels(context, "favor");
        }
        // Removing first keeps the channel from being cached twice and moves it to the end. This
        // matches the order that saveChannel produces on disk.
        favoriteChannels.remove(channel);
        favoriteChannels.add(channel);
        saveChannel(context, channel, "favor");
    }

    /**
     * A null image URL makes put drop the img key, so it reads back as an empty string through
     * channelFromJson.
     */
    private static JSONObject channelToJson(Channel channel) throws JSONException {
        JSONObject ob = new JSONObject();
        ob.put("name", channel.getName());
        ob.put("link", channel.getUrl());
        ob.put("img", channel.getImageUrl());
        return ob;
    }

    // Replaces any stored entry with the same link and appends the channel
    public static void saveChannel(Context context, Channel channel, String fileName) {
        // Only the first entry whose link equals the channel URL is dropped. For example, stored
        // [A, B, C] plus a channel with B's link gives [A, C, B']. If the file could not be read,
        // the array starts empty and the file ends up holding only this channel. If a stored entry
        // lacks link, the exception stops the method before anything is written.
        try {
            JSONArray jsonArr = readJsonFile(context, fileName);
            int removeIndex = -1;
            for(int i=0; i < jsonArr.length(); i++) {
                JSONObject ob = jsonArr.getJSONObject(i);
                if(ob.getString("link").equals(channel.getUrl())) {
                    removeIndex = i;
                    break;
                }
            }
            JSONArray newArr;
            if(removeIndex > -1) {
                newArr = new JSONArray();
                for (int i = 0, n = jsonArr.length(); i < n; i++) {
                    if(i != removeIndex) {
                        newArr.put(jsonArr.get(i));
                    }
                }
            } else {
                newArr = jsonArr;
            }
            newArr.put(channelToJson(channel));
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            writer.print(newArr.toString());
            writer.close();
            out.close();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Uses the same link matching as saveChannel but appends nothing. When no entry matches, the
     * unchanged array is written back.
     */
    private static void removeChannel(Context context, Channel channel, String fileName) {
        try {
            JSONArray jsonArr = readJsonFile(context, fileName);
            int removeIndex = -1;
            for(int i=0; i < jsonArr.length(); i++) {
                JSONObject ob = jsonArr.getJSONObject(i);
                if(ob.getString("link").equals(channel.getUrl())) {
                    removeIndex = i;
                    break;
                }
            }
            JSONArray newArr;
            if(removeIndex > -1) {
                newArr = new JSONArray();
                for (int i = 0, n = jsonArr.length(); i < n; i++) {
                    if(i != removeIndex) {
                        newArr.put(jsonArr.get(i));
                    }
                }
            } else {
                newArr = jsonArr;
            }
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            writer.print(newArr.toString());
            writer.close();
            out.close();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public static void removeFavorite(Context context, Channel channel) {
        if(favoriteChannels == null) {
            favoriteChannels = loadChannels(context, "favor");
        }
        favoriteChannels.remove(channel);
        removeChannel(context, channel, "favor");
    }

    public static void addBlocked(Context context, Channel channel) {
        if(blockedChannels == null) {
            blockedChannels = loadChannels(context, "blocked");
        }
        blockedChannels.add(channel);
        // The file keeps at most one entry per link, because saveChannel drops the earlier match
        // before appending.
        saveChannel(context, channel, "blocked");
    }

    public static void removeBlocked(Context context, Channel channel) {
        if(blockedChannels == null) {
            blockedChannels = loadChannels(context, "blocked");
        }
        blockedChannels.remove(channel);
        removeChannel(context, channel, "blocked");
    }
}
