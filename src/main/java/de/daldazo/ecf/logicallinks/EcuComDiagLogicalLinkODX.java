package de.daldazo.ecf.logicallinks;

import asam.d.MCDAccessKey;
import asam.d.MCDAccessKeys;
import asam.d.MCDDbDiagService;
import asam.d.MCDDbDiagServices;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbODXFile;
import asam.d.MCDDbODXFiles;
import asam.d.MCDDiagService;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDProject;
import asam.d.MCDResult;
import asam.d.MCDStopCommunication;
import asam.d.MCDVariantIdentificationAndSelection;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.EcuComDiagObjectInformation;
import de.daldazo.ecf.services.EcuComMcdService;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the base for links whose services and jobs come from ODX data through the ASAM MCD-3
 * API. ECF jobs and services always throw or return empty here. Subclasses build the job-name list
 * and create jobs.
 */
public abstract class EcuComDiagLogicalLinkODX extends AbstractEcuComDiagLogicalLink {
	private static final Log LOG = LogFactory.getLog(EcuComDiagLogicalLinkODX.class);
	/**
	 * These lists are null until first requested. Later they are rebuilt in place with reInit=true
	 * at the end of variant selection.
	 */
	protected List<String> diagnosticJobNames = null;
	private List<String> diagnosticServiceNames = null;

	/**
	 * Konstruktor.
	 *
	 * @param ecuComMcdServer
	 *            Der {@link IEcuComMcdServer}.
	 * @param logicalLinkName
	 *            Der Name des LogicalLinks.
	 * @param logicalLinkNameInternal
	 *            Der interne Name des LogicalLinks.
	 * @param llHandler
	 * @throws EcuComException
	 */
	public EcuComDiagLogicalLinkODX(@Nonnull IEcuComMcdServer ecuComMcdServer, @Nonnull String logicalLinkName, @Nonnull Option<String> logicalLinkNameInternal, @Nonnull EcuComLLHandler llHandler) throws EcuComException {
		super(ecuComMcdServer, logicalLinkName, logicalLinkNameInternal,llHandler);
	}

	/**
	 * Eine Liste mit den Namen all der Jobs, die die Implementierung aus der ODX kennt.
	 *
	 * @return eine Liste als {@link List}&lt;String&gt;
	 */
	@Override
	public List<String> getEcuComMcdJobNames() {
		createEcuComMcdJobsNameList(false);
		// This returns a read-only view of the cached list. Callers cannot change it, but they see
		// later rebuilds.
		return Collections.unmodifiableList(diagnosticJobNames);
	}

	/**
	 * Implementations must leave diagnosticJobNames non-null, because unmodifiableList throws on
	 * null. With reInit=false an existing list may be kept.
	 */
	protected abstract void createEcuComMcdJobsNameList(boolean reInit);

