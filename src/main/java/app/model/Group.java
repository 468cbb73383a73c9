/*
 * Pairs an article title with its list of section Items.
 */
package app.model;

import java.util.ArrayList;

/**
 * A learn article: its title and its sections.
 */
public class Group {
    private String title;
    private ArrayList<Item> items;

    public Group(String title, ArrayList<Item> items) {
        this.title = title;
        this.items = items;
    }

    /**
     * Returns the live list, so changes to it affect the article.
     */
    public ArrayList<Item> getItems() {
        return items;
    }
}
