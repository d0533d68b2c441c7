/*
 * Keeps DUAL routing state in memory: one PrefixStateData per prefix in a Trove int map, plus one
 * table of link distances to neighbors that every prefix shares. Callers create entries with
 * initStateData, find them with findStateData or getIterator, and change fields only through the
 * setters here, since the data classes' fields are package-private. Every mutator first checks
 * localDiscarded. Once discardLocalRoutingData has removed the prefixes below Router.LOCAL_SPLIT,
 * any write touching such a prefix throws IllegalStateException. Reads are not checked, and
 * findStateData returns null for a removed prefix.
 */
package brateria.nik.psim.dual.prefix_state;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Iterator;

import brateria.nik.psim.base.Router;
import brateria.nik.psim.dual.Cause;

/**
 * The DUAL algorithm requires that we store the current & feasible distance,
 * distance reported to neigbours, successor, queryorigin, and whether the 
 * destination is active or not for each destination prefix. We also need to store
 * the last copy of the routing distance sent to each neighbour and from whether
 * we're expecting a reply.
 */

public class MemPrefixStateStore implements PrefixStateStore {
	
	private final TIntObjectMap<PrefixStateData> storeMap = new TIntObjectHashMap<>();
	/**
	 * The map has capacity 2, load factor 0.65, -1 as its no-entry key and Integer.MAX_VALUE as
	 * its no-entry value. It holds one value per neighbor, not per prefix.
	 */
	private final TIntIntMap distancesToNeighbors = new TIntIntHashMap(2, .65f, -1, Integer.MAX_VALUE);
	
