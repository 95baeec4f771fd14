package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashEcu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the logic for ECU procedure Flash MOT 1.02 / MOT 2.03. Same flash
 * procedure as MOT 1.01 / MOT 2.02, but the ECU is reset with programming voltage and an ignition
 * toggle instead of the double initialisation over a KWP 1281 link.
 */
public class FlashEcuIsoMOT1V02MOT2V03 extends FlashEcuIsoMOT1V01MOT2V02 implements IFlashEcu {

	private static final Log LOG = LogFactory.getLog(FlashEcuIsoMOT1V02MOT2V03.class);

	/**
	 * Constructor, references the parent logical link (used internally only). No KWP 1281 link is
	 * needed, so there is no link handler.
	 * 
	 * @param parentLogicalLink Logical link referenced by this job object.
	 * @throws EcuComException Thrown on ECF runtime error.
	 */
	protected FlashEcuIsoMOT1V02MOT2V03(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
		throws EcuComException {
		super(parentLogicalLink, null);
	}

	/**
	 * Reopens the logical link after applying the programming voltage and an ignition toggle. The
	 * voltage is switched off again once the KWP 2000 link is open or the open failed.
	 * 
	 * @param myLogicalLinkName String
	 * @param listener IEcuComJobEventListener
	 * @return boolean
	 */
	@Override
	public boolean myReopenLogicalLinkWithDoubleInitialisation(String myLogicalLinkName, IEcuComJobEventListener listener) {
		boolean success;
		String logicalLinkName2000 = FrameworkUtils.searchReplace("1281", "2000", myLogicalLinkName);

		try {
			LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
			getLogicalLink().close();
		} catch (EcuComException ex) {
			LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.info("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.info("close() failed");
			// Fehler hier ignorieren, LL ist evtl. schon geschlossen.
		}

		LOG.info("Programmierspannung anlegen und Reset!");
		setProgrammingVoltage(true);

		LOG.info("Warten auf Z\u00fcndungswechsel");
		waitForIgnitionToogle(listener);

		success = true;
		try {
			getLogicalLink().openWithoutGotoOnline(logicalLinkName2000);
			getLogicalLink().gotoOnlineWithoutStartComm();
			setComParams();
			getLogicalLink().startCommunication();
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			success = false;
		}

		setProgrammingVoltage(false);
		return success;
	}

	/**
	 * Failures are only logged, never reported through the job status.
	 */
	private void setProgrammingVoltage(boolean state) {
		LOG.info("setProgrammingVoltage " + state);
		IEcuComConnectedInterface ecfInterface;
		try {
			ecfInterface = getMcdServer().getConnectedInterface();
		} catch (EcuComException ex) {
			LOG.error("Error setting Programming Voltage: " + ex.getMessage());
			return;
		}
		if (ecfInterface == null) {
			LOG.error("Error setting Programming Voltage: No Interface-Informations available");
			return;
		}
		if (ecfInterface.setProgrammingVoltage(state)) {
			LOG.info("Setting Programming Voltage successful.");
		} else {
			LOG.error("Error setting Programming Voltage: Setting Programming Voltage failed.");
		}
	}
}
