package brateria.nik.psim.dual;

import gnu.trove.iterator.TIntIterator;

import java.util.Iterator;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.Link;
import brateria.nik.psim.base.Message;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.RoutingEntry;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.dual.prefix_state.MemPrefixStateStore;
import brateria.nik.psim.dual.prefix_state.PerNeighborData;
import brateria.nik.psim.dual.prefix_state.PrefixStateData;
import brateria.nik.psim.dual.prefix_state.PrefixStateStore;

/**
 * A router that runs DUAL and floods state changes.
 */
public class DualRouter extends Router {

	/** The database of per prefix data. */
	private final PrefixStateStore prefixStore = new MemPrefixStateStore();
	
	/** Updates received for internal prefixes. */
	private int internalUpdatesReceived;
	
	/** Queries received for internal prefixes. */
	private int internalQueriesReceived;
	
	/** Updates received for external prefixes. */
	private int externalUpdatesReceived;
	
	/** Queries received for external prefixes. */
	private int externalQueriesReceived;
	
	/** Number of times an internal prefix got a new successor, with a distance update. */
	private int internalSuccessorUpdates;
	
	/** Number of times an internal prefix got a new successor, with an add or delete. */
	private int internalSuccessorAddDel;
	
	/** Number of times an external prefix got a new successor, with a distance update. */
	private int externalSuccessorUpdates;
	
	/** Number of times an external prefix got a new successor, with an add or delete. */
	private int externalSuccessorAddDel;
	
	/** Updates that we sent for internal prefixes. */
	private int internalUpdatesSent;
	
	/** Queries that we sent for internal prefixes. */
	private int internalQueriesSent;
	
	/** Updates that we sent for external prefixes. */
	private int externalUpdatesSent;
	
	/** Queries that we sent for external prefixes. */
	private int externalQueriesSent;

	/**
	 * Parameterized contructor.
	 * @param address our address
	 */
	public DualRouter(final Integer address) {
		super(address);
	}

	/**
	 * Get prefix state data for a prefix.
	 * If such data does not exist, it is created.
	 * 
	 * @param prefix the prefix
	 * @return the requested prefix state data.
	 */
	private PrefixStateData getStateData(final int prefix) {
		// Acquire prefix state.
		PrefixStateData prefixData = prefixStore.findStateData(prefix);
		// If there was no prefix state, init it.
		if (prefixData != null) {
			return prefixData;
		}
		prefixData = prefixStore.initStateData(prefix, -1, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, 1, false);
		// Special-case to set our own advertised prefixes.
		if (prefix != address) {
			info("Prefix state created for {0}", prefix);
		} else {
			info("Prefix state created for self");
			// The self entry has reported distance 0 over a link of 0, so the sum is 0 and the
			// prefix stays feasible even once FD is 0.
			prefixStore.addNeighborData(prefixData, address, 0, 0, false, null);
			// This is evaluated immediately so the self prefix goes passive with distance 0 and a
			// route before any neighbor is known.
			evaluateFC(prefixData, address);
		}
		return prefixData;
	}

	@Override
	protected void postAdd(final Simulator sim) {
		super.postAdd(sim);
		// Setup state for local prefix.
		getStateData(address);
	}

	protected void fakeInitNeighbor(final int neighbor, final Object info) {
		// For each of our prefixes: add the neighbor to its state, with inf. distance.
		// Note: We set the cause to UPDATE here - it makes sense for us to re-evaluate things because the neighbor 
		// has joined.
		// However, this would normally not be the case. In the real world we would receive either several
		// replies or an update with a distance of inf. The result would be the same (FC met becomes unmet,
		// queries are sent, etc.) but the event causing it would be a query or reply, not an update.
		final Iterator<? extends PrefixStateData> it = prefixStore.getIterator();
		while (it.hasNext()) {
			final PrefixStateData prefixData = it.next();
			updateNeighborReportedDistance(prefixData, neighbor,
					Integer.MAX_VALUE, MessageType.UPDATE, info);
		}
	}

	protected void fakeUpdateNeighbor(final int neighbor, final int distance,
			final Object info) {
		// The prefix state is the neighbor's own address, as if it had announced itself.
		final PrefixStateData prefixData = getStateData(neighbor);
		handleMessage(prefixData, neighbor, distance, MessageType.UPDATE, info);
	}

	@Override
	public void advertisePrefix(final int prefix) {
		super.advertisePrefix(prefix);
		// New prefix - init it for all our neighbors.
		// Note: We set the cause to UPDATE here - it makes sense for us to re-evaluate things because a new prefix
		// has joined.
		// However, this would normally not be the case. In the real world there will be an initial update
		// with all our prefixes sent to all neighbors as part of link-up.
		Iterator<? extends PrefixStateData> it = prefixStore.getIterator();
		while (it.hasNext()) {
			final PrefixStateData prefixData = it.next();
			// The advertised prefix is added as a pseudo-neighbor to every prefix with infinite
			// distance. An external prefix (10000 and up) gets link metric 10000000, so its own
			// distance becomes 0 + 10000000.
			updateNeighborReportedDistance(prefixData, prefix,
					Integer.MAX_VALUE, MessageType.UPDATE, null);
		}
		// Now handle the advertisement as an UPDATE from ourselves, with a distance of 0.
		final PrefixStateData prefixData = getStateData(prefix);
		// This is an UPDATE from the prefix itself at distance 0; it makes the prefix its own
		// successor.
		handleMessage(prefixData, prefix, 0, MessageType.UPDATE, null);
	}