	/**
	 * Set by discardLocalRoutingData and never cleared in this class. From then on, writes to
	 * prefixes below Router.LOCAL_SPLIT are refused.
	 */
	private boolean localDiscarded = false;
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#close()
	 */
	@Override
	public void close() {
		// Empties only the per-prefix map; neighbor distances and the localDiscarded flag keep
		// their values.
		storeMap.clear();
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#findStateData(int)
	 */
	@Override
	public PrefixStateData findStateData(int prefix) {
		// Returns null when no state was created for the prefix, or when discardLocalRoutingData
		// removed it.
		return storeMap.get(prefix);
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#initStateData(int, int, int, int, int, int, boolean)
	 */
	@Override
	public PrefixStateData initStateData(int prefix, int successor,
			int feasibleDistance, int distance, int distanceToReport,
			int queryOrigin, boolean active) {
		
		// Creating state for a local prefix after the discard would put it back into the map, so
		// it is refused.
		if(localDiscarded && prefix < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		
		PrefixStateData prefixData = new PrefixStateData(prefix);
		prefixData.successor = successor;
		prefixData.feasibleDistance = feasibleDistance;
		prefixData.distanceToReport = distanceToReport;
		prefixData.distance = distance;
		prefixData.queryOrigin = queryOrigin;
		prefixData.active = active;
		
		// put returns the previous entry. When one existed, the new object has already replaced it
		// in the map by the time the exception is thrown.
		if(storeMap.put(prefix, prefixData) != null)
			throw new IllegalArgumentException("State for prefix already present");
		
		return prefixData;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#getIterator()
	 */
	@Override
	public Iterator<PrefixStateData> getIterator() {
		// Walks the map's values in hash order, not prefix order. The objects are the stored ones,
		// so later setter calls show up in them.
		return storeMap.valueCollection().iterator();
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setSuccessor(brateria.nik.psim.dual.prefix_state.PrefixStateData, int)
	 */
	@Override
	public void setSuccessor(PrefixStateData data, int newSuccessor) {
		// The check reads the prefix from the passed object, not from the map. A reference to a
		// local prefix held from before the discard is therefore still refused.
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.successor = newSuccessor;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setDistanceToReport(brateria.nik.psim.dual.prefix_state.PrefixStateData, int, java.lang.Object)
	 */
	@Override
	public void setDistanceToReport(PrefixStateData data, int newDistanceToReport, Object info) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.distanceToReport = newDistanceToReport;
		data.info = info;
		
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setDistance(brateria.nik.psim.dual.prefix_state.PrefixStateData, int)
	 */
	@Override
	public void setDistance(PrefixStateData data, int newDistance) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.distance = newDistance;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setFeasibleDistance(brateria.nik.psim.dual.prefix_state.PrefixStateData, int)
	 */
	@Override
	public void setFeasibleDistance(PrefixStateData data, int newFeasibleDistance) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.feasibleDistance = newFeasibleDistance;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setActive(brateria.nik.psim.dual.prefix_state.PrefixStateData, boolean)
	 */
	@Override
	public void setActive(PrefixStateData data, boolean active) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.active = active;
	}

	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setQueryOrigin(brateria.nik.psim.dual.prefix_state.PrefixStateData, int)
	 */
	@Override
	public void setQueryOrigin(PrefixStateData data, int newQueryOrigin) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.queryOrigin = newQueryOrigin;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setCause(brateria.nik.psim.dual.prefix_state.PrefixStateData, brateria.nik.psim.dual.Cause)
	 */
	@Override
	public void setCause(PrefixStateData data, Cause cause) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		// Causes build up as bits: each call ORs one mask in, and earlier causes stay until
		// clearCauses sets the field to 0.
		data.causes |= cause.mask;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#clearCauses(brateria.nik.psim.dual.prefix_state.PrefixStateData)
	 */
	@Override
	public void clearCauses(PrefixStateData data) {
		if(localDiscarded && data.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		data.causes = 0;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setNeighborReportedDistance(brateria.nik.psim.dual.prefix_state.PrefixStateData, brateria.nik.psim.dual.prefix_state.PerNeighborData, int, java.lang.Object)
	 */
	@Override
	public void setNeighborReportedDistance(PrefixStateData prefixData, 
			PerNeighborData neighborData, 
			int newReportedDistance,
			Object info) {
		if(localDiscarded && prefixData.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		neighborData.reportedDistance = newReportedDistance;
		neighborData.info = info;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setNeighborExpectingReply(brateria.nik.psim.dual.prefix_state.PrefixStateData, brateria.nik.psim.dual.prefix_state.PerNeighborData, boolean)
	 */
	@Override
	public void setNeighborExpectingReply(PrefixStateData prefixData,
			PerNeighborData neighborData, 
			boolean expectingReply) {
		if(localDiscarded && prefixData.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		neighborData.expectingReply = expectingReply;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#addNeighborData(brateria.nik.psim.dual.prefix_state.PrefixStateData, int, int, int, boolean, java.lang.Object)
	 */
	@Override
	public PerNeighborData addNeighborData(PrefixStateData prefixData, int neighbor, 
			int reportedDistance, 
			int distanceToNeighbor, 
			boolean expectingReply, 
			Object info) {
		if(localDiscarded && prefixData.getPrefix() < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		
		// The distance is stored per neighbor, not per prefix. Adding the same neighbor under
		// another prefix overwrites the value that every prefix sees.
		distancesToNeighbors.put(neighbor, distanceToNeighbor);
		
		PerNeighborData data = new PerNeighborData(neighbor);
		data.reportedDistance = reportedDistance;
		data.expectingReply = expectingReply;
		data.info = info;
		// Appended without looking for an existing record for this neighbor.
		// PrefixStateData.findNeighborData returns the first match in list order.
		prefixData.neighborData.add(data);
		return data;
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#setDistanceToNeighbor(int, int)
	 */
	@Override
	public void setDistanceToNeighbor(int neighbor, int newDistanceToNeighbor) {
		// The LOCAL_SPLIT bound is checked against the neighbor number here, not against a prefix.
		if(localDiscarded && neighbor < Router.LOCAL_SPLIT)
			throw new IllegalStateException("Local routing data already discarded");
		
		distancesToNeighbors.put(neighbor, newDistanceToNeighbor);
	}
	
	/* (non-Javadoc)
	 * @see brateria.nik.psim.dual.prefix_state.PrefixStateStore#getDistanceToNeighbor(int)
	 */
	@Override
	public int getDistanceToNeighbor(int neighbor) {
		// Returns Integer.MAX_VALUE, the map's no-entry value, for a neighbor never added or set.
		return distancesToNeighbors.get(neighbor);
	}
	
	/**
	 * Forgets all locally originated routes
	 */
	public void discardLocalRoutingData() {
		TIntObjectIterator<PrefixStateData> it = storeMap.iterator();
		// A second call throws, so only the first call removes entries.
		if(localDiscarded)
			throw new IllegalStateException("Local routing data already discarded");
		
		// A Trove iterator needs advance() before key(), and it.remove() deletes the current entry
		// without breaking the walk.
		while(it.hasNext()) {
			it.advance();
			if(it.key() < Router.LOCAL_SPLIT) {
				it.remove();
			}
		}
		
		localDiscarded = true;
	}

}
