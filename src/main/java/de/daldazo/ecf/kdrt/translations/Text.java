package de.daldazo.ecf.kdrt.translations;

/**
 * A translated text of a text table, filled by Digester from the attribute id and the text of the
 * child element line.
 */
public class Text {
    private String id;
    private String line;

    public Text() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getLine() {
        return line;
    }

    public void setLine(final String line) {
        this.line = line;
    }
}
