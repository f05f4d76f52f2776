/*
 * Parses M3U-style playlist text into named channel groups. Each #EXTINF line sets the logo, group
 * and name used for the next line that starts with http. That line becomes a Channel, which is
 * added to the current group and to "All channels". The returned map keeps insertion order, so
 * "All channels" comes first and the other groups follow in the order they first appear.
 */
package by.renvitro.iptv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import by.renvitro.iptv.model.Channel;

public class PlaylistParser {
    public static Map<String, ArrayList<Channel>> parseText(String text) {
        Scanner scanner = new Scanner(text);
        Map<String, ArrayList<Channel>> result = parsePlaylist(scanner);
        scanner.close();
        return result;
    }

    public static Map<String, ArrayList<Channel>> parsePlaylist(Scanner scanner) {
        String logo = null;
        String name = null;
        Map<String, ArrayList<Channel>> result = new LinkedHashMap<String, ArrayList<Channel>>();
        ArrayList<Channel> all = new ArrayList<Channel>();
        ArrayList<Channel> curList = all;
        result.put("All channels", all);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if(line.length() > 0) {
                if(line.startsWith("#EXTINF")) {
                    int i = line.indexOf("tvg-logo");
                    // When tvg-logo is found its index is always above 0, because the line starts
                    // with #EXTINF. If the closing quote is missing, the value runs to the first
                    // comma. With no comma at all, the whole line is skipped, and the previous
                    // logo, group and name stay in effect.
                    if(i > 0) {
                        int start = line.indexOf('"', i);
                        int end = line.indexOf('"', start + 1);
                        if (end < 0) {
                            end = line.indexOf(',');
                        }
                        if(end < 0) continue;
                        logo = line.substring(start + 1, end);
                    } else {
                        logo = null;
                    }
                    Log.log(logo);
                    // Without group-title the current list is not reset, so the channel joins
                    // whatever group the previous entry used.
                    if(line.contains("group-title")) {
                        int startGroup = line.indexOf("group-title");
                        startGroup = line.indexOf('"', startGroup);
                        int endGroup = line.indexOf('"', startGroup + 1);
                        if (endGroup < 0) {
                            endGroup = line.indexOf(',', startGroup);
                        }
                        if(endGroup < 0) continue;
                        String group = line.substring(startGroup+1,endGroup);
                        Log.log("group=" + group);
                        curList = result.get(group);
                        if(curList == null) {
                            curList = new ArrayList<Channel>();
                            result.put(group, curList);
                        }
                    }

                    // The name is the text after the last comma. For example, #EXTINF:-1
                    // tvg-logo="a.png" group-title="News",Channel 1 gives logo a.png, group News
                    // and name Channel 1.
                    int lastComma = line.lastIndexOf(",");
                    if (lastComma > 0) {
                        name = line.substring(lastComma + 1);
                    } else {
                        name = null;
                    }
                    Log.log(name);
                } else if(line.startsWith("http")) {
                    Log.log(line);
                    Channel c = new Channel(name, line, logo);
                    curList.add(c);
                    // Skips the second add when the current list is "All channels" itself, which
                    // happens before any group-title has been seen, so the channel is not listed
                    // there twice.
                    if(all != curList) {
                        all.add(c);
                    }
                }
            }
        }
        return result;
    }
}
