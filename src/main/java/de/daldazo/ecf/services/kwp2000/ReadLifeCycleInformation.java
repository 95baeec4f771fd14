/*
 * Reads life-cycle information with request 1A 88 and joins the text segments of the response,
 * found after its first two bytes, into one string. A successful call stores that string as the
 * single result entry, and a failed call leaves no entries.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

public class ReadLifeCycleInformation extends EcuComServiceKWP2000 {

    /**
     * Cleared at the start of every executeSync, so it holds at most one entry.
     */
    private List<DataLifeCycleInformation> dataLifeCycleInformation;

    private class DataLifeCycleInformation
    {
        private String lifeCycleInformation = null;
    }

    protected ReadLifeCycleInformation(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

        this.dataLifeCycleInformation = new ArrayList<DataLifeCycleInformation>();
    }

    public void executeSync() {
        byte[] myPdu;

        // Cleared first, so on failure getResultSets returns 0.
        this.dataLifeCycleInformation.clear();
        String lifeCycleInformation = "";


        myPdu = new byte[2];
        myPdu[0] = 0x1A;
        myPdu[1] = (byte) 0x88;

        executeServiceSync(myPdu);

        if (getServiceStatusCode() != 0) {
            return;
        }

        byte[] respMsgBytes = getCollectedResponseMessageBytes();

        int length = respMsgBytes.length;

        int textStart = 2;
        int textStop;

        // text segments are separated by 0x88
        for (int i = 2; i <= length; i++) {
            // i == length closes the last segment. Example: bytes xx xx 41 42 88 43 give the
            // segments "AB" (2-3) and "C" (5), joined as "ABC". Two 0x88 bytes in a row give an
            // empty segment.
            if ((i == length) || (respMsgBytes[i] == (byte) 0x88)) {
                textStop = i;
                // new String(byte[]) decodes the bytes with the platform default charset.
                lifeCycleInformation += new String(FrameworkUtils.datacopy(respMsgBytes, textStart, textStop - textStart));
                textStart = i + 1;
            }
        }

        DataLifeCycleInformation dataSet = new DataLifeCycleInformation();
        dataSet.lifeCycleInformation = lifeCycleInformation;
        this.dataLifeCycleInformation.add(dataSet);
    }


    public int getResultSets() {
        return this.dataLifeCycleInformation.size();
    }

    /**
     * The index must be below getResultSets().
     */
    public String getLifeCycleInformation(int index) {
        return this.dataLifeCycleInformation.get(index).lifeCycleInformation;
    }
}
