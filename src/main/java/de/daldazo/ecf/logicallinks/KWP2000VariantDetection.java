package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.services.kwp2000.ReadECUIdentification;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diagnosevariantenerkennung fuer KWP2000-Diagnose
 *
 */
public class KWP2000VariantDetection {
	private static final Log LOG =
		LogFactory.getLog(KWP2000VariantDetection.class);
	
	/**
	 * The dispatch compares these constants case-sensitively with the ECU name derived from the
	 * logical link name. Changing a spelling moves that ECU to the generic branch.
	 */
	public static final String AIRBA = "Airba";
	public static final String AUXILPARKIHEATE = "AuxilParkiHeate";
	public static final String CENTRELECT = "CentrElect";
	public static final String DASHBOARD = "DashBoard";
	public static final String ENGINCONTRMODUL1 = "EnginContrModul1";
	/**
	 * Only the K-Line dispatch recognises this name. In the CAN20 dispatch it falls to the generic
	 * "????" branch.
	 */
	public static final String ENGINCONTRMODUL1_SKODA = "EnginContrModul1Skoda";
	public static final String ENGINELECTGROUP = "EnginElectGroup";
	public static final String IMMOB = "Immob";
	public static final String TELEM = "Telem";
	public static final String TELEP = "Telep";
	public static final String TRANSCONTRMODUL = "TransContrModul";
	public static final String BRAKE1 = "Brake1";
	public static final String KESSY = "Kessy";
	
