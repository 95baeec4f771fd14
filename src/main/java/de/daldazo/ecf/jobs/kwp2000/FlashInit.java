/*
 * Runs a ReadECUIdentification2 job on the same logical link with the arguments "FlashInfo" and 1,
 * and takes over its job status code. Only when that code is 0 does it copy the flash flags and
 * one DataID2000v2 record per result set into its own list. Every indexed getter then reads from
 * that list, so the results are only meaningful after executeSync. The protected setters let
 * subclasses fill the same state without running the read.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashInit;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <h1>Flashlauf Programmierung/Diagnose Kommunikation fuer ein Steuergeraet (KWP2000-Bereich)</h1>
 */
public class FlashInit extends EcuComJobKWP2000 implements IFlashInit {
	
	private static final Log LOG = LogFactory.getLog(FlashInit.class);
	
	private boolean updateExists = false;
	
	/**
	 * Stays -1 whenever the identification read fails, because it is only overwritten on status
	 * code 0.
	 */
	private int serviceType = -1;
	
	private long progState = 0;
	
	private boolean inconsistencyBitSet = false;
	
	/**
	 * Position i holds the data of result set i of the identification job, so the indexed getters
	 * here use the same indexes as that job.
	 */
	private List<DataID2000v2> dataReadECUIdent2 = new ArrayList<DataID2000v2>();
	
