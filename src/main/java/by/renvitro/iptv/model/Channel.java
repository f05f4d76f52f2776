/*
 * Holds one playable stream: a display name, a stream URL and optional catalogue details. It is
 * Serializable so that lists of channels can be put into a fragment's Bundle. Equality and hashing
 * use the URL when it is set and fall back to object identity otherwise, and toString supplies the
 * display text.
 */
package by.renvitro.iptv.model;

import java.io.Serializable;

public class Channel implements Serializable {

    private String name;
    private String url;
    private String description;
    private String imageUrl;
    private String year;
    private String genres;
    private double rating;
    private int duration;
    private long id;

    public Channel() {
    }

    public Channel(String name, String url, String imageUrl) {
        this.name = name;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    @Override
    public boolean equals(Object o) {
        // When o is not a Channel, or this channel's url is null, the result is plain identity.
        // Otherwise two channels with the same url are equal even if their names differ.
        if (!(o instanceof Channel))
            return super.equals(o);

        if (url != null)
            return url.equals(((Channel)o).url);

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Matches equals: the url's hash when url is set, otherwise the identity hash.
        return url != null ? url.hashCode() : super.hashCode();
    }

    public double getRating() {
        return rating;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // A channel without a name shows as an empty string instead of "null".
        return name == null ? "" : name;
    }
}
