package de.daldazo.ecf.services.kwp2000;

import asam.d.MCDException;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *         In der Variante "Generic" werden alle gelieferten Antworten der
 *         ECU-Varianten je Variantenname als EcuComServiceResult verwaltet.
 *         Die Auswahl der gewuenschten Ergebnisvariante erfolgt anschliessend
 *         ueber Index oder Variantenname. Wird ein nicht vorhandener Name oder
 *         Index gewaehlt, wird <code>false</code> zurueckgeliefert.
 * 
 */
public class EcuComServiceKWP2000Generic<T> extends EcuComServiceKWP2000 implements IEcuComService {
	private static final Log LOG = LogFactory.getLog(EcuComServiceKWP2000Generic.class);

	/**
	 * Variant names in first-seen order, without duplicates. Index-based selection uses this
	 * order.
	 */
	private final List<String> ecuComServiceResultVariantNames = new ArrayList<>();
	private String selectedVariantName = "";
	private EcuComServiceResult<T> selectedServiceResult = null;
	/**
	 * Null until a parse starts. While the name list is empty, both select methods return false
	 * before reading this map.
	 */
	private Map<String, EcuComServiceResult<T>> ecuComServiceResults = null;

	protected EcuComServiceKWP2000Generic(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Loescht alle von diesem Service verwalteten Ergebniss-Puffer und die selektierten Resultate.
	 * 
	 * @see de.daldazo.ecf.services.EcuComService#cleanUpService()
	 */
	@Override
	protected void cleanUpService() {
		super.cleanUpService();
		ecuComServiceResultVariantNames.clear();
		selectedVariantName = "";
		selectedServiceResult = null;
		ecuComServiceResults = null;
	}

	/**
	 * <ul>
	 *   <li>Ermittlung aller Ergebnisse und ihrer "ecuVarianten", die in der
	 *       responses-Liste des Services von der ECU geliefert wurden.
	 *   <li>Ablage aller EcuComDiagResponse-Objekte in der Objektliste des Services.
	 *   <li>Erzeugung von EcuComServiceResult-Objekte fuer jede nicht leere Antwort
	 *       einer "ecuVariante".
	 *   <li>Ablage aller erzeugten EcuComServiceResult-Objekte in einem Map (ecuComServiceResults),
	 *       bei dem der Map-Key der "ecuVariante"-String ("Variantenname") ist.
	 * </ul>
	 * 
	 * @param mcdResult Ergebnis der Service-Ausfuehrung
	 * @return Uebergibt Status-Ergebnis des Parsers.
	 */
	@Override
	protected int parseMCDResult(final MCDResult mcdResult) {
		// Unlike the base parser, this does not reset the link's last IDs. Each result stores the
		// status code of its own response. The service status then ends up as the first variant's
		// status, not the last response's.
		int i;
		int status = PARSER_STATUS_OK;

		try {
			final MCDResponses mcdResponses = mcdResult.getResponses();
			final long numberOfResponses = mcdResponses.getCount();

			if (CommonMcd.isLogEcuResponses() && (numberOfResponses != 1)) {
				LOG.info("Anzahl ECU-Responses = <" + numberOfResponses + ">");
			}

			// Created before the count check, so after a successful parse the map is non-null even
			// with zero responses. If getResponses or getCount throws, it stays null.
			ecuComServiceResults = new HashMap<String, EcuComServiceResult<T>>();

			if (numberOfResponses == 0) {
				// Keine Results von der ECU geliefert.
				status = PARSER_STATUS_NO_RESULTS;

			} else {
				String variantName;
				for (i = 0; i < numberOfResponses; i++) {
					final MCDResponse mcdResponse = mcdResponses.getItemByIndex(i);
					final MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
					final byte[] responseAsByteArray = mcdValueResponse.getBytefield();
					if (responseAsByteArray.length > 0) {
						final EcuComServiceResult<T> ecuComServiceResult = new EcuComServiceResult<T>();

						final EcuComDiagResponse ecuComDiagResponse = new EcuComDiagResponse(this, mcdResponse);
						addResponse(ecuComDiagResponse);

						variantName = ecuComDiagResponse.getVariantName();
						ecuComServiceResult.setVariantName(variantName);
						if (CommonMcd.isLogEcuResponses()) {
							LOG.info("ECU-Variant = <" + variantName + ">");
						}
						ecuComDiagResponse.setResponseMessageBytes(
								FrameworkUtils.datacopy(responseAsByteArray, 0, responseAsByteArray.length));

						if ((responseAsByteArray.length >= 3) && (responseAsByteArray[0] == 0x7f)) {
							if (CommonMcd.isLogEcuResponses()) {
								LOG.warn("*** NOT ACKNOWLEDGED ***");
							}
							ecuComDiagResponse.setAcknowledged(false);
							nakDecoder(ecuComDiagResponse.getCollectedResponseMessageBytes());
						} else {
							ecuComDiagResponse.setAcknowledged(true);
							setServiceStatusCode(0);
						}
						// Must follow the acknowledged/negative branch, because the shared status
						// code is overwritten by every response.
						ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());
						if (CommonMcd.isLogEcuResponses()) {
							LOG.info(getLogicalLinkKWP2000().getLogicalLinkName() + "." + getShortName() + "("
									+ EcuComErrors.getErrorName(getServiceStatusCode()) + ")\n"
									+ getLogicalLinkKWP2000().getLogicalLinkIdentifier()
									+ " ECU-Response[" + i + "]:\n"
									+ FrameworkUtils.getBytesAsHexdump(
											ecuComDiagResponse.getCollectedResponseMessageBytes(),
											ecuComDiagResponse.getCollectedResponseMessageBytes().length));
						}
						// If two responses report the same variant name, the name is listed once
						// and the later result replaces the earlier one in the map. Both response
						// objects remain in getResponses.
						addEcuComServiceResultVariantName(variantName);
						ecuComServiceResults.put(variantName, ecuComServiceResult);
					}
				}
				// Makes the first variant the selection and restores its status code. If all
				// responses were empty there is no name, this returns false, and the status stays
				// at the preset value.
				selectEcuComServiceResultByIndex(0);
			}

		} catch (final MCDException ex) {
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer KWP2000: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			status = PARSER_STATUS_EXCEPTION;
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer KWP2000");
			status = PARSER_STATUS_EXCEPTION;
		}
		return status;
	}