	/**
	 * 
	 * Konstruktor, ruft die Basisklasse auf.
	 * 
	 * @param parentLogicalLink
	 *            Logical-Link auf dem der Job ausgeführt wird.
	 * @throws EcuComException
	 */
	protected FlashInit(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void executeSync() {
		if (JobLogger.isActive()) {
			LOG.info("JOB: FlashInit");
			LOG.info("   No Arguments");
		}
		// All results are reset first, so a failed read cannot leave data from an earlier run
		// visible.
		dataReadECUIdent2.clear();
		updateExists = false;
		serviceType = -1;
		progState = 0;
		inconsistencyBitSet = false;

		// The cast only succeeds if the link returns an IReadECUIdentification2 for this name; any
		// other type raises a ClassCastException.
		IReadECUIdentification2 readEcu = (IReadECUIdentification2)(getLogicalLink())
		                                      .createEcuComJob("ReadECUIdentification2");
		readEcu.executeSync("FlashInfo", 1);
		// The status code is copied before the check, so a failing read's code becomes this job's
		// code while every result keeps its reset value.
		setJobStatusCode(readEcu.getJobStatusCode());
		if(readEcu.getJobStatusCode() == 0) {
			updateExists = readEcu.isUpdateExists();
			serviceType = readEcu.getServiceType();
			progState = readEcu.getProgState();
			inconsistencyBitSet = readEcu.isInconsistencyBit(); 
			DataID2000v2 ident;
			// Each pass builds a new record, so no record shares state with another. For example,
			// three result sets give indexes 0, 1 and 2 here.
			for (int i = 0; i < readEcu.getResultSets(); i++) {
				ident = new DataID2000v2();
				ident.setCodingTable(readEcu.getCodingTable(i));
				ident.setCodingValue(readEcu.getCodingValue(i));
				ident.setCodingValueMax(readEcu.getCodingValueMax(i));
				ident.setFlashable(readEcu.getFlashable(i));
				ident.setIdentificationComplete(readEcu.isIdentificationComplete(i));
				ident.setInCompound(readEcu.isInCompound(i));
				ident.setPartNumberHW(readEcu.getPartNumberHW(i));
				ident.setPartNumberSW(readEcu.getPartNumberSW(i));
				ident.setProgrammingState(readEcu.getProgrammingState(i));
				ident.setSystemName(readEcu.getSystemIdentification(i));
				ident.setVersionHW(readEcu.getVersionHW(i));
				ident.setVersionSW(readEcu.getVersionSW(i));
				ident.setFingerprint(readEcu.getFingerprint(i));
				dataReadECUIdent2.add(ident);
			}
		}
		// Called last, after the status code is set and the list is filled, in the same
		// code-then-status order the other jobs use.
		setJobStatus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getResultSets() {
		// Returns 0 before the first run and after a read with a non-zero status code.
		return dataReadECUIdent2.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public int getCodingTable(int index) {
		// The index must lie between 0 and getResultSets() - 1; otherwise List.get throws
		// IndexOutOfBoundsException. The same holds for every indexed getter below.
		return (dataReadECUIdent2.get(index)).getCodingTable();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public String getCodingValue(int index) {
		// Unlike the other String getters, the coding value passes through
		// FrameworkUtils.nullString before it is returned.
		return FrameworkUtils.nullString((dataReadECUIdent2.get(index)).getCodingValue());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public int getCodingValueMax(int index) {
		return (dataReadECUIdent2.get(index)).getCodingValueMax();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public int getFlashable(int index) {
		return (dataReadECUIdent2.get(index)).getFlashable();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public boolean isIdentificationComplete(int index) {
		return (dataReadECUIdent2.get(index)).isIdentificationComplete();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public boolean isInCompound(int index) {
		return (dataReadECUIdent2.get(index)).isInCompound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public String getPartNumberHW(int index) {
		return (dataReadECUIdent2.get(index)).getPartNumberHW();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public String getPartNumberSW(int index) {
		return (dataReadECUIdent2.get(index)).getPartNumberSW();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public int getProgrammingState(int index) {
		return (dataReadECUIdent2.get(index)).getProgrammingState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public String getSystemIdentification(int index) {
		return (dataReadECUIdent2.get(index)).getSystemName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public String getVersionHW(int index) {
		return (dataReadECUIdent2.get(index)).getVersionHW();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public String getVersionSW(int index) {
		return (dataReadECUIdent2.get(index)).getVersionSW();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@JobResult
	public boolean isInconsistencyBit() {
		return inconsistencyBitSet;
	}
	
	/**
	 * Setzt die Liste der geladenen Identifikationsdaten.<br>
	 * @param dataReadECUIdent2 Liste der Identifikationsdaten.
	 */
	protected void setDataReadECUIdent2(List<DataID2000v2> dataReadECUIdent2) {
		// Stores the caller's list itself, not a copy, so the next executeSync clears that same
		// list.
		this.dataReadECUIdent2 = dataReadECUIdent2;
	}
	
	/**
	 * Fuegt einen Satz Identifikationsdaten zur Identifikationsdatenliste hinzu.<br>
	 * @param dataSet Identifikationsdaten.
	 */
	protected void addDataReadECUIdent2(DataID2000v2 dataSet) {
		dataReadECUIdent2.add(dataSet);
	}
	
	/**
	 * Loescht die Liste der Identifikationsdaten.<br>
	 */
	protected void clearDataReadECUIdent2() {
		// Empties the list in place, so getResultSets returns 0 afterwards.
		dataReadECUIdent2.clear();
	}

	/**
	 * Speichert das Inconsistencybit.<br>
	 * @param inconsistencyBit Inhalt des Inconsistencybits.
	 */
	protected void setInconsistencyBit(boolean inconsistencyBit) {
		this.inconsistencyBitSet = inconsistencyBit;
	}
	
	/**
	 * Speichert den Inhalt des Programmierstatus.<br>
	 * @param progState Inhalt des Programmierstatus.
	 */
	protected void setProgState(long progState) {
		this.progState = progState;
	}
	
	/**
	 * Speichert den Inhalt des Update Exists.<br>
	 * @param updateExists Inhalt des Update Exists.
	 */
	protected void setUpdateExists(boolean updateExists) {
		this.updateExists = updateExists;
	}
	
	@JobResult
	public long getProgState() {
		// Returns 0 if the last read failed or has not run yet.
		return progState;
	}
	
	@JobResult
	public boolean isUpdateExists() {
		return updateExists;
	}
	
	@JobResult
	public int getServiceType() {
		// Returns -1 unless a read succeeded or a subclass set the value.
		return serviceType;
	}
	
	/**
	 * Setzt den Service Type.<br>
	 * @param serviceType Inhalt des Service Type.
	 */
	protected void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
	
	/**
	 * Returns the live list; changes made through it show up in every indexed getter.
	 */
	protected List<DataID2000v2> getDataReadECUIdent2() {
		return dataReadECUIdent2;
	}

	@JobResult
	@Override
	public IFingerprint getFingerprint(int index) {
	    return (dataReadECUIdent2.get(index)).getFingerprint();
	}
}
