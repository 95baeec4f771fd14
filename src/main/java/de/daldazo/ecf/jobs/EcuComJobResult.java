package de.daldazo.ecf.jobs;

import java.util.ArrayList;
import java.util.List;

/**
 * Das EcuComJobResult Objekt enthaelt alle Ergebnisdaten eines Jobs.
 *
 */
public class EcuComJobResult<T> {

  /** Die ECU Variante. */
  private String variantName = ""; //$NON-NLS-1$

  /** Der Job-Status. */
  private int jobStatusCode = -1;

  /** Enthaelt alle Ergebnisse des Jobs. */
  private List<T> jobResults = new ArrayList<T>();

  /** Enthaelt das aktuelle Ergebnis. */
  private T jobResult = null;

  /**
   * Gets the variant name.
   *
   * @return the variant name
   */
  public String getVariantName() {
    return variantName;
  }

  /**
   * Setzt den Variantennamen der Antwort.
   *
   * @param variantName Variantenname
   */
  public void setVariantName(final String variantName) {
    this.variantName = variantName;
  }

  /**
   * Liefert den JobStatus.
   *
   * @return der Job-Status
   */
  public int getJobStatusCode() {
    // The code stays -1 until a status has been set.
    return this.jobStatusCode;
  }

  /**
   * Setzt den Status des Jobs.
   *
   * @param newStatus the new job status code
   */
  public void setJobStatusCode(final int newStatus) {
    this.jobStatusCode = newStatus;
  }

  /**
   * Liefert die Liste der Ergebnisse des Jobs.
   *
   * @return Liste der Job-Ergebnisse
   */
  public List<T> getJobResults() {
    // This returns the held list itself, so changes made by the caller change this result.
    return this.jobResults;
  }

  /**
   * Setzt die Liste der Ergebnisse des Jobs.
   *
   * @param results the new job results
   */
  public void setJobResults(final List<T> results) {
    // The reference is stored as given. A null argument makes getJobResults return null.
    this.jobResults = results;
  }

  /**
   * Liefert das aktuelle Ergebnis des Jobs.
   *
   * @return aktuelles Job-Ergebnis
   */
  public T getJobResult() {
    // This is held apart from the list; setting one never changes the other.
    return this.jobResult;
  }

  /**
   * Setzt das aktuelle Ergebnis des Jobs.
   *
   * @param result the new job result
   */
  public void setJobResult(final T result) {
    this.jobResult = result;
  }
}
