package de.daldazo.ecf.jobs;

import de.daldazo.ecf.events.EcuComProgressFinishedEvent;
import de.daldazo.ecf.events.EcuComProgressInfoEvent;
import de.daldazo.ecf.runtime.odx.EcuComDiagPrimitive;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schnittstelle für Entwickler, um Fortschrittsinformationen über lange Interaktionen an einen
 * registrierten {@link IEcuComMcdJobEventListener} zu melden. Es werden nur steigende
 * Fortschrittswerte publiziert.
 */
public class ProgressPublisher {

  /** The Constant LOG. */
  private static final Log LOG = LogFactory.getLog(ProgressPublisher.class);

  /** Name des übergeordneten Primitive */
  private final String primitive;

  /** Derzeit veröffentlichter Fortschritt */
  private int publishedProgress = 0;

  /** Aktivitätsstatus des Publishers */
  private boolean idle = true;

  /** Der Event-Listener */
  private volatile IEcuComMcdJobEventListener listener = null;

  /** Zeitpunkt, zu dem der letzte Fortschrittswert geloggt wurde */
  private long timeLastLogged = System.currentTimeMillis();

  /** Mindestintervall zwischen zwei Logausgaben bei stagnierendem Fortschritt in ms */
  private static final long logInterval = 30000;


  /**
   * Konstruktor.
   *
   * @param primitive Primitiv, für das Fortschrittsinformationen publiziert werden
   */
  private ProgressPublisher(final EcuComDiagPrimitive primitive) {
    // The hex hash code is added to the long name so that log lines from publishers of identically
    // named primitives can be told apart.
    this.primitive = String.format("%s [%s]", primitive.getLongName(),
        Integer.toHexString(primitive.hashCode()));
  }

  /**
   * Parametrisierte Erzeugungsmethode.
   *
   * @param prim Primitiv, für das Fortschrittsinformationen publiziert werden
   * @return neues ProgressPublisher-Objekt
   */
  public static final ProgressPublisher create(final EcuComDiagPrimitive prim) {

    return new ProgressPublisher(prim);
  }

  /**
   * Deregistriert den bislang gesetzten Event-Listener unabhängig von dessen Typ.
   */
  public final void removeEventListener() {

    this.listener = null;
  }

  /**
   * Registriert einen Event-Listener.<br>
   * <br>
   * Es wird maximal ein {@link IEcuComMcdJobEventListener} gehalten. <br>
   * Ein versuchtes Setzen eines zweiten Listeners schlägt fehl und liefert {@code false} als
   * Ergebnis.<br>
   *
   * @param eventListener Referenz auf den zu registrierenden Listener
   * @return {@code true}, wenn der Listener registriert wurde
   */
  public final boolean setEventListener(final IEcuComMcdJobEventListener eventListener) {

    // Only the first listener is kept. To replace it, call removeEventListener first.
    if (this.listener == null) {
      this.listener = eventListener;
      return true;
    }
    return false;
  }


