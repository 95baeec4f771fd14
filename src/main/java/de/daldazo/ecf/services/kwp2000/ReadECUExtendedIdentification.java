/*
 * Sends the KWP2000 request bytes 0x1a 0x86 and splits each ECU response into a list of
 * DataReadExtendedECUIdent records, stored per variant name. executeSync must run first: it sends
 * the request, parses every response and selects result 0, and the index getters below only read
 * that selected result. The service status code is shared instance state: each response overwrites
 * it (0 when acknowledged, otherwise from nakDecoder) before it is copied into that response's
 * result. Each record holds a component code, a fixed-width block of five text fields, or both.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataReadExtendedECUIdent;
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
 */
public class ReadECUExtendedIdentification extends EcuComServiceKWP2000Generic<DataReadExtendedECUIdent> {

	private static final Log LOG = LogFactory.getLog(ReadECUExtendedIdentification.class);

	/**
	 * Only hands the logical link to the generic KWP2000 base; no response data exists until
	 * executeSync runs.
	 */
	protected ReadECUExtendedIdentification(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	
	/**
	 * Service des Steuergeraetes ausfuehren.
	 */
	public void executeSync(){
    	byte[] myPdu = {(byte)0x1a, (byte)0x86};	//$1a
    	executeServiceSync(myPdu);
    	// gueltige Antworten parsen
    	processEcuResponses();
    	// Picks the first stored result, so the getters see one ECU's records.
    	selectEcuComServiceResultByIndex(0);
	}
	
	/**
	 * Systemspezifische Antworten in eigenes Ergebnis kopieren.
	 * Jede eigenes Ergebnisobjekt systemspezifisch speichern.
	 */
		private void processEcuResponses() {
			// Ergebnistabelle
			HashMap<String, EcuComServiceResult<DataReadExtendedECUIdent>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataReadExtendedECUIdent>>();
			
			List<IEcuComDiagResponse> responses = getResponses();
			// Antworten parsen
			Iterator<IEcuComDiagResponse> i = responses.iterator();
			while (i.hasNext()) {
				IEcuComDiagResponse response = i.next();	
				EcuComServiceResult<DataReadExtendedECUIdent> ecuComServiceResult = 
					new EcuComServiceResult<DataReadExtendedECUIdent>();
				String variantName = response.getVariantName();
				ecuComServiceResult.setVariantName(variantName);
				LOG.info("ECU-Variant = <" + variantName + ">");
				// The status is set per response, so the check after it refers to this response
				// only.
				if (response.isAcknowledged()){
					this.setServiceStatusCode(0);
				}else{
					this.nakDecoder(response.getCollectedResponseMessageBytes());
				}
				// Copies the shared status as it stands now; a later response will overwrite the
				// instance value but not this copy.
				ecuComServiceResult.setServcieStatusCode(this.getServiceStatusCode());
				// Ergebnis-Objekt des Services erzeugen
				List<DataReadExtendedECUIdent> dataReadExtendedECUIdent = new ArrayList<DataReadExtendedECUIdent>();
				// scaling
				if (this.getServiceStatusCode() == 0){
					//	Daten aufbereiten
					byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
					//scaling
					int scalingPosition = 0;
					// Start value 2 makes the first pass read its length byte at index 2.
					int scalingOffset = 2;
					int length = respMsgBytes.length;
					// Each pass reads one record; the loop stops once fewer than two bytes remain
					// after the position.
					while(scalingPosition < length - 1){
						// Ergebnisobjekt fuer Datensatz erzeugen
						DataReadExtendedECUIdent dataSet = new DataReadExtendedECUIdent();
						// Steps to the next length byte; past the end it counts as 0, which ends
						// parsing with the warning below.
						scalingPosition = scalingPosition + scalingOffset;
						if (scalingPosition >= length){
							scalingOffset = 0;
						}
						else{
							// Unsigned conversion gives 0 to 255, so the 0xff test below can
							// match.
							scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
						}
						// A length byte of 0xff or 0 means no part follows; any other value is a
						// part length that counts the length byte itself.
						if ((scalingOffset != 0xff) && (scalingOffset != 0)){
							//	scalierte Teil-Frames ermitteln
							dataSet.setResponseFormat(1);
							// Example: length byte 4 at index 2 copies bytes 3 to 5 as the
							// component code, and the next length byte is read at index 6.
							String componentCode = new String(FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1));
							dataSet.setComponentCode(componentCode);
							scalingPosition = scalingPosition + scalingOffset;
							if (scalingPosition >= length){
								scalingOffset = 0;
							}
							else{
								scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
							}
						}
						if ((scalingOffset != 0xff) && (scalingOffset != 0)){
							// Format 2 overrides format 1 when a second part follows the component
							// code.
							dataSet.setResponseFormat(2);
							// The five fields are cut from fixed offsets in this part, 31 bytes in
							// total: 7, 8, 8, 4 and 4.
							byte[] tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1);
							// abspeichern	
							 dataSet.setCompanyIdentifier(new String(FrameworkUtils.datacopy(tmpbuff, 0, 7)));
							 dataSet.setProductionDate(new String(FrameworkUtils.datacopy(tmpbuff, 7, 8)));
							 dataSet.setModificationState(new String(FrameworkUtils.datacopy(tmpbuff, 15, 8)));
							 dataSet.setTestBenchNumber(new String(FrameworkUtils.datacopy(tmpbuff, 23, 4)));
							 dataSet.setFactoryNumber(new String(FrameworkUtils.datacopy(tmpbuff, 27, 4)));
						}
						//	Datensatz in Liste eintragen
						dataReadExtendedECUIdent.add(dataSet);
						// Suche letzten Part
						while ((scalingOffset != 0xff) && (scalingOffset != 0)){
							// Skips any further parts of this record until a 0xff or 0 length
							// byte, or the end of the data.
							scalingPosition = scalingPosition + scalingOffset;
							if (scalingPosition >= length){
								scalingOffset = 0;
								break;
							}
							scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
						}
						// A 0 here, or running past the end, stops parsing of this response; the
						// records already added are kept.
						if (scalingOffset == 0){
							LOG.warn("ERROR_SCALING detected");
							break;
						}
						else{
							// After a 0xff terminator the next record's length byte is two bytes
							// further on.
							scalingOffset = 2;
						}
					}
				}
				// Ergebnis setzen
				ecuComServiceResult.setServiceResults(dataReadExtendedECUIdent);
				// Ergebnis dem System zuordnen
				ecuComServiceResults.put(variantName, ecuComServiceResult);
			}		
			// Ergebnisliste setzen
			setEcuComServiceResults(ecuComServiceResults);			
		}


	
	/**
	 * Returns 0 instead of throwing when no result has been selected.
	 */
	public int getResultSets(){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.size();
		}
		else{
			return 0;
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when no result is selected; a bad index fails in List.get.
	 */
	public String getComponentCode(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getComponentCode();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getCompanyIdentifier(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getCompanyIdentifier();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getProductionDate(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getProductionDate();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getModificationState(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getModificationState();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getTestBenchNumber(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getTestBenchNumber();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
	
	public String getFactoryNumber(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getFactoryNumber();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * 1 means only a component code was parsed; 2 means the fixed-width field block was parsed.
	 */
	public int getResponseFormat(int index){
		EcuComServiceResult<DataReadExtendedECUIdent> serviceResult = getSelectedServiceResult();
		if (serviceResult != null){
			List<DataReadExtendedECUIdent> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getResponseFormat();
		}
		else{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}


}
