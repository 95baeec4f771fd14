/*
 * Holds the Text entries parsed from one translation file in document order; Digester fills it
 * through addText.
 */
package de.daldazo.ecf.kdrt.translations;

import java.util.ArrayList;
import java.util.List;

public class TextTable {
    private List<Text> textList = new ArrayList<Text>();

    public TextTable() {
    }

    public void addText(final Text text){
        this.textList.add(text);
    }

    public List<Text> getTextList() {
        return textList;
    }
}
