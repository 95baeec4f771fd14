/*
 * Collects HistoryInfo entries in insertion order, and the getter hands out the live list, so
 * callers' changes show up here.
 */
package de.daldazo.ecf.kdrt.ecuinfo.table5baud;

import java.util.ArrayList;
import java.util.List;

public class History {
    private final List<HistoryInfo> historyInfoList = new ArrayList<HistoryInfo>();

    public History() {
    }

    public void addHistoryInfo(final HistoryInfo historyInfo){
        this.historyInfoList.add(historyInfo);        
    }

    public List<HistoryInfo> getHistoryInfoList() {
        return historyInfoList;
    }
    
}
