/*
 * Writes a coding value like WriteCodingValue and follows the same steps: read the identification,
 * keep the old coding value, build a PDU from the byte coding type, send it through
 * ReadIdentificationPDU, and verify the returned coding value and workshop code. It differs in
 * three ways. Bit 16 of the workshop code never enters the coding byte. There is no weird-radio
 * handling or reopening. In the "alt" branch the PDU is also sent through this service's own
 * executeServiceSync before the ReadIdentificationPDU call.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteCodingValueWEG1281 extends WriteCodingValue {
  
  protected WriteCodingValueWEG1281(EcuComDiagLogicalLinkKWP1281 aParentLogicalLink) throws EcuComException {
    super(aParentLogicalLink);
  }
  
  private static final Log LOG = LogFactory.getLog(WriteCodingValueWEG1281.class);
  
  @Override
  public void executeSync(Fingerprint aFingerprint, int aParameterCode) {
    
    // The fields are reset so an early return never leaves results from an earlier call.
    setServiceStatusCode(0);
    setPartNumber(null);
    setSystemIdentification(null);
    setCodingValueNew(null);
    setCodingValueOld(null);
    setFingerprintNew(null);
    
    ReadIdentification2 readIdent;
    
    try {
      readIdent = (ReadIdentification2) getParentLogicalLink().createEcuComService("ReadIdentification2");
      readIdent.executeSync("");
    }
    catch (EcuComException ex) {
      LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
      LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
      // An exception from the identification read gives status 2 before any PDU is built.
      setServiceStatusCode(2);
      return;
    }
    
    if (readIdent.getServiceStatusCode() != 0) {
      setServiceStatusCode(readIdent.getServiceStatusCode());
      return;
    }
    
    // Only the low 16 bits of the workshop code reach the PDU, as its last two bytes.
    int wsc = aFingerprint.getWorkshopCode();
    
    for (int i = 0; i < readIdent.getResultSets(); i++) {
      LOG.info("partNumber            = " + readIdent.getPartNumberSW(i));
      LOG.info("systemIdentification  = " + readIdent.getSystemIdentification(i));
      LOG.info("codingTable           = " + readIdent.getCodingTable(i));
      LOG.info("codingValue           = " + readIdent.getCodingValue(i));
      LOG.info("codingValueMax        = " + readIdent.getCodingValueMax(i));
      LOG.info("flashable             = " + readIdent.getFlashable(i));
      if (readIdent.getFingerprint(i) == null) {
        LOG.info("workshopCode          = " + "unknown, Fingerprint = null");
      }
      else {
        LOG.info("workshopCode          = " +
            readIdent.getFingerprint(i).getWorkshopCodeString());
      }
      LOG.info("inCompound            = " + readIdent.getInCompound(i));
      LOG.info("softwareNumber        = " + readIdent.getSoftwareNumber(i));
      LOG.info("programmingState      = " + readIdent.getProgrammingState(i));
      LOG.info("updateProgramming     = " + readIdent.getUpdateProgramming(i));
      LOG.info("byteCodingType        = " + readIdent.getByteCodingType(i));
    }
    
    // The old value comes from index 0 regardless of how many result sets were logged.
    setCodingValueOld(readIdent.getCodingValue(0));
    
    byte[] myPdu;
    
    LOG.info("ByteCodingType = " + readIdent.getByteCodingType(0));
    // In the "alt" layout bit 0 stays zero: parameter code 5 with workshop code 0x1234 gives 0x10,
    // 0x0A, 0x12, 0x34.
    if (readIdent.getByteCodingType(0).equalsIgnoreCase("alt")) {
      if (aParameterCode > 127) {
        setServiceStatusCode(8213);
        return;
      }
      else {
        myPdu = new byte[] {
            (byte) 0x10,
            (byte) (aParameterCode << 1),
            (byte) (wsc >> 8),
            (byte) wsc
        };
        // Kodierung schreiben
        executeServiceSync(myPdu);
        // A failed direct write maps to status 2 whatever code executeServiceSync set, and stops
        // before the ReadIdentificationPDU call.
        if (getServiceStatusCode() != 0) {
          setServiceStatusCode(2);
          return;
        }
      }
    }
    else {
      // Values above 32767 give status 8213, as they would not fit the 15 bits of the two coding
      // bytes.
      if (aParameterCode > 32767) {
        setServiceStatusCode(8213);
        return;
      }
      else {
        // Example: parameter code 300 (0x12C) gives 0x10, 0x02, 0x58, then the two low
        // workshop-code bytes.
        myPdu = new byte[] {
            (byte) 0x10,
            (byte) (aParameterCode >> 7),
            (byte) ((aParameterCode & 0x007f) << 1),
            (byte) (wsc >> 8),
            (byte) wsc
        };
      }
    }
    
    ReadIdentificationPDU readIDPDU;
    try {
      readIDPDU = (ReadIdentificationPDU)
      getParentLogicalLink().createEcuComService("ReadIdentificationPDU");
      readIDPDU.executeSync(myPdu);
    }
    catch (EcuComException ex) {
      LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
      LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
      // Any exception from the write-and-read service maps to status 2 with no new values stored.
      setServiceStatusCode(2);
      return;
    }
    
    if (readIDPDU.getServiceStatusCode() != 0) {
      // A non-zero status from the service is passed through unchanged.
      setServiceStatusCode(readIDPDU.getServiceStatusCode());
      return;
    }
    
    for (int i = 0; i < readIDPDU.getResultSets(); i++) {
      LOG.info("partNumber            = " + readIDPDU.getPartNumberSW(i));
      LOG.info("systemIdentification  = " + readIDPDU.getSystemIdentification(i));
      LOG.info("codingTable           = " + readIDPDU.getCodingTable(i));
      LOG.info("codingValue           = " + readIDPDU.getCodingValue(i));
      LOG.info("codingValueMax        = " + readIDPDU.getCodingValueMax(i));
      LOG.info("flashable             = " + readIDPDU.getFlashable(i));
      // The logged workshop code comes from readIDPDU, the identification read after the write.
      if (readIDPDU.getFingerprint(i) == null) {
        LOG.info("workshopCode          = " + "unknown, Fingerprint = null");
      }
      else {
        LOG.info("workshopCode          = " +
            readIDPDU.getFingerprint(i).getWorkshopCodeString());
      }
      LOG.info("inCompound            = " + readIDPDU.getInCompound(i));
      LOG.info("softwareNumber        = " + readIDPDU.getSoftwareNumber(i));
      LOG.info("programmingState      = " + readIDPDU.getProgrammingState(i));
      LOG.info("updateProgramming     = " + readIDPDU.getUpdateProgramming(i));
      LOG.info("byteCodingType        = " + readIDPDU.getByteCodingType(i));
    }
    
    // With no result sets nothing is verified and the status stays 0.
    if (readIDPDU.getResultSets() > 0) {
      setPartNumber(readIDPDU.getPartNumberSW(0));
      setSystemIdentification(readIDPDU.getSystemIdentification(0));
      setCodingValueNew(readIDPDU.getCodingValue(0));
      setFingerprintNew(readIDPDU.getFingerprint(0));
      
      try {
        // A different number, an unparseable string or null all give status 76.
        if (Integer.valueOf(getCodingValueNew()).intValue() != aParameterCode) {
          setServiceStatusCode(76);
          return;
        }
      }
      catch (NumberFormatException ex) {
        LOG.error("Verifying New Coding Value failed: " + getCodingValueNew());
        setServiceStatusCode(76);
        return;
      }
      
      // Workshop codes are compared as strings, ignoring case. A mismatch or a missing fingerprint
      // gives status 74.
      if (getFingerprintNew() == null
          || !aFingerprint.getWorkshopCodeString().equalsIgnoreCase(getFingerprintNew().getWorkshopCodeString())) {
        LOG.info("SollWSC = " + aFingerprint.getWorkshopCodeString() + "  != IstWSC = "
            + (getFingerprintNew() == null ? null : getFingerprintNew().getWorkshopCodeString()));
        setServiceStatusCode(74);
        return;
      }
    }
  }
}
