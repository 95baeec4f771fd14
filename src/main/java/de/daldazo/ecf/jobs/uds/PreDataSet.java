/*
 * Runs the diagnostic job SinglJob_PreDataSet on a UDS logical link, with a file name and the
 * link's five-baud address as request parameters. setFileName stores the name and calls
 * prepareJob, which creates the MCD job by name, fills IPA_FileName and IPA_DiagnAddre, and
 * initializes it; executeJobSync calls prepareJob itself if no job exists yet. During execution, a
 * PreDataSetMCDEventListener wrapping the optional job listener is registered on the link's event
 * forwarder, the job is polled every 500 ms until it finishes, and the listener is removed again
 * in a finally block. The last MCD result is then parsed into responses.
 */
package de.daldazo.ecf.jobs.uds;

import asam.d.MCDException;
import asam.d.MCDJob;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDValue;

import de.daldazo.ecf.events.PreDataSetMCDEventListener;
import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.events.McdEventForwarder;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IPreDataSet;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job zur Ausfuehrung des DiagCom-Jobs SinglJob_PreDataSet.
 */
public class PreDataSet extends EcuComMcdJob implements IPreDataSet {
	/**
	 * Logger for this class
	 */
	private static final Log LOG = LogFactory.getLog(PreDataSet.class);

	private static final String JOB_SHORT_NAME = "SinglJob_PreDataSet"; //$NON-NLS-1$
	private static final String JOB_LONG_NAME = "Pre Data Set"; //$NON-NLS-1$
	private static final String JOB_DESC = "Job zur Ausfuehrung des MCD-Jobs " + JOB_SHORT_NAME + "."; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Null until prepareJob succeeds, and set back to null each time preparation is attempted with
	 * a non-empty file name and then fails.
	 */
	private MCDJob mcdPreDataSetJob = null;
	/**
	 * Must be non-empty before prepareJob can build the job; it also appears in error log text.
	 */
	private String fileName = "";
	private IEcuComMcdJobEventListener eventListener = null;

	/**
	 * Konstruktor
	 * 
	 * @param parentLogicalLink
	 *            Logicallink, auf dem der Job ausgefuehrt werden soll
	 * @throws EcuComException
	 *             Fehler im Framework
	 */
	public PreDataSet(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	@Override
	public String getDescription() {
		return JOB_DESC;
	}

	@Override
	public String getLongName() {
		return JOB_LONG_NAME;
	}

	@Override
	public String getShortName() {
		return JOB_SHORT_NAME;
	}

	/**
	 * Wrapper zur Ausfuehrung des MCD-PreDataSet-Jobs
	 */
	@Override
	public List<IEcuComDiagResponse> executeJobSync() {
		// Lazy preparation needs fileName to be set beforehand; with an empty name, prepareJob
		// returns false, the job stays null and code 1008 is thrown.
		if (mcdPreDataSetJob == null) {
			LOG.info("Ausfuehren des PreDataSet Jobs."); //$NON-NLS-1$
			prepareJob();
			if (mcdPreDataSetJob == null) {
				LOG.error("PreDataSet-Job wurde nicht initialisiert"); //$NON-NLS-1$
				throw new EcuComProgramViolationException("PreDataSet-Job wurde nicht initialisiert", 1008);
			}
		}

		PreDataSetMCDEventListener preDataSetMCDEventListener = null;
		try {
			// Progress comes from MCD events passed through this wrapper rather than from polling
			// getProgress; the wrapper receives the job listener, which may be null.
			preDataSetMCDEventListener = new PreDataSetMCDEventListener(getEventListener());

			// Register EventListener to retrieve Progress info messages.
			this.getParentLogicalLink().getEventForwarder().add(preDataSetMCDEventListener);

			// Start PreDataSet Job
			mcdPreDataSetJob.executeAsync();

			int jobState = mcdPreDataSetJob.getState();

			LOG.info("JobInfo = <" + mcdPreDataSetJob.getJobInfo() + ">"); //$NON-NLS-1$ //$NON-NLS-2$

			// Warten, bis der Job den Endzustand erreicht
			while (jobState != 25089) {
				jobState = mcdPreDataSetJob.getState();
				FrameworkUtils.sleep(500);
			}

			// Get Results of PreDataSet Job
			MCDResults mcdResults = mcdPreDataSetJob.fetchResults(0);
			long resultCount = mcdResults.getCount();
			LOG.debug("mcdResults.getCount(): " + resultCount); //$NON-NLS-1$
			// Only the last result is evaluated, at index count minus one.
			MCDResult mcdResult = mcdResults.getItemByIndex(resultCount - 1);

			// A faulty result stores lastError and returns a modifiable empty list without setting
			// the status to OKAY.
			if (mcdResult.hasError()) {
				LOG.error("Result ist fehlerhaft"); //$NON-NLS-1$
				setLastError(new EcuComDiagError(mcdResult.getError()));

				List<IEcuComDiagResponse> emptyList = new ArrayList<IEcuComDiagResponse>();
				emptyList.clear();
				return emptyList;
			}

			if (parseMCDResult(mcdResult)) {
				setJobStatusCode(EcuComErrors.OKAY);
				return Collections.unmodifiableList(getEcuComDiagResponses());
			} else {
				List<IEcuComDiagResponse> emptyList = new ArrayList<IEcuComDiagResponse>();
				emptyList.clear();
				return emptyList;
			}
		} catch (MCDException ex) {
			// The MCD failure is logged with the file name and rethrown wrapped with code 1009,
			// and the finally block still runs.
			LOG.error("Fehler bei Ausfuehrung des Flash-Jobs fuer Flash-Session = <" //$NON-NLS-1$
					+ fileName + ">: " + CommonMcd.mkString(ex)); //$NON-NLS-1$
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 1009);
		} finally {
			// Runs on normal return and on exceptions alike, so the event listener does not stay
			// registered on the link once the job ends.
			McdEventForwarder eventForwarder = getParentLogicalLink().getEventForwarder();
			if (eventForwarder != null) {
				eventForwarder.remove(preDataSetMCDEventListener);
			}
		}
	}

