package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.SlaveIdentification;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentifiedClass12SystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Überblick</p>
 * <p/>
 * Mit dem Job soll es möglich sein, innerhalb des Steuergerätes auf zusätzliche Teilsysteme
 * (Master-Slave-Konstrukt) zugreifen zu können. Dazu müssen die Teilsysteme eine
 * Kennung (Subsystem Index: die Klasse K) besitzen. Der Job liest die Identifikation
 * der Teilsysteme über den generischen Klasse-1/2-Job (Typ 1) aus und übernimmt
 * die gelieferten Datensätze.<br>
 * <p/>
 * <p>Rückgabeparameter je Datensatz:</p>
 * <b>-</b><br>SUBSYSINDEX; int; Index des Teilsystems<br>
 * <b>-</b><br>PARTNUMBERSW; string; Teilenummer der Software<br>
 * <b>-</b><br>PARTNUMBERHW; string; Teilenummer der Hardware<br>
 * <b>-</b><br>VERSIONSW; string; Softwareversion<br>
 * <b>-</b><br>VERSIONHW; string; Hardwareversion<br>
 * <b>-</b><br>CODINGVALUE; string; Codierwert<br>
 * <b>-</b><br>SYSTEMIDENTIFICATION; string; Systembezeichnung<br>
 * <p/>
 * @see EcuComDiagLogicalLinkKWP2000
 */
public class ReadIdentifiedClass12SystemsS22 extends EcuComJobKWP2000 implements IReadIdentifiedClass12SystemsS22 {

    private static final Log LOG = LogFactory.getLog(ReadIdentifiedClass12SystemsS22.class);

    private List<SlaveIdentification> slaveIds;

    /**
     * Created on the first run and reused for every later run of this job on the same logical
     * link.
     */
    private ReadIdentifiedClass12SystemsS22Generic readIdentifiedClass12SystemsS22Generic = null;


    /**
     * @param parentLogicalLink zugehöriges LogicalLink
     * @throws EcuComException
     */
    protected ReadIdentifiedClass12SystemsS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        slaveIds = new ArrayList<SlaveIdentification>();
    }


    /**
     * <p>executeSync.</p>
     */
    public void executeSync() {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadIdentifiedClass12SystemsS22");
            LOG.info("   No Arguments");
        }

        // Clearing first means a failed run reports zero result sets instead of the previous ones.
        slaveIds.clear();


        if (readIdentifiedClass12SystemsS22Generic == null) {
            readIdentifiedClass12SystemsS22Generic = new ReadIdentifiedClass12SystemsS22Generic(getLogicalLink());
        }

        // Type 1 selects the generic job's variant for this job, the counterpart of the type 2
        // call in ReadIdentifiedClass12Systems2S22.
        readIdentifiedClass12SystemsS22Generic.executeSync(ReadIdentifiedClass12SystemsS22Generic.READ_IDENTIFIED_CLASS12_SYSTEMS_S22);

        // The generic job's status is taken over unchanged, and records are copied only when it is
        // 0.
        setJobStatusCode(readIdentifiedClass12SystemsS22Generic.getJobStatusCode());

        if (readIdentifiedClass12SystemsS22Generic.getJobStatusCode() == 0) {

            int resultSets = readIdentifiedClass12SystemsS22Generic.getResultSets();
            // Each data set is rebuilt as a new SlaveIdentification, so the getters below read
            // only slaveIds and not the generic job.
            for (int i = 0; i < resultSets; i++) {

                SlaveIdentification slaveIdentification = new SlaveIdentification();

                slaveIdentification.setCodingValue(readIdentifiedClass12SystemsS22Generic.getCodingValue(i));

                slaveIdentification.setPartNumberHW(readIdentifiedClass12SystemsS22Generic.getPartNumberHW(i));

                slaveIdentification.setPartNumberSW(readIdentifiedClass12SystemsS22Generic.getPartNumberSW(i));

                slaveIdentification.setSystemIdentification(readIdentifiedClass12SystemsS22Generic.getSystemIdentification(i));

                slaveIdentification.setVersionHW(readIdentifiedClass12SystemsS22Generic.getVersionHW(i));

                slaveIdentification.setVersionSW(readIdentifiedClass12SystemsS22Generic.getVersionSW(i));

                slaveIdentification.setSubSysIndex(readIdentifiedClass12SystemsS22Generic.getSubSysIndex(i));

                slaveIds.add(slaveIdentification);
            }
        }

        // The status is set on every path, including when the generic job failed and no records
        // were copied.
        setJobStatus();
    }

    /**
     * <p>getResultSets.</p>
     *
     * @return a int.
     */
    public int getResultSets() {
        // Valid indices for the getters below are 0 to getResultSets() - 1. Any other index makes
        // List.get throw IndexOutOfBoundsException.
        return slaveIds.size();
    }

    /**
     * <p>getSubSysIndex.</p>
     *
     * @param index a int.
     * @return a int.
     */
    public @JobResult int getSubSysIndex(int index) {
        // Returns the subsystem index reported for this record, which is not necessarily the same
        // as the list position passed in.
        return slaveIds.get(index).getSubSysIndex();
    }

    /**
     * <p>getPartNumberSW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getPartNumberSW(int index) {
        return slaveIds.get(index).getPartNumberSW();
    }

    /**
     * <p>getPartNumberHW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getPartNumberHW(int index) {
        return slaveIds.get(index).getPartNumberHW();
    }

    /**
     * <p>getVersionSW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getVersionSW(int index) {
        return slaveIds.get(index).getVersionSW();
    }

    /**
     * <p>getVersionHW.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getVersionHW(int index) {
        return slaveIds.get(index).getVersionHW();
    }

    /**
     * <p>getCodingValue.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getCodingValue(int index) {
        return slaveIds.get(index).getCodingValue();
    }

    /**
     * <p>getSystemIdentification.</p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public @JobResult String getSystemIdentification(int index) {
        return slaveIds.get(index).getSystemIdentification();
    }

}
