/*
 * Runs CAN broadcasts on an MCD logical link. It fills a 'DiagnServi_StartBroadCast' primitive
 * from a list of CanBroadcastMsg entries and, where needed, sends a 'DiagnServi_StopBroadCast'
 * primitive. sendCanFramesSync starts the broadcasts, sleeps for the given runtime and then stops
 * them. sendCanFramesAsync only starts them, and stopAsyncCanFrames has to be called later to send
 * the stop. Each of the three resets the last error, sets job status 2, and replaces it with OKAY
 * only when every step succeeded. Parameters are set by short name through a recursive search, and
 * subclasses supply executeJobSync and the job metadata.
 */
package de.daldazo.ecf.jobs.broadcast;

import asam.d.MCDDbParameter;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDErrors;
import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBroadcastJob extends EcuComMcdJob implements IEcuComMcdJob {

  private static final Log LOG = LogFactory.getLog(AbstractBroadcastJob.class);

  private final IEcuComMcdServer mcdServer;

  public AbstractBroadcastJob(IAbstractEcuComDiagLogicalLink parentLogicalLink, IEcuComMcdServer mcdServer) throws EcuComException {
    super(parentLogicalLink);
    this.mcdServer = mcdServer;
  }

  @Override
  public abstract List<IEcuComDiagResponse> executeJobSync();

  /**
   * Sendet CAN Frames synchron und wartet bis zur übergebenen maximalen Laufzeit
   *
   * @param msgs           Liste aus CAN Nachrichten
   * @param maxRuntime     in Millisekunden
   */
  protected void sendCanFramesSync(List<CanBroadcastMsg> msgs, int maxRuntime) {
    int noOfCanFrames = msgs.size();

    resetLastError();
    // Status 2 stays in place on every early return or MCDException; only the last step of the
    // method replaces it with OKAY.
    setJobStatusCode(2);

    try {
      MCDDiagComPrimitive mcdService = getLogicalLinkODX().getMcdLogicalLink().createDiagComPrimitiveByName("DiagnServi_StartBroadCast");
      // Senden
      MCDRequest req = mcdService.getRequest();
      MCDRequestParameters reqParams = req.getRequestParameters();
      // These names are found by the recursive setRequestParameter, which also searches nested
      // structures; a name that is not found just yields false, which is ignored here.
      setRequestParameter(reqParams, "Mode", "1");
      setRequestParameter(reqParams, "Param_ObjecId", "3");
      setRequestParameter(reqParams, "Param_FrameCount", Integer.toString(noOfCanFrames));

      // CanFrame
      MCDRequestParameter reqParamFrame = reqParams.getItemByName("Param_CANFrame");

      // erzeuge die fehlenden ParamStructs bei Bedarf
      MCDDbParameter dbParam = reqParamFrame.getDbObject();
      int minValue = dbParam.getMinLength();
      // The Param_CANFrame field starts with its database minimum length of entries, and the
      // difference is added so there is one entry per message; e.g. 3 messages with a minimum of 1
      // adds 2 entries.
      int addValue = noOfCanFrames - minValue;
      reqParamFrame.addParameters( addValue);

      // Parameter wieder holen, da durch 'addParameters' neu erzeugt
      reqParams = reqParamFrame.getParameters();
      // Entry i of the frame field is filled from message i, so the order of the list sets the
      // order of the frames in the request.
      for (int i = 0; i < noOfCanFrames; i++) {
        CanBroadcastMsg msg = msgs.get(i);

        // Request CAN Frame befuellen
        reqParamFrame = reqParams.getItemByIndex(i);
        MCDRequestParameters tempReqParams = reqParamFrame.getParameters();
        setRequestParameter(tempReqParams, "Param_CanId", Integer.toString(msg.getCanId()));
        setRequestParameter(tempReqParams, "Param_SendCount", Integer.toString(msg.getSendCount()));
        setRequestParameter(tempReqParams, "Param_CycleTime"           , Integer.toString(msg.getCycleTime()));
        setRequestParameter(tempReqParams, "Param_Offse"              , Integer.toString(msg.getOffset()));
        setRequestParameter(tempReqParams, "Param_Lengt"              , Integer.toString(msg.getLenght()));
        byte[] data = msg.getData();
        // Exactly eight Param_ByteN values are written: positions past the end of data get 0, and
        // bytes after index 7 are not sent; e.g. a 7-byte payload gives Param_Byte8 = 0.
        for (int b = 0; b < 8; b++) {
          byte value = 0;
          if (b < data.length) {
            value = data[b];
          }
          // Masking with 0xFF turns the signed byte into the range 0..255, so (byte)0xFE is
          // written as "254" rather than "-2".
          setRequestParameter(tempReqParams, "Param_Byte" + (b+1), Integer.toString(0xFF & value));
        }
      }

      LOG.info("Softing Broadcast starten");

      mcdService.executeSync();

      LOG.info("Softing Broadcast gestartet");

      // If the start primitive reports errors, the method returns here without waiting or sending
      // the stop, and the status stays 2.
      if (!checkCoPError(mcdService)) {
        return;
      }

      // warte die maximale Laufzeit der Broadcasts ab
      try {
        // An interrupt is logged and the interrupt flag is kept. The wait ends early, but the stop
        // is still sent afterwards.
        Thread.sleep(maxRuntime);
      } catch (InterruptedException e) {
        LOG.error("Sleep was interrupted: " + e.getMessage());
        Thread.currentThread().interrupt();
      }

      // alle Broadcasts stoppen
      
      mcdService = getLogicalLinkODX().getMcdLogicalLink().createDiagComPrimitiveByName("DiagnServi_StopBroadCast");
      // The stop is a fresh primitive that gets the same Param_ObjecId as the start; the primitive
      // overload logs and records a failure instead of throwing.
      setRequestParameter(mcdService, "Param_ObjecId", "3");
      LOG.info("Broadcast stoppen");
      mcdService.executeSync();
      LOG.info("Broadcast gestoppt");
      
      // Errors reported by the stop primitive also leave the status at 2.
      if (!checkCoPError(mcdService)) {
        return;
      }

      setJobStatusCode(EcuComErrors.OKAY);
    }
    catch (MCDException e1) {
      // Any MCDException from creating, filling or executing a primitive ends the method here; it
      // becomes the last error and the status stays 2.
      LOG.error("sendCanFrames für Broadcastnachrichten fehlgeschlagen: " +  CommonMcd.mkString(e1));
      setLastError(new EcuComDiagError(e1));
    }
  }

  /**
   * Startet das Senden der CAN Frames, ohne auf das Ende der Broadcasts zu warten
   *
   * @param msgs           Liste aus CAN Nachrichten
   */
  protected void sendCanFramesAsync(List<CanBroadcastMsg> msgs) {
    // Builds and executes the same start request as sendCanFramesSync but returns right after it;
    // the broadcasts keep running until stopAsyncCanFrames sends the stop primitive.
    int noOfCanFrames = msgs.size();

    resetLastError();
    setJobStatusCode(2);

    try {
      MCDDiagComPrimitive mcdService = getLogicalLinkODX().getMcdLogicalLink().createDiagComPrimitiveByName("DiagnServi_StartBroadCast");
      // Senden
      MCDRequest req = mcdService.getRequest();
      MCDRequestParameters reqParams = req.getRequestParameters();
      setRequestParameter(reqParams, "Mode", "1");
      setRequestParameter(reqParams, "Param_ObjecId", "3");
      setRequestParameter(reqParams, "Param_FrameCount", Integer.toString(noOfCanFrames));

      // CanFrame
      MCDRequestParameter reqParamFrame = reqParams.getItemByName("Param_CANFrame");

      // erzeuge die fehlenden ParamStructs bei Bedarf
      MCDDbParameter dbParam = reqParamFrame.getDbObject();
      int minValue = dbParam.getMinLength();
      int addValue = noOfCanFrames - minValue;
      reqParamFrame.addParameters( addValue);

      // Parameter wieder holen, da durch 'addParameters' neu erzeugt
      reqParams = reqParamFrame.getParameters();
      for (int i = 0; i < noOfCanFrames; i++) {
        CanBroadcastMsg msg = msgs.get(i);

        // Request CAN Frame befuellen
        reqParamFrame = reqParams.getItemByIndex(i);
        MCDRequestParameters tempReqParams = reqParamFrame.getParameters();
        setRequestParameter(tempReqParams, "Param_CanId", Integer.toString(msg.getCanId()));
        setRequestParameter(tempReqParams, "Param_SendCount", Integer.toString(msg.getSendCount()));
        setRequestParameter(tempReqParams, "Param_CycleTime"           , Integer.toString(msg.getCycleTime()));
        setRequestParameter(tempReqParams, "Param_Offse"              , Integer.toString(msg.getOffset()));
        setRequestParameter(tempReqParams, "Param_Lengt"              , Integer.toString(msg.getLenght()));
        byte[] data = msg.getData();
        for (int b = 0; b < 8; b++) {
          byte value = 0;
          if (b < data.length) {
            value = data[b];
          }
          setRequestParameter(tempReqParams, "Param_Byte" + (b+1), Integer.toString(0xFF & value));
        }
      }

      LOG.info("Broadcast starten");

      mcdService.executeSync();

      LOG.info("Broadcast gestartet");

      if (!checkCoPError(mcdService)) {
        return;
      }

      // OKAY here means only that the start primitive reported no errors.
      setJobStatusCode(EcuComErrors.OKAY);
    }
    catch (MCDException e1) {
      LOG.error("sendCanFrames für Broadcastnachrichten fehlgeschlagen: " +  CommonMcd.mkString(e1));
      setLastError(new EcuComDiagError(e1));
    }
  }
  
  /**
   * Sends only the stop primitive, with the same Param_ObjecId of 3 that both start methods use,
   * and reports through the job status and last error in the same way.
   */
  protected void stopAsyncCanFrames() {
    resetLastError();
    setJobStatusCode(2);

    try {
      // alle Broadcasts stoppen
      MCDDiagComPrimitive mcdService = getLogicalLinkODX().getMcdLogicalLink().createDiagComPrimitiveByName("DiagnServi_StopBroadCast");
      setRequestParameter(mcdService, "Param_ObjecId", "3");

      LOG.info("Broadcast stoppen");
      
      mcdService.executeSync();

      LOG.info("Broadcast gestoppt");
      
      if (!checkCoPError(mcdService)) {
        return;
      }

      setJobStatusCode(EcuComErrors.OKAY);
    }
    catch (MCDException e1) {
      LOG.error("stopAsyncCanFrames für Broadcastnachrichten fehlgeschlagen: " +  CommonMcd.mkString(e1));
      setLastError(new EcuComDiagError(e1));
    }
  }

  /**
   *
   * @param diagComPrim The primitive on which the parameter shall be set.
   * @param paramName Name of the parameter
   * @param value  Parameterwert
   */
  private void setRequestParameter(MCDDiagComPrimitive diagComPrim, String paramName, String value) {
    boolean foundReqParam = false;
    try {
      MCDRequest req = diagComPrim.getRequest();
      MCDRequestParameters reqParams = req.getRequestParameters();
      
      // Delegates to the list overload on the primitive's top-level request parameters; a name
      // found nowhere is only logged at info level.
      foundReqParam = setRequestParameter(reqParams, paramName, value);
      
      if (!foundReqParam) {
        LOG.info("No RequestParameter with that name '" + paramName + "' found\n");
      }
    }
    catch (MCDException e) {
      // The exception is logged and recorded but not rethrown, so the caller carries on with the
      // next step.
      LOG.error("Fehler bei setRequestParameter: " + CommonMcd.mkString(e));
      setLastError(new EcuComDiagError(e));
    }
  }

  /**
   *
   * @param mcdRqParams
   *            MCDRequestParameter in which the RequestParameter shall be set.
   * @param paramName Name of the parameter
   * @param value  Parameterwert
   * @return true if parameter found.
   */
  private boolean setRequestParameter(MCDRequestParameters mcdRqParams, String paramName, String value) {
    boolean foundReqParam = false;
    try {
      long count = mcdRqParams.getCount();
      // The first pass compares only the direct children by exact short name and stops at the
      // first match, so with duplicate names only the first one is set.
      for (long l = 0; l < count; l++) {
        MCDRequestParameter requestParam = mcdRqParams.getItemByIndex(l);
        if (0 != requestParam.getShortName().compareTo(paramName)) {
          continue;
        }
        
        MCDValue mcdValue = null;
        try
        {
          mcdValue = requestParam.getValue();
        } catch (MCDException ex) {
          // If reading the current value throws, a new value object is created instead, so a
          // parameter that has no value yet can still be filled.
          mcdValue = requestParam.createValue();
        }
        
        String valueTmp = value;
        // Values that begin with "0x" are converted to decimal text first, e.g. "0x1F" becomes
        // "31"; a null or one-character value skips this check.
        if ((null != value) && (value.length() > 1)) {
          String temp = value.substring(0, 2);
          if (0 == temp.compareTo("0x")) {
            valueTmp = hexToInt(value);
          }
        }
        
        mcdValue.setValueAsString(valueTmp);

        requestParam.setValue(mcdValue);
        foundReqParam = true;
        break;
      }
      
      // search structure
      if (!foundReqParam) {
        long count2 = mcdRqParams.getCount();
        for (long l = 0; l < count2; l++) {
          MCDRequestParameter requestParam = mcdRqParams.getItemByIndex(l);
          MCDRequestParameters tempReqParams = requestParam.getParameters();
          foundReqParam = setRequestParameter(
              tempReqParams, paramName, value);
          if (foundReqParam) {
            break;
          }
        }
      }
    }
    catch (MCDException e) {
      // On an exception the method returns whatever was found before it, after recording it as the
      // last error.
      LOG.error("Fehler bei setRequestParameter " + CommonMcd.mkString(e));
      setLastError(new EcuComDiagError(e));
    }

    return foundReqParam;
  }

  /**
   * Check ob bei Primitive Errors vorhanden sind.
   *
   */
  private boolean checkCoPError(MCDDiagComPrimitive diagComPrimitive) {
    // Returns true only when the primitive's error collection is empty; if reading the errors
    // throws, the result is false and the exception becomes the last error.
    boolean retb = false;
    try {
      MCDErrors errors = diagComPrimitive.getErrors();
      if (errors.getCount() != 0) {
        // dieses Primitive hatte Error.
        return retb;
      }
      retb = true;
    }
    catch (MCDException e) {
      LOG.error("MCDException bei checkCoPError: " + CommonMcd.mkString(e));
      setLastError(new EcuComDiagError(e));
    }

    return retb;
  }

  /**
   * Konvertiert Hex Wert in Int
   *
   * @param hexValue Hex Wert
   * @return Int Wert
   */
  private static String hexToInt(String hexValue) {
    String retVal = "????";
    try {
      // Parses the text after the first two characters as base 16; if that fails, the string
      // "????" is returned unchanged.
      retVal = String.valueOf(Integer.valueOf(hexValue.substring(2), 16));

    }
    catch (NumberFormatException ex) {
      // do nothing!
    }

    return retVal;
  }

  @Override
  public abstract String getDescription();

  @Override
  public abstract String getLongName();

  @Override
  public abstract IEcuComDiagRequest getRequest() throws EcuComException;

  @Override
  public abstract String getShortName();

    protected boolean isVAS6154() {
        // True when the server's current PDU API name starts with "XS_D_PDU_API";
        // ClearDtcBroadcast uses this to choose between its two paths.
        return mcdServer.getCurrentPduApi().startsWith("XS_D_PDU_API");
    }

}