	@Override
	public void withdrawAdvertisedPrefix(final int prefix) {
		super.withdrawAdvertisedPrefix(prefix);
		// It makes no sense to detach the local prefix from itself - this sets the distance
		// in a table that doesn't exist anymore.
		// Also, removing the local prefix for a prefix state causes a host of errors.
		// Thus, we just remove the the neighbor data.
		removeNeighbor(prefix, null);
		// We ignore orphaned neighbor data for external neighbors.
	}

	private void flood(final int prefix,
			final int distance, final MessageType type,
			final Object info) {
		if (!isInSim()) {
			return;
		}
		// With a fake IGP, internal prefixes are not flooded.
		if (prefix < LOCAL_SPLIT && sim.isFakeIGP()) {
			return;
		}
		// Replies are sent only to a single neighbor through replyToNeighbor.
		if (type == MessageType.REPLY) {
			throw new IllegalStateException("Replies are not flooded");
		}
		for (TIntIterator it = ifaceMap.keySet().iterator();it.hasNext();) {
			int neighbor = it.next();
			Message msg = new DualMessage(address, neighbor, prefix, distance,
					type, info);
			sim.enqueueEvent(new AddSimObjectEvent(msg));
			if (prefix < LOCAL_SPLIT) {
				if (type == MessageType.QUERY) {
					internalQueriesSent++;
				}
				if (type == MessageType.UPDATE) {
					internalUpdatesSent++;
				}
			} else {
				if (type == MessageType.QUERY) {
					externalQueriesSent++;
				}
				if (type == MessageType.UPDATE) {
					externalUpdatesSent++;
				}
			}
			info("\t Flooding {0} to {1}", msg, neighbor);
		}
	}

	public void handleMessage(final int neighbor,
			final int prefix, final int dist, final MessageType type, final Object info) {
		info("Received {0} from {1} for {2} dist {3}", type, neighbor,
				prefix, dist);
		// Messages are only taken from neighbors with an interface in ifaceMap.
		if (!ifaceMap.containsKey(neighbor)) {
			throw new IllegalArgumentException("Bad neighbor");
		}
		// Acquire prefix state.
		final PrefixStateData prefixData = getStateData(prefix);
		// Handle the message.
		handleMessage(prefixData, neighbor, dist, type, info);
	}

	@Override
	public void attach(final Link link, final Router otherEndpoint) {
		super.attach(link, otherEndpoint);
		// With a fake IGP, links create no DUAL neighbor state.
		if (sim.isFakeIGP()) {
			return;
		}
		addNewNeighbor(otherEndpoint.getAddress(), null); 
	}

	@Override
	public void detach(final Router otherEndpoint) {
		super.detach(otherEndpoint);
		if (!isInSim()) {
			return;
		}
		// The lost neighbor is treated as reporting an infinite distance for every prefix.
		if (sim.isFakeIGP()) {
			return;
		}
		removeNeighbor(otherEndpoint.getAddress(), null);
	}

	private void addNewNeighbor(final int neighbor, final Object info) {
		// First, we add a previously inf. distance in all our fields for this neighbor.
		Iterator<? extends PrefixStateData> it = prefixStore.getIterator();
		while (it.hasNext()) {
			final PrefixStateData prefixData = it.next();
			updateNeighborReportedDistance(prefixData, neighbor,
					Integer.MAX_VALUE, MessageType.UPDATE, info);
		}
		// Next, we send updates (and pseudo-updates) for all the prefixes we have an actual finite metric to.
		it = prefixStore.getIterator();
		while (it.hasNext()) {
			final PrefixStateData prefixData = it.next();
			// Also, filter out infinite distances. We don't want to send pseudo-updates for those.
			if (prefixData.getDistance() < Integer.MAX_VALUE) {
				Message msg = new DualMessage(address, neighbor,
						prefixData.getPrefix(),
						prefixData.getDistanceToReport(), MessageType.UPDATE,
						prefixData.getInfo());
				sim.enqueueEvent(new AddSimObjectEvent(msg));
				if (prefixData.getPrefix() < LOCAL_SPLIT) {
					internalUpdatesSent++;
				} else {
					externalUpdatesSent++;
				}
			}
		}
		info("New neighbor added {0}", neighbor);
	}

	private void removeNeighbor(final int neighbor, final Object info) {
		Iterator<? extends PrefixStateData> it = prefixStore.getIterator();
		while (it.hasNext()) {
			final PrefixStateData prefixData = it.next();
			detachNeighbor(prefixData, neighbor, info);
		}
		info("Neighbor {0} detached", neighbor);
	}

