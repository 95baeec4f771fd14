package de.daldazo.ecf.kdrt.ecuinfo.table5baud;

/**
 * One entry of a table's history, filled by Digester from the attributes date, author and version
 * and the text of the nested description element.
 */
public class HistoryInfo {
    private String date;
    private String author;
    private String version;
    private String description;

    public HistoryInfo() {
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
