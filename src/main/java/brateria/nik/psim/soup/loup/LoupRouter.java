/*
 * Soup router with a not-using handshake and a shadow RIB. A backward unactivated entry from a
 * non-leaf origin makes conditionalUpdate re-run the AL decision. If the winner changes to an AL
 * reached through a different neighbor, addPendingChange stores a PendingAlChange and sends that
 * neighbor a NotUsingRequestMessage. The neighbor holds the request and replies through
 * tryToAnswer once its own active AL differs from the one asked about. handleNotUsingReply then
 * writes the new AL into the shadow RIB, which findActive prefers until updatePrefix clears it.
 */
package brateria.nik.psim.soup.loup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.Message;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.bgp.RIBEntry;
import brateria.nik.psim.bgp.attr.ALStore;
import brateria.nik.psim.instrumentation.ExitPointSwitchInstHelper;
import brateria.nik.psim.soup.ActivationType;
import brateria.nik.psim.soup.SoupRouter;
import brateria.nik.psim.soup.UpdateEntry;

/**
 * Implements Loup.
 */
public class LoupRouter extends SoupRouter {
	/**
	 * A request from neighbor, held until this router no longer has al active for the prefix;
	 * alChange is echoed back unchanged in the reply.
	 */
	private static class NotUsingRequest {
		private final PendingAlChange alChange;
		private final int al;
		private final int neighbor;

		public NotUsingRequest(PendingAlChange alChange, int al, int neighbor) {
			this.alChange = alChange;
			this.al = al;
			this.neighbor = neighbor;
		}
	}


	// key is prefix
	private final Map<Integer, PendingAlChange> pendingChanges = new HashMap<>();
	// key is prefix
	private final Map<Integer, NotUsingRequest> notUsingRequests = new HashMap<>();
	// shadow RIB; key is prefix; value is ALID
	private final Map<Integer, Integer> shadowRIB = new HashMap<>();

	public LoupRouter(Integer address) {
		super(address);
	}

	@Override
	public SimObject clone() {
		// A failed router comes back as a new LoupRouter with the same address.
		return new LoupRouter(address);
	}

	// Re-decides the best AL for the prefix, with the origin's entry replaced by al.
	private void conditionalUpdate(int origin, int prefix, int al) {
		// Both lookups use vpnId -1. If either result is null there is nothing to compare, and the
		// method only logs NUR A.
		List<RIBEntry> ebgpEntries = findRow(prefix, -1);
		Integer currentBest = findActive(prefix, -1);
		Set<Integer> toDecide = new HashSet<>();
		ALStore store = getStore();

		if (ebgpEntries == null || currentBest == null) {
			info("NUR A");
			return;
		}

		// Each entry adds its AL, except the origin's entry, whose AL is replaced by al. ALs of -1
		// are skipped, so al == -1 drops the origin as a candidate. Example: peer 3 with AL 7,
		// peer 5 with AL 9, origin 5 and al 12 give {7, 12}.
		for (RIBEntry entry : ebgpEntries) {
			if (entry.getPeerId() == origin) {
				if (al != -1)
					toDecide.add(al);
			} else {
				if (entry.getAlId() != -1)
					toDecide.add(entry.getAlId());
			}
		}

		if (toDecide.size() < 1) {
			info("NUR B");
			return;
		}

		Integer newBestAl = toDecide.size() > 0 ? store.decideFor(this,
				toDecide) : null;
		if (newBestAl == null) {
			info("NUR C");
			return;
		}

		// An unchanged winner needs no move, so no request is sent.
		if (newBestAl.equals(currentBest)) {
			info("NUR D");
			return;
		}

		// currentBest becomes oldAl, and al is kept as unactivatedAl so it can be checked again
		// when the reply arrives.
		addPendingChange(prefix, currentBest, newBestAl,
				al);
	}

	private void tryToAnswer(int prefix) {
		NotUsingRequest request;
		Message msg;

		if ((request = notUsingRequests.get(prefix)) == null)
			return;

		Integer currentBest = findActive(prefix, -1);
		// The reply waits until this router has moved off the AL the neighbor asked about, or has
		// no route left; updatePrefix and handleNotUsingReply retry it.
		if (currentBest == null || currentBest != request.al) {
			msg = new NotUsingReplyMessage(address, request.neighbor, request.alChange);

			sim.enqueueEvent(new AddSimObjectEvent(msg));

			info("Sent NUR reply {0} to {1}", msg, request.neighbor);
			// Removing the entry means each stored request is answered only once.
			notUsingRequests.remove(prefix);
		}
	}

