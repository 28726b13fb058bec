/*
 * Holds one guide entry: a display title, a drawable name for its cover, an image URL, and the
 * address of its PDF file.
 */
package co.lorrodor.lorrodor.workbook;

public class Workbook {
    String title;
    String localImageUrl;
    String imageUrl;
    String fileUrl;
    public Workbook(String title, String localImageUrl, String imageUrl, String fileUrl) {
        this.title = title;
        this.localImageUrl = localImageUrl;
        this.imageUrl = imageUrl;
        this.fileUrl = fileUrl;
    }
}
