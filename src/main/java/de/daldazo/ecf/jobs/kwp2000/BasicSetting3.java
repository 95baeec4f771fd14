package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IBasicSettingBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic-setting job that hands off to the shared program with USE_BASIC_SETTING_3 as its first
 * argument. BasicSetting2 differs only in passing USE_BASIC_SETTING_2 there.
 */
public class BasicSetting3 extends BasicSettingBase implements IBasicSettingBase {
	private static final Log LOG = LogFactory.getLog(BasicSetting3.class);


	/**
	 * Konstruktor
	 * 
	 * @param parentLogicalLink
	 * @throws EcuComException 
	 */
	protected BasicSetting3(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}


	@Override
	public boolean isStateDependend() {
		return true;
	}

	
	@Override
	public int getControlParameterIndex() {
		return 1;
	}


	@Override
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
		Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
		map.put(2, SpecialDiagnosticState.START);
		map.put(3, SpecialDiagnosticState.INTERMEDIATE);
		map.put(4, SpecialDiagnosticState.INTERMEDIATE);
		map.put(5, SpecialDiagnosticState.STOP);
		return map;
	}


	/** 
	 * Synchroner Diagnosejobabruf 
	 * 
     * @param channelNumber: Kanalnummer (Datentyp = Integer)
	 * @param modus: Modus
	 */
	@Override
	public void executeSync(int channelNumber, int modus) {
        // This value only seeds the status reset before the job variables are cleaned and the
        // shared program runs.
        int jobResultCode = 0;

        // I. Protokoll
        if( JobLogger.isActive() ) {
        	LOG.info("JOB: BasicSetting3");
    		LOG.info("   Argument 'channelNumber' = " + channelNumber);
    		LOG.info("   Argument 'modus' = " + getModeName(modus));
    	}

        // II. Variableninitialisierung
        setJobStatusCode(jobResultCode);

	    // III. Bereinige JOB-Variablen
		cleanUpJob();
		
        // IV. Ausführung des gemeinsamen BasicSetting-Programms
    	executeSync(BasicSettingType.USE_BASIC_SETTING_3, channelNumber, modus);
		return;
	}
}
