package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

/**
 * Retries and idle times the scheduler keeps when it opens and closes a logical link.
 */
public interface IRuleSettings {

    /**
     * Returns the number of retries to open a connection.
     */
    public int getConnectionRetries();

    /**
     * Returns the idle time in ms before a connection is set up.
     */
    public int getSetupIdletime();

    /**
     * Returns the idle time in ms after a connection was shut down on success.
     */
    public int getShutdownIdletimeOnSuccess();

    /**
     * Returns the idle time in ms after a connection was shut down on error.
     */
    public int getShutdownIdletimeOnError();
}
