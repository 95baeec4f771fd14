package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteDataRecord;

/**
 * KWP2000 job that writes data records from a parameter file to the ECU at this link's five-baud
 * address; used for every variant without a writer of its own and base of the variant writers.
 * It runs the download of {@link WriteDataRecordAIR6V02}: load and filter the file, security
 * access, session change, then RequestDownload, TransferData and RequestTransferExit for each block.
 */
public class WriteDataRecord extends WriteDataRecordAIR6V02 implements IWriteDataRecord {

    protected WriteDataRecord(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }
}
