package de.daldazo.ecf.jobs;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDJob;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkODX;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class EcuComMcdJob.
 */
public class EcuComMcdJob extends AbstractEcuComDiagJob implements IEcuComMcdJob {

  /** The Constant LOG. */
  private final static Log LOG = LogFactory.getLog(EcuComMcdJob.class);

  /** The ecu com diag responses. */
  protected final List<IEcuComDiagResponse> ecuComDiagResponses;

  /** The ecf interface. */
  private IEcuComStandardInterfaceIntern ecfInterface = null;

  /**
   * Konstruiert aus einer MCD-Referenz ein neues Job-Objekt.
   *
   * @param parentLogicalLink Der uebergeordnete LogicalLink
   * @param ownJob MCDJob Referenz
   * @throws EcuComException Allg. ECF-Fehler
   */
  public EcuComMcdJob(final EcuComDiagLogicalLinkODX parentLogicalLink, final MCDJob ownJob)
      throws EcuComException {

    super(parentLogicalLink);

    // The request is built here, so a failure throws out of the constructor before the response
    // list exists.
    this.initializeJob(ownJob);
    this.ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
  }

  /**
   * Instantiates a new ecu com mcd job.
   *
   * @param parentLogicalLink the parent logical link
   * @throws EcuComException the ecu com exception
   */
  public EcuComMcdJob(final IAbstractEcuComDiagLogicalLink parentLogicalLink)
      throws EcuComException {
    // initializeJob is not called here, so the MCD job and request stay unset until a subclass
    // calls it.
    super(parentLogicalLink);
    this.ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
  }

  /**
   * Liefert den Parent als LogicalLink zurueck.
   *
   * @return LogicalLink
   */
  protected EcuComDiagLogicalLinkODX getLogicalLinkODX() {
    // The cast requires the parent link to be an EcuComDiagLogicalLinkODX. validateConnection
    // calls this on every run.
    return (EcuComDiagLogicalLinkODX) this.getParentLogicalLink();
  }

  /**
   * Entfernt einen HexService vom MCD-Link; ein Fehler dabei wird nur geloggt.
   *
   * @param hexService der HexService, bei null geschieht nichts
   */
  protected void removeHexService(final MCDHexService hexService) {
    if (hexService == null) {
      return;
    }
    try {
      getLogicalLinkODX().getMcdLogicalLink().removeDiagComPrimitive(hexService);
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
    }
  }

