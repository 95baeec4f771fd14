/*
 * Scheduler job that asks its job context for the logical link's protocol number and returns it as
 * an Integer, which is never null when the method returns normally.
 */
package de.daldazo.ecf.scheduler.job;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

/**
 * Liefert das vom Job erreichbare Diagnoseprotokoll.
 * 
 */
public class DiagProtocolJob<ECF> extends
		EcuComAbstractSchedulerJob<ECF, Integer> {

	@Override
	public String getDescription() {
		return "DiagProtocolJob";
	}

	@Override
	public Integer work(IEcuComJobContext<ECF> context)
			throws EcuComSchedulerJobException {
		Integer result = null;

		try {
			int diagProtocol = context.getLogicalLinkProtocol();
			result = Integer.valueOf(diagProtocol);
		} catch (Exception ex) {
			// Any exception from the context, checked or unchecked, becomes an
			// EcuComSchedulerJobException whose message ends with that exception's string form.
			throw new EcuComSchedulerJobException(
					"Diagnoseprotokoll konnte nicht ermittelt werden. " + ex);
		}
		return result;
	}

}
