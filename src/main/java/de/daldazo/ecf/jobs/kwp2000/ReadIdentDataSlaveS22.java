/*
 * Runs the slave identification read by passing the subsystem index and identifier name, with the
 * READ_IDENT_DATA_SLAVE_S22 selector, to a ReadIdentDataSlaveS22Generic created on first use. The
 * generic job's status code is always taken over, but its result sets and raw answer are copied
 * only on status 0. Local results are cleared at the start of each run, so the getters show only
 * the latest call.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.RdiResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataSlaveS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <i>Beschreibung f&uuml;r Methoden und Attribute:</i><br>
 * <br>
 * <br>Zum Ausf&uuml;hren des Jobs IReadIdentDataSlaveS22
 * <br>
 * <br>Bedeutung der Ergebniswerte
 * <i>resultState</i>:
 * <pre>1 - ok
 *  2 - Fehler
 * 11 - leer
 * 12 - Decodierroutine nicht implementiert
 * 30 - Ergebnisanzahl < Predictionanzahl
 * 31 - Ergebnisanzahl > Predictionanzahl
 * 32 - Ausgabe enth&auml;lt druckbare und nicht druckbare Zeichen
 * 33 - Ergebnis enth&auml;lt kein bcd
 * 40 - Direktausgabe hex2ascii
 *</pre>
 */
public class ReadIdentDataSlaveS22 extends EcuComJobKWP2000 implements IReadIdentDataSlaveS22 {

	
    private static final Log LOG = LogFactory.getLog(ReadIdentDataSlaveS22.class);

    private final List<RdiResult> rdiResults;
    /**
     * Raw answer taken over from the generic job. It stays "" unless that job finished with status
     * 0.
     */
    private String ecuAnswer;

    /**
     * Built lazily on the first executeSync and kept for later calls on this job instance.
     */
    private ReadIdentDataSlaveS22Generic readIdentDataSlaveS22Generic = null;

    protected ReadIdentDataSlaveS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        rdiResults = new ArrayList<>();
    }

    /**
     * Clears the local state before delegating, so an error result leaves zero result sets and an
     * empty answer.
     */
    @Override
    public void executeSync(int subSysIndex, String rdiName) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadIdentDataSlaveS22");
            LOG.info("   Argument 'subSysIndex' = " + subSysIndex);
            LOG.info("   Argument 'rdiName' = " + rdiName);
        }

        // aktuelle Ergebnismengen mit Nullwerten voreinbelegen
        rdiResults.clear();
        ecuAnswer = "";
        if (readIdentDataSlaveS22Generic == null) {
            // parentJob voreinbelegen
            readIdentDataSlaveS22Generic = new ReadIdentDataSlaveS22Generic(getLogicalLink());
        }
        // generischen Job ausführen
        readIdentDataSlaveS22Generic.executeSync(subSysIndex, rdiName, ReadIdentDataSlaveS22Generic.READ_IDENT_DATA_SLAVE_S22);
        // Jobergebnisse des generischen Jobs uebernehmen, falls o.k.
        this.setJobStatusCode(readIdentDataSlaveS22Generic.getJobStatusCode());
        // Copies each set into a new RdiResult so the indices line up with the generic job's. The
        // raw answer is taken over only on this success path.
        if (readIdentDataSlaveS22Generic.getJobStatusCode() == 0) {
            int resultSets = readIdentDataSlaveS22Generic.getResultSets();
            for (int i = 0; i < resultSets; i++) {
                RdiResult rdiResult = new RdiResult();
                rdiResult.setResultState(readIdentDataSlaveS22Generic.getResultState(i));
                rdiResult.setResultValue(readIdentDataSlaveS22Generic.getResultValue(i));
                rdiResults.add(rdiResult);
            }
            ecuAnswer = readIdentDataSlaveS22Generic.getEcuAnswer();
        }
        // Jobende
        setJobStatus();
    }

    /**
     * Returns 0 after a run whose generic job reported a non-zero status.
     */
    @Override
    public int getResultSets() {
        return rdiResults.size();
    }

    @Override
    @JobResult
    public int getResultState(int index) {
        // Valid indices are 0 to getResultSets() - 1; other indices make ArrayList.get throw.
        return rdiResults.get(index).getResultState();
    }

    @Override
    @JobResult
    public String getResultValue(int index) {
        return rdiResults.get(index).getResultValue();
    }

    @Override
    @JobResult
    public String getEcuAnswer() {
        return ecuAnswer;
    }
}
