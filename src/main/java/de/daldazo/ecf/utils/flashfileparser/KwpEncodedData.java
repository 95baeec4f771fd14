/*
 * Holds one encoded content item with its MIME headers: content type, file name, MIME version and
 * transfer encoding, plus the payload and a long size. All fields are final and set once in the
 * constructor.
 */
package de.daldazo.ecf.utils.flashfileparser;

import de.daldazo.framework.utils.FrameworkUtils;

/**
 * Container für Verwaltung über Inhalte+Metadaten, die im CNT File verbaut
 * sind.
 */

public class KwpEncodedData {

    private final long size;
    private final String contentType, filename, mimeVersion, transferEncoding;
    private final byte data[];

    /**
     * Unlike KwpDecodedData, data comes before filename here and size is a long, so an argument
     * list cannot be reused between the two constructors unchanged.
     */
    public KwpEncodedData(String type, byte data[], String filename, long size, String mimeVersion, String transferEncoding) {
        this.contentType = type;
        this.data = FrameworkUtils.copyArray(data);
        this.filename = filename;
        this.size = size;
        this.mimeVersion = mimeVersion;
        this.transferEncoding = transferEncoding;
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

    public long getSize() {
        return size;
    }

    public String getMimeVersion() {
        return mimeVersion;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }
}
