package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

/**
 * Retries and idle times the scheduler keeps when it opens and closes a logical link.
 */
public interface IRuleSettings {

    /**
     * Sets the number of retries to open a connection; a negative value is set to 0.
     */
    public void setConnectionRetries(int retries);

    /**
     * Sets the idle time in ms before a connection is set up; a negative value is set to 0.
     */
    public void setSetupIdletime(int idleTime);

    /**
     * Sets the idle time in ms after a connection was shut down on success; a negative value is
     * set to 0.
     */
    public void setShutdownIdletimeOnSuccess(int idleTime);

    /**
     * Sets the idle time in ms after a connection was shut down on error; a negative value is set
     * to 0.
     */
    public void setShutdownIdletimeOnError(int idleTime);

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
