/*
 * Message that carries a BitSet working set. On arrival it casts the receiving router to
 * SoupRouter and passes itself to handleWSMessage; a discarded message does nothing.
 */
package brateria.nik.psim.soup;

import java.util.BitSet;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

/**
 * Carries a working set between soup routers.
 */
public class WorkingSetMessage extends Message {
	private final BitSet workingSet;

	public WorkingSetMessage(int src, int dest, BitSet workingSet) {
		super(src, dest, true);
		// The BitSet is kept by reference, so later changes by the sender show through
		// getWorkingSet.
		this.workingSet = workingSet;
	}

	@Override
	protected void onReceive() {
		SoupRouter router = (SoupRouter) receivedAtRouter;

		router.handleWSMessage(this);
	}

	@Override
	protected void onDiscard() {
	}

	public BitSet getWorkingSet() {
		return workingSet;
	}

	@Override
	public int getType() {
		return Constants.MSG_TYPE_ERIC_WS;
	}
}
