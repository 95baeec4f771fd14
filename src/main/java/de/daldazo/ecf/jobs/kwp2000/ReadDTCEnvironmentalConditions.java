/*
 * Reads freeze-frame data for one DTC code and turns it into measurement values per control-unit
 * variant. executeSync checks that the code fits in 16 bits, runs the ReadFreezeFrameData service,
 * and then has processEcuResponses build one EcuComJobResult per service result, each holding a
 * single DataDTC, keyed by variant name. Three service status values are changed to 0 and give a
 * result without values, any other non-zero status becomes 30, and status 0 gives the measurement
 * values. The getters read from the currently selected job result, and executeSync selects index
 * 0.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataDTC;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadFreezeFrameData;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCEnvironmentalConditions;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest die Umgebungsbedingungen (Freeze Frame Data) für einen spezifischen Fehlerspeichereintrag.
 * Das Ergebnis der Ausführung wird durch den Aufruf weiterer Methoden gewonnen.
 * 
 */
public class ReadDTCEnvironmentalConditions extends EcuComJobKWP2000Generic<DataDTC> implements IReadDTCEnvironmentalConditions {

    private static final Log LOG = LogFactory.getLog(ReadDTCEnvironmentalConditions.class);

    /**
     * Stored as a field because processEcuResponses reads its results after executeSync has run
     * it.
     */
    private ReadFreezeFrameData readFreezeFrameData;


    protected ReadDTCEnvironmentalConditions(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super(parentLogicalLink);
    }


    @Override
    public void executeSync(int codeOfDTC) {
        if(JobLogger.isActive()) {
            LOG.info("JOB: ReadDTCEnvironmentalConditions");
            LOG.info("   Argument 'codeOfDTC' = " + codeOfDTC);
        }


        setJobStatusCode(0);
        cleanUpJob();

        // Codes outside 0 to 65535 end with status 5 before the service is created.
        if(codeOfDTC < 0 || codeOfDTC > 65535) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        try {
            readFreezeFrameData =
                    (ReadFreezeFrameData) getLogicalLink().createEcuComService("ReadFreezeFrameData");
        } catch(EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + ">" + " Beschreibung = <"
                    + ex.getEcfErrorCodeDescription() + ">");

            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        // The code is sent unchanged, and the same value is passed on so that it can be stored in
        // each data set.
        readFreezeFrameData.executeSync(codeOfDTC);
        processEcuResponses(codeOfDTC);
        // When no job result can be selected at index 0, the service status is copied into the job
        // status and reported.
        if(!selectEcuComJobResultByIndex(0)) {
            // kein Ergebnis auswaehlbar, so soll der Job-Statuscode
            // auf den Wert des Services gesetzt werden
            setJobStatusCode(readFreezeFrameData.getServiceStatusCode());
            setJobStatus(); // Status und error melden
        }
    }

