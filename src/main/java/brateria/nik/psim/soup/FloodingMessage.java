package brateria.nik.psim.soup;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

public class FloodingMessage extends Message {
	
	private final UpdateEntry entry;	//the update entry that we need to flood to others
	/**
	 * Fixed at construction from the entry, so getType never changes afterwards.
	 */
	private final int type;
	
	/**
	 * Constructor. Setup the update entry and decide if it is an update or a withdraw message
	 */
	public FloodingMessage(int src, int dest, UpdateEntry entry){
		super(src, dest, true);
		this.entry = entry;
		// Only an Al of exactly -1 marks a withdrawal. Any other value, including other negatives,
		// is sent as an update.
		if (entry.getAl() == -1){
			type = Constants.MSG_TYPE_LOOP_CHATTY_WITHDRAW;
		} else {
			type = Constants.MSG_TYPE_LOOP_CHATTY_UPDATE;
		}
	}

	/**
	 * Delegate processing of this message to the router hosting this peer.
	 */
	@Override
	protected void onReceive() {
		//here we delegate processing to the node router which handles this message
		SoupRouter router = (SoupRouter) receivedAtRouter;
		// The cast fails unless the receiving router is a SoupRouter.
		router.handleFloodingMessage(this);
		
	}

	@Override
	protected void onDiscard() {
	}

	@Override
	public int getType() {
		return this.type;
	}

	/**
	 * @return the entry
	 */
	public UpdateEntry getEntry() {
		return entry;
	}

	
}
