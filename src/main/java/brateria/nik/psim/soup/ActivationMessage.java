package brateria.nik.psim.soup;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

/**
 * Activation forward or backward messages.
 */

public class ActivationMessage extends Message {

	//the activation carried by this message
	private final Activation activation;
	
	//the constructor
	public ActivationMessage(int src, int dest, Activation activation){
		super(src,dest,true);
		// The activation is kept by reference rather than copied, which is fine because Activation
		// is immutable.
		this.activation = activation;
	}

	/**
	 * Handle the reception of this message. Delegates management to the node router.
	 */
	@Override
	protected void onReceive() {
		//here we delegate processing to the node router which handles this message
		SoupRouter router = (SoupRouter) receivedAtRouter;
		// The cast fails with ClassCastException unless the receiving router is a SoupRouter, so
		// this message must only travel between SoupRouter nodes.
		router.handleActivationMessage(this);
	}

	/**
	 * Nothing is done when this message is discarded.
	 */
	@Override
	protected void onDiscard() {
	}

	@Override
	public int getType() {
		return Constants.MSG_TYPE_LOOP_CHATTY_ACTIVATION;
	}
	
	/**
	 * @return the activation
	 */
	public Activation getActivation() {
		return activation;
	}

	@Override
	public String toString() {
		return "ActivationMessage{" +
				"activation=" + activation +
				super.toString() +
				'}';
	}
}
