/*
 * Moves the diagnostic connection from the current KWP1281 link to a KWP2000 link and hands it
 * over through the managed links. executeSync first closes the KWP1281 link with both links
 * flagged as reopening. It then opens the KWP2000 link in two steps separated by a minimum delay,
 * and starts a diagnostic session while tester-present handling is suspended. Only if every step
 * succeeds does it swap the managed links and set the new variant. Once the second link exists,
 * every path ends by removing it and finishing the job with the final success flag.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.StartDiagnosticSession;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IComParams;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IFlashXXX1;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashXXX1MOT1V01MOT2V02 extends FlashXXX1 implements IFlashXXX1
{
	private static final Log LOG = LogFactory
		.getLog(FlashXXX1MOT1V01MOT2V02.class);

	protected FlashXXX1MOT1V01MOT2V02(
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
			LOG.info("JOB: FlashXXX1MOT1V01MOT2V02");
			LOG.info("   Argument 'listener' = " + listener);
		}

		setJobStatusCode(EcuComErrors.OKAY);


		EcuComDiagLogicalLinkKWP1281 logicalLink1281 = getLogicalLink();
		// The variant is read before the link is closed so it can be written back onto the KWP1281
		// link object after a successful swap.
		String myVariant = logicalLink1281.getVariant();

		String myLogicalLinkName2000 = "LL_EnginContrModul1SkodaKWP2000KLINE";

		boolean success = false;
		try
		{

			// The second link is temporary: the inner finally passes it to removeSecondLink on
			// every path, including each early return below.
			IManagedLogicalLink secondLink = llHandler.createLogicalLinkByName(myLogicalLinkName2000);

			EcuComDiagLogicalLinkKWP2000 logicalLink2000 = (EcuComDiagLogicalLinkKWP2000) secondLink
					.getLogicalLink();
			try
			{
				LOG.info("Doppelte Reizung ausfuehren...");		


				LOG.info("Bestehende KWP 1281 Verbindung schliessen ...");
				
				try
				{
					// Both links are flagged as reopening before close. If close throws, the
					// failure is only logged and the job still tries to open the KWP2000 link.
					LOG.info("Set isReopening-Flag");
					logicalLink2000.setReopening();
					logicalLink1281.setReopening();
					logicalLink1281.close();
				}
				catch (EcuComException e)
				{
					LOG.info("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
					LOG.info("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
						+ ">");

					LOG.info("close() failed");
				}

				// The timer starts after the close attempt, so the delay computed below counts
				// from the end of the KWP1281 shutdown.
				long startTime = FrameworkUtils.getTimeInMS();

				LOG.info("KWP 2000 Verbindung aufbauen ...");
				try
				{
					LOG.info("... openWithoutGotoOnline "
						+ myLogicalLinkName2000);
					// Opening without going online lets the delay below pass before gotoOnline,
					// which runs only if this open succeeded.
					logicalLink2000.openWithoutGotoOnline(myLogicalLinkName2000);
					success = true;
				}
				catch (EcuComException e)
				{
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
						+ ">");

					success = false;
				}

				if (success)
				{
					// Tops the time since startTime up to 200 ms. If opening took 150 ms,
					// sleepTime is 50. If it took 250 ms, sleepTime is -50, which is logged but
					// skips the sleep.
					int sleepTime = 200 - (int) (FrameworkUtils
						.getTimeInMS() - startTime);
					LOG.info("Sleeping " + sleepTime + " ms ...");
					if (sleepTime > 0)
					{
						FrameworkUtils.sleep(sleepTime);
					}

					try
					{
						LOG.info("... GotoOnline");
						logicalLink2000.gotoOnline();
						LOG.info("... GotoOnline succeeded");
						IComParams comParams = logicalLink2000
								.getComParams();
						LOG.info("... Setze TesterPresentTime ");
						// Tester-present handling stays disabled from here until after the
						// StartDiagnosticSession request. Any exception in this block clears
						// success and skips the session step.
						comParams.setUint32ComParamX(
								"CP_TesterPresentTime", 2500000L);
						LOG.info("... Disable TesterPresentHandling ");
						comParams.setStringComParamX(
								"CP_TesterPresentHandling", "Disabled");
						success = true;
					}
					catch (EcuComException ex)
					{
						LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
							+ ex.getMessage());
						LOG.error("Code = <" + ex.getEcfErrorCode()
							+ "> Beschreibung = <"
							+ ex.getEcfErrorCodeDescription() + ">");
						success = false;
					}
				}

				if (success)
				{

					StartDiagnosticSession diagSession;
					try
					{
						// If the service cannot be created, the KWP1281 link's reopening flag is
						// cleared and the job returns with status 3. Both finally blocks still
						// run, with success false.
						diagSession = (StartDiagnosticSession)logicalLink2000.createEcuComService("StartDiagnosticSession");
					}
					catch (EcuComException e1)
					{
						LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e1.getMessage());
						LOG.error("Code = <" + e1.getEcfErrorCode() + "> Beschreibung = <" + e1.getEcfErrorCodeDescription() + ">");
						success = false;
						getLogicalLink().clearReopening();
						setJobStatusCode(3);
						return;
					}

					LOG.info("... Start Diag Session");


					
					// The service status becomes the job status, and the checks below may
					// overwrite it.
					diagSession.executeSync((short) 0x85, (short) 0x14,
						0x28a0);

					setJobStatusCode(diagSession.getServiceStatusCode()
							);
					

					
					
					// Handling is re-enabled before the response is evaluated, so it is enabled
					// again on every failure return below.
					LOG.info("... Enable TesterPresentHandling ");
					IComParams comParams = logicalLink2000.getComParams();
					comParams.setStringComParamX("CP_TesterPresentHandling",
						"Enabled");

					byte[] respMsgBytes = diagSession
						.getCollectedResponseMessageBytes();
					if (diagSession.getServiceStatusCode() != EcuComErrors.OKAY)
					{
						// Nothing below runs unless the service reported a failure. With a
						// failure, an error flag or a null or empty response gives status 76.
						if (diagSession.isErrorOccurred() || (respMsgBytes == null || respMsgBytes.length <= 0))
						{

							setJobStatusCode(76);
							success = false;
							return;
						}
						else
						{
							// 0x7F marks a KWP2000 negative response. Any negative response other
							// than security access denied gives status 30. A
							// security-access-denied response leaves success true, so the swap
							// still happens while the job status keeps the service's code.
							if (respMsgBytes[0] == (byte)0x7f)
							{
								if (diagSession.getServiceStatusCode() != EcuComErrors.ERROR_NRC_SECURITYACCESSDENIED)
								{
									setJobStatusCode(30);
									success = false;

									LOG.error("Unexpected Error while Starting Diag. Session: " + EcuComErrors.getErrorName(diagSession.getServiceStatusCode()));
									return;
								}
							}
							else
							{

								// 0x50 is the positive reply to StartDiagnosticSession. Any other
								// first byte gives status 2, while a failure status paired with
								// 0x50 leaves success true.
								if (respMsgBytes[0] != 0x50)
								{
									setJobStatusCode(2);
									success = false;
									return;
								}
							}
						}
					}
				}

				if (success)
				{
					
						// The KWP1281 link object gets its original variant back. The second
						// managed link is then swapped with the KWP1281 link's managed link, and
						// the KWP2000 link is labelled MOT2V02.
						getLogicalLink().setVariant(myVariant);
						secondLink.swap(logicalLink1281.getManagedLink());
						logicalLink2000.setVariant("MOT2V02");
				}
				else
				{
					// Reached only when the open or gotoOnline failed, since every other failure
					// returns earlier.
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
			// success is read here, which is why each failure path sets it to false before
			// returning.
			finishJob(listener, success);
		}
	}

}
