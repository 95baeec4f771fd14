/*
 * Checks that an OBD control unit answers once the link is online, reusing the UDS link for
 * everything else. postGotoOnline first resets the last error, then sends SID $01 with PID $00
 * through the ODX service of that name. If that path throws an EcuComException, it sends the same
 * two bytes as a raw hex primitive on the MCD logical link instead. The raw path records any
 * result error as the link's last error.
 */
package de.daldazo.ecf.logicallinks;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDRequest;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComDiagLogicalLinkOBD extends EcuComDiagLogicalLinkUDS {
	private static final Log LOG = LogFactory.getLog(EcuComDiagLogicalLinkOBD.class);

	public EcuComDiagLogicalLinkOBD(@Nonnull IEcuComMcdServer ecuComMcdServer, @Nonnull String logicalLinkName,
			@Nonnull EcuComLLHandler llHandler) throws EcuComException {
		super(ecuComMcdServer, logicalLinkName, llHandler);
	}

	@Override
	protected void preGotoOnline(String myLogicalLinkName) {
		// No extra step is needed before going online for OBD, so this only logs.
		LOG.info("Keine Spezial-Behandlung vor gotoOnline");
	}

	/**
	 * Returns true when the probe request succeeds, either through ODX or through the raw
	 * fallback, and false otherwise.
	 */
	@Override
	protected boolean postGotoOnline(String myLogicalLinkName) {
		final String serviceName = "DiagnServi_RequeCurrePowerDiagnDataReadSuppoPIDs";
		List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<>();

		// Fehler loeschen
		resetLastError();

		IEcuComMcdService service = null;

		LOG.info("Teste Service 0x01 0x00");
		try {
			/**
			 * Test ueber den odx-Service
			 * "DiagnServi_RequeCurrePowerDiagnDataReadSuppoPIDs" (SID $01,
			 * PID $00)
			 */
			service = createEcuComMcdService(serviceName);
			IEcuComDiagRequest request = service.getRequest();
			IEcuComDiagRequestParameter paramID = request.getParameterByName("Param_ParamID");
			IEcuComDiagValue value = paramID.getValue();
			// Selects PID $00 by its text value instead of a raw number.
			value.setValueAsString("Supported PIDs ($01 - $20)");
			paramID.setValue(value);
			ecuComDiagResponses.clear();
			ecuComDiagResponses = service.executeServiceSync();
			// Only the service status code decides success. The collected responses are not
			// inspected.
			if (service.getServiceStatusCode() == 0) {
				// Der odx-Service & kein Raw Service wurde ausgefuehrt.
				return true;
			} else {
				LOG.fatal("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
				return false;
			}
		} catch (EcuComException e) {
			/**
			 * Der Service konnte nicht angelegt werden, daher Test ueber
			 * einen Raw-Service.
			 */
			LOG.error("Exception beim Ausfuehren des Diag-Service" + serviceName + "fuer LogicalLink '" + getLogicalLinkName());
			LOG.fatal("Konnte den Service '" + serviceName + "' nicht anlegen, Service für dieses SG nicht in den ODX-Daten hinterlegt. Teste Ausfuehrung ueber Raw-Service");

			// An EcuComException from any step of the try block lands here, not only a failed
			// service creation, so the raw probe decides the outcome.
			if (!runFallbackRawService()) {
				return false;
			} else {
				return true;
			}
		}
	}

	private boolean runFallbackRawService() {
		MCDHexService mcdHexService = null;
		try {
			// 0x01 0x00 is SID $01 with PID $00, the same request the ODX service sends.
			byte[] myPDU = {1,0};
			// 1190: HexService
			mcdHexService = (MCDHexService) getMcdLogicalLink().createDiagComPrimitiveByType(1190);
			MCDRequest request = mcdHexService.getRequest();
			MCDValue inputPDU = request.createValue();
			inputPDU.setBytefield(myPDU);
			request.enterPDU(inputPDU);
			MCDResult mcdResult = mcdHexService.executeSync();
			// Releases the primitive before the result is checked, so both result branches have
			// already freed it.
			getMcdLogicalLink().removeDiagComPrimitive(mcdHexService);
			if (!mcdResult.hasError()) {
				return true;
			} else {
				LogicalLinkHelper.logEcuResponses(mcdResult);
				LOG.error("MCDResult ist fehlerhaft");
				// Stores the result error so callers can query it through the last-error
				// mechanism.
				setLastError(new EcuComDiagError(mcdResult.getError()));
				return false;
			}
		} catch (MCDException e) {
			LOG.error("Exception beim Ausfuehren des HexService '0x01 0x00' fuer LogicalLink '" + getLogicalLinkName() + "': " + CommonMcd.mkString(e));
			// Null when createDiagComPrimitiveByType itself failed, so there is nothing to
			// release.
			if (mcdHexService != null) {
				try {
					getMcdLogicalLink().removeDiagComPrimitive(mcdHexService);
				} catch (MCDException e2) {
					// A cleanup failure is only logged, so the method still returns false.
					LOG.error("Exception beim Entfernen des HexService fuer LogicalLink '" + getLogicalLinkName() + "': " + CommonMcd.mkString(e2));
				}
			}
			return false;
		}
	}
}
