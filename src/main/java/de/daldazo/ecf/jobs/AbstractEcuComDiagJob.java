package de.daldazo.ecf.jobs;

import asam.d.MCDException;
import asam.d.MCDJob;
import asam.d.MCDRequest;

import de.daldazo.ecf.runtime.odx.EcuComDiagPrimitive;
import de.daldazo.ecf.runtime.odx.EcuComDiagRequest;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class AbstractEcuComDiagJob.
 */
public abstract class AbstractEcuComDiagJob extends EcuComDiagPrimitive {

  /** The Constant LOG. */
  private static final Log LOG = LogFactory.getLog(AbstractEcuComDiagJob.class);

  /** The mcd job reference. */
  private MCDJob mcdJobReference = null;

  /** The diag request. */
  private EcuComDiagRequest diagRequest = null;

  /** The job status code. */
  private int jobStatusCode = 2;

  /**
   * Konstruktor
   *
   * @param logicalLink Logical Link
   * @throws EcuComException Allg. ECF-Fehler
   */
  protected AbstractEcuComDiagJob(final IAbstractEcuComDiagLogicalLink logicalLink)
      throws EcuComException {
    // The MCD job reference and the request stay null until initializeJob runs, so getMcdJob
    // returns null and getRequest throws until then.
    super(logicalLink);
  }

  /**
   * Liefert die interne Referenz des MCD-Jobs
   *
   * @return MCDJob Referenz
   */
  public MCDJob getMcdJob() {
    return mcdJobReference;
  }

  /**
   * Liefert das zugeordnete Request-Objekt.
   *
   * @return IEcuComDiagRequest Request-Objekt
   * @throws EcuComException Allg. ECF-Fehler
   */
  public IEcuComDiagRequest getRequest() throws EcuComException {
    // This throws with code 1010 when initializeJob was never called, or when building the request
    // failed inside it.
    if (diagRequest == null) {
      LOG.error("Request-Objekt ist nicht vorhanden");
      throw new EcuComProgramViolationException("Request-Objekt ist nicht vorhanden.",
          1010);
    }
    return diagRequest;
  }

  /**
   * Setze Job-Status.
   *
   * @param code the new job status code
   */
  protected void setJobStatusCode(final int code) {
    this.jobStatusCode = code;
  }

  /**
   * Liefert JobStatusCode.
   *
   * @return Job-Status
   */
  public int getJobStatusCode() {
    // EcuComJob overrides this getter and setJobStatusCode(int) with its own field starting at 0.
    // This field, starting at 2, only matters for subclasses that keep the base accessors, such as
    // EcuComMcdJob.
    return this.jobStatusCode;
  }

  /**
   * Übernimmt die Referenz des MCD-Jobs und erzeugt das zugehörige Request-Objekt.
   *
   * @param ownJob MCD-Job Referenz
   * @throws EcuComException Allg. ECF-Fehler
   */
  protected void initializeJob(final MCDJob ownJob) throws EcuComException {
    // MCDServerDiagJob Object
    this.mcdJobReference = ownJob;

    // Initialisiere das Primitive
    initializePrimitive(this.mcdJobReference);

    // The reference is stored and the primitive initialised before the request is built, because
    // building it reads getMcdJob(). If this fails, the reference stays set but diagRequest stays
    // null.
    try {

      // MCDRequestDefBase
      final MCDRequest ownRequest = this.getMcdJob().getRequest();

      // EcuComDiagRequest
      this.diagRequest = new EcuComDiagRequest(this, ownRequest);

    } catch (MCDException ex) {
      LOG.error("Fehler bei Initialisierung des Request fuer einen MCD-Job: " //$NON-NLS-1$
          + CommonMcd.mkString(ex));
      // Any MCDException from fetching or wrapping the request is rethrown as an ECF exception
      // with code 3017.
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
          3017);
    }
  }
}