	/**
	 * Returns the result of prepareJob, so false means the name was stored but no job is ready; a
	 * later executeJobSync tries the preparation again.
	 */
	public boolean setFileName(String newFileName) {
		fileName = newFileName;
		return prepareJob();
	}

	public String getFileName() {
		return fileName;
	}

	public void removeEventListener() {
		eventListener = null;
	}

	/**
	 * Returns false and keeps the current listener if one is already set; removeEventListener must
	 * come first.
	 */
	public boolean setEventListener(IEcuComMcdJobEventListener listener) {
		if (eventListener == null) {
			eventListener = listener;
			return true;
		}

		return false;
	}

	protected IEcuComMcdJobEventListener getEventListener() {
		return eventListener;
	}

	/**
	 * Erstellt den zu Grunde liegenden MCDJob auf Basis des Jobnamens
	 * SinglJob_PreDataSet im MCD des Parent-Logicallinks. Der Job wird
	 * initialisiert (Setzen der Standard-Argumente).
	 * 
	 * @return true, wenn der Job MCD seitig erfolgreich erzeugt werden konnte
	 *         und die Initialisierung erfolgreich verlief.
	 */
	protected boolean prepareJob() {
		// A null or empty name returns false before the old job is cleared, so a job prepared
		// earlier stays in place.
		if (fileName == null || fileName.length() == 0) {
			LOG.error("PreDataSet-Job kann nicht initialisiert werden! Es ist keine Datei gesetzt!");

			return false;
		}
		boolean retVal = false;
		mcdPreDataSetJob = null;

		try {
			EcuComDiagLogicalLinkUDS diagLogicalLink = (EcuComDiagLogicalLinkUDS) getParentLogicalLink();

			MCDLogicalLink mcdLogicalLink = diagLogicalLink.getMcdLogicalLink();

			// The primitive is looked up by its fixed short name in the link's MCD database.
			mcdPreDataSetJob = (MCDJob) mcdLogicalLink.createDiagComPrimitiveByName("SinglJob_PreDataSet");

			MCDRequest request = mcdPreDataSetJob.getRequest();

			// add dataFilename in parameter 'IPA_FileName'

			MCDRequestParameter param = request.getRequestParameters().getItemByName("IPA_FileName");
			MCDValue value = param.createValue();
			// The new value's data type selects the setter: type 1 uses setValueAsString, and any
			// other type uses setUnicode2string.
			if (value.getDataType() == 1) {
				value.setValueAsString(fileName);
			} else {
				value.setUnicode2string(fileName);
			}
			param.setValue(value);
			LOG.debug("valFilename: " + value.getValueAsString()); //$NON-NLS-1$
			// add ECU-address

			int fiveBaudAddress = diagLogicalLink.getFiveBaudAddress();
			LOG.debug("getFiveBaudAddress: " + fiveBaudAddress); //$NON-NLS-1$
			param = request.getRequestParameters().getItemByName("IPA_DiagnAddre");
			value = param.getValue();
			// A fresh value is created for IPA_DiagnAddre and filled as an unsigned 32-bit number
			// from the link's five-baud address.
			value = param.createValue();

			value.setUint32(fiveBaudAddress);
			param.setValue(value);
			LOG.debug("IPA_DiagnAddreValue: " + value.getValueAsString()); //$NON-NLS-1$

			// initializeJob may throw EcuComMcdException, which is caught below; both failure
			// paths set the job to null and store lastError.
			initializeJob(mcdPreDataSetJob);
			retVal = true;

		} catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung des PreDataSet-Jobs fuer Datei = <" //$NON-NLS-1$
					+ fileName + ">: " + CommonMcd.mkString(ex)); //$NON-NLS-1$
			mcdPreDataSetJob = null;
			setLastError(new EcuComDiagError(ex));
		} catch (EcuComMcdException ex) {
			LOG.error("Fehler der Initialisierung des PreDataSet-Jobs fuer Datei-Session = <" //$NON-NLS-1$
					+ fileName + ">"); //$NON-NLS-1$
			mcdPreDataSetJob = null;
			setLastError(new EcuComDiagError(ex));
		}
		return retVal;
	}
}
