package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadECUIdentification2S22;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentMasterS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Überblick</p>
 * <p/>
 * Der Job führt den KWP2000 Service ReadECUIdentification2 aus und
 * übernimmt die gelieferten Identifikationsdatensätze.
 * Über die Getter können je Datensatz PartNummer SW/HW, Version SW/HW,
 * Codierwert, Systembezeichnung und Fingerprint abgefragt werden.
 * <p/>
 * <p>RecordDataIdentifiers:</p>
 * <table border="1">
 * <tr><td>R1552</td><td>Programmierdatum</td><td>=HEX 610</td></tr>
 * <tr><td>R1600</td><td>Build Information</td><td>=HEX 640</td></tr>
 * <tr><td>R1648</td><td>Aggregate</td><td>=HEX 670</td></tr>
 * <tr><td>R1696</td><td>ECU identification</td><td>=HEX 6a0</td></tr>
 * <tr><td>R1744</td><td>Installation identification</td><td>=HEX 6d0</td></tr>
 * <tr><td>R1792</td><td>Workshop identification</td><td>=HEX 700</td></tr>
 * <tr><td>R1840</td><td>Supplier identification</td><td>=HEX 730</td></tr>
 * </table>
 **/

public class ReadIdentMasterS22 extends EcuComJobKWP2000 implements IReadIdentMasterS22 {

    private static final Log LOG = LogFactory.getLog(ReadIdentMasterS22.class);

    /**
     * Holds the data sets of the latest successful run only. It is cleared in executeSync before
     * the service is called.
     */
    private final List<DataID2000v2> dataReadECUIdent2 = new ArrayList<DataID2000v2>();

    /**
     * @param parentLogicalLink zugehöriges LogicalLink
     * @throws EcuComException
     */
    protected ReadIdentMasterS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }


    /**
     * Runs ReadECUIdentification2S22 and copies its data sets into dataReadECUIdent2. The list is
     * filled only when the resulting status is 0.
     */
    private void doService22() {
        ReadECUIdentification2S22 readIdent;
        try {
            readIdent = (ReadECUIdentification2S22) getLogicalLink().createEcuComService("ReadECUIdentification2S22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + ">" + " Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // If the service cannot be created, the status is 3 and the list stays empty.
            // executeSync still calls setJobStatus once more afterwards.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        readIdent.executeSync(1);

        // The service status becomes the job status and decides below whether any data sets are
        // taken over.
        setJobStatusCode(readIdent.getServiceStatusCode());

        if (getJobStatusCode() == 0) {
            List<DataID2000v2> results = readIdent.getSelectedServiceResult().getServiceResults();

            // A null result list is treated like an empty one, so the job can succeed with zero
            // data sets.
            for (int i = 0; results != null && i < results.size(); i++) {
                DataID2000v2 dataSet = results.get(i);
                dataReadECUIdent2.add(dataSet);
            }

        }
    }

    /**
     * <p>executeSync.</p>
     */
    public void executeSync() {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadIdentMasterS22");
            LOG.info("   No Arguments");
        }

        // Status and list are reset first, so a failed run reports zero result sets instead of
        // stale ones.
        setJobStatusCode(0);
        dataReadECUIdent2.clear();
        doService22();
        setJobStatus();
    }

    /**
     * <p>getResultSets.</p>
     *
     * @return a int.
     */
    public int getResultSets() {
        // Valid indices for all getters below are 0 to getResultSets() - 1. Any other index makes
        // List.get throw IndexOutOfBoundsException.
        return dataReadECUIdent2.size();
    }

    /**
     * <p>getPartNumberSW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getPartNumberSW(int index) {
        return dataReadECUIdent2.get(index).getPartNumberSW();
    }

    /**
     * <p>getPartNumberHW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getPartNumberHW(int index) {
        return dataReadECUIdent2.get(index).getPartNumberHW();
    }

    /**
     * <p>getVersionSW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getVersionSW(int index) {
        return dataReadECUIdent2.get(index).getVersionSW();
    }

    /**
     * <p>getVersionHW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getVersionHW(int index) {
        return dataReadECUIdent2.get(index).getVersionHW();
    }

    /**
     * <p>getCodingValue.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getCodingValue(int index) {
        // Unlike the other getters, the coding value is passed through FrameworkUtils.nullString
        // before it is returned.
        return FrameworkUtils.nullString(dataReadECUIdent2.get(index).getCodingValue());
    }

    /**
     * <p>getSystemIdentification.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getSystemIdentification(int index) {
        return dataReadECUIdent2.get(index).getSystemName();
    }

    /**
     * <p>getFingerprint.</p>
     *
     * @param index a int.
     * @return a {@link IFingerprint} object.
     */
    public @JobResult IFingerprint getFingerprint(int index) {
        return dataReadECUIdent2.get(index).getFingerprint();
    }

}
