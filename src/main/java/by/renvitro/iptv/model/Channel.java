package by.renvitro.iptv.model;

import java.io.Serializable;

public class Channel implements Serializable {

    private String name;
    private String url;
    private String logo;
    private String category;
    private String language;
    private String epgId;
    private double rating;
    private int number;
    private long timestamp;

    public Channel() {
    }

    public Channel(String name, String url, String category) {
        this.name = name;
        this.url = url;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEpgId() {
        return epgId;
    }

    public void setEpgId(String epgId) {
        this.epgId = epgId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Channel))
            return super.equals(o);

        if (url != null)
            return url.equals(((Channel)o).url);

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : super.hashCode();
    }

    public double getRating() {
        return rating;
    }

    public int getNumber() {
        return number;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
