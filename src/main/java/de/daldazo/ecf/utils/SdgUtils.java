package de.daldazo.ecf.utils;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDbSpecialData;
import asam.d.MCDDbSpecialDataElement;
import asam.d.MCDDbSpecialDataGroup;
import asam.d.MCDDbSpecialDataGroups;
import asam.d.MCDException;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.logicallinks.ManagedLogicalLink;
import de.daldazo.ecf.runtime.odx.EcuComDiagSd;
import de.daldazo.ecf.runtime.odx.EcuComDiagSdg;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSd;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdgBase;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the SDG tree for a DTC from the MCD database. Lookup and read failures are logged, and
 * whatever has been gathered so far is returned.
 */
public final class SdgUtils {

	private static final Log LOG = LogFactory.getLog(SdgUtils.class);

	private SdgUtils() {
	}
	
	/**
	 * <p>
	 * Bestimmt die zum spezifizierten DTC passenden SDGs.
	 * </p>
	 * 
	 * @param mcdServer
	 *            nicht null
	 * @param parentLogicalLink
	 *            ggf. null, dann wird eine leere Liste geliefert
	 * @param dtc
	 *            erfragter DTC
	 * @return alle mit dem DTC verknüpften SDGs, ggf. leere Liste
	 */
	@Nonnull
	public static List<IEcuComDiagSdg> createSdgs(
			@Nonnull final IEcuComMcdServer mcdServer,
			@Nullable final IAbstractEcuComDiagLogicalLink parentLogicalLink, long dtc) {

		LOG.info("createSdgs");

		final List<IEcuComDiagSdg> resultList = new ArrayList<>();

		MCDDbDiagTroubleCode dbDiagTroubleCode = null;

		if (parentLogicalLink == null) {
			LOG.info("Parent-LogicalLink == null. Keine Erstellung der SDGs möglich.");
			return resultList;
		}

		try {
		
			// The DTC is looked up by name from its decimal value, e.g. dtc 4660 gives "DTC_4660".
			String dtcName = "DTC_" + dtc;
			
			LOG.info("dtcName = " + dtcName);
			
			try {
				MCDDbDiagTroubleCodes dbDTCs = null;
				// A ManagedLogicalLink is unwrapped first. Either way the link must be, or wrap,
				// an EcuComDiagLogicalLinkUDS. Any other type throws ClassCastException, which is
				// not caught here.
				if (parentLogicalLink instanceof ManagedLogicalLink) {
					final ManagedLogicalLink proxyLL = (ManagedLogicalLink) parentLogicalLink;
					final EcuComDiagLogicalLinkUDS logicalLinkUDS = (EcuComDiagLogicalLinkUDS) proxyLL
							.getLogicalLink();
					dbDTCs = logicalLinkUDS.getDbDTCs();
				} else {
					dbDTCs = ((EcuComDiagLogicalLinkUDS) parentLogicalLink)
							.getDbDTCs();
				}
				// If the name is unknown, the MCDException is logged below and dbDiagTroubleCode
				// stays null, so an empty list is returned.
				dbDiagTroubleCode = dbDTCs.getItemByName(dtcName);
			} catch (final MCDException e) {
				LOG.info("Exception wg. nicht vorhandenem DB-Eintrag für "
						+ dtcName + " wird ignoriert: " + e.getMessage() + " - "
						+ e.toString());
			}

			// Evt. ist mit dem erfragten DTC kein DB-Eintrag verknüpft. In dem
			// Fall haben wir keine SDGs.
			if (dbDiagTroubleCode == null) {
				return resultList;
			}

			/*
				 * Erfragen der Liste der dem DB-DTC zugeordneten SDGs für alle
				 * gefundenen SDGs
				 */
			MCDDbSpecialDataGroups mcdDbSdgs = dbDiagTroubleCode.getDbSDGs();
			int noOfSdgs = (int) mcdDbSdgs.getCount();

			// alle SDGs durchlaufen
			for (int sdgIndex = 0; sdgIndex < noOfSdgs; sdgIndex++) {
				final MCDDbSpecialDataGroup mcdDbSdg = mcdDbSdgs
						.getItemByIndex(sdgIndex);
				final IEcuComDiagSdg sdg = new EcuComDiagSdg();
				// The SDG is added before it is filled. If getItemByIndex throws for a later
				// index, the outer catch returns the SDGs collected up to that point.
				resultList.add(sdg);
				createSdg(mcdServer, sdg, mcdDbSdg);
				
			}

		} catch (final MCDException e) {
			// Covers failures from getDbSDGs, getCount and getItemByIndex. The partly filled list
			// is still returned.
			LOG.info("Exception bei Emittlung der SDGs: " + e.getMessage() + " - "
					+ e.toString());
		}

		return resultList;
	}
	
