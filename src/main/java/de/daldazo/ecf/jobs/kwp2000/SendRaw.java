package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendRaw;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wird die SendRaw-Job aufgerufen, wird der Byte-Vektor im Argument sendData über den Kommunikationskanal gesendet.
 * Dieser Dienst stellt den Job-Aufruf für den Service SendRaw dar. Der Aufruf des Dienstes wird aus der Job-Methode executeSync heraus realisiert.
 *
 */
public class SendRaw extends EcuComJobKWP2000 implements ISendRaw {

  /**
   * Logger shared by all SendRaw jobs; the request and response lines are written only when
   * JobLogger is active.
   */
  private static final Log LOG = LogFactory.getLog(SendRaw.class);

  private byte[] data = null;

  /**
   * Instantiiert den ECU-Job
   * SendRaw
   * @param parentLogicalLink parent logical link
   * @throws EcuComException if the job cannot be created
   */
  protected SendRaw(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
    super( parentLogicalLink);
  }


  /**
  * Aufruf des Dienstes SendRaw. Bei einem Aufruf sendet die ECF das Argument sendData über den Kommunikationskanal.
  * @param sendData Byte-Vektor der Daten, die Byte-weise über den Kommunikationskanal gesendet werden sollen
  */
  public void executeSync(byte[] sendData) {

    if (JobLogger.isActive()) {
      LOG.info("JOB: SendRaw");
      LOG.info("   Argument 'sendData' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(sendData));
    }

    // Clears the previous call's response first, so a failed call never returns stale data through
    // getData.
    data = null;
    setJobStatusCode(0);

    // Null or empty input sets status 5 and ends the call without calling the service.
    if (sendData==null || sendData.length == 0) {
      setJobStatusCode(5);
      setJobStatus();
      return;
    }

    de.daldazo.ecf.services.kwp2000.SendRaw sendRaw = null;
    try {
      sendRaw = (de.daldazo.ecf.services.kwp2000.SendRaw) getLogicalLink().createEcuComService("SendRaw");
    } catch (EcuComException e) {
      LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
      LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
      setJobStatusCode(3);
      setJobStatus();
      return;
    }

    sendRaw.executeSync(sendData);

    // The job status code is the service's status code, taken unchanged.
    setJobStatusCode(sendRaw.getServiceStatusCode());
    data = sendRaw.getData();

    setJobStatus();
  }


  /**
   * Liefert die Antwortdaten des Dienstes SendRaw.
   * @return Antwortdaten des Dienstes
  */
  @JobResult
  public byte[] getData
  () {
    return data;
  }


}
