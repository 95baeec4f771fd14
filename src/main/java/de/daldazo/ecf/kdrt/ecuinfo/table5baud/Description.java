package de.daldazo.ecf.kdrt.ecuinfo.table5baud;

/**
 * The version description of a 5-baud table file, filled by Digester from the text of the
 * description element.
 */
public class Description {
    private String description;

    public Description() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