  /**
   * Startet die Publikation des Fortschritts von Schritt 0.<br>
   * <br>
   * Läuft bereits eine Aktion, wird nur ein Fehler geloggt; diese muss zuvor mit
   * {@link ProgressPublisher#progressFinish()} abgeschlossen werden.
   */
  public final void progressStart() {

    // A second start while running only logs an error. The progress is neither reset nor
    // republished.
    if (!this.idle) {
      LOG.error(">>> " + this.primitive
          + ": progressStart() - Laufende Aktion, diese muss vor dem Start einer neuen Aktion durch progressFinish() abgeschlossen werden"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    } else {
      this.idle = false;
      LOG.info(">>> " + this.primitive + ": progressStart()"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      this.notifyProgress(0);
    }
  }
  /**
   * Publiziert den geänderten Fortschritt.
   *
   * @param progress Prozentzahl, Werte über 100 werden auf 100 begrenzt
   */
  public final void progressPercent(final int progress) {

    if (this.idle) {
      LOG.error(">>> " + this.primitive + ": progressPercent(" + progress + "%)" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
          + " - Keine laufende Aktion, der Start der Aktion muss durch progressStart() eingeleitet werden"); //$NON-NLS-1$ //$NON-NLS-2$

    } else {
      // Only values above 100 are clamped. Negative values pass through and are then rejected as a
      // regression, because the published value is at least 0.
      final int prgrss = this.checkBounds(progress);

      if (this.checkProgress(prgrss)) {
        this.notifyProgress(prgrss);
      }
    }
  }

  /**
   * Schließt die Publikation des Fortschritts ab.
   */
  public final void progressFinish() {

    if (this.idle) {
      LOG.warn(">>> " + this.primitive //$NON-NLS-1$
          + ": progressFinish() - Keine laufende Aktion, progressStart() vorab erforderlich"); //$NON-NLS-1$
    } else {

      LOG.info(">>> " + this.primitive + ": progressFinish()"); //$NON-NLS-1$ //$NON-NLS-2$

      // Finishing while idle only logs a warning and sends no event.
      this.notifyFinished();
    }
  }

  /**
   * Begrenzt den Fortschritt auf höchstens 100%.
   *
   * @param progress Übergebener Fortschritt
   * @return geklammerter Fortschritt
   */
  private final int checkBounds(final int progress) {

    if (progress > 100) {
      LOG.warn(">>> " + this.primitive + "s: " //$NON-NLS-1$ //$NON-NLS-2$
          + "progressPercent(" + progress + "%) - Ungültiger Wert, erwartet " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + this.publishedProgress + "%..100% - verwende 100%"); //$NON-NLS-1$
      return 100;
    }

    return progress;
  }

  /**
   * Prüft, ob der gemeldete Fortschrittswert zu publizieren ist, und loggt ggf.
   *
   * @param prgrss Fortschrittsinkrement
   * @return {@code true}, wenn der Fortschritt gestiegen ist und publiziert werden soll
   */
  private final boolean checkProgress(final int prgrss) {

    // Only strict increases are published. For example, with 40 published, 30 warns, 40 counts as
    // stagnant and 55 sends an event.
    if (prgrss < this.publishedProgress) {
      LOG.warn(">>> " + this.primitive //$NON-NLS-1$
          + ": progressPercent(" + prgrss + "%) - Rückläufiger Fortschritt, erwartet: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + this.publishedProgress + "%..100% - kein EcuComProgressInfoEvent"); //$NON-NLS-1$
      return false;

    } else if (prgrss > this.publishedProgress) {
      LOG.info(">>> " + this.primitive //$NON-NLS-1$
          + ": progressPercent(" + prgrss + "%)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      this.timeLastLogged = System.currentTimeMillis();
      return true;
    }

    // Keine Änderung, nicht publizieren, ggf. Log rauslassen
    final long time = System.currentTimeMillis();

    // Stagnant reports are logged at most once every 30000 ms. An increase also restarts this
    // interval.
    if (time > (this.timeLastLogged + ProgressPublisher.logInterval)) {
      LOG.info(">>> " + this.primitive //$NON-NLS-1$
          + ": progressPercent(" + prgrss + "%) - stagnierend - kein EcuComProgressInfoEvent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      this.timeLastLogged = time;
    }

    return false;
  }

  /**
   * Setzt den neuen Fortschrittswert und publiziert die Änderung.
   *
   * @param progress Fortschritt in Prozent
   */
  private final void notifyProgress(final int progress) {

    this.publishedProgress = progress;

    // The listener is copied into a local variable so that a concurrent removeEventListener cannot
    // set it to null between the check and the call.
    final IEcuComMcdJobEventListener lstnr = this.listener;

    if (lstnr != null) {
      lstnr.onProgressInfo(new EcuComProgressInfoEvent(progress));

    } else {
      LOG.info(">>> " + this.primitive //$NON-NLS-1$
          + ": notifyProgress(" + progress + ") - Kein IEcuComMcdJobEventListener registriert"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }

  /**
   * Bereitet alles für einen neuen Durchlauf vor und meldet das Ende der Aktion.
   */
  private final void notifyFinished() {

    // The state is reset before the listener is told, so the listener may call progressStart again
    // from within onProgressFinished.
    this.idle = true;
    this.publishedProgress = 0;

    LOG.info(this.primitive + ": finished"); //$NON-NLS-1$

    final IEcuComMcdJobEventListener lstnr = this.listener;

    if (lstnr != null) {
      lstnr.onProgressFinished(new EcuComProgressFinishedEvent());

    } else {
      LOG.info(
          ">>> " + this.primitive + ": notifyFinished() - Kein IEcuComMcdJobEventListener registriert"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
