/*
 * Reads fault-memory entries and keeps them per control-unit variant, with optional freeze-frame
 * measurement values for each entry. executeSync(String, int) creates the ReadDTCBase service and
 * runs it with the given type. processEcuResponses then turns each service result into an
 * EcuComJobResult that holds one DataDTC per entry, keyed by variant name. The getters read from
 * whichever job result is currently selected, and executeSync selects index 0 at the end.
 * Subclasses override executeSync(String) and pass their own type, such as 0x02 or 0.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataDTC;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadFreezeFrameData;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest die Fehlerspeichereinträge im Steuergerät. Das Ergebnis der Ausführung wird durch den Aufruf
 * weiterer Methoden gewonnen.
 * 
 */
public class ReadDTCBase extends EcuComJobKWP2000Generic<DataDTC> implements IReadDTCBase {

    private static final Log LOG = LogFactory.getLog(ReadDTCBase.class);
    /**
     * Kept as a field because processEcuResponses and executeSync read results from this service
     * after it has run.
     */
    private de.daldazo.ecf.services.kwp2000.ReadDTCBase readDTC;


    protected ReadDTCBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * The type is handed unchanged to the service. Status and earlier results are cleared first so
     * that a failed creation (status 3) leaves no stale entries.
     */
    public void executeSync(String control, int type) {
        setJobStatusCode(0);
        cleanUpJob();

        try {
            setReadDTC((de.daldazo.ecf.services.kwp2000.ReadDTCBase) getLogicalLink()
                    .createEcuComService("ReadDTCBase"));
        } catch(EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + ">" + " Beschreibung = <"
                    + ex.getEcfErrorCodeDescription() + ">");

            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        // Responses must be processed right after execution, because processEcuResponses reads
        // from the service held in readDTC.
        getReadDTC().executeSync(type);
        processEcuResponses(control);

        // Selecting index 0 fails when processing produced no job result; only then is the service
        // status copied into the job status and reported.
        if(!selectEcuComJobResultByIndex(0)) {
            // kein Ergebnis auswaehlbar, so soll der Job-Statuscode
            // auf den Wert des Services gesetzt werden
            setJobStatusCode(getReadDTC().getServiceStatusCode());
            setJobStatus(); // Status und error melden
        }
    }


    /**
     * Builds one job result per service result. Each result carries the service status and, when
     * that status is 0, a DataDTC with code and the two type values for every entry. Passing
     * "MW_LESEN" adds a freeze-frame request per entry.
     */
    protected void processEcuResponses(String control) {

        EcuComJobResult<DataDTC> ecuComJobResult;
        HashMap<String, EcuComJobResult<DataDTC>> ecuComJobResults;
        String selectedVariant;

        ecuComJobResults = new HashMap<String, EcuComJobResult<DataDTC>>();

        /* Ergebnisliste uebernehmen */
        setEcuComJobResultVariantNames(readDTC.getEcuComServiceResultVariantNames());

        /* Verwertung der Servicedaten */
        int numberOfDTCs;

        // The loop bound comes from getEcuComJobResultCount(), which is read after the service's
        // variant names have been taken over on the line above.
        for(int i = 0; i < getEcuComJobResultCount(); i++) {
            ecuComJobResult = new EcuComJobResult<DataDTC>();
            // Switches the service to result i, so the status, count and entry getters below refer
            // to that control unit.
            readDTC.selectEcuComServiceResultByIndex(i);

            selectedVariant = readDTC.getSelectedVariantName();

            ecuComJobResult.setVariantName(selectedVariant);
            ecuComJobResult.setJobStatusCode(readDTC.getServiceStatusCode());

            List<DataDTC> dataDTC = new ArrayList<DataDTC>();

            // A non-zero service status leaves the entry list empty, but the result is still
            // stored with that status.
            if(ecuComJobResult.getJobStatusCode() == 0) {
                numberOfDTCs = readDTC.getResultSets();

                for(int dtc = 0; dtc < numberOfDTCs; dtc++) {
                    DataDTC dataSet = new DataDTC();
                    dataSet.setCode(readDTC.getCode(dtc));
                    dataSet.setType1Value(readDTC.getType1Value(dtc));
                    dataSet.setType2Value(readDTC.getType2Value(dtc));

                    // Any other control value, null included, skips freeze-frame reads; the
                    // comparison is case-sensitive.
                    if("MW_LESEN".equals(control)) {
                        readFreezeFrameData(dataSet, i);
                    }

                    dataDTC.add(dataSet);
                }
            }
            ecuComJobResult.setJobResults(dataDTC);

            // Results are keyed by variant name, so a repeated name replaces the earlier result
            // for that name.
            ecuComJobResults.put(selectedVariant, ecuComJobResult);
        }

        setEcuComJobResults(ecuComJobResults);
    }