  @Override
  public List<IEcuComDiagResponse> executeJobSync() {
    LOG.info("ExecuteJobSync MCDJob <" + this.getShortName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$

    // Sicherstellen, dass Fehler zu Beginn gecleared sind
    this.resetLastError();
    // The last error and status are reset first so values from an earlier run do not carry over.
    // The status is set to 0 before parsing, which may set 30, and returns to 2 if parsing fails.
    this.setJobStatusCode(2);

    // The list is reused, and the unmodifiable list returned below is a view of it. A later run
    // therefore empties or refills lists handed out earlier.
    this.ecuComDiagResponses.clear();

    // validateConnection has already set status 500 or 501 when this returns false.
    if (!this.validateConnection()) {
      LOG.error("No valid connection"); //$NON-NLS-1$
      return Collections.emptyList();
    }

    try {
      LOG.info("Lets go ->"); //$NON-NLS-1$
      final MCDResult ownResult = this.getMcdJob().executeSync();

      LOG.info("Back from Server !!!"); //$NON-NLS-1$

      // An error result is still parsed. The last error is recorded, but the responses may still
      // be returned.
      if (ownResult.hasError()) {
        LOG.error("Result ist fehlerhaft"); //$NON-NLS-1$
        this.setLastError(new EcuComDiagError(ownResult.getError()));
      }
      this.setJobStatusCode(EcuComErrors.OKAY);
      if (this.parseMCDResult(ownResult)) {
        LOG.info("MCDJob OK"); //$NON-NLS-1$
        return Collections.unmodifiableList(this.ecuComDiagResponses);
      }
      this.setJobStatusCode(2);
      LOG.info("MCDJob KO"); //$NON-NLS-1$
      return Collections.emptyList();
    } catch (MCDException ex) {
      LOG.error("Ausfuehrung ist fehlgeschlagen: " //$NON-NLS-1$
          + CommonMcd.mkString(ex));

      this.setLastError(new EcuComDiagError(ex));
      return Collections.emptyList();
    }
  }

  /**
   * Parsen des MCDResult und Erstellen der Response-Objekte.
   *
   * @param ownResult MCDResult des Jobs
   * @return Der Erfolgsstatus
   */
  protected boolean parseMCDResult(final MCDResult ownResult) {
    try {
      final MCDResponses ecuResponses = ownResult.getResponses();
      final long numberOfResponses = ecuResponses.getCount();
      if (CommonMcd.isLogEcuResponses()) {
        LOG.info("Anzahl ECU-Responses <" + numberOfResponses + ">"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Each response is wrapped and added even when it is not acknowledged.
      for (int j = 0; j < numberOfResponses; j++) {
        final MCDResponse ownResponse = ecuResponses.getItemByIndex(j);

        // Response-Objekt erstellen
        final EcuComDiagResponse response = new EcuComDiagResponse(this, ownResponse);

        if (CommonMcd.isLogEcuResponses()) {
          LOG.info("ECU-Variant = <" + response.getVariantName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // 26625: Zustand "acknowledged"
        if (ownResponse.getState() == 26625) {
          response.setAcknowledged(true);
        } else {
          if (CommonMcd.isLogEcuResponses()) {
            LOG.warn("*** NOT ACKNOWLEDGED ***"); //$NON-NLS-1$
          }
          response.setAcknowledged(false);
          // An unacknowledged response sets status 30 but is still added to the list.
          this.setJobStatusCode(30);
        }

        // ECU-Response hinzufuegen
        this.ecuComDiagResponses.add(response);
      }

      // On a failure partway through, responses added before it stay in the list. The false return
      // makes executeJobSync return an empty list instead.
      return true;
    } catch (MCDException ex) {
      LOG.error("Fehler beim Parsen des MCDResult fuer ODX: " + CommonMcd.mkString(ex)); //$NON-NLS-1$
      this.setLastError(new EcuComDiagError(ex));
      return false;
    } catch (EcuComException ex) {
      LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " //$NON-NLS-1$
          + ex.getMessage());
      LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      LOG.error("Fehler beim Erstellen des EcuComDiagResponse-Objekts"); //$NON-NLS-1$
      return false;
    }

  }

  /**
   * Pruefe Verbindung: Vk-Batteriespannung etc.
   *
   * @return true, wenn ok
   */
  protected boolean validateConnection() {

    // The interface is fetched once and cached. While it stays null the fetch is retried on every
    // call and the battery check is skipped.
    if (this.ecfInterface == null) {
      try {
        this.ecfInterface = this.getMcdServer().getConnectedInterface();
        if (this.ecfInterface == null) {
          LOG.error("No Interface-Informations available"); //$NON-NLS-1$
        }
      } catch (EcuComException ex) {
        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " //$NON-NLS-1$
            + ex.getMessage());
        LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" //$NON-NLS-1$ //$NON-NLS-2$
            + ex.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$
        LOG.error("No Interface-Informations available"); //$NON-NLS-1$
      }
    }

    // The battery check only runs when it is enabled globally and an interface is known; a failure
    // there sets status 500. An offline link sets status 501.
    if ((this.ecfInterface != null) && Common.getCheckBattery()) {
      if (this.ecfInterface.getBatteryVoltageIntern().isOffOrError()) {
        this.setJobStatusCode(500);
        return false;
      }
    }

    if (!this.getLogicalLinkODX().isCommunicating()) {
      if (CommonMcd.isLogEcuRequests()) {
        LOG.error("LogicalLink ist Offline"); //$NON-NLS-1$
      }
      this.setJobStatusCode(501);
      return false;
    }
    return true;
  }

  /**
   * Gets the ecu com diag responses.
   *
   * @return the ecuComDiagResponses
   */
  protected List<IEcuComDiagResponse> getEcuComDiagResponses() {
    return this.ecuComDiagResponses;
  }

}
