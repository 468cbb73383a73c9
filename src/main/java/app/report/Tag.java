/*
 * Holds a tag's title and colour string, written through two setters.
 */
package app.report;

public class Tag {
    private String title;
    private String color;

    public void setColor(String value) {
        color = value;
    }
    public void setTitle(String value) {
        title = value;
    }
}