    /**
     * Sends one freeze-frame request per DTC code and picks the result with the same index the DTC
     * list used. Every value buffer is converted into measurement values, which are appended to
     * the data set's list.
     */
    private void readFreezeFrameData(DataDTC dataSet, int selectedEcuIndex) {
        ReadFreezeFrameData readFreezeFrameData;

        try {
            readFreezeFrameData =
                    (ReadFreezeFrameData) getLogicalLink().createEcuComService("ReadFreezeFrameData");
        } catch(EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + ">" + " Beschreibung = <"
                    + ex.getEcfErrorCodeDescription() + ">");

            // On a creation failure, status 3 is reported and this entry gets no measurement
            // values; the caller's loop continues with the next entry.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        readFreezeFrameData.executeSync(dataSet.getCode());

        // Values are added only when the result at selectedEcuIndex can be selected and its status
        // is 0.
        if(readFreezeFrameData.selectEcuComServiceResultByIndex(selectedEcuIndex)
                && readFreezeFrameData.getServiceStatusCode() == 0) {
            int ffdCount;

            ffdCount = readFreezeFrameData.getResultSets();
            LOG.info("ECU-Variant = <" + readFreezeFrameData.getSelectedVariantName() + ">");
            // The code is logged in uppercase hex, so code 4660 appears as 1234.
            LOG.info("DTC " + String.format("%X", dataSet.getCode()) + " contains " + ffdCount
                    + " EnvironmentalConditions");

            for(int t1 = 0; t1 < ffdCount; t1++) {
                MeasurementValues measurementValues = new MeasurementValues();
                byte[] valueBuffer;
                int fnrValue, n;

                valueBuffer = readFreezeFrameData.getValueBuffer(t1);
                LOG.info("Buffer " + t1 + " = " + FrameworkUtils.getBytesAsHexdump(valueBuffer));

                // Messwerte berechnen
                // Die FNR wird fest auf 1 gesetzt
                List<IMeasurementValue> myMeasurementValueList;
                fnrValue = 1;

                // Each buffer is converted with the fixed arguments 3 and fnrValue, and all
                // resulting values are appended in order.
                myMeasurementValueList =
                        measurementValues.computeMeasurementValues(3, fnrValue, valueBuffer);

                // Messwerte speichern
                for(n = 0; n < myMeasurementValueList.size(); n++) {
                    dataSet.getMeasurementValueList().add(myMeasurementValueList.get(n));
                }
            }
        }
    }

    // ### Liste der Ergebnisrückgaben ### //
    @Override
    public int getResultSets() {
        // Returns 0 instead of throwing when no job result is selected.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.size();
        }
        return reval;
    }

    @Override
    @JobResult
    public int getCode(int index) {
        // Throws IndexOutOfBoundsException when no result is selected; an index outside the entry
        // list throws from List.get.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.get(index).getCode();
        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
        return reval;
    }

    @Override
    @JobResult
    public int getType1Value(int index) {
        // Same lookup as getCode, but it returns the first type value of the entry.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.get(index).getType1Value();
        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
        return reval;
    }

    @Override
    @JobResult
    public int getType2Value(int index) {
        // Same lookup, but it returns the second type value.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.get(index).getType2Value();
        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
        return reval;
    }

    @JobResult
    @Override
    public List<IMeasurementValue> getMeasurementValueList(int index) {
        // Returns the entry's own list, not a copy, so the initial empty list is only a
        // placeholder and is replaced before the return.
        List<IMeasurementValue> reval = new ArrayList<IMeasurementValue>();
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.get(index).getMeasurementValueList();
        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
        return reval;
    }

    @Override
    public int getResultSets(int index) {
        // Counts the measurement values of one entry, which is 0 unless the job ran with
        // "MW_LESEN" and freeze-frame data was read.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.get(index).getMeasurementValueList().size();
        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
        return reval;
    }

    @Override
    @JobResult
    public IMeasurementValue getMeasurementValue(int indexDTC, int indexMeasurementValue) {
        // Both indexes go to List.get, so either one out of range throws; the message names only
        // the DTC index.
        IMeasurementValue reval = null;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            List<DataDTC> dataDTC;
            dataDTC = jobResult.getJobResults();
            reval = dataDTC.get(indexDTC).getMeasurementValueList().get(indexMeasurementValue);

        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + indexDTC + "> nicht vorhanden.");
        }
        return reval;
    }

    /**
     * Left empty here; subclasses override it and call executeSync(String, int) with their type.
     */
    @Override
    public void executeSync(String control) {

    }

    protected de.daldazo.ecf.services.kwp2000.ReadDTCBase getReadDTC() {
        return readDTC;
    }


    protected void setReadDTC(de.daldazo.ecf.services.kwp2000.ReadDTCBase readDTC) {
        this.readDTC = readDTC;
    }

}