	/**
	 * Decoder fuer eine NAK-Response (Negative Acknowledge) der selektierten ECU-Antwort.
	 */
	protected void nakDecoder() {
		nakDecoder(getSelectedEcuResponseMessageBytes());
	}


	/**
	 * Liefert die Message-Daten der aktuell selektierten (gewaehlten) ECU-Antwort. Eine ECU-Antwort ist
	 * die Kombination aus ECU-Variante und Antwort. Liefert ein leeres byte-Array, wenn keine passende
	 * Antwort vorhanden ist.
	 * 
	 * @return Bytes der ECU-Response mit der selektierten ECU-Variante
	 */
	public byte[] getSelectedEcuResponseMessageBytes() {
		// Returns the first response matching the selected variant. When a variant name repeats,
		// this is the earliest response, while the selected result comes from the latest one.
		final List<IEcuComDiagResponse> responses = getResponses();
		final String variantName = getSelectedVariantName();
		byte[] responseMessageBytes = new byte[0];
		IEcuComDiagResponse response;

		Iterator<IEcuComDiagResponse> i = responses.iterator();
		while (i.hasNext()) {
			response = i.next();
			if (variantName.equals(response.getVariantName())) {
				responseMessageBytes = response.getCollectedResponseMessageBytes();
				break;
			}
		}
		return responseMessageBytes;
	}

