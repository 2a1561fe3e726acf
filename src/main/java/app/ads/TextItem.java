package app.ads;

/**
 * One row of three texts, such as a price band and its tick size.
 */
public class TextItem {
    public String label = "";
    public String title = "";
    public String description = "";

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
