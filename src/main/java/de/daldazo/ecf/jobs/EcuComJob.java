package de.daldazo.ecf.jobs;

import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class EcuComJob.
 *
 * All Implementation of JobClasses should extend from EcuComJob
 *
 */
public abstract class EcuComJob extends AbstractEcuComDiagJob implements IEcuComJob {

  /** The job status. */
  private String jobStatus = ""; //$NON-NLS-1$

  /** The job status code. */
  private int jobStatusCode = 0;

  /**
   * Instantiates a new ecu com job.
   *
   * @param parentLogicalLink the parent logical link
   * @throws EcuComException the ecu com exception
   */
  protected EcuComJob(final IAbstractEcuComDiagLogicalLink parentLogicalLink)
      throws EcuComException {
    super(parentLogicalLink);
  }

  /**
   * Gets the job status.
   *
   * @return the job status
   */
  public String getJobStatus() {
    // This is empty until setJobStatus runs. It is not updated by setJobStatusCode alone.
    return this.jobStatus;
  }

  /**
   * Sets the job status.
   */
  public void setJobStatus() {
    // The name is derived from whatever code is current. Call this after every code change, or the
    // name goes stale.
    this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
  }

  /**
   * Gets the job status code.
   *
   * @return the job status code
   */
  @Override
  public int getJobStatusCode() {
    return this.jobStatusCode;
  }

  /**
   * Combination for setJobStatusCode(int serviceStatusCode) and setJobStatus().
   *
   * @param serviceStatusCode the service status code
   */
  protected void setJobStatusCodeAndStatus(final int serviceStatusCode) {
    // The code must be set before the name is derived from it. Swapping these two calls yields the
    // previous code's name.
    this.setJobStatusCode(serviceStatusCode);
    this.setJobStatus();
  }

  /**
   * Combination for setJobStatusCode(int index, int serviceStatusCode) and setJobStatus().
   *
   * @param index the index
   * @param serviceStatusCode the service status code
   */
  protected void setJobStatusCodeAndStatus(final int index, final int serviceStatusCode) {
    this.setJobStatusCode(index, serviceStatusCode);
    this.setJobStatus();
  }

  /**
   * Sets the job status code.
   *
   * @param serviceStatusCode the new job status code
   */
  @Override
  protected void setJobStatusCode(final int serviceStatusCode) {
    // This writes this class's field, not the one in AbstractEcuComDiagJob, so the base getter
    // never sees the value.
    this.jobStatusCode = serviceStatusCode;
  }

  /**
   * Sets the job status code for global errors.
   *
   * @param index the index
   * @param serviceStatusCode the service status code
   */
  protected void setJobStatusCode(final int index, final int serviceStatusCode) {

    // Only the codes 11 and 51 use the index. Indices 1 to 8 add index - 1 and any other index
    // gives the base minus one. Examples: (3, 51) gives 53, (8, 11) gives 18, (0, 11) gives 10 and
    // (9, 51) gives 50. For any other code the index is ignored.
    switch (serviceStatusCode) {
      case 11:
        switch (index) {
          case 1:
            this.jobStatusCode = 11;
            break;
          case 2:
            this.jobStatusCode = 12;
            break;
          case 3:
            this.jobStatusCode = 13;
            break;
          case 4:
            this.jobStatusCode = 14;
            break;
          case 5:
            this.jobStatusCode = 15;
            break;
          case 6:
            this.jobStatusCode = 16;
            break;
          case 7:
            this.jobStatusCode = 17;
            break;
          case 8:
            this.jobStatusCode = 18;
            break;
          default:
            this.jobStatusCode = 10;
            break;
        }
        break;
      case 51:
        switch (index) {
          case 1:
            this.jobStatusCode = 51;
            break;
          case 2:
            this.jobStatusCode = 52;
            break;
          case 3:
            this.jobStatusCode = 53;
            break;
          case 4:
            this.jobStatusCode = 54;
            break;
          case 5:
            this.jobStatusCode = 55;
            break;
          case 6:
            this.jobStatusCode = 56;
            break;
          case 7:
            this.jobStatusCode = 57;
            break;
          case 8:
            this.jobStatusCode = 58;
            break;
          default:
            this.jobStatusCode = 50;
            break;
        }
        break;
      default:
        this.jobStatusCode = serviceStatusCode;
        break;
    }

  }

  /**
   * Liefert, ob der Job zustandsabhängig ist.
   *
   * @return immer {@code false}
   */
  public boolean isStateDependend() {
    return false;
  }

  /**
   * Liefert den Index des Steuerparameters.
   *
   * @return immer -1
   */
  public int getControlParameterIndex() {
    return -1;
  }

  /**
   * Stub-Implementierung: setzt den Status-Code 1 und liefert kein Ergebnis.
   *
   * @return {@code null}
   */
  public List<IEcuComDiagResponse> executeJobSync() {

    // This returns null, not an empty list, so callers must check for null. The status code
    // becomes 1.
    this.setJobStatusCode(1);
    return (null);
  }

  /**
   * Liefert die speziellen Diagnosezustände.
   *
   * @return leere Map
   */
  public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {

    // A new, empty, modifiable map is built on every call, so changes to it are not kept.
    final Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();

    return (map);
  }

}
