package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v1;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadECUIdentification extends EcuComJobKWP2000Generic<DataID2000v1> implements IReadECUIdentification {

	private static final Log LOG = LogFactory.getLog(ReadECUIdentification.class);
	private int progState;

	private de.daldazo.ecf.services.kwp2000.ReadECUIdentification ecuIdentificaton;

	protected ReadECUIdentification(EcuComDiagLogicalLinkKWP2000 parent) throws EcuComException {
		super(parent);
	}

	@Override
	public void executeSync(String control) {

		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadECUIdentification");
			LOG.info("   Argument 'control' = " + control);
		}

		boolean readFlashInfoFlag = false;
		if ("FlashInfo".equalsIgnoreCase(control)) {
			readFlashInfoFlag = true;
		}

		// Programmierstatus zurücksetzen
		progState = 0;

		// ComParams auf default setzen
		HashMap<String, Object> comParams = new HashMap<>();

		if ("Physical1".equalsIgnoreCase(control)) {
			comParams.put("CP_RequestAddrMode", "Physical");
			comParams.put("CP_PhysReqTargetAddr", 0x10);
			comParams.put("CP_EcuRespSourceAddress", 0x10);
		}
		if ("Physical2".equalsIgnoreCase(control)) {
			comParams.put("CP_RequestAddrMode", "Physical");
			comParams.put("CP_PhysReqTargetAddr", 0x11);
			comParams.put("CP_EcuRespSourceAddress", 0x11);
		}
		
		getLogicalLink().getComParams().setComParams(comParams);

		setJobStatusCode(0);
		
		cleanUpJob();
		try {
			ecuIdentificaton = (de.daldazo.ecf.services.kwp2000.ReadECUIdentification) getLogicalLink().createEcuComService("ReadECUIdentification");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " +e.getMessage());
			LOG.error("Code = <"+e.getEcfErrorCode()+"> Beschreibung = <"+e.getEcfErrorCodeDescription()+">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		ecuIdentificaton.executeSync();
		
		processEcuResponses();
		
		if(!selectEcuComJobResultByIndex(0)) {
			setJobStatusCode(ecuIdentificaton.getServiceStatusCode());
			setJobStatus();
		}

		if (readFlashInfoFlag)
			readProgrammingState();
	}


	/** Wertet die Antworten aller Varianten aus und legt je Variante ein Jobergebnis ab. */

	private void processEcuResponses() {
		HashMap<String, EcuComJobResult<DataID2000v1>> ecuComJobResults = new HashMap<>();
		
		setEcuComJobResultVariantNames(ecuIdentificaton.getEcuComServiceResultVariantNames());
		for(int i = 0; i < getEcuComJobResultCount(); i++) {
			EcuComJobResult<DataID2000v1> ecuComJobResult = new EcuComJobResult<>();
			ecuIdentificaton.selectEcuComServiceResultByIndex(i);

			String selectedVariant = ecuIdentificaton.getSelectedVariantName();
			ecuComJobResult.setVariantName(selectedVariant);
			ecuComJobResult.setJobStatusCode(ecuIdentificaton.getServiceStatusCode());

			List<DataID2000v1> dataECUIdentification = new ArrayList<>();
			if(ecuComJobResult.getJobStatusCode() == 0){
				
				// wenn keine Systeme gemeldet werden, wird ein leerer Satz zurückgegeben
				int noOfSystems = ecuIdentificaton.getResultSets();
				if (noOfSystems == 0) {
					DataID2000v1 dataSet = new DataID2000v1();
					dataECUIdentification.add(dataSet);
				} else {					
					for (int t = 0; t < noOfSystems; t++) {
						DataID2000v1 dataSet = new DataID2000v1();

						// Teilenummer der Software
						dataSet.setPartNumber(ecuIdentificaton.getPartNumberSW(t));

						if (t == 0) {
							dataSet.setFlashable(ecuIdentificaton.isFlashable(t));
						}
						if (dataSet.getPartNumber().charAt(0) == '\u0000') dataSet.setPartNumber("");

						// Codiertabelle oder elektronischer Fingerprint
						int codingType = ecuIdentificaton.getCodingType(t);
						dataSet.setCodingType(codingType);

						// Codierindex oder Fingerprint
						switch (dataSet.getCodingType()) {
						case 0:
							dataSet.setCodingValueMax(0);
							dataSet.setCodingValue("");
							break;
						case 0x03:
							dataSet.setCodingValueMax(8388607); // 2^23-1
							dataSet.setCodingValue("" + (ecuIdentificaton.getCodingValue(t) & 8388607));
							break;
						case 0x10:
							dataSet.setCodingValueMax(0);
							dataSet.setCodingValue("*****");
							break;
						default:
							if (dataSet.getCodingType() >= 32 && dataSet.getCodingType() < 48) {
								dataSet.setCodingValueMax(16777215);
								dataSet.setCodingValue("" + ecuIdentificaton.getCodingValue(t));
							} else if (dataSet.getCodingType() >= 48 && dataSet.getCodingType() < 64) {
								// Codierwert wird nicht im Klartext ausgegeben
								dataSet.setCodingValueMax(0);
								dataSet.setCodingValue("*****");
							} else {
								dataSet.setCodingValueMax(0);
								dataSet.setCodingValue("");
							}
						}

						dataSet.setFingerprint(ecuIdentificaton.getFingerprint(t));

						// Softwareversion
						String versionSW = ecuIdentificaton.getVersionSW(t);
						if (versionSW.charAt(0) == '\u0000') versionSW = "";
						dataSet.setSystemIdentification(ecuIdentificaton.getSystemName(t) + " " + versionSW);
						LOG.info("systemIdentification = <" +dataSet.getSystemIdentification()+ ">");

						// Falls Flag verfügbar
						dataSet.setInCompound(ecuIdentificaton.isInCompound(t));

						dataECUIdentification.add(dataSet);
					}
				}
			}
			
			ecuComJobResult.setJobResults(dataECUIdentification);
			ecuComJobResults.put(selectedVariant, ecuComJobResult);
			
		}
		setEcuComJobResults(ecuComJobResults);
	}

	private void readProgrammingState() {
		// progState: Programmierstatus, Programmierversuche, erfolgreiche Programmierversuche, Vorbedingungen (je ein Byte)

		if (getResultSets() > 0 && (isFlashable(0))) {
			de.daldazo.ecf.services.kwp2000.ReadFlashStatus readFlashStatus = null;
			try {
				readFlashStatus = (de.daldazo.ecf.services.kwp2000.ReadFlashStatus) getLogicalLink().createEcuComService("ReadFlashStatus");
			} catch (EcuComException ex) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "+ex.getMessage());
				LOG.error("Code = <"+ex.getEcfErrorCode()+"> Beschreibung = <"+ex.getEcfErrorCodeDescription()+">");
				LOG.error("createEcuComService ReadFlashStatus failed");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			
			readFlashStatus.executeSync();
			
			if (readFlashStatus.getServiceStatusCode() == 0) {
				progState  = readFlashStatus.getProgrammingState() << 24;
				progState += readFlashStatus.getProgrammingAttempts() << 16;
				progState += readFlashStatus.getSuccessfullProgrammingAttempts() << 8;
				progState += readFlashStatus.getProgrammingPreconditions() << 0;
			}
		} else {
			progState = 0;
		}
	}

	@Override
	public int getResultSets() {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();
			return dataSets.size();
		}
		return 0;
	}

	@Override
	@JobResult
	public int getCodingTable(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return dataSets.get(index).getCodingType();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public String getCodingValue(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return FrameworkUtils.nullString(dataSets.get(index).getCodingValue());
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public int getCodingValueMax(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return dataSets.get(index).getCodingValueMax();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public boolean isFlashable(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return dataSets.get(index).isFlashable();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public IFingerprint getFingerprint(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return dataSets.get(index).getFingerprint();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public boolean isInCompound(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return dataSets.get(index).isInCompound();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public String getPartNumberSW(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return FrameworkUtils.nullString(dataSets.get(index).getPartNumber());
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@Override
	@JobResult
	public String getSystemIdentification(int index) {
		EcuComJobResult<DataID2000v1> jobResult = getSelectedJobResult();
		if(jobResult != null) {
			List<DataID2000v1> dataSets = jobResult.getJobResults();

			return FrameworkUtils.nullString(dataSets.get(index).getSystemIdentification());
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	@JobResult
	public int getProgrammingState(int index) {
		if (isFlashable(index))
			return progState;
		return 0;
	}
}
