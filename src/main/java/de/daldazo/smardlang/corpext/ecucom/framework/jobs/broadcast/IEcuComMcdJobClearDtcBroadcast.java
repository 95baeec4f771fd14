package de.daldazo.smardlang.corpext.ecucom.framework.jobs.broadcast;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

/**
 * Broadcast job: clears the fault memory of all ECUs.
 */
public interface IEcuComMcdJobClearDtcBroadcast extends IEcuComMcdJob {

    /**
     * Runs the job with the protocols in the given order.
     */
    List<IEcuComDiagResponse> executeJobSync(List<ClearDtcBroadcastProtocol> protocolOrder);
}
