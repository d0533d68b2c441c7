/*
 * Asks a neighbor to report when it no longer uses a given AL for a prefix. On arrival it calls
 * handleNotUsingRequest on the receiving LoupRouter, which stores the request and replies with
 * requestChange.
 */
package brateria.nik.psim.soup.loup;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

public class NotUsingRequestMessage extends Message {
	private final PendingAlChange requestChange;
	/**
	 * The requester's current AL for the prefix. The neighbor replies once its own active AL for
	 * the prefix is different or gone.
	 */
	private final int al;

	public NotUsingRequestMessage(int src, int dest, PendingAlChange requestChange, int al) {
		super(src, dest, true);
		this.requestChange = requestChange;
		this.al = al;
	}

	@Override
	public int getType() {
		return Constants.MSG_TYPE_ERIC_NOT_USING_REQUEST;
	}

	@Override
	protected void onReceive() {
		LoupRouter router = (LoupRouter) receivedAtRouter;

		router.handleNotUsingRequest(this);
	}

	public int getAl() {
		return al;
	}

	public PendingAlChange getRequestChange() {
		return requestChange;
	}

	@Override
	protected void onDiscard() {

	}

	@Override
	public String toString() {
		return "NotUsingRequestMessage{" +
				"requestChange=" + requestChange +
				", al=" + al +
				'}';
	}
}