    /**
     * The loop bound comes from getEcuComJobResultCount(), read after the variant names are copied
     * from the service. Each result is filled from service result i and then stored under that
     * variant's name, so a repeated name replaces the earlier result.
     */
    private void processEcuResponses(int codeOfDTC) {

        EcuComJobResult<DataDTC> ecuComJobResult;
        HashMap<String, EcuComJobResult<DataDTC>> ecuComJobResults;
        String selectedVariant;

        ecuComJobResults = new HashMap<String, EcuComJobResult<DataDTC>>();

        /* Ergebnisliste übernehmen */
        setEcuComJobResultVariantNames(readFreezeFrameData.getEcuComServiceResultVariantNames());

        for(int i = 0; i < getEcuComJobResultCount(); i++) {
            ecuComJobResult = new EcuComJobResult<DataDTC>();

            readFreezeFrameData.selectEcuComServiceResultByIndex(i);
            selectedVariant = readFreezeFrameData.getSelectedVariantName();
            ecuComJobResult.setVariantName(selectedVariant);
            ecuComJobResult.setJobStatusCode(readFreezeFrameData.getServiceStatusCode());

            DataDTC dataSet = new DataDTC();

            // These three status values are stored as 0 with the DTC code set but no measurement
            // values, so isMeasurementValuesAvailable is false for them.
            if(ecuComJobResult.getJobStatusCode() == 0x1011
                    || ecuComJobResult.getJobStatusCode() == 0x1012
                    || ecuComJobResult.getJobStatusCode() == 0x1031) {

                dataSet.setCode(codeOfDTC);

                ecuComJobResult.setJobStatusCode(0);
            } else {
                // Any other non-zero status becomes 30, and the data set gets neither code nor
                // values.
                if(ecuComJobResult.getJobStatusCode() != 0) {
                    ecuComJobResult.setJobStatusCode(30);
                } else {
                    // Only a status of 0 leads to converting the value buffers.
                    dataSet.setCode(codeOfDTC);

                    int count;
                    count = readFreezeFrameData.getResultSets();
                    LOG.info("ECU-Variant = <" + readFreezeFrameData.getSelectedVariantName() + ">");
                    LOG.info("DTC " + String.format("0x%X", codeOfDTC) + " contains " + count
                            + " EnvironmentalConditions\n");


                    for(int t = 0; t < count; t++) {
                        MeasurementValues measurementValues = new MeasurementValues();
                        byte[] valueBuffer;
                        int fnrValue, n;

                        valueBuffer = readFreezeFrameData.getValueBuffer(t);
                        LOG.info("Buffer " + t + " = "
                                + FrameworkUtils.getBytesAsHexdump(valueBuffer));

                        // Messwerte berechnen
                        // Die FNR wird fest auf 1 gesetzt
                        List<IMeasurementValue> myMeasurementValueList;
                        fnrValue = 1;

                        // Each buffer is converted with the fixed arguments 3 and fnrValue, and
                        // the values are appended in buffer order.
                        myMeasurementValueList =
                                measurementValues.computeMeasurementValues(3, fnrValue, valueBuffer);

                        // Messwerte speichern
                        for(n = 0; n < myMeasurementValueList.size(); n++) {
                            dataSet.getMeasurementValueList().add(myMeasurementValueList.get(n));
                        }
                    }
                }
            }
            // Every path stores a non-null data set, so the getters can dereference getJobResult()
            // without a null check.
            ecuComJobResult.setJobResult(dataSet);

            ecuComJobResults.put(selectedVariant, ecuComJobResult);
        }

        setEcuComJobResults(ecuComJobResults);
    }


    // ### Auflistung aller Ergebnisdaten ### //

    @Override
    public int getFnrValue() {
        // Returns the code stored in the selected data set, which is the codeOfDTC passed to
        // executeSync, or 0 when no result is selected.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            DataDTC dataDTC;
            dataDTC = jobResult.getJobResult();
            reval = dataDTC.getCode();
        }
        return reval;
    }


    @Override
    @JobResult
    public boolean isMeasurementValuesAvailable() {
        // True only when the selected result has at least one measurement value, so the three
        // changed status values and status 30 give false.
        boolean reval = false;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            DataDTC dataDTC;
            dataDTC = jobResult.getJobResult();
            if(dataDTC.getMeasurementValueList().size() > 0) {
                reval = true;
            }
        }
        return reval;
    }

    @Override
    public int getResultSets() {
        // Returns 0 when nothing is selected; otherwise it returns the number of measurement
        // values.
        int reval = 0;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();

        if(jobResult != null) {
            DataDTC dataDTC;
            dataDTC = jobResult.getJobResult();
            reval = dataDTC.getMeasurementValueList().size();
        }
        return reval;
    }


    @Override
    @JobResult
    public IMeasurementValue getMeasurementValue(int index) {
        // Throws IndexOutOfBoundsException when no result is selected; an index out of range
        // throws from List.get.
        IMeasurementValue reval = null;
        EcuComJobResult<DataDTC> jobResult;
        jobResult = getSelectedJobResult();
        if(jobResult != null) {
            DataDTC dataDTC;
            dataDTC = jobResult.getJobResult();
            reval = dataDTC.getMeasurementValueList().get(index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
        return reval;
    }

}
