// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.List;

import asam.d.MCDError;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResultState;

/**
 * The result of a primitive: the responses and the error, if any. Execution state: 25350 all
 * failed (an error), 25353 all positive, 25354 some negative, 25355 all negative.
 */
public class MCDResultImp implements MCDResult {

	private final List<MCDResponseImp> responses;
	private final MCDError error;
	private final int executionState;

	MCDResultImp(List<MCDResponseImp> responses, MCDError error) {
		this.responses = responses;
		this.error = error;
		int negative = 0;
		for (MCDResponseImp response : responses) {
			if (response.getState() != 26625) {
				negative++;
			}
		}
		if (error != null) {
			executionState = 25350;
		} else if (negative == 0) {
			executionState = 25353;
		} else {
			executionState = negative == responses.size() ? 25355 : 25354;
		}
	}

	@Override
	public MCDResponses getResponses() {
		return CollectionImp.of(new CollectionImp.Responses(), responses);
	}

	@Override
	public MCDResultState getResultState() {
		return () -> executionState;
	}

	@Override
	public boolean hasError() {
		return error != null;
	}

	@Override
	public MCDError getError() {
		return error;
	}
}
