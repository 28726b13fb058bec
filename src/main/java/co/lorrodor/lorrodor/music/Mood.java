/*
 * Pairs a mood title, which also filters playlists, with its tag line.
 */
package co.lorrodor.lorrodor.music;

public class Mood {
    String title;
    String tagLine;

    Mood(String title, String tagLine) {
        this.title = title;
        this.tagLine = tagLine;
    }
}
