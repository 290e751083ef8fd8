package rs.lib.ui;

/**
 * A row of a list: a title and an optional summary (HTML).
 */
public class ListItem {
    public String title;
    public String summary;

    public ListItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }
}
