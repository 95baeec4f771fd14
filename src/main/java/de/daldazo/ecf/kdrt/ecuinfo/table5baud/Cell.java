package de.daldazo.ecf.kdrt.ecuinfo.table5baud;

/**
 * A cell of a row of the 5-baud table, filled by Digester from the attributes name and content.
 */
public class Cell {
    private String name;
    private String content;

    public Cell() {
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }
}