	/**
	 * Liefert die Informationen zum Diagnose-Job <code>jobName</code>.
	 *
	 * @param jobName
	 *            der Name des Jobs zu dem die Informationen zurückgeliefert werden sollen
	 * @return ein Objekt vom Typ {@link EcuComDiagObjectInformation} bei Erfolg, ansonsten <code>null</code>, falls ein Fehler aufgetreten ist. Die Fehlerinformationen kann durch <code>getLastError()</code> abgefragt
	 * werden.
	 */
	@Override
	public IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName) {
		try {
			// A null or empty name returns null without setting a last error, so getLastError may
			// still show an older error.
			boolean validParam = jobName != null && jobName.length() > 0;
			if (!validParam) {
				LOG.error("Ungueltiges Argument <jobName> uebergeben fuer LogicalLink '" + getLogicalLinkName() + "'");
				return null;
			}
			MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink().getDbObject();
			MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
			MCDDbJobs mcdDbJobs = mcdDbLocation.getDbJobs();
			MCDDbJob mcdDbJob = mcdDbJobs.getItemByName(jobName);
			return new EcuComDiagObjectInformation(mcdDbJob);
		} catch (MCDException ex) {
			LOG.error("Fehler bei Abfrage der Basisinformationen fuer den Job <" + jobName + "> fuer LogicalLink '" + getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return null;
		}
	}

	/**
	 * Erstellt einen neuen Diagnose-Job mit dem Namen <code>jobName</code>.
	 *
	 * @param jobName
	 *            der Name des Diagnose-Jobs
	 * @return ein passendes Objekt vom Typ {@link IEcuComMcdJob} ,je nach eingestelltem Protokoll, bei Erfolg, ansonsten <code>null</code>, falls ein Fehler aufgetreten ist. Die Fehlerinformationen kann durch
	 *         <code>getLastError()</code> abgefragt werden.
	 */
	@Override
	public abstract IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException;

	/**
	 * Eine Liste mit den Namen all der Services, die die Implementierung aus der ODX kennt.
	 *
	 * @return eine Liste als {@link List}&lt;String&gt;
	 */
	@Override
	public List<String> getEcuComMcdServiceNames() {
		createEcuComMcdServicesNameList(false);
		return Collections.unmodifiableList(diagnosticServiceNames);
	}

	protected void createEcuComMcdServicesNameList(boolean reInit) {
		// An existing list is reused unless reInit is set.
		if (diagnosticServiceNames != null && !reInit) {
			return;
		}
		if (diagnosticServiceNames == null)
			diagnosticServiceNames = new ArrayList<>();
		// The same list object is cleared and refilled, so views handed out earlier see the new
		// names.
		diagnosticServiceNames.clear();
		try {
			MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink().getDbObject();
			MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
			MCDDbDiagServices mcdDbDiagServices = mcdDbLocation.getDbDiagServices();
			String[] mcdDiagServiceNames = mcdDbDiagServices.getNames();
			for (int i = 0; i < mcdDiagServiceNames.length; i++) {
				String mcdDiagServiceName = mcdDiagServiceNames[i];
				diagnosticServiceNames.add(mcdDiagServiceName);
			}
		} catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung der Liste der MCDDbDiagServices fuer LogicalLink '" + getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			// On failure the list stays empty rather than null. The getter then returns an empty
			// view, and later calls without reInit do not retry.
			diagnosticServiceNames.clear();
		}
	}

	/**
	 * Liefert die Informationen zum Diagnose-Service <code>serviceName</code>.
	 *
	 * @param serviceName
	 *            Der Name des Services zu dem die Informationen zurückgeliefert werden sollen.
	 * @return ein Objekt vom Typ {@link EcuComDiagObjectInformation} bei Erfolg, ansonsten <code>null</code>, falls ein Fehler aufgetreten ist. Die Fehlerinformationen kann durch
	 *         <code>getLastError()</code> abgefragt
	 */
	@Override
	public IEcuComDiagObjectInformation getEcuComMcdServiceInformation(String serviceName) {
		try {
			boolean validParam = serviceName != null && serviceName.length() > 0;
			if (!validParam) {
				LOG.error("Ungueltiges Argument <serviceName> uebergeben fuer LogicalLink '" + getLogicalLinkName() + "'");
				return null;
			}
			MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink().getDbObject();
			MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
			MCDDbDiagServices mcdDbDiagServices = mcdDbLocation.getDbDiagServices();
			MCDDbDiagService mcdDbDiagService = mcdDbDiagServices.getItemByName(serviceName);
			return new EcuComDiagObjectInformation(mcdDbDiagService);
		} catch (MCDException ex) {
			LOG.error("Fehler bei Abfrage der Basisinformationen fuer den Service <" + serviceName + ">: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return null;
		}
	}

	/**
	 * Erstellt einen neuen Diagnose-Service mit dem Namen <code>serviceName</code>.
	 *
	 * @param serviceName
	 *            der Name des Diagnose-Service
	 * @return ein passendes Objekt vom Typ {@link EcuComMcdService} bei Erfolg.
	 * @throws EcuComException
	 *             bei ungueltigem Argument oder fehlgeschlagener Erstellung des MCD-Service.
	 */
	@Override
	public IEcuComMcdService createEcuComMcdService(String serviceName) throws EcuComException {
		LOG.info("Erstelle Service <" + serviceName + ">");
		try {
			boolean validParam = serviceName != null && serviceName.length() > 0;
			// Unlike the information getters, an invalid name throws, with code 1001. MCD failures
			// are wrapped with code 3016.
			if (!validParam) {
				LOG.error("Argument <serviceName> ist ungueltig fuer LogicalLink '" + getLogicalLinkName() + "'");
				throw new EcuComArgumentException("Argument <serviceName> ist ungueltig.", 1001);
			}
			MCDDiagService mcdDiagService = (MCDDiagService) getMcdLogicalLink().createDiagComPrimitiveByName(serviceName);
			EcuComMcdService service = new EcuComMcdService(this, mcdDiagService);
			LOG.info("Service <" + serviceName + "> wurde erstellt");
			return service;
		} catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung des MCD-Service (" + serviceName + ")+: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
		}
	}

	/**
	 * ECF-Jobs sind für ODX-LogicalLinks nicht verfügbar.
	 *
	 * @return eine leere {@link List}&lt;String&gt;
	 */
	@Override
	public List<String> getEcuComJobNames() {
		List<String> emptyList = new ArrayList<String>();
		emptyList.clear();
		return Collections.unmodifiableList(emptyList);
	}

	/**
	 * ECF-Jobs sind für ODX-LogicalLinks nicht verwendbar.
	 *
	 * @throws EcuComException
	 *             ECF-Job-Erstellungen sind für ODX-LogicalLinks nicht implementiert, es wird standardmäßig eine {@link EcuComProgramViolationException} geworfen.
	 */
	@Override
	public IEcuComJob createEcuComJob(String jobName) throws EcuComException {
		throw new EcuComProgramViolationException("EcuCom-Jobs sind fuer ODX nicht verfuegbar.", 1008);
	}

	/**
	 * ECF-Dienste sind für ODX-LogicalLinks nicht verfügbar.
	 *
	 * @return eine leere {@link List}&lt;String&gt;
	 */
	@Override
	public List<String> getEcuComServiceNames() {
		List<String> emptyList = new ArrayList<String>();
		emptyList.clear();
		return Collections.unmodifiableList(emptyList);
	}

	/**
	 * ECF-Dienste sind für ODX-LogicalLinks nicht verwendbar.
	 *
	 * @throws EcuComException
	 *             ECF-Dienste sind für ODX-LogicalLinks nicht implementiert, es wird standardmäßig eine {@link EcuComProgramViolationException} geworfen.
	 */
	@Override
	public IEcuComService createEcuComService(String serviceName) throws EcuComException {
		throw new EcuComProgramViolationException("EcuCom-Services sind fuer ODX nicht verfuegbar.", 1008);
	}

	/**
	 * Ermittelt, ob der LogicalLink ein TP-, oder Protokoll-Layer ist.
	 *
	 * @return <code>true</code> wenn Protokoll-Layer, ansonsten <code>false</code>.
	 */
	private boolean isProtocolLayer() {
		// A missing link, DB object or location, or an MCD error, yields false. Variant
		// identification is then attempted as for an ECU. The MCD error is kept as the last error.
		try {
			MCDLogicalLink mcdLogicalLink = getMcdLogicalLink();
			if (mcdLogicalLink == null)
				return false;
			MCDDbLogicalLink mcdDbLogicalLink = mcdLogicalLink.getDbObject();
			if (mcdDbLogicalLink == null)
				return false;
			MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
			if (mcdDbLocation == null)
				return false;
			// 261: Location-Typ Protokoll-Layer
			return mcdDbLocation.getType() == 261;
		} catch (MCDException ex) {
			LOG.error("Fehler bei Abfrage der Basisinformationen fuer den LogicalLink '" + getLogicalLinkName() + "'.");
			setLastError(new EcuComDiagError(ex));
			return false;
		}
	}

	/**
	 * Führt die Variantenerkennung durch.
	 *
	 * @throws EcuComException
	 *             bei einem Fehler der Variantenerkennung.
	 */
	@Override
	public void doVariantSelection() throws EcuComException {
		doVariantSelection(false);
	}

	@Override
	protected void doVariantSelection(boolean initBaseVariant) throws EcuComException {
		String ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(getLogicalLinkName());
		if (ecuName != null) {
			IEcuInformation ecuInformation = findEcuInformation(ecuName);
			if (ecuInformation == null || ecuInformation.getGroupFilename().equals("?") || ecuInformation.getGroupFilename().length() <= 3) {
				LOG.error("ECU <" + ecuName + "> nicht in Liste gefunden fuer LogicalLink '" + getLogicalLinkName() + "'");
			} else {
				// The first three characters of the group file name plus "7000" give the variant,
				// e.g. "ABC123" gives "ABC7000". Names of length 3 or less, or "?", are only
				// logged.
				setVariant(ecuInformation.getGroupFilename().subSequence(0, 3) + "7000");
			}
		} else {
			// A missing ECU name is logged only for non-functional links. Functional groups are
			// expected to have none.
			if (!isFunctional())
				LOG.error("ECU-Name konnte nicht gebildet werden fuer LogicalLink '" + getLogicalLinkName() + "'");
		}
		try {
			// With initBaseVariant only the variant list is initialised. No identification runs
			// and variantSelectionDone is left unchanged.
			if (initBaseVariant) {
				initVariantList();
			} else {
				// variantSelectionDone ends up true on every path except initBaseVariant,
				// including when identification throws.
				variantSelectionDone = true;
				if (isFunctional()) {
					LOG.info("Variantenidentifikation wird fuer Funktionale Gruppe nicht durchgefuehrt !");
				} else if (isProtocolLayer()) {
					LOG.info("Variantenidentifikation wird fuer den ProtocolLayer nicht durchgefuehrt !");
				} else {
					LOG.info("Variantenidentifikation durchfuehren...");
					// 1206: VariantIdentificationAndSelection
					MCDVariantIdentificationAndSelection variantCom = (MCDVariantIdentificationAndSelection) getMcdLogicalLink().
							createDiagComPrimitiveByType(1206);
					MCDResult variantResult;
					try {
						variantResult = variantCom.executeSync();
					} finally {
						// The primitive is removed right after execution. The selected access keys are
						// read from the link afterwards.
						getMcdLogicalLink().removeDiagComPrimitive(variantCom);
					}
					// A null result and zero selected access keys both fall back to
					// initVariantList.
					if (variantResult == null) {
						LOG.error("Fehler bei der Variantenidentifikation fuer LogicalLinnk '" + getLogicalLinkName() + "'");
						initVariantList();
					} else {
						MCDAccessKeys mcdAccessKeys = getMcdLogicalLink().getSelectedVariantAccessKeys();
						long numOfSelectedVariants = mcdAccessKeys.getCount();
						if (numOfSelectedVariants == 0) {
							LOG.info("Variante(n) wurden nicht erkannt");
							initVariantList();
						} else {
							LOG.info("Variante(n) identifiziert und selektiert...");
							for (long i = 0; i < numOfSelectedVariants; i++) {
								MCDAccessKey mcdAccessKey = mcdAccessKeys.getItemByIndex(i);
								String variantName = OdxVariants.getVariantNameByAccessKey(mcdAccessKey);
								// getOdxFileVersion later uses only element 0 of the variant
								// names.
								odxVariants.addOdxVariantNameAtFirstElement(variantName);
								LOG.info("SelectedVariant +-- " + variantName);
							}
						}
					}
				}
				variantSelectionDone = true;
			}
			// Both name lists are rebuilt after selection so that they match the link's state
			// after selection. When an MCDException occurs they are not rebuilt.
			createEcuComMcdServicesNameList(true);
			createEcuComMcdJobsNameList(true);
		} catch (MCDException ex) {
			LOG.error("Fehler bei Variantenerkennung UDS fuer LogicalLink '" + getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
			variantSelectionDone = true;
			// MCD failures are rethrown with code 3015, after the flag has been set.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3015);
		}
	}

	@Override
	protected void doSpecialVariantHandling() throws EcuComException {
		/*
		 * keine Spezialverarbeitung notwendig
		 */
	}

	@Override
	protected void doStopCom(MCDStopCommunication stopCom) {
		/*
		 * Dummy fuer ODX
		 */
	}

	@Override
	protected byte[] analyseStartCommResult(MCDResult mcdResult) {
		/*
		 * Dummy fuer ODX
		 */
		return null;
	}
	
	
	@Override
	public String getOdxFileVersion() {
		// A local copy makes the null check and the later use see the same reference.
		MCDProject prj = mcdProject;
		if (prj == null)
			return "";
		try {
			MCDDbODXFiles myOdxFiles = prj.getDbProject().getDbODXFiles_NSF();
			long nFiles = myOdxFiles.getCount();
			if (nFiles < 1) {
				LOG.info("Das Projekt enthaelt keine ODX-Filenamen: ");
				return "";
			} else if (getOdxVariantNames().size() < 1) {
				LOG.info("Keine Variante selektiert ");
				return "";
			} else {
				// Only the first selected variant is matched. The first ODX file whose name starts
				// with it wins, e.g. variant "ABC" also matches "ABCD.odx". With no project, no
				// files, no variant, no match or an MCD error, an empty string is returned.
				String selectedVar = getOdxVariantNames().get(0);
				for (long i = 0; i < nFiles; i++) {
					MCDDbODXFile odx = myOdxFiles.getItemByIndex(i);
					if (odx.getFileName().startsWith(selectedVar)) {
						LOG.info("gefundene ODX-Datei: " + odx.getFileName() + " Version: " + odx.getFileVersion());
						return odx.getFileVersion();
					}
				}
				LOG.info("keine ODX-Datei fuer Variante " + selectedVar + " gefunden");
				return "";
			}
		} catch (MCDException e) {
			LOG.warn("Fehler beim Zugriff auf im Projekt gelistete ODX-Dateien fuer LogicalLink '" + getLogicalLinkName() + "'");
			return "";
		}
	}
}
