/*
 * Moves the diagnostic connection from the current KWP1281 link to a KWP2000 link by way of
 * programming voltage and an ignition change. executeSync needs a listener. It closes the KWP1281
 * link with both links flagged as reopening, then applies programming voltage and waits for the
 * ignition toggle. It opens the KWP2000 link with variant selection and then removes the voltage.
 * On success both link objects get variant MOT2V03 and the managed links are swapped. After link
 * creation, every path removes the second link and finishes the job.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IFlashXXX1;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashXXX1MOT1V02MOT2V03 extends FlashXXX1 implements IFlashXXX1
{
	private static final Log LOG = LogFactory
		.getLog(FlashXXX1MOT1V02MOT2V03.class);

	protected FlashXXX1MOT1V02MOT2V03(
		EcuComDiagLogicalLinkKWP1281 parentLogicalLink, IEcuComLLHandler llHandler)
		throws EcuComException
	{
		super(parentLogicalLink, llHandler);
	}

	@Override
	public void executeSync(IEcuComJobEventListener listener)
	{
		if (JobLogger.isActive())
		{
			LOG.info("JOB: FlashXXX1MOT1V02MOT2V03");
			LOG.info("   Argument 'listener' = " + listener);
		}

		// A null listener is rejected with status 5 before any link is touched, because
		// waitForIgnitionToogle and finishJob both receive it.
		if (listener == null)
		{
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		setJobStatusCode(EcuComErrors.OKAY);


		EcuComDiagLogicalLinkKWP1281 logicalLink1281 = getLogicalLink();
		String myVariant = logicalLink1281.getVariant();

		String myLogicalLinkName2000 = "LL_EnginContrModul1SkodaKWP2000KLINE";

		boolean success = false;
		try
		{

			IManagedLogicalLink secondLink = llHandler.createLogicalLinkByName(myLogicalLinkName2000);

			EcuComDiagLogicalLinkKWP2000 logicalLink2000 = (EcuComDiagLogicalLinkKWP2000) secondLink
					.getLogicalLink();
			try
			{
				LOG.info("Doppelte Reizung ausfuehren...");
				
				LOG.info("Bestehende KWP 1281 Verbindung schliessen ...");
				
				// Close failures are logged and ignored, and the voltage and ignition steps still
				// follow.
				try
				{
					LOG.info("Set isReopening-Flag");
					logicalLink2000.setReopening();
					logicalLink1281.setReopening();
					logicalLink1281.close();
				}
				catch (EcuComException e)
				{
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
						+ ">");

					LOG.info("close() failed");
				}

				LOG.info("Programmierspannung anlegen und Reset!");
				setProgrammingVoltage(true);


				LOG.info("Warten auf Z\u00fcndungswechsel");
				// Called with programming voltage still applied; it is switched off only after the
				// KWP2000 open attempt.
				waitForIgnitionToogle(listener);

				LOG.info("KWP 2000 Verbindung aufbauen ...");
				
				try
				{
					logicalLink2000.openWithVariantSelection();
					success = true;
				}
				catch (EcuComException ex)
				{
					// A failed open switches the voltage off here and again right after the catch.
					setProgrammingVoltage(false);

					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ ex.getMessage());
					LOG.error("Code = <" + ex.getEcfErrorCode()
						+ "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
						+ ">");
					success = false;
				}

				setProgrammingVoltage(false);

				if (success)
				{
					LOG.error("ECU-Variante wird umgestellt: 1281: " + myVariant + ", "
							+ "2000 (Orig.) " + getLogicalLink().getVariant()
							+ ", 2000 (Neu) : " + "MOT2V03");

					// The KWP1281 link object is also set to MOT2V03, not back to myVariant, which
					// is only logged.
					getLogicalLink().setVariant("MOT2V03");
					secondLink.swap(logicalLink1281.getManagedLink());
					logicalLink2000.setVariant("MOT2V03");

				}
				else
				{
					// After the listener check, 82 is the only failure status this job sets.
					setJobStatusCode(82);
				}

			}
			finally
			{
				removeSecondLink(logicalLink1281, logicalLink2000, secondLink);
			}

		}
		finally
		{
			finishJob(listener, success);
		}
	}

    /**
     * Failures are only logged. A missing interface or a false return leaves the job status
     * unchanged, so the job can report success although the voltage was not switched.
     */
    private void setProgrammingVoltage(boolean state)
	{
		LOG.info("setProgrammingVoltage " + state);
		IEcuComConnectedInterface ecfInterface = getMcdServer()
			.getConnectedInterface();
		if (ecfInterface == null)
		{
			LOG.error("Error setting Programming Voltage: "
				+ "No Interface-Informations available");
			return;
		}
		if (ecfInterface.setProgrammingVoltage(state))
		{
			LOG.info("Setting Programming Voltage successful.");
		}
		else
		{
			LOG.error("Error setting Programming Voltage: "
				+ "Setting Programming Voltage failed.");
		}
	}

}
