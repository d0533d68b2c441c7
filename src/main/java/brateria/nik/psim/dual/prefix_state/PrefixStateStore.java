package brateria.nik.psim.dual.prefix_state;

import java.util.Iterator;

import brateria.nik.psim.dual.Cause;

/**
 * The DUAL algorithm requires that we store the current & feasible distance,
 * distance reported to neigbours, successor, queryorigin, and whether the 
 * destination is active or not for each destination prefix. We also need to store
 * the last copy of the routing distance sent to each neighbour and from whether
 * we're expecting a reply.
 */

public interface PrefixStateStore {

	public abstract void close();

	/**
	 * Returns null when the prefix has no state.
	 */
	public abstract PrefixStateData findStateData(int prefix);

	/**
	 * MemPrefixStateStore throws if the prefix already has state, or if it is a local prefix after
	 * a discard.
	 */
	public abstract PrefixStateData initStateData(int prefix, int successor,
			int feasibleDistance, int distance, int distanceToReport,
			int queryOrigin, boolean active);

	/**
	 * Covers every stored prefix, local and learned.
	 */
	public abstract Iterator<? extends PrefixStateData> getIterator();

	public abstract void setSuccessor(PrefixStateData data, int newSuccessor);
	
	public abstract void setDistanceToReport(PrefixStateData data, int newDistanceToReport, Object info);
	
	public abstract void setDistance(PrefixStateData data, int newDistance);
	
	public abstract void setFeasibleDistance(PrefixStateData data, int newFeasibleDistance);
	
	public abstract void setActive(PrefixStateData data, boolean active);

	public abstract void setQueryOrigin(PrefixStateData data, int newQueryOrigin);
	
	public abstract void setCause(PrefixStateData data, Cause cause);
	
	public abstract void clearCauses(PrefixStateData data);
	
	public abstract void setNeighborReportedDistance(PrefixStateData prefixData, 
			PerNeighborData neighborData, 
			int newReportedDistance, Object info);
	
	public abstract void setNeighborExpectingReply(PrefixStateData prefixData,
			PerNeighborData neighborData, 
			boolean expectingReply);
	
	/**
	 * Distances are per neighbor and apply across all prefixes.
	 */
	public abstract void setDistanceToNeighbor(int neighbor, int newDistanceToNeighbor);
	
	/**
	 * MemPrefixStateStore returns Integer.MAX_VALUE for a neighbor that was never set.
	 */
	public abstract int getDistanceToNeighbor(int neighbor);
	
	public abstract PerNeighborData addNeighborData(PrefixStateData prefixData, int neighbor, 
			int reportedDistance, 
			int distanceToNeighbor, 
			boolean expectingReply, Object info);

	/**
	 * Removes prefixes below 10000; after that, writes to them throw.
	 */
	public void discardLocalRoutingData();

}