	/**
	 * Setzt die Informationen für das SDG (im SDG können weitere 
	 * Kinder-SDGs / SDs hängen), eventuell mit MCDDbSpecialDataElement als
	 * direkte Kinder.
	 * 
	 * @param mcdServer nicht null
	 * @param sdg nicht null, wird gesetzt
	 * @param mcdDbSdg nicht null
	 */
	private static void createSdg(
			IEcuComMcdServer mcdServer, IEcuComDiagSdgBase sdg, final MCDDbSpecialDataGroup mcdDbSdg) {
		
		// sdg must actually be an EcuComDiagSdg, since it is cast for setCaption and addChild.
		if(sdg == null || mcdDbSdg == null) {
			LOG.error("Ungültige Argumente.");
			return;
		}
		
		/* Caption für 0. Ebene (innerhalb eines SGDs) bestimmen */
		try {
			// The caption is optional. A failure here does not stop the children from being read.
			if (mcdServer.hasCaption(mcdDbSdg)) {
				String caption = mcdServer.getCaption(mcdDbSdg).getShortName();
				((EcuComDiagSdg) sdg).setCaption(caption);
			}
		} catch (final MCDException e) {
			LOG.info("MCD-Exeption bei Ermittlung der SDG-Caption: "
					+ e.getMessage() + " - " + e.toString());
		}
		
		/* Anzahl der SD und SDGs ermitteln */
		int noOfSds = 0;
		try {
			// If the count cannot be read, noOfSds stays 0 and the group is left without children.
			noOfSds = (int) mcdDbSdg.getCount();
		} catch (final MCDException e) {
			LOG.info("Exception wg. nicht vorhandenem DB-Eintrag wird ignoriert: "
					+ e.getMessage() + " - " + e.toString());
		}

		
		/* alle Kind Objekte durchlaufen */
		for (int sdIndex = 0; sdIndex < noOfSds; sdIndex++) {
			MCDDbSpecialData mcdSD;
			int objectType;
			try {
				// A child that cannot be read is skipped, and its siblings are still processed.
				mcdSD = mcdDbSdg.getItemByIndex(sdIndex);
				objectType = mcdSD.getObjectType();
			} catch (final MCDException e) {
				LOG.info("Exception wg. nicht vorhandenem DB-Eintrag wird ignoriert: "
						+ e.getMessage() + " - " + e.toString());
				continue;
			} catch (final Exception e) {
				LOG.info("Exception ignoriert: "
						+ e.getMessage() + " - " + e.toString());
				continue;
			}
			
			/* Behandlungs Verzweigung bei Kind Element (MCD-Objekttyp) */
			switch (objectType) {
			
			/* Ist das Element ein SDG? */
			case 3240:
				// Recursion follows the nesting of groups in the database, so depth equals nesting
				// depth.
				final IEcuComDiagSdg sdgChildSdg = new EcuComDiagSdg();
				((EcuComDiagSdg)sdg).addChild(sdgChildSdg);
				createSdg(mcdServer, sdgChildSdg, (MCDDbSpecialDataGroup) mcdSD);
				break;

			/* Ist das Element ein SD? */
			case 3242:
				// Semantics and content are read independently. Either may stay null, and the SD
				// is added anyway.
				String semantics = null;
				String content = null;

				/* SemantikInformationen erfragen */
				try {
					semantics = ((MCDDbSpecialDataElement) mcdSD)
							.getSemanticInformation();
				} catch (final MCDException e) {
					LOG.info("Exception wg. nicht vorhandenem DB-Eintrag wird ignoriert: "
							+ e.getMessage() + " - " + e.toString());
				}

				// Inhalt erfragen
				try {
					content = ((MCDDbSpecialDataElement) mcdSD).getContent();
				} catch (final MCDException e) {
					LOG.info("Exception wg. nicht vorhandenem DB-Eintrag wird ignoriert: "
							+ e.getMessage() + " - " + e.toString());
				}
				final IEcuComDiagSd sdgChildSd = new EcuComDiagSd(content,
						semantics);
				((EcuComDiagSdg)sdg).addChild(sdgChildSd);
				break;
			// Children of other object types are ignored.
			default:
				break;
			}
		}
		
	}
}
