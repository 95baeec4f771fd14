package de.daldazo.ecf.kdrt.ecuinfo.table5baud;

import java.util.ArrayList;
import java.util.List;

public class Row {
    private final List<Cell> cellList = new ArrayList<Cell>();

    public Row() {
    }

    public void addCell(final Cell cell){
        this.cellList.add(cell);
    }

    /**
     * Returns the live list of cells in document order.
     */
    public List<Cell> getCellList() {
        return cellList;
    }
}
