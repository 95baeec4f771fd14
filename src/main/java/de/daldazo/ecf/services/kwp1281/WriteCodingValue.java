/*
 * Writes a new coding value to a KWP1281 unit and checks that the unit took it. executeSync reads
 * the identification with ReadIdentification2 and keeps the old coding value. It builds a write
 * PDU whose layout depends on the byte coding type, then sends it through a ReadIdentificationPDU
 * service. The identification that service returns is compared with the requested coding value and
 * workshop code. Results go into fields read by the getters, and the outcome is the service status
 * code. Links flagged as weird radios are marked for reopening before the write; a failed write is
 * then followed by a reopen and a fresh identification read, which is verified instead.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteCodingValue extends EcuComServiceKWP1281 {
  
  protected WriteCodingValue(EcuComDiagLogicalLinkKWP1281 aParentLogicalLink) throws EcuComException {
    super(aParentLogicalLink);
  }
  
  private static final Log LOG = LogFactory.getLog(WriteCodingValue.class);
  
  /**
   * Part number from index 0 of the identification read after the write; stays null when the call
   * returns before verification.
   */
  private String partNumber = null;
  
  private String systemIdentification = null;
  
  private String codingValueNew = null;
  
  private Fingerprint fingerprintNew = null;
  
  /**
   * Coding value from index 0 read before the write; it is kept even when the write or its check
   * fails later.
   */
  private String codingValueOld = null;
  
  public void executeSync(Fingerprint aFingerprint, int aCodingValue) {
    
    byte[] myPdu;
    
    // All result fields are reset first, so a call that returns early never shows values left over
    // from an earlier call.
    setServiceStatusCode(0);
    setPartNumber(null);
    setSystemIdentification(null);
    setCodingValueNew(null);
    setCodingValueOld(null);
    setFingerprintNew(null);
    
    ReadIdentification2 readIdent;
    
    try {
      // The identification must be read before the write, because the byte coding type of index 0
      // chooses the PDU layout and its coding value becomes the old value.
      readIdent = (ReadIdentification2) getParentLogicalLink().createEcuComService("ReadIdentification2");
      readIdent.executeSync("");
    }
    catch (EcuComException ex) {
      LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
      LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
      // Any exception while creating or running the read maps to status 2, and the write is never
      // sent.
      setServiceStatusCode(2);
      return;
    }
    
    if (readIdent.getServiceStatusCode() != 0) {
      // A failed read passes its own status code through unchanged.
      setServiceStatusCode(readIdent.getServiceStatusCode());
      return;
    }
    
    // Only bits 0 to 16 of the workshop code reach the PDU: bit 16 shares a byte with the coding
    // value and the low 16 bits fill the last two bytes.
    int wsc = aFingerprint.getWorkshopCode();
    
    LOG.info("Idents VOR der Kodierung");
    for (int i = 0; i < readIdent.getResultSets(); i++) {
      LOG.info("--------- index = " + i + " ---------------------");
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
      LOG.info("--------------------------------------------");
    }
    
    // Only index 0 supplies the old value and the coding type; the loop above only logs every
    // result set.
    setCodingValueOld(readIdent.getCodingValue(0));
    
    
    LOG.info("ByteCodingType[0] = " + readIdent.getByteCodingType(0));
    // The "alt" layout packs a 7-bit coding value shifted left by one, with bit 16 of the workshop
    // code in bit 0; 127 is the largest value whose shifted form still fits in a byte.
    if (readIdent.getByteCodingType(0).equalsIgnoreCase("alt")) {
      if (aCodingValue > 127) {
        setServiceStatusCode(8213);
        return;
      }
      else {
        // Example: coding value 5 and workshop code 0x012345 give 0x10, (5<<1)+1 = 0x0B, 0x23,
        // 0x45.
        myPdu = new byte[] {
            (byte) 0x10,
            (byte) ((aCodingValue << 1) + ((wsc >> 16) & 0x01)),
            (byte) (wsc >> 8),
            (byte) wsc
        };
      }
    }
    else {
      // The other layout spreads a 15-bit value over two bytes: the bits above 7 in the first
      // byte, the low 7 bits shifted left by one in the second, with workshop-code bit 16 in bit
      // 0.
      if (aCodingValue > 32767) {
        setServiceStatusCode(8213);
        return;
      }
      else {
        // Example: coding value 300 (0x12C) gives 300>>7 = 0x02, then (0x2C<<1) = 0x58 plus
        // workshop-code bit 16, then the two low workshop-code bytes.
        myPdu = new byte[] {
            (byte) 0x10,
            (byte) (aCodingValue >> 7),
            (byte) (((aCodingValue & 0x007f) << 1) + ((aFingerprint.getWorkshopCode() >> 16) & 0x01)),
            (byte) (aFingerprint.getWorkshopCode() >> 8),
            (byte) (aFingerprint.getWorkshopCode())
        };
      }
    }
    
    
    //----------------------------------------------------------------------
    // Zusatz fuer "komische" Radios
    if (this.getLogicalLinkKWP1281().isWeirdRadio()) {
      LOG.info("Radio-Link wird jetzt geschützt.");
      // The reopening flag is set only after the range checks, so the early returns above need no
      // cleanup; the finally block clears it on every exit from the try below.
      getLogicalLinkKWP1281().setReopening();
    }
    // Ende Zusatz fuer "komische" Radios
    //----------------------------------------------------------------------
    
    try {
      ReadIdentificationPDU readIDPDU;
      try {
        readIDPDU = (ReadIdentificationPDU)
        getParentLogicalLink().createEcuComService("ReadIdentificationPDU");
        // The write PDU goes through ReadIdentificationPDU, and the identification that service
        // yields is what gets checked as the state after the write.
        readIDPDU.executeSync(myPdu);
      }
      catch (EcuComException ex) {
        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
        LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
        setServiceStatusCode(2);
        return;
      }
      
      
      //----------------------------------------------------------------------
      // Zusatz fuer "komische" Radios
      if (this.getLogicalLinkKWP1281().isWeirdRadio()) {
        LOG.info("Jetzt sollte das Radio einen Fehler bei Ausführen der Kodierung bemerkt haben!");
        // For a weird radio, a non-zero status from the write is handled as recoverable: the link
        // is reopened, the flag cleared, and the identification read again to verify the write.
        if (readIDPDU.getServiceStatusCode() != 0) {
          LOG.info("Toll, da wäre dann unser Fehler!!!");
          try {
            LOG.info("Und jetzt der Versuch eines Reopens");
            getLogicalLinkKWP1281().reopenLogicalLink();
          }
          catch (EcuComException ex) {
            LOG.error("Mist, Mist, Mist!!!!");
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            // If the reopen itself fails the call ends with status 2 and no new values are stored.
            setServiceStatusCode(2);
            return;
          }
          // The flag is cleared before the new read so that read runs on the reopened link without
          // the reopening state.
          getLogicalLinkKWP1281().clearReopening();
          try {
            readIdent = (ReadIdentification2) getParentLogicalLink().createEcuComService("ReadIdentification2");
            readIdent.executeSync("");
          }
          catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            setServiceStatusCode(2);
            return;
          }
          
          // Verification here needs exactly one result set; a failed read returns its status, and
          // a successful read with another count returns status 0 without verification.
          if ((readIdent.getServiceStatusCode() == 0) &&
              (readIdent.getResultSets() == 1)) {
            LOG.info("Idents NACH der Kodierung des TT-Radios");
            LOG.info("--------- index = 0 ---------------------");
            LOG.info("partNumber            = " + readIdent.getPartNumberSW(0));
            LOG.info("systemIdentification  = " + readIdent.getSystemIdentification(0));
            LOG.info("codingTable           = " + readIdent.getCodingTable(0));
            LOG.info("codingValue           = " + readIdent.getCodingValue(0));
            LOG.info("codingValueMax        = " + readIdent.getCodingValueMax(0));
            LOG.info("flashable             = " + readIdent.getFlashable(0));
            if (readIdent.getFingerprint(0) == null) {
              LOG.info("workshopCode          = " + "unknown, Fingerprint = null");
            }
            else {
              LOG.info("workshopCode          = " + readIdent.getFingerprint(0).getWorkshopCodeString());
            }
            LOG.info("inCompound            = " + readIdent.getInCompound(0));
            LOG.info("softwareNumber        = " + readIdent.getSoftwareNumber(0));
            LOG.info("programmingState      = " + readIdent.getProgrammingState(0));
            LOG.info("updateProgramming     = " + readIdent.getUpdateProgramming(0));
            LOG.info("byteCodingType        = " + readIdent.getByteCodingType(0));
            LOG.info("--------------------------------------------");
            setPartNumber(readIdent.getPartNumberSW(0));
            setSystemIdentification(readIdent.getSystemIdentification(0));
            setCodingValueNew(readIdent.getCodingValue(0));
            setFingerprintNew(readIdent.getFingerprint(0));
            try {
              // Integer.valueOf parses the stored decimal string; a different number, an
              // unparseable string or null all give status 76.
              if (Integer.valueOf(getCodingValueNew()).intValue() != aCodingValue) {
                setServiceStatusCode(76);
                return;
              }
            }
            catch (NumberFormatException ex) {
              setServiceStatusCode(76);
              return;
            }
            
            // Workshop codes are compared as strings, ignoring case; a missing fingerprint counts
            // as a mismatch and gives status 74.
            if ((getFingerprintNew() == null) || !aFingerprint.getWorkshopCodeString().equalsIgnoreCase(getFingerprintNew().getWorkshopCodeString())) {
              LOG.info("SollWSC = " + aFingerprint.getWorkshopCodeString() + "  != IstWSC = " + (getFingerprintNew() == null ? null : getFingerprintNew().getWorkshopCodeString()));
              setServiceStatusCode(74);
              return;
            }
            setServiceStatusCode(0);
            return;
          }
          LOG.error("Auslesen der Identifikation für das Radio gescheitert");
          setServiceStatusCode(readIdent.getServiceStatusCode());
          return;
        }
        else {
          // A weird radio whose write reports success takes the normal check below, after the flag
          // is cleared here.
          getLogicalLinkKWP1281().clearReopening();
        }
      }
      // Ende Zusatz fuer "komische" Radios
      //----------------------------------------------------------------------
      
      if (readIDPDU.getServiceStatusCode() != 0) {
        // On the normal path any failure status of the write is passed through and no new values
        // are stored.
        setServiceStatusCode(readIDPDU.getServiceStatusCode());
        return;
      }
      
      LOG.info("Idents NACH der Kodierung");
      for (int i = 0; i < readIDPDU.getResultSets(); i++) {
        LOG.info("--------- index = " + i + " ---------------------");
        LOG.info("partNumber            = " + readIDPDU.getPartNumberSW(i));
        LOG.info("systemIdentification  = " + readIDPDU.getSystemIdentification(i));
        LOG.info("codingTable           = " + readIDPDU.getCodingTable(i));
        LOG.info("codingValue           = " + readIDPDU.getCodingValue(i));
        LOG.info("codingValueMax        = " + readIDPDU.getCodingValueMax(i));
        LOG.info("flashable             = " + readIDPDU.getFlashable(i));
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
        LOG.info("--------------------------------------------");
      }
      
      // With no result sets nothing is verified, the new-value fields stay null and the status
      // stays 0.
      if (readIDPDU.getResultSets() > 0) {
        setPartNumber(readIDPDU.getPartNumberSW(0));
        setSystemIdentification(readIDPDU.getSystemIdentification(0));
        setCodingValueNew(readIDPDU.getCodingValue(0));
        setFingerprintNew(readIDPDU.getFingerprint(0));
        
        try {
          if (Integer.valueOf(getCodingValueNew()).intValue() != aCodingValue) {
            setServiceStatusCode(76);
            return;
          }
        }
        catch (NumberFormatException ex) {
          setServiceStatusCode(76);
          return;
        }
        
        if ((getFingerprintNew() == null) || !aFingerprint.getWorkshopCodeString().equalsIgnoreCase(getFingerprintNew().getWorkshopCodeString())) {
          LOG.info("SollWSC = " + aFingerprint.getWorkshopCodeString() + "  != IstWSC = " + (getFingerprintNew() == null ? null : getFingerprintNew().getWorkshopCodeString()));
          setServiceStatusCode(74);
          return;
        }
      }
    }
    finally {
      // Runs on every return inside the try, so the link never keeps the reopening flag after this
      // call.
      getLogicalLinkKWP1281().clearReopening();
    }
  }
  
  /**
   * Each getter returns what the last executeSync stored, or null when that call returned before
   * setting it.
   */
  public String getCodingValueOld() {
    return this.codingValueOld;
  }
  
  public String getCodingValueNew() {
    return this.codingValueNew;
  }
  
  public String getPartNumber() {
    return this.partNumber;
  }
  
  public String getSystemIdentification() {
    return this.systemIdentification;
  }
  
  public Fingerprint getFingerprintNew() {
    return this.fingerprintNew;
  }
  
  /**
   * The setters are protected so a subclass can reset and fill the same result fields from its own
   * executeSync.
   */
  protected void setCodingValueNew(String newCodingValue) {
    this.codingValueNew = newCodingValue;
  }
  
  protected void setCodingValueOld(String newCodingValue) {
    this.codingValueOld = newCodingValue;
  }
  
  protected void setPartNumber(String newPartNumber) {
    this.partNumber = newPartNumber;
  }
  
  protected void setSystemIdentification(String newSystemIdentification) {
    this.systemIdentification = newSystemIdentification;
  }
  
  protected void setFingerprintNew(Fingerprint newFingerprintNew) {
    this.fingerprintNew = newFingerprintNew;
  }
}
