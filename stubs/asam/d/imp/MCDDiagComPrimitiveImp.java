// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDataPrimitive;
import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDDiagService;
import asam.d.MCDError;
import asam.d.MCDErrors;
import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDJob;
import asam.d.MCDRequest;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDStartCommunication;
import asam.d.MCDStopCommunication;
import asam.d.MCDVariantIdentificationAndSelection;

/**
 * A primitive on a logical link: executing it sends its request PDU to the link's ECU and gives
 * the ECU's responses as the result. The nested classes are the kinds of primitives.
 */
public class MCDDiagComPrimitiveImp implements MCDDiagComPrimitive {

	final MCDLogicalLinkImp link;
	private final MCDDbDiagComPrimitive dbObject;
	private final MCDRequestImp request;
	private final List<MCDError> errors = new ArrayList<>();

	MCDDiagComPrimitiveImp(MCDLogicalLinkImp link, MCDDbDiagComPrimitiveImp dbObject, String requestPdu)
			throws MCDException {
		this(link, dbObject, new MCDRequestImp(VehicleFile.bytes(requestPdu), dbObject.getShortName(), dbObject.requestParams));
	}

	MCDDiagComPrimitiveImp(MCDLogicalLinkImp link, MCDDbDiagComPrimitive dbObject, MCDRequestImp request) {
		this.link = link;
		this.dbObject = dbObject;
		this.request = request;
	}

	static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	/**
	 * Sends the request PDU; a request that the ECU does not answer gives a result with an error.
	 * The errors of the execution (a missing answer, each negative response) are kept for getErrors.
	 */
	@Override
	public MCDResult executeSync() throws MCDException {
		final byte[] pdu = request.getPDU().getBytefield();
		final List<MCDResponseImp> responses = new ArrayList<>();
		errors.clear();
		final List<byte[]> answer = link.answer(pdu);
		if (pdu.length > 0) {
			link.monitor(pdu, answer);
		}
		for (byte[] response : answer) {
			responses.add(new MCDResponseImp(response, link.getAccessKeyOfLocation(),
					((MCDDbDiagComPrimitiveImp) dbObject).responseParams, link.isKwp1281()));
			if (responses.get(responses.size() - 1).getState() != 26625) {
				errors.add(MCDExceptionImp.error("negative response from the ECU").getError());
			}
		}
		if (pdu.length > 0 && responses.isEmpty()) {
			errors.add(MCDExceptionImp.error("no response from the ECU").getError());
			return new MCDResultImp(responses, errors.get(0));
		}
		return new MCDResultImp(responses, null);
	}

	@Override
	public MCDDbDiagComPrimitive getDbObject() {
		return dbObject;
	}

	@Override
	public MCDRequest getRequest() {
		return request;
	}

	/** The errors of the last execution. */
	@Override
	public MCDErrors getErrors() {
		return CollectionImp.of(new CollectionImp.Errors(), errors);
	}

	/** A data primitive: a service or a job. */
	public static class DataPrimitive extends MCDDiagComPrimitiveImp implements MCDDataPrimitive {
		DataPrimitive(MCDLogicalLinkImp link, MCDDbDiagComPrimitiveImp dbObject, String requestPdu) throws MCDException {
			super(link, dbObject, requestPdu);
		}

		private final List<MCDResult> asyncResults = new ArrayList<>();

		/** Executes at once (the stand-in runs nothing in the background) and keeps the result. */
		@Override
		public void executeAsync() throws MCDException {
			asyncResults.clear();
			asyncResults.add(executeSync());
		}

		/** The result of the last asynchronous execution (none before one). */
		@Override
		public MCDResults fetchResults(int count) {
			return CollectionImp.of(new CollectionImp.Results(), asyncResults);
		}

		/** 25089 (idle): an execution has always finished when the state is asked. */
		@Override
		public int getState() {
			return 25089;
		}
	}

	/** A diagnostic service, its request PDU from the vehicle file. */
	public static class DiagService extends DataPrimitive implements MCDDiagService {
		DiagService(MCDLogicalLinkImp link, MCDDbDiagComPrimitiveImp dbObject, String requestPdu) throws MCDException {
			super(link, dbObject, requestPdu);
		}

		@Override
		public void cancel() {
			// executeSync has finished before cancel can be called
		}

		@Override
		public void setSuppressPositiveResponseUnchecked_NSF(boolean suppress) throws MCDException {
			throw notAvailable();
		}
	}

	/** A hex service: its request PDU is what the caller enters. */
	public static final class HexService extends DiagService implements MCDHexService {
		HexService(MCDLogicalLinkImp link) throws MCDException {
			super(link, new MCDDbDiagComPrimitiveImp.DiagService("HexService"), "");
		}
	}

	/** A job of the link: it sends its request PDU as a service does. */
	public static final class Job extends DataPrimitive implements MCDJob {
		Job(MCDLogicalLinkImp link, MCDDbDiagComPrimitiveImp dbObject, String requestPdu) throws MCDException {
			super(link, dbObject, requestPdu);
		}

		/** The stand-in's jobs give no job information. */
		@Override
		public String getJobInfo() {
			return "";
		}

		/** 100 once the job has been executed asynchronously, else 0. */
		@Override
		public short getProgress() throws MCDException {
			return (short) (fetchResults(0).getCount() > 0 ? 100 : 0);
		}
	}

	/**
	 * Start communication: allowed while the link is ONLINE; the link goes to COMMUNICATION unless
	 * the ECU did not answer its request.
	 */
	public static final class StartCommunication extends MCDDiagComPrimitiveImp implements MCDStartCommunication {
		StartCommunication(MCDLogicalLinkImp link, String requestPdu) throws MCDException {
			super(link, new MCDDbDiagComPrimitiveImp("StartCommunication"), requestPdu);
		}

		@Override
		public MCDResult executeSync() throws MCDException {
			if (link.getState() != 771) {
				throw MCDExceptionImp.error("start communication not allowed in link state " + link.getState());
			}
			final MCDResult result = super.executeSync();
			if (!result.hasError()) {
				link.setState(772);
			}
			return result;
		}
	}

	/** Stop communication: allowed in COMMUNICATION; the link goes back to ONLINE. */
	public static final class StopCommunication extends MCDDiagComPrimitiveImp implements MCDStopCommunication {
		StopCommunication(MCDLogicalLinkImp link, String requestPdu) throws MCDException {
			super(link, new MCDDbDiagComPrimitiveImp("StopCommunication"), requestPdu);
		}

		@Override
		public MCDResult executeSync() throws MCDException {
			if (link.getState() != 772) {
				throw MCDExceptionImp.error("stop communication not allowed in link state " + link.getState());
			}
			final MCDResult result = super.executeSync();
			link.setState(771);
			return result;
		}
	}

	/** Variant identification and selection: selects the variant the vehicle file names. */
	public static final class VariantIdentificationAndSelection extends MCDDiagComPrimitiveImp
			implements MCDVariantIdentificationAndSelection {
		VariantIdentificationAndSelection(MCDLogicalLinkImp link) throws MCDException {
			super(link, new MCDDbDiagComPrimitiveImp("VariantIdentificationAndSelection"), "");
		}

		@Override
		public MCDResult executeSync() {
			return new MCDResultImp(new ArrayList<>(), link.selectVariant() ? null
					: MCDExceptionImp.error("no variant identified").getError());
		}
	}
}