	/**
	 * Liefert die Anzahl der gespeicherten Ergebnisse.
	 * @return Anzahl der gespeicherten Ergebnisse
	 */
	public int getEcuComServiceResultCount() {
		return getEcuComServiceResultVariantNames().size();
	}

	/**
	 * Stellt die Liste aller bekannten Namen von ECU-Varianten zur Verfuegung, die vom Service
	 * in der vorgefundenen Reihenfolge verwaltet werden.
	 * 
	 * @return Liste aller Name von ECU-Varianten
	 */
	public List<String> getEcuComServiceResultVariantNames() {
		// Returns the field itself, so changes made by callers shift the indices used for
		// selection.
		return ecuComServiceResultVariantNames;
	}

	/**
	 * Hinzufuegen eines neuen ECU-Variantenname in die Namensliste aller vom Service verwalteten
	 * ECU-Varianten.
	 * 
	 * @param variantName String des zu hinzufuegenen ECU-Variantennamen.
	 */
	public void addEcuComServiceResultVariantName(final String variantName) {
		LOG.error("ADD VARIANT-NAME : " + variantName);
		// A null name is not listed, but the result is still stored under the null key. It can
		// then never be selected by index or by name.
		if ((variantName != null) && (!ecuComServiceResultVariantNames.contains(variantName))) {
			ecuComServiceResultVariantNames.add(variantName);
		}
	}

	/**
	 * Selektiert ein EcuComServiceResult-Objekt aus der Liste mit dem uebergebenen Index.
	 * 
	 * @param index
	 *            Index des zu setzenden Elementes der Liste.
	 * @return <code>true</code> - Wenn Element mit dem gegebenen Index
	 *         selektiert werden konnte, andernfalls <code>false</code>
	 */
	public boolean selectEcuComServiceResultByIndex(final int index) {
		// The range check also covers the map being null, since the name list is empty then.
		if ((index >= 0) && (index < getEcuComServiceResultCount())) {
			selectedVariantName = getEcuComServiceResultVariantNames().get(index);
			selectedServiceResult = ecuComServiceResults.get(selectedVariantName);
			setServiceStatusCode(selectedServiceResult.getServiceStatusCode());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Selektiert das Ergebnis des Services fuer den uebergebenen ECU-Variantennamen
	 * und uebernimmt dessen Service-Statuscode.
	 * 
	 * @param variantName Variantenname nachdem gesucht wird
	 * @return Gibt <code>true</code> für Erfolg und <code>false</code> zurück, wenn der Name
	 *         <code>null</code> oder nicht vorhanden ist.
	 */
	public boolean selectEcuComServiceResultByName(final String variantName) {
		if (variantName == null) {
			return false;
		}
		if (!getEcuComServiceResultVariantNames().contains(variantName)) {
			return false;
		}
		selectedVariantName = variantName;
		selectedServiceResult = ecuComServiceResults.get(selectedVariantName);
		setServiceStatusCode(selectedServiceResult.getServiceStatusCode());
		return true;
	}

	/**
	 * Rueckgabe des Namens der Variante aktuell selektierten Service-Resultat.
	 * 
	 * @return ECU-Variantenname des selektierten Resultats
	 */
	public String getSelectedVariantName() {
		// An empty string means nothing is selected. The first listed variant is then taken as the
		// selection and stored.
		if (ecuComServiceResultVariantNames.size() > 0) {
			if (selectedVariantName.length() == 0) {
				selectedVariantName = ecuComServiceResultVariantNames.get(0);
			}
		}
		return selectedVariantName;
	}

	protected Map<String, EcuComServiceResult<T>> getEcuComServiceResults() {
		return ecuComServiceResults;
	}

	protected void setEcuComServiceResults(final Map<String, EcuComServiceResult<T>> ecuComServiceResults) {
		this.ecuComServiceResults = ecuComServiceResults;
	}

	/**
	 * Null until a selection succeeds; cleanUpService sets it back to null.
	 */
	public EcuComServiceResult<T> getSelectedServiceResult() {
		return selectedServiceResult;
	}
}
