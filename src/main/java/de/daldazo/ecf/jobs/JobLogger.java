package de.daldazo.ecf.jobs;

/**
 * Steuerung des direkten Loggings nach {@link System#out} / {@link System#err}.<br>
 * <br>
 * Siehe {@link JobLogger#isActive()}
 */
public final class JobLogger {
  /**
   * Statische Steuerung des direkten Loggings nach {@link System#out} / {@link System#err}.
   */
  static final public boolean ACTIVE = true;

  /**
   * Use static {@link JobLogger} methods only
   */
  private JobLogger() {
  }

  /**
   * Liefert, ob direktes Logging nach {@link System#out} / {@link System#err} aktiv ist.
   *
   * @return {@code true}, wenn das Logging aktiv ist
   */
  static public boolean isActive() {
    // ACTIVE is a compile-time constant, so this always returns true. Code that reads ACTIVE
    // directly keeps the old value until it is recompiled.
    return ACTIVE;
  }
}
