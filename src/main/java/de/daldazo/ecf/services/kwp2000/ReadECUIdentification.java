package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataID2000v1;
import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identifikation-Service fuer KWP 2000 via ECOM 
 *  
 */ 
public class ReadECUIdentification extends EcuComServiceKWP2000Generic<DataID2000v1> {
	
	private static final Log LOG = LogFactory.getLog(ReadECUIdentification.class);

	/**
	 * One system record is 47 bytes. This pattern fills a record when the response holds less than
	 * one, so it must stay exactly 47 bytes long.
	 */
	private static final byte[] SYSTEM_ERROR_PATTERN = { 
		(byte)0x9b, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f,			 
		(byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, 
		(byte)0x3f, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, 
		(byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, 
		(byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f, (byte)0x3f};

	/** 
	 * Konstruktor.
	 * Datenobjekte erzeugen
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadECUIdentification(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	
	/**
	 * Service des Steuergeraetes ausfuehren.
	 */
	public void executeSync(){
		// The status code is reset before the request so that a code from an earlier call does not
		// carry over.
		setServiceStatusCode(0);
    	// The request is service byte 0x1a followed by record byte 0x9b.
    	byte[] myPdu = {(byte)0x1a, (byte)0x9b};	//$1A
    	executeServiceSync(myPdu);
    	// gueltige Antworten parsen
    	processEcuResponses();
    	// Antwort des ersten Systems auswaehlen.
    	selectEcuComServiceResultByIndex(0);
	}
	
	/**
	 * Systemspezifische Antworten in eigenes Ergebnis kopieren.
	 * Jede eigenes Ergebnisobjekt systemspezifisch speichern.
	 */
	private void processEcuResponses() {
		// Ergebnistabelle
		HashMap<String, EcuComServiceResult<DataID2000v1>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataID2000v1>>();	
		List<IEcuComDiagResponse> responses = getResponses();
		// Antworten parsen
		Iterator<IEcuComDiagResponse> i = responses.iterator();
		while (i.hasNext()) {
			IEcuComDiagResponse response = i.next();	
			// Ergebnis-Objekt des Services erzeugen
			EcuComServiceResult<DataID2000v1> ecuComServiceResult = new EcuComServiceResult<DataID2000v1>();
			String variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);
			LOG.info("ECU-Variant = <" + variantName + ">");
			// The status code is a field of this service, not of the response. It is copied into
			// the result right after this check, before the next response overwrites it.
			if (response.isAcknowledged()){
				this.setServiceStatusCode(0);
			}else{
				this.nakDecoder(response.getCollectedResponseMessageBytes());
			}
			ecuComServiceResult.setServcieStatusCode(this.getServiceStatusCode());
			List<DataID2000v1> dataECUIdentification = new ArrayList<DataID2000v1>();
			if (this.getServiceStatusCode() == 0){
				byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
				boolean existsCoding = true;			// existiert Coding
				boolean existsWorkshopCode = true;		// existiert Fingerprint
				boolean idComplete = true;				// ID ist vollstaendig
				// The first response byte is not system data, so system t starts at response index
				// 1 + 47t. Example: 95 bytes give (95 - 1) / 47 = 2 systems, and 60 bytes give 1
				// system with the 12 trailing bytes dropped.
				int noOfSystems = (respMsgBytes.length - 1) / 47;
				byte[] systemsData = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
				// With fewer than 47 data bytes, one placeholder system is built and marked
				// incomplete.
				if (noOfSystems == 0){
					// unvollstaendige Antwort: Fehlermuster mit den empfangenen Daten ueberschreiben
					idComplete = false;
					LOG.info("Verstuemmelter Master-Frame -> Fake-Eintrag aufbauen");
					noOfSystems = 1;
					systemsData = FrameworkUtils.datacopy(SYSTEM_ERROR_PATTERN, 0, SYSTEM_ERROR_PATTERN.length);
					systemsData = FrameworkUtils.stroverwrite(systemsData, respMsgBytes, 1);
					// Coding data ends at data byte 21 and the workshop code at byte 27, so
					// shorter data leaves them flagged missing. These flags are only cleared on
					// this path.
					if ((respMsgBytes.length - 1) < 21){
						existsCoding = false;
					}
					if ((respMsgBytes.length - 1) < 27){
						existsWorkshopCode = false;
					}
				}
				//	Antwort zerlegen
				for (int t = 0; t < noOfSystems; t++){
					//	Ergebnisobjekt fuer ein System erzeugen
					DataID2000v1 dataSet = new DataID2000v1();
					// Record layout: byte 0 is not read here, 1-12 part number, 13-16 SW version,
					// 17 coding type, 18-20 coding value, 21-26 fingerprint, 27-45 system name, 46
					// compound marker.
					dataSet.setIdComplete(idComplete);
					dataSet.setExistsCoding(existsCoding);
					dataSet.setExistsFingerprint(existsWorkshopCode);
					// Daten des Systems aufbereiten.
					// 47 Byte pro System
					byte[] systemData = FrameworkUtils.datacopy(systemsData, t * 47, 47);
					//	PartNumber speichern
					dataSet.setPartNumber(new String(FrameworkUtils.datacopy(systemData, 1, 12)));
					dataSet.setPartNumber(FrameworkUtils.replaceNonAsciiChars(dataSet.getPartNumber(), 0x3f));
					//	Versionsindex Software speichern (Reflash ja/nein)
					byte[] swVersion = FrameworkUtils.datacopy(systemData, 13, 4);
					// Bit 7 of the first version byte marks the software as not flashable. It is
					// cleared before the text is built, so 0xB1 becomes 0x31.
					if ((swVersion[0] & 0x80) != 0){
						dataSet.setFlashable(false);
						swVersion[0] &= 0x7f;
					}
					else{
						dataSet.setFlashable(true);
					}
					dataSet.setVersionSW(new String(swVersion));
					// These checks use the whole response length, not the system index. With two
					// or more systems they always pass.
					if ((respMsgBytes.length - 1) >= 21){
						// Coding 
						dataSet.setCodingType(FrameworkUtils.unsignedByteToInt(systemData[17]));
						// This is a 24-bit big-endian value masked to 23 bits. Example: bytes 0x81
						// 0x02 0x03 give 0x010203, which is 66051.
						int codingValue = FrameworkUtils.unsignedByteToInt(systemData[18]) << 16 |
							FrameworkUtils.unsignedByteToInt(systemData[19]) << 8 |
							FrameworkUtils.unsignedByteToInt(systemData[20]);
						codingValue = codingValue & 0x007fffff;
						dataSet.setCodingValueAsInteger(codingValue);
					}
					if ((respMsgBytes.length -1) >= 27){
						// Fingerprint
						dataSet.setFingerprint(new Fingerprint(FrameworkUtils.datacopy(systemData, 21, 6)));
					}
					// Systemname
					String systemName = new String(FrameworkUtils.datacopy(systemData, 27, 19));
					systemName = FrameworkUtils.replaceNonAsciiChars(systemName, 0x3f);
					dataSet.setSystemIdentification(systemName);
					LOG.info("Systemname = <" + systemName + ">");
					// Baugruppe oder globales System oder unbekannt
					if ((respMsgBytes.length - 1) >= 47){
						// The byte is masked to 0..255 because 0xaa as a Java byte is negative and
						// would never equal 0xaa after sign extension. Below 47 data bytes the
						// flag stays at its default.
						boolean inCompound = (systemData[46] & 0x0ff) == 0xaa;
						dataSet.setInCompound(inCompound);
					}
					//	Datensatz in Liste eintragen
					dataECUIdentification.add(dataSet);
				}	// for t
			}
			// Ergebnis setzen
			ecuComServiceResult.setServiceResults(dataECUIdentification);
			// A later response with the same variant name replaces the earlier result in the map.
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}
		// Ergebnisliste setzen
		setEcuComServiceResults(ecuComServiceResults);
	}
	
	/**
	 * Liefert die Zahl der Systeme fuer das aktuelle Steuergeraet.
	 * @return Systemanzahl
	 */
	public int getResultSets(){
		// Returns 0 when nothing is selected or when the response was rejected. A placeholder
		// system counts as 1.
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.size();
		}
		else{
			return 0;
		}
	}
	
	/**
	 * Liefert den Fingerprint fuer das aktuelle System.
	 * @param index Datensatz
	 * @return Fingerprint
	 */
	public Fingerprint getFingerprint(int index){
		// All index getters throw IndexOutOfBoundsException when no result is selected. When a
		// result is selected, a bad index fails in List.get.
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getFingerprint();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * Liefert die PartNumber SW des aktuellen Systems.
	 * @param index Datensatz
	 * @return PartNumber SW
	 */
	public String getPartNumberSW(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getPartNumber();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * Liefert die Info, ob die SW fuer das aktuelle System flashbar ist.
	 * @param index Datensatz
	 * @return true, wenn flashbar
	 */
	public boolean isFlashable(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).isFlashable();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * Liefert den Versionsindex fuer das aktuelle System.
	 * @param index Datensatz
	 * @return Versionsindex
	 */
	public String getVersionSW(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getVersionSW();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
	
	/**
	 * Liefert den Codiertyp fuer das aktuelle System.
	 * @param index Datensatz
	 * @return Codiertyp 
	 */
	public int getCodingType(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getCodingType();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * Liefert den Codierwert fuer das aktuelle System.
	 * @param index Datensatz
	 * @return Codierwert
	 */
	public int getCodingValue(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getCodingValueAsInteger();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
	
	/**
	 * Liefert den Systemnamen des aktuellen Systems.
	 * @param index Datensatz
	 * @return Systemname
	 */
	public String getSystemName(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getSystemIdentification();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
	
	/**
	 * Liefert die Info, ob das aktuelle System eine Baugruppe ist.
	 * @param index Datensatz
	 * @return true, wenn das System eine Baugruppe ist
	 */
	public boolean isInCompound(int index){
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).isInCompound();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * Liefert die Info, ob die ID fuer das Steuergeraet korrekt (vollstaendig) ist.
	 * @param index Datensatz
	 * @return true, wenn die ID fuer das Steuergeraet korrekt ist.
	 */
	public boolean isIdComplete(int index){
		// This is false only for the placeholder system built from a response with fewer than 47
		// data bytes.
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).isIdComplete();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
	
	/**
	 * Liefert die Info, ob Codierinfos fuer das aktuelle System vorhanden sind.
	 * @param index Datensatz
	 * @return true, wenn Codierinfos vorhanden sind
	 */
	public boolean isExistsCoding(int index){
		// This is true unless the placeholder path saw fewer than 21 data bytes.
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).isExistsCoding();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
	
	/**
	 * Liefert die Info, ob Daten fuer den Werkstattcode mitgesendet werden.
	 * @param index Datensatz
	 * @return true, wenn der Werkstattcode mitgesendet wird.
	 */
	public boolean isExistsWorkshopCode(int index){
		// This is true unless the placeholder path saw fewer than 27 data bytes.
		EcuComServiceResult<DataID2000v1> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataID2000v1> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).isExistsFingerprint();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
}