	/**
	 * Records al as the prefix's active AL for findActive and dumps an exit-point switch record.
	 * If al is -1, or there is no local next hop to it, both next hops are logged as -1.
	 */
	private void updateShadowRIB(int prefix, int al) {
		ExitPointSwitchInstHelper helper;

		shadowRIB.put(prefix, al);

		Integer newLocalNextHop;
		if (al == -1 || (newLocalNextHop = getLocalNextHopTo(al)) == null) {
			helper = new ExitPointSwitchInstHelper(prefix, -1,
					-1,
					getAddress());
		} else {
			helper = new ExitPointSwitchInstHelper(prefix, newLocalNextHop,
					getGlobalNextHopTo(al),
					getAddress());
		}

		sim.dumpOneInstHelper(helper);
	}


	void handleNotUsingReply(NotUsingReplyMessage msg) {
		int prefix;

		info("Received NUR reply {0} from {1}", msg, msg.src);

		prefix = msg.getRequestChange().prefix;

		// This compares references. Only the exact PendingAlChange last stored for the prefix is
		// accepted, so a reply to a replaced request goes to the mismatch log.
		if (pendingChanges.get(prefix) == msg.getRequestChange()) {

			// The switch happens only if an unactivated entry for unactivatedAl still exists.
			// tryToAnswer follows because findActive now returns the new AL, which may release a
			// request waiting here.
			if (unactivatedEntryForAl(prefix,
					msg.getRequestChange().unactivatedAl)) {
				info("NUR updated {0} -> {1}",
						prefix, msg.getRequestChange().al);

				updateShadowRIB(prefix, msg.getRequestChange().al);
				tryToAnswer(prefix);

			}
		} else {
			info("NUR mismatch {0} vs {1}",
					pendingChanges.get(prefix), msg.getRequestChange());
		}
	}

	void handleNotUsingRequest(NotUsingRequestMessage msg) {
		info("Received NUR request {0} from {1}", msg, msg.src);

		int prefix = msg.getRequestChange().prefix;
		NotUsingRequest nur = new NotUsingRequest(msg.getRequestChange(), msg.getAl(), msg.src);

		// A newer request for the same prefix overwrites an unanswered older one.
		notUsingRequests.put(prefix, nur);

		tryToAnswer(prefix);
	}

	private void addPendingChange(int prefix, int oldAl, int newAl, int unactivatedAl) {
		ALStore store;
		PendingAlChange change;
		NotUsingRequestMessage msg;
		int nextHop;
		int currentNextHop;

		store = getStore();

		// Routing-table next hops toward the BGP next hops of the new AL and the old AL.
		nextHop = this.getRoutingTable().getNextHopTo(store.getAL(newAl).nextHop);
		currentNextHop = this.getRoutingTable().getNextHopTo(store.getAL(oldAl).nextHop);

		// No request is sent if the new path starts at this router itself or leaves through the
		// same neighbor as now. Only a move to a different neighbor asks that neighbor to stop
		// using oldAl first.
		if (nextHop != address &&
				nextHop != currentNextHop) {
			info("Added pending NUR change for {0} {1} -> {2}", prefix, oldAl, newAl);
			change = new PendingAlChange(prefix, newAl, unactivatedAl);
			pendingChanges.put(prefix, change);

			// A next hop of -1 means there is no route, and the simulation stops with an
			// exception.
			if (nextHop == -1)
				throw new IllegalStateException("Cannot find next hop for NUR");

			msg = new NotUsingRequestMessage(address, nextHop, change, oldAl);
			sim.enqueueEvent(new AddSimObjectEvent(msg));
			info("Sent NUR request {0} to {1}", msg, nextHop);
		}
	}

	@Override
	public Integer findActive(int prefix, int vpnId) {
		Integer al;

		// A shadow entry wins over the BGP decision. It exists from an accepted reply until
		// updatePrefix runs for that prefix.
		if ((al = shadowRIB.get(prefix)) != null) {
			return al;
		}

		return super.findActive(prefix, vpnId);
	}

	@Override
	public void updatePrefix(int peer, int prefix, int vpnId, int newAttrList) {
		super.updatePrefix(peer, prefix, vpnId, newAttrList);

		// A BGP update drops the shadow entry, so findActive falls back to the BGP result, and
		// this may now release a waiting request.
		shadowRIB.remove(prefix);
		tryToAnswer(prefix);
	}

	@Override
	protected void addUnactivated(UpdateEntry entry) {
		super.addUnactivated(entry);

		if (entry.getType() == ActivationType.BACKWARD && !isLeaf(entry.getOrigin())) {
			conditionalUpdate(entry.getOrigin(),
					entry.getPrefix(), entry.getAl());
		}
	}
}
