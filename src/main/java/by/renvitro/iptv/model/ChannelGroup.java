/*
 * A named list of channels that LoadChannelsTask builds for one menu entry; a null channel list
 * marks an entry that opens the URL prompt instead of a grid.
 */
package by.renvitro.iptv.model;

import java.util.ArrayList;

public class ChannelGroup {

    private String name;
    private String url;
    private ArrayList<Channel> channels;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        // A group with no channel list prints as "name (null)".
        return name + " (" + channels + ")";
    }
}
