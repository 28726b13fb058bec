/*
 * Holds one playlist's display data: mood and featured decide which list shows it, and the other
 * strings feed its image and its Spotify and YouTube links.
 */
package co.lorrodor.lorrodor.music;

public class Playlist {
    String title;
    String mood;
    /**
     * Used as a Spotify playlist id, appended to both the app and web links.
     */
    String spotifyUrl;
    String youtubeUrl;
    Boolean featured;
    /**
     * Name of a drawable resource, looked up to show the playlist image.
     */
    String localUrl;

    public Playlist(String title, String mood, String spotifyUrl, String youtubeUrl, Boolean featured, String localUrl) {
        this.title = title;
        this.mood = mood;
        this.spotifyUrl = spotifyUrl;
        this.youtubeUrl = youtubeUrl;
        this.featured = featured;
        this.localUrl = localUrl;
    }

    @Override
    public String toString() {
        return "Playlist{" +
                "title='" + title + '\'' +
                ", mood='" + mood + '\'' +
                ", spotifyUrl='" + spotifyUrl + '\'' +
                ", youtubeUrl='" + youtubeUrl + '\'' +
                ", featured=" + featured +
                ", localUrl='" + localUrl + '\'' +
                '}';
    }
}
