/*
 * A mutable record of one custom tool: its app id, content type, name, icon and content. Depending
 * on the type, the content field holds either the text or a media URI.
 */
package app.model;

/**
 * A custom (user-made) tool, as stored in the custom_tools table.
 */
public class Note {
    /** App id: row id + Constants.ID_OFFSET. */
    private int priority;
    /** Content type: 0 text, 1 photo, 2 voice memo, 3 music, 4 video. */
    private int order;
    /** Tool name. */
    private String text;
    /** Icon. */
    private Tier attachment;
    /** Content: the text, or the URI of the media. */
    private String title;

    /**
     * Both numbers start at 0, which as a content type means text. The strings and the icon start
     * null.
     */
    public Note() {
    }

    /**
     * priority is not set here and stays 0 until setPriority gives it the row-based id.
     */
    public Note(int order, String text, Tier attachment, String title) {
        this.order = order;
        this.text = text;
        this.attachment = attachment;
        this.title = title;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Tier getAttachment() {
        return attachment;
    }

    public void setAttachment(Tier attachment) {
        this.attachment = attachment;
    }

    /**
     * For type 0 this is the text itself; for types 1 to 4 it is a URI string.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
