/*
 * Carries the identification strings of a container file: file name, version type and content,
 * identification text, short and long software versions, plus a position. No field has a setter,
 * so the values passed to the constructor stay fixed.
 */
package de.daldazo.ecf.utils.flashfileparser;

public class KwpIdent {

    /**
     * The position is taken as given, like the pos fields of KwpDataBlock and KwpSequence.
     */
    private int pos;
    private String cntFile;
    private String cntVersionType;
    private String cntVersionContent;
    private String cntIdentText;
    private String swVersionShort;
    private String swVersionLong;

    public KwpIdent(String cntFile, String cntVersionType, String cntVersionContent, String cntIdentText,
            String swVersionShort, String swVersionLong, int pos) {
        this.cntFile = cntFile;
        this.cntVersionType = cntVersionType;
        this.cntVersionContent = cntVersionContent;
        this.cntIdentText = cntIdentText;
        this.swVersionShort = swVersionShort;
        this.swVersionLong = swVersionLong;
        this.pos = pos;
    }

    public String getCntFile() {
        return cntFile;
    }

    public String getCntIdentText() {
        return cntIdentText;
    }

    public String getCntVersionContent() {
        return cntVersionContent;
    }

    public String getCntVersionType() {
        return cntVersionType;
    }

    public int getPos() {
        return pos;
    }

    public String getSwVersionLong() {
        return swVersionLong;
    }

    public String getSwVersionShort() {
        return swVersionShort;
    }

}
