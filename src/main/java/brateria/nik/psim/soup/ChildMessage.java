package brateria.nik.psim.soup;

import java.util.BitSet;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

/**
 * Messages sent by routers towards their topological parent for a specific prefix.
 */
public class ChildMessage extends Message {
	
	private final BitSet childForSet;
	
	public ChildMessage(int src, int dest, BitSet childForSet) {
		super(src, dest, true);
		// The BitSet is stored by reference, not copied, so changes the sender makes after sending
		// are visible to the receiver.
		this.childForSet = childForSet;
	}

	/**
	 * 	What happens when this message is received at a router.
	 */
	@Override
	protected void onReceive() {
		//here we delegate processing to the node router which handles this message
		SoupRouter router = (SoupRouter) receivedAtRouter;
		// The cast fails unless the receiving router is a SoupRouter.
		router.handleChildMessage(this);
		
	}

	/**
	 * What happens if this message discarded at the destination node router.
	 */
	@Override
	protected void onDiscard() {}

	@Override
	public int getType() {
		return Constants.MSG_TYPE_ERIC_CHILD;
	}

	
	/**
	 * @return the childForSet
	 */
	public BitSet getChildForSet() {
		return childForSet;
	}

}
