package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of IRuleSettings
 */
public class RuleSettings implements IRuleSettings {

	private static final Log LOG = LogFactory.getLog(RuleSettings.class);

	/**
	 * Every value is 0 until it is set. The setters clamp negative input to 0, so the getters
	 * never return a negative value.
	 */
	private int connectionRetries = 0;
	private int setupIdleTime = 0;

	private int shutdownIdletimeOnSuccess = 0;
	private int shutdownIdletimeOnError = 0;

	
	/**
	 * Sets the connection retries; negative values are set to 0.
	 * 
	 * @param retries
	 */
	public void setConnectionRetries(int retries) {
		// For example, setConnectionRetries(-3) logs a warning and stores 0. A value of 0 itself
		// is accepted without a warning.
		if (retries < 0) {
			LOG.warn("retries set to 0, because given value = " + retries);
			retries = 0;
		}
		this.connectionRetries = retries;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings#getConnectionRetries()
	 */
	@Override
	public int getConnectionRetries() {
		return this.connectionRetries;
	}

	/**
	 * Sets the setup idle time; negative values are set to 0.
	 * 
	 * @param idleTime
	 */
	public void setSetupIdletime(int idleTime) {
		// A negative value is replaced by 0 with a warning, the same way as in
		// setConnectionRetries.
		if (idleTime < 0) {
			LOG.warn("idleTime set to 0, because given value = " + idleTime);
			idleTime = 0;
		}
		this.setupIdleTime = idleTime;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings#getSetupIdletime()
	 */
	@Override
	public int getSetupIdletime() {
		return this.setupIdleTime;
	}

	/**
	 * Sets the shutdown idle time on success; negative values are set to 0.
	 * 
	 * @param idleTime
	 */
	public void setShutdownIdletimeOnSuccess(int idleTime) {
		// A negative value is clamped to 0 with a warning.
		if (idleTime < 0) {
			LOG.warn("idleTime set to 0, because given value = " + idleTime);
			idleTime = 0;
		}
		this.shutdownIdletimeOnSuccess = idleTime;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings#getShutdownIdletimeOnSuccess()
	 */
	@Override
	public int getShutdownIdletimeOnSuccess() {
		return this.shutdownIdletimeOnSuccess;
	}

	/**
	 * Sets the shutdown idle time on error; negative values are set to 0.
	 * 
	 * @param idleTime
	 */
	public void setShutdownIdletimeOnError(int idleTime) {
		// A negative value is clamped to 0 with a warning.
		if (idleTime < 0) {
			LOG.warn("idleTime set to 0, because given value = " + idleTime);
			idleTime = 0;
		}
		this.shutdownIdletimeOnError = idleTime;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings#getShutdownIdletimeOnError()
	 */
	@Override
	public int getShutdownIdletimeOnError() {
		return this.shutdownIdletimeOnError;
	}

}