	@Override
	public void linkMetricChanged(final Link link, final float newMetric, final int otherEndpoint) {
		super.linkMetricChanged(link, newMetric, otherEndpoint);
		Iterator<? extends PrefixStateData> it = prefixStore.getIterator();
		// oldDist is read once before the loop because updateDistanceToNeighbor stores the new
		// link cost for the whole store on the first prefix it handles. Reading it per prefix
		// would make every later prefix see oldDist == newDist and miss the successor-increase
		// cause. The float metric is truncated toward zero, so 2.7 becomes 2.
		int oldDist = prefixStore.getDistanceToNeighbor(otherEndpoint);
		while (it.hasNext()) {
			final PrefixStateData prefixData = it.next();
			updateDistanceToNeighbor(prefixData, otherEndpoint, oldDist, (int) newMetric);
		}
	}

	@Override
	public SimObject clone() {
		// The copy has the same address and starts with no prefix state or counters.
		return new DualRouter(address);
	}

	//Handlers
	
	/**
	 * Checks if the router has received all expected replies.
	 * 
	 * @param prefixData the prefix for which to check
	 * @return true if all expected replies have arrived
	 */
	boolean notExpectingReply(final PrefixStateData prefixData) {
		for (PerNeighborData data : prefixData.getNeighborData()) {
			if (data.isExpectingReply()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends a DUAL reply in response to a query to a neighbor.
	 * 
	 * @param prefixData the prefix for which to reply
	 * @param neighbor the neigbhor to which to reply
	 * @param distance the distance to report
	 */
	void replyToNeighbor(final PrefixStateData prefixData, final int neighbor, final int distance) {
		Message msg = new DualMessage(address, neighbor, prefixData.getPrefix(), distance, MessageType.REPLY, prefixData.getInfo());
		sim.enqueueEvent(new AddSimObjectEvent(msg));
		info("Sent reply for {0} to {1} d {2}", prefixData.getPrefix(), neighbor, distance);
	}
	
	// Event handlers

	void handleMessage(final PrefixStateData prefixData, final int neighbor, final int newDist, final MessageType type,
			final Object info) {
		// Record the causes for this message, then update the reported distance.
		if (type == MessageType.UPDATE) {
			if (prefixData.getPrefix() >= LOCAL_SPLIT) {
				externalUpdatesReceived++;
			} else {
				internalUpdatesReceived++;
			}
			prefixStore.setCause(prefixData, Cause.UPDATE);
		}
		if (type == MessageType.QUERY) {
			if (prefixData.getPrefix() >= LOCAL_SPLIT) {
				externalQueriesReceived++;
			} else {
				internalQueriesReceived++;
			}
			prefixStore.setCause(prefixData, Cause.QUERY);

			// The query cause stays set, and this one is added when the sender is the current
			// successor.
			if (neighbor == prefixData.getSuccessor()) {
				prefixStore.setCause(prefixData, Cause.QUERY_FROM_S);
			}
		}
		if (type == MessageType.REPLY) {
			prefixStore.setCause(prefixData, Cause.REPLY);
			PerNeighborData neighborData = prefixData
					.findNeighborData(neighbor);
			// A reply with no outstanding query for this neighbor is a protocol error.
			if (neighborData == null
					|| !neighborData.isExpectingReply()) {
				throw new IllegalStateException("Unexpected reply at " + address
						+ " from " + neighbor + " for "
						+ prefixData.getPrefix());
			} else {
				// The neighbor sent us a reply, don't expect one more.
				prefixStore.setNeighborExpectingReply(prefixData, neighborData, false);

				// Special case - the last reply came in.
				if (notExpectingReply(prefixData)) {
					// This is set only when no neighbor is still expected to reply.
					prefixStore.setCause(prefixData, Cause.LAST_REPLY);
				}
			}
		}

		updateNeighborReportedDistance(prefixData, neighbor, newDist, type, info);
	}

	void updateNeighborReportedDistance(final PrefixStateData prefixData, final int neighbor,
			final int newDist, final MessageType type, final Object info) {
		PerNeighborData neighborData;
		if ((neighborData = prefixData.findNeighborData(neighbor)) == null) {
			// Internal neighbors must have an interface in ifaceMap; their metric is truncated to
			// int.
			if (neighbor < LOCAL_SPLIT) {
				// A new neighbor appeared. Store state for it.
				neighborData = prefixStore.addNeighborData(prefixData, neighbor, Integer.MAX_VALUE,
						(int) ifaceMap.get(neighbor).getMetric(), false, info);
			} else {
				// External neighbors (addresses of 10000 and up) have no local link,
				// so they get a fixed large link metric instead.
				neighborData = prefixStore.addNeighborData(prefixData, neighbor, Integer.MAX_VALUE,
						EXT_ADVERTISED_METRIC, false, info);
			}
		}
		info("Updated dist for {0} via neighbor {1} to {2} {3}", prefixData.getPrefix(), neighbor, newDist, type);

		// We still have to treat special cases - when the distance to the successor for the prefix increases.
		if (neighbor == prefixData.getSuccessor() && neighborData.getReportedDistance() < newDist) {
				prefixStore.setCause(prefixData, Cause.INCREASE_D);
		}

		prefixStore.setNeighborReportedDistance(prefixData, neighborData, newDist, info);
		// This is flagged only when the new report is infinite and the prefix's current distance
		// is already infinite.
		if (newDist == Integer.MAX_VALUE
				&& prefixData.getDistance() == Integer.MAX_VALUE) {
			prefixStore.setCause(prefixData, Cause.INF_DIST);
		}

		// Finally, dispatch the FSM and reset causes.
		evaluateFC(prefixData, neighbor);
	}

	void detachNeighbor(final PrefixStateData prefixData, final int neighbor, final Object info) {
		PerNeighborData neighborData;
		if ((neighborData = prefixData.findNeighborData(neighbor)) == null) {
			// No foul here, just don't do anything - some prefixes may be
			// detached multiple times (i.e. if a non-advertised prefix is
			// seen multiple times), but it is cleared only the first time.
			return;
		}
		// Special-case - it is an decrease event, but goes to +inf.
		// We interpret this as an increase event.
		if (neighbor == prefixData.getSuccessor()
				&& prefixStore.getDistanceToNeighbor(neighbor) < Integer.MAX_VALUE
				&& neighborData.getReportedDistance() < Integer.MAX_VALUE) {
				prefixStore.setCause(prefixData, Cause.INCREASE_D);
		}
		// The report is set to infinity before the expecting-reply flag is cleared, so the
		// last-reply check below sees this neighbor as gone.
		prefixStore.setNeighborReportedDistance(prefixData, neighborData, Integer.MAX_VALUE, info);
		if (prefixData.getDistance() == Integer.MAX_VALUE) {
			prefixStore.setCause(prefixData, Cause.INF_DIST);
		}
		// Suppose that we detach from a neighbor. Assume the worst case scenario
		// - the link between us went down.
		//
		// If we were expecting a reply from the other router, we will never hear from it again - it's down.
		// So rectify the state of the world - we didn't get any replies.
		//
		// Note that we chose to do this after we've set Rj to +inf - this way checking for the last reply happens
		// to ignore the neighbor that we lost.
		if (neighborData.isExpectingReply()) {
			prefixStore.setNeighborExpectingReply(prefixData, neighborData, false);

			// Special case - the last reply came in.
			if (notExpectingReply(prefixData)) {
				prefixStore.setCause(prefixData, Cause.LAST_REPLY);
			}
		}

		// As far as tracking what neighbor went down, we can punt this problem to the actual contents of the
		// LINK_COST_CHANGE cause - it abstracts away the direction and magnitude of the change.
		// We don't need to know which previous L_c increased to infinity, which enabled the selected replies,
		// we can just look at the set of neighbors we are waiting for replies from.
		prefixStore.setCause(prefixData, Cause.LINK_COST_CHANGE);

		// Finally, dispatch the FSM and reset causes.
		info("Detached for {0} neighbor {1}", prefixData.getPrefix(), neighbor);
		evaluateFC(prefixData, neighbor);
	}

	void updateDistanceToNeighbor(final PrefixStateData prefixData, final int neighbor, final int oldDist,
			final int newDist) {
		// Prefixes that never recorded this neighbor are left untouched.
		if (prefixData.findNeighborData(neighbor) == null) {
			return;
		}
		// Special-case - an increase of the link cost to the successor.
		if (neighbor == prefixData.getSuccessor()
				&& oldDist < newDist) {
			prefixStore.setCause(prefixData, Cause.INCREASE_D);
		}
		prefixStore.setDistanceToNeighbor(neighbor, newDist);
		prefixStore.setCause(prefixData, Cause.LINK_COST_CHANGE);

		// Finally, dispatch the FSM and reset causes.
		evaluateFC(prefixData, neighbor);
	}

	// Tasks
	
	/**
	 * A hook for subclasses - method called when we change the successor for a prefix
	 * 
	 * @param prefix the prefix
	 * @param info associated info (from received packet)
	 * @param addDel true when we added/removed the route, not when we updated the distance to it
	 */
	protected void postUpdateSuccessor(final int prefix, final Object info, final boolean addDel) {
	}
	
	void updateSuccessor(final PrefixStateData prefixData, final int newSuccessor, final int newDist) {
		// -1 means the routing table has no entry for the prefix. This is what separates an add
		// from an update below.
		int currDist = -1;
		if (prefixData.isActive()) {
			throw new IllegalStateException("Cannot update successor while active");
		}
		final RoutingEntry entry = getRoutingTable().getRoutingEntry(prefixData.getPrefix());
		if (entry != null) {
			debug("Curr cost for {0} {1}", prefixData.getPrefix(), entry.getCost());
			currDist = entry.getCost();
		}
		// Update route if successor or distance to it changes.
		// Check current distance as well - if it is the same, there is no point in adding a route.
		// This essentially suppresses unneeded route add attempts - in effect, changes.
		if (prefixData.getSuccessor() == newSuccessor
				&& currDist == newDist) {
			debug("Successor not changed for {0}", prefixData.getPrefix());
		} else {
			info("Changing successor for {0} from {1} to {2} dist {3} (from {4})", prefixData.getPrefix(),
					prefixData.getSuccessor(), newSuccessor, newDist, currDist);
			if (prefixData.getPrefix() < LOCAL_SPLIT) {
				// An update means a route existed and the new distance is finite, e.g. 5 -> 7. A
				// missing route (currDist -1) or a new distance of MAX counts as an add or delete.
				if (currDist != -1 && newDist != Integer.MAX_VALUE) {
					internalSuccessorUpdates++;
				} else {
					internalSuccessorAddDel++;
				}
			} else {
				if (currDist != -1 && newDist != Integer.MAX_VALUE) {
					externalSuccessorUpdates++;
				} else {
					externalSuccessorAddDel++;
				}
			}
			if (newDist < Integer.MAX_VALUE) {
				getRoutingTable().addRoute(prefixData.getPrefix(), newSuccessor, newDist);
			} else {
				getRoutingTable().delRoute(prefixData.getPrefix());
			}
			prefixStore.setSuccessor(prefixData, newSuccessor);
			// Only treat this as a suppressed-change-able event if that is indeed the case.
			// When a route is being removed or added, it is not treated that way.
			if (currDist != -1 && newDist != Integer.MAX_VALUE) {
				postUpdateSuccessor(prefixData.getPrefix(), prefixData.getInfo(), false);
			} else {
				postUpdateSuccessor(prefixData.getPrefix(), prefixData.getInfo(), true);
			}
		}
	}

	void updateDistanceToReport(final PrefixStateData prefixData, final int newDist, final Object info) {
		if (prefixData.isActive()) {
			throw new IllegalStateException("Cannot update DR while active");
		}
		if (prefixData.getDistanceToReport() != newDist) {
			prefixStore.setDistanceToReport(prefixData, newDist, info);
			flood(prefixData.getPrefix(), prefixData.getDistanceToReport(), MessageType.UPDATE, info);
		} else {
			debug("Distance to {0} not changed ({1})", prefixData.getPrefix(), newDist);
		}
	}

	void updateFeasibleDistance(final PrefixStateData prefixData, final int newDist) {
		if (prefixData.isActive()) {
			throw new IllegalStateException("Cannot update FD while active");
		}
		// While passive, FD only moves down: FD 10 with newDist 12 stays 10, and with newDist 8 it
		// becomes 8. The only resets are when the prefix goes active or returns passive via
		// toPassiveFromActiveThreeOrOne.
		prefixStore.setFeasibleDistance(prefixData, Math.min(prefixData.getFeasibleDistance(), newDist));
	}

	boolean fcMet(final PrefixStateData prefixData, final int minReportedDistance) {
		// FC is satisfied if R_j < FD, or if both R_j and FD are 0.
		if (minReportedDistance == 0 && prefixData.getFeasibleDistance() == 0) {
			return true;
		}
		return minReportedDistance < prefixData.getFeasibleDistance();
	}

	private int sumDist(final PerNeighborData neighborData) {
		final int dist =
				prefixStore.getDistanceToNeighbor(neighborData.getNeighbor());
		// Integer.MAX_VALUE stands for infinity, and adding to it would wrap negative. So any
		// infinite part makes the whole sum infinite; for example a report of 5 over a link of 3
		// gives 8, while MAX over a link of 3 gives MAX.
		if (neighborData.getReportedDistance() != Integer.MAX_VALUE
				&& dist != Integer.MAX_VALUE) {
			return neighborData.getReportedDistance() + dist;
		}
		return Integer.MAX_VALUE;
	}
	
	int getMinReportedDist(final PrefixStateData prefixData) {
		int minDist = Integer.MAX_VALUE;
		int minReportedDistance = Integer.MAX_VALUE;
		for (final PerNeighborData neighborData : prefixData.getNeighborData()) {
			final int dist = sumDist(neighborData);
			// Same tie rule as evaluateFC, so both pick the same neighbor's reported distance when
			// sums are equal.
			if (dist <= minDist) {
				minDist = dist;
				minReportedDistance = neighborData.getReportedDistance();
			}
		}
		return minReportedDistance;
	}
	
	final void evaluateFC(final PrefixStateData prefixData, final int neighborThatTriggered) {
		// The basics - find out the new minimum distance and successor.
		// Also, track what the minimum reported distance is, for evaluating the
		// feasibility condition.
		int minNeighbor = -1;
		int minDist = Integer.MAX_VALUE;
		int minReportedDistance = Integer.MAX_VALUE;
		// A prefix always holds at least the self entry or one neighbor. An empty list would leave
		// no successor to choose.
		if (prefixData.getNeighborData().isEmpty()) {
			throw new IllegalStateException(
					"Unable to updte FS with no known neighbors");
		}
		for (final PerNeighborData neighborData : prefixData.getNeighborData()) {
			final int dist = sumDist(neighborData);
			// Because the test is <=, ties go to the neighbor iterated last. If every sum is
			// infinite, minNeighbor still ends up as the last neighbor and never stays -1 once the
			// empty check has passed.
			if (dist <= minDist) {
				minDist = dist;
				minNeighbor = neighborData.getNeighbor();
				minReportedDistance = neighborData.getReportedDistance();
			}
		}
		if (minDist != prefixData.getDistance()) {
			info("New best distance {0} for {1} via {2}", minDist, prefixData.getPrefix(), minNeighbor);
		}
		// Check the feasibility condition for the best neighbor.
		if (fcMet(prefixData, minReportedDistance)) {
			prefixStore.setCause(prefixData, Cause.FC_SATISFIED);
			info("FC met for {0} min D {1}, RD {2} vs FD {3} via {4}", prefixData.getPrefix(), minDist,
					minReportedDistance,
					prefixData.getFeasibleDistance(), minNeighbor);
		} else {
			info("FC failed for {0} min D {1}, RD {2} vs FD {3}"
					+ " via {4} fsm {5} causes {6}",
					prefixData.getPrefix(), minDist, minReportedDistance,
					prefixData.getFeasibleDistance(), minNeighbor,
					prefixData.getQueryOrigin(),
					prefixData.prettyPrintCauses());
		}

		// Finally, dispatch the actual FSM.
		fsmDispatch(prefixData, minDist, minNeighbor, neighborThatTriggered);

		// Clear the causes, we're done with them.
		prefixStore.clearCauses(prefixData);
	}

	// FSM transitions.

	void fsmDispatch(final PrefixStateData prefixData, final int minDist, final int minNeighbor, final int neighborThatTriggered) {
		// Passive state (query origin 1).
		if (prefixData.getQueryOrigin() == 1 && !prefixData.isActive()) {
			// Passive handling: a feasible or unreachable prefix stays passive and updates its
			// state. An unmet FC goes active, using origin 3 if the query came from the successor
			// and origin 1 otherwise.
			if (prefixData.fcMetOrInfDist()) {
				if (prefixData.fcMetQuery()) {
					replyToNeighbor(prefixData, neighborThatTriggered, minDist);
				}
				passiveUpdateState(prefixData, minDist, minNeighbor);
				return;
			} else if (prefixData.fcUnmet()) {
				if (prefixData.queryNotFromS()) {
					// A query not from the successor is answered with the old distance to report
					// before the prefix goes active.
					replyToNeighbor(prefixData, neighborThatTriggered, prefixData.getDistanceToReport());
				}
				if (prefixData.queryFromS()) {
					toThreeFromPassive(prefixData);
				} else {
					toOneFromPassive(prefixData);
				}
				return;
			}
		}

		// State 3 (active -> active)
		if (prefixData.getQueryOrigin() == 3 && prefixData.isActive()) {
			if (prefixData.queryNotFromS()) {
				replyToNeighbor(prefixData, neighborThatTriggered, prefixData.getDistanceToReport());
			}
			// In state 3, we respond to an increase in distance from our successor by going to state
			// 2 and waiting to receive additional updates.
			if (prefixData.distIncrease()) {
				toActiveTwoFromActiveThree(prefixData);
				return;
			}
			// A query from our successor cannot arrive in this state.
			if (prefixData.queryFromS()) {
				throw new IllegalStateException("Should not happen");
			}
			// Update state if we received the last reply expected.
			if (prefixData.lastReply()) {
				// The pending query from the successor is answered with the final distance before
				// returning to passive.
				replyToNeighbor(prefixData, prefixData.getSuccessor(), minDist);
				toPassiveFromActiveThreeOrOne(prefixData, minDist, neighborThatTriggered);
				return;
			}
		} else if (prefixData.getQueryOrigin() == 1 && prefixData.isActive()) {
			// State 1 (active -> active)
			if (prefixData.queryNotFromS()) {
				replyToNeighbor(prefixData, neighborThatTriggered, prefixData.getDistanceToReport());
			}
			if (prefixData.queryFromS()) {
				toActiveTwoFromActiveOne(prefixData);
				return;
			}
			if (prefixData.distIncrease()) {
				toActiveZeroFromActiveOne(prefixData);
				return;
			}
			// Update state if we received the last reply expected.
			if (prefixData.lastReply()) {
				toPassiveFromActiveThreeOrOne(prefixData, minDist, neighborThatTriggered);
				return;
			}
		} else if (prefixData.getQueryOrigin() == 2 && prefixData.isActive()) {
			// State 2 (active -> active)
			if (prefixData.queryNotFromS()) {
				replyToNeighbor(prefixData, neighborThatTriggered, prefixData.getDistanceToReport());
			}
			// All is forgiven - continue waiting on the list of neighbors.
			// Update state if we received the last reply expected.
			if (prefixData.lastReply()) {
				// The FC is checked against the reported distance of the best neighbor now, not
				// the one found by the triggering evaluation.
				if (fcMet(prefixData, getMinReportedDist(prefixData))) {
					replyToNeighbor(prefixData, prefixData.getSuccessor(), minDist);
					toPassiveFromActiveTwoOrZero(prefixData, minDist, neighborThatTriggered);
					return;
				}	else {
					toActiveThreeFromActiveTwo(prefixData, minDist, minNeighbor, neighborThatTriggered);
					return;
				}
			}
		} else if (prefixData.getQueryOrigin() == 0 && prefixData.isActive()) {
			// State 0 (active -> active)
			if (prefixData.queryNotFromS()) {
				replyToNeighbor(prefixData, neighborThatTriggered, prefixData.getDistanceToReport());
			}
			// Update state if we received the last reply expected.
			if (prefixData.lastReply()) {
				if (fcMet(prefixData, getMinReportedDist(prefixData))) {
					// No reply here - the successor can be installed
					// to point back at us, which means we would reply to ourselves.
					toPassiveFromActiveTwoOrZero(prefixData, minDist, neighborThatTriggered);
					return;
				}	else {
					toActiveOneFromActiveZero(prefixData, minDist, minNeighbor, neighborThatTriggered);
					return;
				}
			}
			if (prefixData.queryFromS()) {
				toActiveTwoFromActiveZero(prefixData);
				return;
			}
		} else {
			throw new IllegalStateException("Don't know how to handle " + prefixData.prettyPrintCauses() + " state "
					+ prefixData.getQueryOrigin());
		}
	}

	void passiveUpdateState(final PrefixStateData prefixData, final int minDist, final int minNeighbor) {
		// minNeighbor always names a neighbor present in the list (see evaluateFC), so
		// neighborData is looked up from existing state.
		final PerNeighborData neighborData = prefixData.findNeighborData(minNeighbor);
		// Order matters: all three setters throw while active, and updateDistanceToReport floods
		// an UPDATE only when the reported value actually changes. The stored distance is set
		// last.
		updateDistanceToReport(prefixData, minDist, neighborData.getInfo());
		updateFeasibleDistance(prefixData, minDist);
		updateSuccessor(prefixData, minNeighbor, minDist);
		prefixStore.setDistance(prefixData, minDist);
	}

	void onActivation(final PrefixStateData prefixData) {
		// When going active, we initialize our own distances to the distance
		// through the current successor.
		final PerNeighborData neighborData = prefixData.findNeighborData(prefixData.getSuccessor());
		// Activation assumes the current successor has neighbor data. The new distance, FD and DR
		// all become the cost through it, which may be infinite.
		final int newDist = sumDist(neighborData);
		prefixStore.setDistance(prefixData, newDist);

		// The distances obviously change to that of going through the successor,
		// and the distance to report changes too, by definition.
		prefixStore.setFeasibleDistance(prefixData, newDist);
		prefixStore.setDistanceToReport(prefixData, newDist, neighborData.getInfo());
	}

	private void updateExpected(final PrefixStateData prefixData) {
		for (TIntIterator it = ifaceMap.keySet().iterator();it.hasNext();) {
			int neighbor = it.next();
			PerNeighborData neighborData;
			if ((neighborData = prefixData.findNeighborData(neighbor)) == null) {
				neighborData = prefixStore.addNeighborData(prefixData, neighbor, Integer.MAX_VALUE,
					(int) ifaceMap.get(neighbor).getMetric(), false, null);
			}
			info("\tExpecting reply from {0} for {1}", neighbor,
					prefixData.getPrefix());
			// Every interface neighbor is marked as expecting a reply, which is the same set flood
			// just queried. Neighbors with no prior data get an infinite report and their current
			// link metric.
			prefixStore.setNeighborExpectingReply(prefixData, neighborData, true);
		}
	}
	
	void toOneFromPassive(final PrefixStateData prefixData) {
		prefixStore.setQueryOrigin(prefixData, 1);
		onActivation(prefixData);
		info("Activating prefix {0}, sending queries (qo 1) {1}", prefixData.getPrefix(), prefixData.getNeighborData());
		// Queries are flooded before setActive(true), and flood does not check the active flag.
		// With no interfaces, nothing is sent, nothing is expected, and the check below returns to
		// passive at once.
		flood(prefixData.getPrefix(),
				prefixData.getDistanceToReport(), MessageType.QUERY, prefixData.getInfo());
		updateExpected(prefixData);
		prefixStore.setActive(prefixData, true);
		// A router with no neighbors will immediately change to "passive".
		if (notExpectingReply(prefixData)) {
			info("No neighbors - moving to passive");
			// Passing the router's own address as the trigger means no reply goes to a neighbor.
			// The distance becomes infinite.
			toPassiveFromActiveThreeOrOne(prefixData, Integer.MAX_VALUE, address);
		}
	}

	void toThreeFromPassive(final PrefixStateData prefixData) {
		prefixStore.setQueryOrigin(prefixData, 3);
		onActivation(prefixData);
		info("Activating prefix {0}, sending queries (qo 3) {1}", prefixData.getPrefix(), prefixData.getNeighborData());
		flood(prefixData.getPrefix(),
				prefixData.getDistanceToReport(), MessageType.QUERY, prefixData.getInfo());
		updateExpected(prefixData);
		prefixStore.setActive(prefixData, true);
		// A router with no neighbors will immediately change to "passive".
		if (notExpectingReply(prefixData)) {
			info("No neighbors - moving to passive");
			toPassiveFromActiveThreeOrOne(prefixData, Integer.MAX_VALUE, address);
		}
	}
	
	void toPassiveFromActiveThreeOrOne(final PrefixStateData prefixData, final int minDist, final int neighborThatTriggered) {
		info("Received all replies, becoming passive for {0} (3 or 1)", prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 1);
		prefixStore.setActive(prefixData, false);
		// FD is reset to infinity so the evaluation below can feasibly accept any finite neighbor.
		// passiveUpdateState then lowers FD to the new minimum.
		prefixStore.setFeasibleDistance(prefixData, Integer.MAX_VALUE);
		prefixStore.setDistance(prefixData, minDist);

		// With no interfaces, the infinite-distance cause is set so the re-evaluation below treats
		// the prefix as unreachable.
		if (ifaceMap.isEmpty() && prefixData.getDistance() == Integer.MAX_VALUE) {
			prefixStore.setCause(prefixData, Cause.INF_DIST);
		}
		// Finally, evaluate the FSM again - we may have sent stale information down without knowing it.
		evaluateFC(prefixData, neighborThatTriggered);
	}

	void toActiveTwoFromActiveThree(final PrefixStateData prefixData) {
		info("Moved 3->2 {0} for {1}", prefixData.prettyPrintCauses(), prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 2);
	}

	void toActiveThreeFromActiveTwo(final PrefixStateData prefixData, final int minDist, final int minNeighbor, final int neighborThatTriggered) {
		info("Moved 2->3 {0} for {1}", prefixData.prettyPrintCauses(), prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 3);
		// Going from 2 back to 3 is a fresh activation: distances are reset through the successor,
		// and queries go to every neighbor again.
		onActivation(prefixData);
		info("Activating prefix {0}, sending queries (qo 3) {1}", prefixData.getPrefix(), prefixData.getNeighborData());
		flood(prefixData.getPrefix(), prefixData.getDistanceToReport(), MessageType.QUERY, prefixData.getInfo());
		updateExpected(prefixData);
		prefixStore.setActive(prefixData, true);
	}
	
	void toActiveTwoFromActiveOne(final PrefixStateData prefixData) {
		prefixStore.setQueryOrigin(prefixData, 2);
	}

	void toActiveZeroFromActiveOne(final PrefixStateData prefixData) {
		info("Moved 1->0 {0} for {1}", prefixData.prettyPrintCauses(), prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 0);
	}

	void toActiveOneFromActiveZero(final PrefixStateData prefixData, final int minDist, final int minNeighbor, final int neighborThatTriggered) {
		info("Moved 0->1 {0} for {1}", prefixData.prettyPrintCauses(), prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 1);
		onActivation(prefixData);
		info("Activating prefix {0}, sending queries (qo 1) {1}", prefixData.getPrefix(), prefixData.getNeighborData());
		flood(prefixData.getPrefix(),
				prefixData.getDistanceToReport(), MessageType.QUERY, prefixData.getInfo());
		updateExpected(prefixData);
		prefixStore.setActive(prefixData, true);
	}

	void toActiveTwoFromActiveZero(final PrefixStateData prefixData) {
		info("Moved 0->2 {0} for {1}", prefixData.prettyPrintCauses(), prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 2);
	}
	
	void toPassiveFromActiveTwoOrZero(final PrefixStateData prefixData, final int minDist, final int neighborThatTriggered) {
		info("Received all replies, becoming passive for {0} (2 or 0)", prefixData.getPrefix());
		prefixStore.setQueryOrigin(prefixData, 1);
		prefixStore.setActive(prefixData, false);
		// We don't reset the FD here.
		// We set the distance we kept track of through incoming replies.
		prefixStore.setDistance(prefixData, minDist);
		evaluateFC(prefixData, neighborThatTriggered);
	}

	void discardLocalRoutingInfo() {
		prefixStore.discardLocalRoutingData();
	}
	
	public int getInternalUpdatesReceived() {
		return internalUpdatesReceived;
	}

	public int getInternalQueriesReceived() {
		return internalQueriesReceived;
	}

	public int getExternalUpdatesReceived() {
		return externalUpdatesReceived;
	}

	public int getExternalQueriesReceived() {
		return externalQueriesReceived;
	}

	public int getInternalSuccessorUpdates() {
		return internalSuccessorUpdates;
	}

	public int getInternalSuccessorAddDel() {
		return internalSuccessorAddDel;
	}

	public int getExternalSuccessorUpdates() {
		return externalSuccessorUpdates;
	}

	public int getExternalSuccessorAddDel() {
		return externalSuccessorAddDel;
	}

	public int getInternalUpdatesSent() {
		return internalUpdatesSent;
	}

	public int getInternalQueriesSent() {
		return internalQueriesSent;
	}

	public int getExternalUpdatesSent() {
		return externalUpdatesSent;
	}

	public int getExternalQueriesSent() {
		return externalQueriesSent;
	}

}