	/**
	 * Private Konstruktor, um diese Klasse nicht zu instantiieren.
	 *
	 */
	private KWP2000VariantDetection() throws InstantiationException	{
		// Throwing here also blocks instantiation through reflection; the class offers only static
		// methods.
		throw new InstantiationException("Class cannot be instantiated.");
	}
	
	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung </b> fuer
	 * regulaere KWP2000<b> CAN16-</b>Variantenlogik durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @param initBaseVariant -true, wenn Basisvariante direkt benutzt werden soll
	 * @return - Variantenname oder null
	 */
	protected static String variantSelectionKWP2000CAN16(EcuComDiagLogicalLinkKWP2000 link,
					boolean initBaseVariant)
	{
		// lokale Variablen
		String myLogicalLinkName = link.getLogicalLinkName();
		String varianteGefunden = null; 	// gefundene Variante
		IEcuInformation ecuInformation = null; 
		
		LOG.info("KWP2000CAN16-Variant-Handling durchfuehren fuer <" + myLogicalLinkName + ">");
		
		// Ecu-Information ermitteln
		String ecuName = null;	// Ecu-Name
		// A null logical link name leaves ecuName null, and the method takes the error exit below
		// instead of throwing.
		if (myLogicalLinkName != null)
		{
			ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(myLogicalLinkName);
		}
		// Ecu-Name ungleich null?
		if (ecuName != null)
		{	
			// Varianteninformationen fuer Steuergeraet ermitteln
			ecuInformation = AbstractEcuComDiagLogicalLink.findEcuInformation(ecuName);
		}
		else
		{
			// Fehlerausgang
			LOG.error("ECU-Name konnte nicht gebildet werden");
			// The three entry methods return null only when the ECU name or the ECU information
			// cannot be determined. The per-ECU helpers below never return null.
			return null;
		}
		
		// Ecu-Information gefunden?
		if ((ecuInformation == null)||(ecuInformation.getGroupFilename().length()<=3))
		{
			// Rejecting filenames of three characters or fewer guarantees that the
			// subSequence(0,3) calls below find at least four characters.
			LOG.error("ECU <" + ecuName + "> nicht in Liste gefunden");
			return null;
		}
		
		// Fallunterscheidung 
		if ((!initBaseVariant)&&((ecuInformation.getUseBaseVariant()==false)
			||(ecuInformation.getGroupFilename().equals("?"))))
		{
			// In the non-base path BRAKE1 is the only ECU with a fixed name. Every other ECU gets
			// the same prefix plus "2000" as in the base path, so initBaseVariant changes the
			// result only for BRAKE1.
			if(ecuName.equals(BRAKE1)){
				varianteGefunden = "BRE8000";
			}
			else {
			// Derived name: a group filename "XYZ01" gives "XYZ2000".
			varianteGefunden = (ecuInformation.getGroupFilename().
			    subSequence(0,3) + "2000");
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = (ecuInformation.getGroupFilename().
			    subSequence(0,3) + "2000");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung </b> fuer
	 * regulaere KWP2000<b> CAN20-</b>Variantenlogik durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @param initBaseVariant -true, wenn Basisvariante direkt benutzt werden soll
	 * @return - Variantenname oder null
	 */
	protected static String variantSelectionKWP2000CAN20(EcuComDiagLogicalLinkKWP2000 link,
					boolean initBaseVariant)
	{
		// lokale Variablen
		String myLogicalLinkName = link.getLogicalLinkName();
		String varianteGefunden = null; 	// gefundene Variante
		IEcuInformation ecuInformation = null; 
		
		LOG.info("KWP2000CAN20-Variant-Handling durchfuehren fuer <" + myLogicalLinkName + ">");
		
		// Ecu-Information ermitteln
		String ecuName = null;	// Ecu-Name
		if (myLogicalLinkName != null)
		{
			ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(myLogicalLinkName);
		}
		// Ecu-Name ungleich null?
		if (ecuName != null)
		{	
			// Varianteninformationen fuer Steuergeraet ermitteln
			ecuInformation = AbstractEcuComDiagLogicalLink.findEcuInformation(ecuName);
		}
		else
		{
			// Fehlerausgang
			LOG.error("ECU-Name konnte nicht gebildet werden");
			return null;
		}
		
		// Ecu-Information gefunden?
		if ((ecuInformation == null)||(ecuInformation.getGroupFilename().length()<=3))
		{
			// Same length rule as in the CAN16 method; it keeps subSequence(0,3) below in range.
			LOG.error("ECU <" + ecuName + "> nicht in Liste gefunden");
			return null;
		}
		else
		{
			LOG.info("ECU <" + ecuInformation.getShortName() + "> identifiziert");
		}
		
		// Fallunterscheidung
		if ((initBaseVariant)||(ecuInformation.getUseBaseVariant()==true)
			||(ecuInformation.getGroupFilename().equals("?")))
		{
			// Base-variant case: the first three characters of the group filename plus "6000",
			// e.g. "XYZ01" gives "XYZ6000". The early return means no identification service is
			// run on the link.
			varianteGefunden = (ecuInformation.getGroupFilename().
			      subSequence(0,3) + "6000");
			return varianteGefunden;
		}			
			
		// Fallunterscheidung je nach ECU
		if (ecuName.equals(AIRBA))
		{
			// AIR: Airbag
			varianteGefunden = variantSelectionKWP2000CAN20Airba(link);
		}
		else if (ecuName.equals(AUXILPARKIHEATE))
		{
			// ZST: Zusatzheizung
			varianteGefunden = variantSelectionKWP2000CAN20AuxilParkiHeate(link);
		}
		else if (ecuName.equals(CENTRELECT))
		{
			// EZE: Zentralelektrik
			varianteGefunden = variantSelectionKWP2000CAN20CentrElect(link);
		}
		else if (ecuName.equals(DASHBOARD))
		{
			// SCH: Schalttafeleinsatz
			varianteGefunden = "SCH6000";
		}
		else if (ecuName.equals(ENGINCONTRMODUL1))
		{
			// MOT: Motor
			varianteGefunden = variantSelectionKWP2000CAN20EnginContrModul1(link);
		}
		else if (ecuName.equals(ENGINELECTGROUP))
		{
			// MOV: Motorelektronik
			varianteGefunden = "MOV6000";
		}
		else if (ecuName.equals(IMMOB))
		{
			// WEG: Wegfahrsperre
			varianteGefunden = "WEG6000";
		}
		else if (ecuName.equals(TELEM))
		{
			// NOT: Notruf
			varianteGefunden = "NOT6000";
		}
		else if (ecuName.equals(TELEP))
		{
			// TEL: Telefon
			varianteGefunden = "TEL6000";
		}
		else if (ecuName.equals(TRANSCONTRMODUL))
		{
			// GET: Getriebe
			varianteGefunden = variantSelectionKWP2000CAN20TransContrUnit(link);
		}
		else if (ecuName.equals(KESSY))
		{
			// ZUS: Keyless
			varianteGefunden = "ZUS6000";
		}
                else if(ecuName.equals(BRAKE1))
		{
			// BRE: ABS
			varianteGefunden = "BRE6000";
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = (ecuInformation.getGroupFilename().
			      subSequence(0,3) + "????");
		}
		
		// An ECU not named in the dispatch gets the group prefix plus "????", e.g. "XYZ01" gives
		// "XYZ????". It returns a non-null value without querying the unit.
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * AIRBA (Airbag)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000CAN20Airba(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		// Every failure path in this helper yields the generic AIR6000, never null: a service that
		// cannot be created, a non-zero status, or no result sets.
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "AIR6000";
		}
		// The return value of executeSync is not read. Success is judged only from the status code
		// and the result-set count, and only result set 0 is used.
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// Any part number beginning with this prefix selects AIR6V02, whatever suffix or
			// padding follows.
			if (sSWTeilenummer.startsWith("5N0959655"))
			{
				varianteGefunden = "AIR6V02";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "AIR6000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "AIR6000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * ZST (AuxilParkiHeate - Zusatzheizung)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000CAN20AuxilParkiHeate(EcuComDiagLogicalLinkKWP2000 link)
				
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		// As in the other helpers, failing to create the service yields the generic name rather
		// than null.
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "ZST6000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// The exact keys include trailing spaces up to twelve characters, so an unpadded
			// number misses them. The startsWith entries in the third group ignore suffix and
			// padding. The groups are tested in order and the first match wins.
			if ("1K0815071B  ".equals(sSWTeilenummer)||
				"1K0815071C  ".equals(sSWTeilenummer)||
				"1K0815071E  ".equals(sSWTeilenummer))
			{
				varianteGefunden = "ZST6V01";
			}
			else
			if ("1K0815071A  ".equals(sSWTeilenummer))
			{
				varianteGefunden = "ZST6V02";
			}
			else
			if ("4E0910105A  ".equals(sSWTeilenummer)||
				"4L0910105   ".equals(sSWTeilenummer)||
				"4L0910105A  ".equals(sSWTeilenummer)||
				sSWTeilenummer.startsWith("4E0265081")||
				sSWTeilenummer.startsWith("4E0265105")||
				sSWTeilenummer.startsWith("4L0265105"))
			{
				varianteGefunden = "ZST6V03";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "ZST6000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "ZST6000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * EZE (CentrElect - Zentralelektrik)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000CAN20CentrElect(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "EZE6000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// All keys are twelve characters including trailing spaces; any other part number, or
			// the same number padded differently, gives EZE6000.
			if ("1K0937049A  ".equals(sSWTeilenummer)||
				"1K0937049B  ".equals(sSWTeilenummer)||
				"1K0937049F  ".equals(sSWTeilenummer)||
				"1K0937049G  ".equals(sSWTeilenummer)||
				"1K0937049H  ".equals(sSWTeilenummer)||
				"1K0937049J  ".equals(sSWTeilenummer)||
				"1K0937049K  ".equals(sSWTeilenummer)||
				"1K0937049L  ".equals(sSWTeilenummer)||
				"1K0937049M  ".equals(sSWTeilenummer)||
				"1K0937049N  ".equals(sSWTeilenummer)||
				"1K0937049R  ".equals(sSWTeilenummer)||
				"1K0937049T  ".equals(sSWTeilenummer))
			{
				varianteGefunden = "EZE6V01";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "EZE6000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "EZE6000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * MOT (EnginContrModul1 - Motorsteuergeraet)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000CAN20EnginContrModul1(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "MOT6000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// Teilenummer auf die ersten 9 Stellen kuerzen:
			if (sSWTeilenummer.startsWith("03C906056")||
				sSWTeilenummer.startsWith("03C997056")||
				sSWTeilenummer.startsWith("06F906056")||
				sSWTeilenummer.startsWith("06F997056"))
			{
				// startsWith guarantees at least nine characters here. After cutting, the value
				// equals none of the exact keys below, so these four prefixes always go on to the
				// MOT6V02 prefix check.
				sSWTeilenummer = sSWTeilenummer.substring(0,9) + "   ";
			}
			// Keys are twelve characters padded with spaces, and equals is exact. A part number
			// with different length or padding matches none of them and falls through. The first
			// matching branch wins.
			if ("03C906024AH ".equals(sSWTeilenummer)||
				"03C906024K  ".equals(sSWTeilenummer)
					)
			{
				varianteGefunden = "MOT6V01";
			}
			else
			if ("03G906016   ".equals(sSWTeilenummer)||
				"03G906016A  ".equals(sSWTeilenummer)||
				"03G906016AA ".equals(sSWTeilenummer)||
				"03G906016AG ".equals(sSWTeilenummer)||
				"03G906016AH ".equals(sSWTeilenummer)||
				"03G906016AJ ".equals(sSWTeilenummer)||
				"03G906016AK ".equals(sSWTeilenummer)||
				"03G906016AL ".equals(sSWTeilenummer)||
				"03G906016AM ".equals(sSWTeilenummer)||
				"03G906016AN ".equals(sSWTeilenummer)||
				"03G906016AP ".equals(sSWTeilenummer)||
				"03G906016AQ ".equals(sSWTeilenummer)||
				"03G906016AT ".equals(sSWTeilenummer)||
				"03G906016B  ".equals(sSWTeilenummer)||
				"03G906016BA ".equals(sSWTeilenummer)||
				"03G906016BB ".equals(sSWTeilenummer)||
				"03G906016BC ".equals(sSWTeilenummer)||
				"03G906016BD ".equals(sSWTeilenummer)||
				"03G906016BE ".equals(sSWTeilenummer)||
				"03G906016BH ".equals(sSWTeilenummer)||
				"03G906016BK ".equals(sSWTeilenummer)||
				"03G906016BQ ".equals(sSWTeilenummer)||
				"03G906016BT ".equals(sSWTeilenummer)||
				"03G906016C  ".equals(sSWTeilenummer)||
				"03G906016CB ".equals(sSWTeilenummer)||
				"03G906016CC ".equals(sSWTeilenummer)||
				"03G906016CD ".equals(sSWTeilenummer)||
				"03G906016CF ".equals(sSWTeilenummer)||
				"03G906016CG ".equals(sSWTeilenummer)||
				"03G906016DF ".equals(sSWTeilenummer)||
				"03G906016DG ".equals(sSWTeilenummer)||
				"03G906016DH ".equals(sSWTeilenummer)||
				"03G906016DJ ".equals(sSWTeilenummer)||
				"03G906016DK ".equals(sSWTeilenummer)||
				"03G906016DM ".equals(sSWTeilenummer)||
				"03G906016DN ".equals(sSWTeilenummer)||
				"03G906016DR ".equals(sSWTeilenummer)||
				"03G906016DS ".equals(sSWTeilenummer)||
				"03G906016DT ".equals(sSWTeilenummer)||
				"03G906016EA ".equals(sSWTeilenummer)||
				"03G906016EB ".equals(sSWTeilenummer)||
				"03G906016EC ".equals(sSWTeilenummer)||
				"03G906016ED ".equals(sSWTeilenummer)||
				"03G906016EE ".equals(sSWTeilenummer)||
				"03G906016EF ".equals(sSWTeilenummer)||
				"03G906016EG ".equals(sSWTeilenummer)||
				"03G906016EH ".equals(sSWTeilenummer)||
				"03G906016EK ".equals(sSWTeilenummer)||
				"03G906016EL ".equals(sSWTeilenummer)||
				"03G906016EP ".equals(sSWTeilenummer)||
				"03G906016EQ ".equals(sSWTeilenummer)||
				"03G906016ES ".equals(sSWTeilenummer)||
				"03G906016ET ".equals(sSWTeilenummer)||
				"03G906016F  ".equals(sSWTeilenummer)||
				"03G906016FA ".equals(sSWTeilenummer)||
				"03G906016FF ".equals(sSWTeilenummer)||
				"03G906016FG ".equals(sSWTeilenummer)||
				"03G906016FH ".equals(sSWTeilenummer)||
				"03G906016FJ ".equals(sSWTeilenummer)||
				"03G906016FK ".equals(sSWTeilenummer)||
				"03G906016FL ".equals(sSWTeilenummer)||
				"03G906016FM ".equals(sSWTeilenummer)||
				"03G906016FS ".equals(sSWTeilenummer)||
				"03G906016G  ".equals(sSWTeilenummer)||
				"03G906016GJ ".equals(sSWTeilenummer)||
				"03G906016GM ".equals(sSWTeilenummer)||
				"03G906016GP ".equals(sSWTeilenummer)||
				"03G906016GR ".equals(sSWTeilenummer)||
				"03G906016HB ".equals(sSWTeilenummer)||
				"03G906016HC ".equals(sSWTeilenummer)||
				"03G906016HD ".equals(sSWTeilenummer)||
				"03G906016HE ".equals(sSWTeilenummer)||
				"03G906016HF ".equals(sSWTeilenummer)||
				"03G906016HG ".equals(sSWTeilenummer)||
				"03G906016HH ".equals(sSWTeilenummer)||
				"03G906016HJ ".equals(sSWTeilenummer)||
				"03G906016HK ".equals(sSWTeilenummer)||
				"03G906016HL ".equals(sSWTeilenummer)||
				"03G906016HM ".equals(sSWTeilenummer)||
				"03G906016HN ".equals(sSWTeilenummer)||
				"03G906016HP ".equals(sSWTeilenummer)||
				"03G906016J  ".equals(sSWTeilenummer)||
				"03G906016K  ".equals(sSWTeilenummer)||
				"03G906016KC ".equals(sSWTeilenummer)||
				"03G906016KE ".equals(sSWTeilenummer)||
				"03G906016KG ".equals(sSWTeilenummer)||
				"03G906016KJ ".equals(sSWTeilenummer)||
				"03G906016M  ".equals(sSWTeilenummer)||
				"03G906016N  ".equals(sSWTeilenummer)||
				"03G906016Q  ".equals(sSWTeilenummer)||
				"03G906016R  ".equals(sSWTeilenummer)||
				"03G906016T  ".equals(sSWTeilenummer)||
				"036906034FE ".equals(sSWTeilenummer)||
				"036906034CA ".equals(sSWTeilenummer)||
				"06A906033BC ".equals(sSWTeilenummer)||
				"06A906033BD ".equals(sSWTeilenummer)||
				"06A906033BE ".equals(sSWTeilenummer)||
				"06A906033BF ".equals(sSWTeilenummer)||
				"06A906033BT ".equals(sSWTeilenummer)||
				"06A906033CA ".equals(sSWTeilenummer)||
				"06A906033CB ".equals(sSWTeilenummer)||
				"06A906033CC ".equals(sSWTeilenummer)||
				"06A906033CD ".equals(sSWTeilenummer)||
				"06A906033CE ".equals(sSWTeilenummer)||
				"06A906033CF ".equals(sSWTeilenummer)||
				"06A906033CJ ".equals(sSWTeilenummer)||
				"06A906033CL ".equals(sSWTeilenummer)||
				"06A906033CM ".equals(sSWTeilenummer)||
				"06A906033CN ".equals(sSWTeilenummer)||
				"06A906033CP ".equals(sSWTeilenummer)||
				"06A906033DA ".equals(sSWTeilenummer)||
				"06A906033DB ".equals(sSWTeilenummer)||
				"06A906033DR ".equals(sSWTeilenummer)||
				"06A906033DS ".equals(sSWTeilenummer)||
				"06A906033DT ".equals(sSWTeilenummer)||
				"06A906033EA ".equals(sSWTeilenummer)||
				"06A906033ED ".equals(sSWTeilenummer)||
				"06A906033EE ".equals(sSWTeilenummer)||
				"06A906033ER ".equals(sSWTeilenummer) )
			{
				varianteGefunden = "MOT6V01";
			}
			else
			if (sSWTeilenummer.startsWith("03C906056")||
				sSWTeilenummer.startsWith("03C997056")||
				sSWTeilenummer.startsWith("03C997057")||
				sSWTeilenummer.startsWith("06F906056")||
				sSWTeilenummer.startsWith("06F997056")||
				sSWTeilenummer.startsWith("06F997058")||
				sSWTeilenummer.startsWith("03G997012E"))
			{
				varianteGefunden = "MOT6V02";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "MOT6000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "MOT6000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * GET (TransContrUnit - Getriebesteuerung)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000CAN20TransContrUnit(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		// Failing to create the service yields GET6000, like every other failure in this helper.
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "GET6000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			// The software version is read only for this ECU. It narrows GET6V01 to a version
			// range.
			String sSWVersion = rs.getVersionSW(0);
			int nSWVersion = -1;
			try
			{
				// Integer.valueOf throws NumberFormatException for null, empty, space-padded or
				// non-numeric text. The catch maps all of these to -1, which the range check below
				// rejects, so such units get GET6000.
				nSWVersion = Integer.valueOf(sSWVersion);
			}
			catch (NumberFormatException e) 
			{
				nSWVersion = -1;
			}
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			LOG.info("SWVersion     = <" + sSWVersion + ">");
			// GET6V01 needs both the prefix and a version from 0 to 1799. For example, version
			// "1750" selects it, while "1800" or "-5" give GET6000.
			if (sSWTeilenummer.startsWith("02E300")&&
				(nSWVersion >= 0)&&
				(nSWVersion < 1800))
			{
				varianteGefunden = "GET6V01";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "GET6000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "GET6000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	} 
	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung </b> fuer
	 * regulaere KWP2000<b> KLINE-</b>Variantenlogik durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @param initBaseVariant -true, wenn Basisvariante direkt benutzt werden soll
	 * @return - Variantenname oder null
	 */
	protected static String variantSelectionKWP2000KLINE(EcuComDiagLogicalLinkKWP2000 link,
					boolean initBaseVariant)
	{
		// lokale Variablen
		String myLogicalLinkName = link.getLogicalLinkName();
		String varianteGefunden = null; 	// gefundene Variante
		IEcuInformation ecuInformation = null; 
		
		LOG.info("KWP2000KLINE-Variant-Handling durchfuehren fuer <" + myLogicalLinkName + ">");
		
		// Ecu-Information ermitteln
		String ecuName = null;	// Ecu-Name
		if (myLogicalLinkName != null)
		{
			ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(myLogicalLinkName);
		}
		// Ecu-Name ungleich null?
		if (ecuName != null)
		{	
			// Varianteninformationen fuer Steuergeraet ermitteln
			ecuInformation = AbstractEcuComDiagLogicalLink.findEcuInformation(ecuName);
		}
		else
		{
			// Fehlerausgang
			LOG.error("ECU-Name konnte nicht gebildet werden");
			return null;
		}
		
		// Ecu-Information gefunden?
		if ((ecuInformation == null)||(ecuInformation.getGroupFilename().length()<=3))
		{
			// Same length rule as in the CAN16 method; it keeps subSequence(0,3) below in range.
			LOG.error("ECU <" + ecuName + "> nicht in Liste gefunden");
			return null;
		}
		
		// Fallunterscheidung
		if ((initBaseVariant)||(ecuInformation.getUseBaseVariant()==true)
				||(ecuInformation.getGroupFilename().equals("?")))
		{
			// Base-variant case for K-Line: the first three characters of the group filename plus
			// "2000", e.g. "XYZ01" gives "XYZ2000". No identification service is run.
			varianteGefunden = (ecuInformation.getGroupFilename().
			      subSequence(0,3) + "2000");
			return varianteGefunden;
		}			
			
		// Fallunterscheidung je nach ECU
		if (ecuName.equals(AIRBA))
		{
			// AIR: Airbag
			varianteGefunden = variantSelectionKWP2000KLINEAirba(link);
		}
		else if (ecuName.equals(AUXILPARKIHEATE))
		{
			// ZST: Zusatzheizung
			varianteGefunden = "ZST2V01";
		}
		else if (ecuName.equals(CENTRELECT))
		{
			// EZE: Zentralelektrik
			varianteGefunden = "EZE2000";
		}
		else if (ecuName.equals(DASHBOARD))
		{
			// SCH: Schalttafeleinsatz
			varianteGefunden = variantSelectionKWP2000KLINEDashBoard(link);
		}
		else if ((ecuName.equals(ENGINCONTRMODUL1))||
				 (ecuName.equals(ENGINCONTRMODUL1_SKODA)))		
		{
			// MOT: Motor
			varianteGefunden = variantSelectionKWP2000KLINEEnginContrModul1(link);
		}
		else if (ecuName.equals(ENGINELECTGROUP))
		{
			// MOV: Motorelektronik
			varianteGefunden = variantSelectionKWP2000KLINEEnginElectGroup(link);
		}
		else if (ecuName.equals(IMMOB))
		{
			// WEG: Wegfahrsperre
			varianteGefunden = "WEG2000";
		}
		else if (ecuName.equals(TELEM))
		{
			// NOT: Notruf
			varianteGefunden = variantSelectionKWP2000KLINETelem(link);
		}
		else if (ecuName.equals(TELEP))
		{
			// TEL: Telefon
			varianteGefunden = variantSelectionKWP2000KLINETelep(link);
		}
		else if (ecuName.equals(TRANSCONTRMODUL))
		{
			// GET: Getriebe
			varianteGefunden = "GET2000";
		}
		else if (ecuName.equals(KESSY))
		{
			// ZUS: Keyless
			varianteGefunden = "ZUS2000";
		}
		else if(ecuName.equals(BRAKE1))
		{
			// BRE: ABS
			varianteGefunden = "BRE2000";
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = (ecuInformation.getGroupFilename().
			      subSequence(0,3) + "????");
		}
		// As in the CAN20 method, an ECU not named above gets the group prefix plus "????",
		// without any query.
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * AIR (Airba - Airbag)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000KLINEAirba(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "AIR2000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			// Here the system name decides, not the software part number.
			String sSystem = rs.getSystemName(0);
			// indexOf reports the first occurrence, so the text must first appear at index 7,
			// after exactly seven leading characters. An earlier occurrence makes the test fail
			// even if another copy sits at index 7.
			if (sSystem.indexOf("8.4E")==7)
			{
				varianteGefunden = "AIR2V01";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "AIR2000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "AIR2000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * SCH (DashBoard - Schalttafeleinsatz)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000KLINEDashBoard(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "SCH2000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// Only the first six characters decide; everything after them is ignored.
			String sTeilenummer6 = sSWTeilenummer.substring(0,6);
			if ("3D0920".equals(sTeilenummer6)||
				"3W0920".equals(sTeilenummer6)||
				"3W5920".equals(sTeilenummer6)||
				"3W7920".equals(sTeilenummer6)||
				"3W8920".equals(sTeilenummer6)||
				"7L6920".equals(sTeilenummer6))
			{
				varianteGefunden = "SCH2V01";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "SCH2000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "SCH2000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * MOT (EnginContrModul1 - Motorsteuergeraet)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000KLINEEnginContrModul1(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		// Failing to create the service yields MOT2000. The EDC status check below applies only
		// after a service has run.
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "MOT2000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// Varianten fuer Skoda
			if (sSWTeilenummer.startsWith("047"))
			{
				LOG.info("SKODA erkannt");
				varianteGefunden = "MOT2SKO";
			}
			else
			{
			// Teilenummer auf die ersten 9 Stellen kuerzen:
			if (sSWTeilenummer.startsWith("06A906018")||
				sSWTeilenummer.startsWith("037906018"))
			{
				// Cutting to nine characters and padding with three spaces maps every suffix of
				// these two prefixes onto the twelve-character keys of the MOT2V03 check. For
				// example, "06A906018AB " becomes "06A906018   " and yields MOT2V03.
				sSWTeilenummer = sSWTeilenummer.substring(0,9) + "   ";
			}
			if ("021906018A  ".equals(sSWTeilenummer)||
				"021906018B  ".equals(sSWTeilenummer)||
				"021906018R  ".equals(sSWTeilenummer)||
				"021906018S  ".equals(sSWTeilenummer)||
				"021906018AA ".equals(sSWTeilenummer)||
				"021906018T  ".equals(sSWTeilenummer)||
				"06A906032A  ".equals(sSWTeilenummer)||
				"06A906032B  ".equals(sSWTeilenummer)||
				"06A906032C  ".equals(sSWTeilenummer)||
				"06A906032E  ".equals(sSWTeilenummer)||
				"8D0907551J  ".equals(sSWTeilenummer)||
				"8D0907551L  ".equals(sSWTeilenummer)||
				"4B0907551Q  ".equals(sSWTeilenummer)||
				"4B0907551T  ".equals(sSWTeilenummer)||
				"4Z7907551A  ".equals(sSWTeilenummer)||
				"4Z7907551K  ".equals(sSWTeilenummer)||
				"4Z7907551   ".equals(sSWTeilenummer)||
				"030906032D  ".equals(sSWTeilenummer)||
				"030906032E  ".equals(sSWTeilenummer)||
				"030906032H  ".equals(sSWTeilenummer)||
				"THIS-IS-THE-".equals(sSWTeilenummer) )
			{
				// This list is tested before the MOT2V01 list, so the earlier list wins for any
				// number that appears in both.
				varianteGefunden = "MOT2SKO";
			}
			else
			if ("021906018K  ".equals(sSWTeilenummer)||
				"021906018M  ".equals(sSWTeilenummer)||
				"021906018Q  ".equals(sSWTeilenummer)||
				"8D0907551B  ".equals(sSWTeilenummer)||
				"4B0907551L  ".equals(sSWTeilenummer)||
				"3B0907551G  ".equals(sSWTeilenummer)||
				"3B0907551BA ".equals(sSWTeilenummer)||
				"3B0907551BR ".equals(sSWTeilenummer)||
				"3B0907551AN ".equals(sSWTeilenummer)||
				"3B0907551AS ".equals(sSWTeilenummer)||
				"3B0907551AT ".equals(sSWTeilenummer)||
                                "030906032F  ".equals(sSWTeilenummer)||
                                "030906032G  ".equals(sSWTeilenummer)||
				"030906032J  ".equals(sSWTeilenummer)||
				"030906032K  ".equals(sSWTeilenummer)||
                                "030906032L  ".equals(sSWTeilenummer)||
                                "030906032AC ".equals(sSWTeilenummer)||
                                "030906032AM ".equals(sSWTeilenummer)||
                                "030906032AN ".equals(sSWTeilenummer)||
                                "030906032AP ".equals(sSWTeilenummer)||
                                "030906032AQ ".equals(sSWTeilenummer)||
                                "030906032AR ".equals(sSWTeilenummer)||
                                "030906032BC ".equals(sSWTeilenummer)||
                                "030906032BD ".equals(sSWTeilenummer)||
				"030906032BE ".equals(sSWTeilenummer)||
                                "030906032BF ".equals(sSWTeilenummer)||
				"030906032BH ".equals(sSWTeilenummer)||
				"030906032BG ".equals(sSWTeilenummer)||
                                "036906032   ".equals(sSWTeilenummer)||
                                "036906032D  ".equals(sSWTeilenummer)||
                                "4B0906018P  ".equals(sSWTeilenummer)||
                                "4B0906018Q  ".equals(sSWTeilenummer)||
                                "4B0906018BG ".equals(sSWTeilenummer)||
                                "4B0906018BH ".equals(sSWTeilenummer))
			{                 
				varianteGefunden = "MOT2V01";
			}
			else
			if ("06A906018   ".equals(sSWTeilenummer)||
				"037906018   ".equals(sSWTeilenummer))

			{
				varianteGefunden = "MOT2V03";
			}
			else
			if ("036906034CA ".equals(sSWTeilenummer)||
				"036906034EG ".equals(sSWTeilenummer)||
				"036906034FE ".equals(sSWTeilenummer)||
				"036997034AB ".equals(sSWTeilenummer)||
				"036997034C  ".equals(sSWTeilenummer))
			{
				varianteGefunden = "MOT2V04";
				// Zeitparameter der Kommunikation anpassen:
				HashMap<String,Object> ecuComParams = new HashMap<String,Object>();
				// Only the MOT2V04 result changes the link's communication parameters here. The
				// setting stays on the link after this method returns, and no other branch of this
				// method touches them.
				ecuComParams.put("CP_RC21RequestTime",Long.valueOf(150000));
				ecuComParams.put("CP_RC23RequestTime",Long.valueOf(150000));
				ecuComParams.put("CP_TesterPresentTime",Long.valueOf(150000));
				link.comParams.setComParams(ecuComParams);
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "MOT2000";
			} }
		}
		else
		{
			// A failed identification with this status code still counts as a recognised unit and
			// gives MOT2V02. Any other failure, including status 0 with no result sets, falls back
			// to MOT2000.
			if (rs.getServiceStatusCode() == 0x1012)  
			{
				// Spezialbehandlung fuer EDC 15P+:
				LOG.info("Spezialbehandlung für EDC 15P+");
                                varianteGefunden = "MOT2V02";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "MOT2000";
				LOG.info("SWTeilenummer nicht bestimmbar");
			}
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * MOV (EnginElectGroup - Motorelektronik)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000KLINEEnginElectGroup(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			// If service creation fails, the system-name overrides below never run, so the result
			// is MOV2000.
			return "MOV2000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSWTeilenummer = rs.getPartNumberSW(0);
			LOG.info("SWTeilenummer = <" + sSWTeilenummer + ">");
			// Unlike the twelve-character keys elsewhere, this compare has no trailing padding. It
			// matches only a part number returned as exactly these nine characters.
			if ("5B0906012".equals(sSWTeilenummer))
                          varianteGefunden = "MOV2BUG";
			else
                          varianteGefunden = "MOV2000";
			// The system name is read even after the part-number compare has chosen a result,
			// because the checks below may replace that result.
			String sSystem = rs.getSystemName(0);
			// Spezialbehandlung fuer BUG?
			if ((sSystem.indexOf("9.1") != -1)||
				(sSystem.indexOf("911")!= -1))
			{
				varianteGefunden = "MOV2BUG";
			}
                        // The system-name checks run in this order with no else, so the last match
                        // wins. A name containing both "9.1" and "EDC" ends up as MOV2EDC, and
                        // either system match overrides the part-number result chosen above.
                        if ((sSystem.indexOf("EDC")!= -1)) 
				varianteGefunden = "MOV2EDC";
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "MOV2000";
			LOG.info("SWTeilenummer nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * NOT (Telem - Notruf)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000KLINETelem(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "NOT2000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSystem = rs.getSystemName(0);
			// Spezialbehandlung fuer Nokia?
			if (sSystem.indexOf("Nokia")!= -1)
			{
				// The substring test is case-sensitive and may match anywhere in the system name.
				varianteGefunden = "NOT2NOK";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "NOT2000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "NOT2000";
			LOG.info("Identifikation nicht bestimmbar");
		}
		
		return varianteGefunden;
	}

	/**
	 * Diese Funktion fuehrt die <b>Diagnosevariantenerkennung fuer das Steuergeraet
     * TEL (Telep - Telefon)</b> durch.
	 * 
	 * @param link - Logischer Link, fuer den die Variante bestimmt werden soll
	 * @return - Variantenname
	 */
	private static String variantSelectionKWP2000KLINETelep(EcuComDiagLogicalLinkKWP2000 link)
					
	{
		// lokale Variablen
		String varianteGefunden = null; 	// gefundene Variante
		
		// Service: ReadECUIdentification
		ReadECUIdentification rs;
		try	{
			rs = (ReadECUIdentification)link.createEcuComService(
					"ReadECUIdentification");
		} catch (EcuComException e5) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e5.getMessage());
			LOG.error("Code = <" + e5.getEcfErrorCode()+ "> Beschreibung = <"+ 
					e5.getEcfErrorCodeDescription() + ">");
			LOG.error("ReadECUIdentification impossible");
			return "TEL2000";
		}
		rs.executeSync();
		
		// Service ausgefuehrt?
		if ((rs.getServiceStatusCode() == 0)&&(rs.getResultSets() >= 1))
		{
			String sSystem = rs.getSystemName(0);
			// Spezialbehandlung fuer Nokia?
			if (sSystem.indexOf("Nokia")!= -1)
			{
				// The substring test is case-sensitive and may match anywhere in the system name.
				varianteGefunden = "TEL2NOK";
			}
			else
			{
				// in jedem Fall erstmal davon ausgehen, dass das Generische
				// verwendet werden kann:
				varianteGefunden = "TEL2000";
			}
		}
		else
		{
			// in jedem Fall erstmal davon ausgehen, dass das Generische
			// verwendet werden kann:
			varianteGefunden = "TEL2000";
			LOG.info("Identifikation nicht bestimmbar");
		}
		
		return varianteGefunden;
	}
}
