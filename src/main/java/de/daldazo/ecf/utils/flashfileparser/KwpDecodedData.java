/*
 * Holds one decoded content item: content type, file name, byte payload and a size value, all
 * final and set only in the constructor.
 */
package de.daldazo.ecf.utils.flashfileparser;

import de.daldazo.framework.utils.FrameworkUtils;

/**
 * Container für Verwaltung über Inhalte+Metadaten, die im CNT File verbaut
 * sind.
 */

public class KwpDecodedData {

    private final int size;
    private final String contentType, filename;
    private final byte data[];

    /**
     * The type argument becomes contentType, and size is kept as passed, independent of
     * data.length.
     */
    public KwpDecodedData(String type, String filename, byte data[], int size) {
        this.contentType = type;
        this.data = FrameworkUtils.copyArray(data);
        this.filename = filename;
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }

    public String getFilename() {
        return filename;
    }

    public int getSize() {
        return size;
    }
}
