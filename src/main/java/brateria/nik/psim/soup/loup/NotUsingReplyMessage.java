/*
 * Reply to a NotUsingRequestMessage. It carries back the PendingAlChange that the requester sent,
 * and on arrival it casts the receiving router to LoupRouter and calls handleNotUsingReply.
 */
package brateria.nik.psim.soup.loup;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

public class NotUsingReplyMessage extends Message {
	/**
	 * This is the very object the requester sent, because handleNotUsingReply matches it by
	 * reference against its pending change.
	 */
	private final PendingAlChange requestChange;

	public NotUsingReplyMessage(int src, int dest, PendingAlChange requestChange) {
		super(src, dest, true);
		this.requestChange = requestChange;
	}


	@Override
	public int getType() {
		return Constants.MSG_TYPE_ERIC_NOT_USING_REPLY;
	}

	public PendingAlChange getRequestChange() {
		return requestChange;
	}

	@Override
	protected void onReceive() {
		LoupRouter router = (LoupRouter) receivedAtRouter;

		router.handleNotUsingReply(this);
	}

	@Override
	protected void onDiscard() {

	}

	@Override
	public String toString() {
		return "NotUsingReplyMessage{" +
				"requestChange=" + requestChange +
				'}';
	}
}
