/*
 * Gathers Row and History objects in two insertion-ordered lists that callers can read or merge.
 * The getters return the live lists rather than copies.
 */
package de.daldazo.ecf.kdrt.ecuinfo.table5baud;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private final List<Row> rowList = new ArrayList<Row>();
    private final List<History> historyList = new ArrayList<History>();

    public Table() {
    }

    public void addRow(final Row row){
        this.rowList.add(row);        
    }

    public List<Row> getRowList() {
        return rowList;
    }

    public void addHistory(final History history){
        this.historyList.add(history);
    }

    public List<History> getHistoryList() {
        return historyList;
    }

    /**
     * Appends all rows and histories of the given table to this table.
     */
    public void addTable(Table table) {
        // Only references are added, so the same Row and History objects now belong to both
        // tables.
        this.rowList.addAll(table.rowList);
        this.historyList.addAll(table.historyList);
    }
}
