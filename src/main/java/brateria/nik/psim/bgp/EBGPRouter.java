package brateria.nik.psim.bgp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brateria.nik.psim.base.RoutingEntry;
import brateria.nik.psim.bgp.attr.ALStore;
import brateria.nik.psim.dual.DualRouter;
import brateria.nik.psim.store.WeakListStore;

/**
 * Extends the {@link DualRouter} functionality with the ability to handle
 * external BGP sessions and injected eBGP updates. It keeps a RIB indexed by
 * (prefix, VPN) tuples and selects the active route through the AL store.
 * Reaction to changes of the active route is left to subclasses.
 * <p>
 * Ideal consistency testing can be performed in {@literal isRIBIdeal}.
 * 
 * @see DualRouter
 */
public abstract class EBGPRouter extends DualRouter {

	/**
	 * VPN id of the table outside any VPN. isRIBIdeal checks it even without an external session
	 * in it.
	 */
	public static final int DEFAULT_VPN = -1;
	public static final int DEFAULT_AS_NUM = 100;

	/**
	 * Maps each (remote peer, VPN) session to the remote AS number.
	 */
	private final Map<AddressVPNTuple, Integer> ebgpSessions = new HashMap<AddressVPNTuple, Integer>();
	/**
	 * Unmodifiable snapshot of the session keys, rebuilt whenever a session is added. The lookup
	 * methods iterate it by index.
	 */
	private List<AddressVPNTuple> ebgpSessionsKeyList = new ArrayList<AddressVPNTuple>();
	/**
	 * Keyed by (prefix, VPN), with the prefix stored in the address slot. updatePrefix keeps one
	 * entry per peer in each row and marks at most one entry active.
	 */
	private Map<AddressVPNTuple, List<RIBEntry>> rib = new HashMap<AddressVPNTuple, List<RIBEntry>>();
	final int asNum;

	public EBGPRouter(Integer address) {
		super(address);
		// The AS number is always 100, so openExternalSession rejects any remote AS of 100.
		asNum = DEFAULT_AS_NUM;
	}

	/**
	 * Retrieves the AL store of the simulator this router runs in
	 * 
	 * @return reference to the AL store
	 */
	public ALStore getStore() {
		if (!this.isInSim())
			throw new IllegalArgumentException(
					"Tried to get AL store from router not in sim");
		// The simulator must be a BGPSimulator or this cast throws.
		return ((BGPSimulator) this.sim).getStore();
	}

	/**
	 * Returns all eBGP ALs seen by this router on its external sessions
	 * towards the given prefix and inside the given vpnId
	 * 
	 * @param prefix
	 */
	public ArrayList<Integer> getEBGPAlsTo(int prefix, int vpnId) {
		// Reads what the external peers announced from the store, not this router's RIB. It gives
		// one AL id per matching session, and duplicates are possible.
		ArrayList<Integer> returnList = new ArrayList<Integer>();
		ALStore store = getStore();
		for (AddressVPNTuple peerTuple : ebgpSessions.keySet()) {
			if (peerTuple.getVpnId() != vpnId)
				continue;
			HashMap<Integer, Integer> sessionUpdates = store.getUpdatesForSession(
					this.address, peerTuple.getAddress(), vpnId);
			if ((sessionUpdates != null) && sessionUpdates.containsKey(prefix))
				returnList.add(sessionUpdates.get(prefix));
		}
		return returnList;
	}

	/**
	 * Returns the first matching peer in hash order, or -1 if no external session announced this
	 * AL.
	 */
	public int getEBGPPeerFor(int prefix, int vpnId, int al) {
		ALStore store = getStore();
		for (AddressVPNTuple peerTuple : ebgpSessions.keySet()) {
			if (peerTuple.getVpnId() != vpnId)
				continue;
			HashMap<Integer, Integer> sessionUpdates = store.getUpdatesForSession(
					this.address, peerTuple.getAddress(), vpnId);
			Integer sessionAl = null;
			if ((sessionUpdates != null) && ((sessionAl = sessionUpdates.get(prefix)) != null) && (sessionAl == al)) {
				return peerTuple.getAddress();
			}
		}
		return -1;
	}

	void openExternalSession(int remotePeer, int remoteAs, int vpnId) {
		// Remote peers must have addresses above 10000, keeping them apart from internal routers.
		if (remotePeer <= LOCAL_SPLIT)
			throw new IllegalStateException("Bad peer id");
		if (remoteAs == asNum)
			throw new IllegalStateException("Bad peer AS");
		AddressVPNTuple key = new AddressVPNTuple(remotePeer, vpnId);
		// Reopening an existing session does nothing and keeps the AS first recorded.
		if (ebgpSessions.containsKey(key)) {
			return;
		} else {
			this.ebgpSessions.put(key, remoteAs);
			ebgpSessionsKeyList = new ArrayList<AddressVPNTuple>(
					ebgpSessions.keySet());
			ebgpSessionsKeyList = Collections.unmodifiableList(ebgpSessionsKeyList);
			info("Opened session with {0} at AS {1}", remotePeer, remoteAs);
		}
	}

	public boolean hasExternalSessionToPeer(int remotePeer, int vpnId) {
		return this.ebgpSessions.containsKey(new AddressVPNTuple(remotePeer,
				vpnId));
	}

	/**
	 * Matches sessions in any VPN.
	 */
	public boolean hasExternalSessionToAs(int remoteAs) {
		return this.ebgpSessions.containsValue(remoteAs);
	}

	public boolean hasExternalSessionToVPN(int vpnId) {
		for (int i = 0; i < this.ebgpSessionsKeyList.size(); i++) {
			AddressVPNTuple ebgpSessionsKey = this.ebgpSessionsKeyList.get(i);
			if (ebgpSessionsKey.getVpnId() == vpnId)
				return true;
		}
		return false;
	}

	public Set<Integer> getRemotePeers(int vpnId) {
		Set<Integer> returnSet = new HashSet<Integer>();
		for (int i = 0; i < this.ebgpSessionsKeyList.size(); i++) {
			AddressVPNTuple tuple = ebgpSessionsKeyList.get(i);
			if (tuple.getVpnId() == vpnId)
				returnSet.add(tuple.getAddress());
		}
		return returnSet;
	}

	/**
	 * Given a peer address and a vpn id, returns true if the peer is eBGP and
	 * false otherwise.
	 * 
	 * @param peerId
	 * @param vpnId
	 * @return true if there is an external session to the peer in the VPN
	 */
	public boolean isPeerEBGP(int peerId, int vpnId) {
		for (int i = 0; i < this.ebgpSessionsKeyList.size(); i++) {
			AddressVPNTuple tuple = this.ebgpSessionsKeyList.get(i);
			if (tuple.getVpnId() == vpnId)
				if (tuple.getAddress() == peerId)
					return true;
		}
		return false;
	}

	/**
	 * Returns the AL of the RIB entry identified by the given (peer, prefix,
	 * VPN) tuple.
	 * 
	 * @param peer
	 * @param prefix
	 * @param vpnId
	 * @return The AL identified or null
	 */
	public Integer findPrefix(int peer, int prefix, int vpnId) {
		RIBEntry current = findPrefixEntry(peer, prefix, vpnId);
		if (current != null)
			return current.alId;
		return null;
	}

	public RIBEntry findPrefixEntry(int peer, int prefix, int vpnId) {
		List<RIBEntry> list;
		if ((list = rib.get(new AddressVPNTuple(prefix, vpnId))) != null) {
			for (RIBEntry ribEntry : list) {
				if (ribEntry.peerId == peer)
					return ribEntry;
			}
		}
		return null;
	}

	/**
	 * Throws if the row breaks the rule of at most one active entry. Returns null when the row is
	 * missing or has no active entry.
	 */
	public Integer findActive(int prefix, int vpnId) {
		Integer activeAl = null;
		List<RIBEntry> list;
		if ((list = rib.get(new AddressVPNTuple(prefix, vpnId))) != null) {
			for (RIBEntry ribEntry : list) {
				if (ribEntry.active) {
					if (activeAl == null)
						activeAl = ribEntry.alId;
					else
						throw new IllegalStateException(
								"More than one active attribute list");
				}
			}
		}
		return activeAl;
	}

	public RIBEntry findActiveEntry(int prefix, int vpnId) {
		RIBEntry activeEntry = null;
		List<RIBEntry> list;
		if ((list = rib.get(new AddressVPNTuple(prefix, vpnId))) != null) {
			for (RIBEntry ribEntry : list) {
				if (ribEntry.active) {
					if (activeEntry == null)
						activeEntry = ribEntry;
					else
						throw new IllegalStateException(
								"More than one active attribute list");
				}
			}
		}
		return activeEntry;
	}

	/**
	 * Returns the stored row itself, not a copy.
	 */
	public List<RIBEntry> findRow(int prefix, int vpnId) {
		List<RIBEntry> list;
		if ((list = rib.get(new AddressVPNTuple(prefix, vpnId))) != null) {
			return list;
		}
		return null;
	}

	public Set<Integer> getPrefixes(int vpnId) {
		Set<Integer> returnSet = new HashSet<Integer>();
		for (AddressVPNTuple tuple : rib.keySet()) {
			if (tuple.getVpnId() == vpnId)
				returnSet.add(tuple.getAddress());
		}
		return returnSet;
	}

	/**
	 * Returns the number of RIB entries known by this router per VPN.
	 * 
	 * @return a map indexed by VPN IDs and containing the number of RIB
	 *         entries in the given VPN
	 */
	public Map<Integer, Integer> getNumPrefixesPerVPN() {
		// Counts RIB entries, not prefixes. For example, two prefixes in VPN 5 with 2 and 3
		// entries give 5 for VPN 5.
		HashMap<Integer, Integer> returnMap = new HashMap<Integer, Integer>();
		for (Map.Entry<AddressVPNTuple, List<RIBEntry>> entry : rib.entrySet()) {
			Integer currNum;
			if ((currNum = returnMap.get(entry.getKey().getVpnId())) == null)
				currNum = 0;
			returnMap.put(entry.getKey().getVpnId(),
					currNum + entry.getValue().size());
		}
		return returnMap;
	}

	/**
	 * Withdraws all routes learned from the given peer inside the given VPN
	 * 
	 * @param peer
	 * @param vpnId
	 */
	protected void removeRoutesFromPeer(int peer, int vpnId) {
		// The prefixes are collected first because updatePrefix may remove keys from rib, and
		// changing the map while iterating its entry set would fail.
		List<Integer> prefixesToRemove = new ArrayList<Integer>();
		for (Map.Entry<AddressVPNTuple, List<RIBEntry>> mapEntry : rib.entrySet()) {
			if (mapEntry.getKey().getVpnId() != vpnId)
				continue;
			for (RIBEntry ribEntry : mapEntry.getValue())
				if (ribEntry.peerId == peer) {
					prefixesToRemove.add(mapEntry.getKey().getAddress());
					break;
				}
		}
		for (Integer prefix : prefixesToRemove)
			updatePrefix(peer, prefix, vpnId, -1);
	}

	/**
	 * Returns all active RIB entries learned from the given peer inside the
	 * given VPN
	 * 
	 * @param peer
	 * @param vpnId
	 */
	protected List<RIBEntry> getActiveEntriesFromPeer(int peer, int vpnId) {
		List<RIBEntry> entries = new ArrayList<RIBEntry>();
		for (Map.Entry<AddressVPNTuple, List<RIBEntry>> mapEntry : rib.entrySet()) {
			if (mapEntry.getKey().getVpnId() != vpnId)
				continue;
			for (RIBEntry ribEntry : mapEntry.getValue())
				if (ribEntry.peerId == peer && ribEntry.active) {
					entries.add(ribEntry);
					// Each row has at most one entry per peer, so the scan can stop at the first
					// match.
					break;
				}
		}
		return entries;
	}

	/**
	 * Returns all active RIB entries known to this router that come from
	 * external peers
	 * 
	 * @param vpnId
	 *            The given VPN to fetch entries for
	 * @return A list of the RIB entries
	 */
	protected ArrayList<RIBEntry> getActiveExternalRoutes(int vpnId) {
		ArrayList<RIBEntry> entries = new ArrayList<RIBEntry>();
		for (AddressVPNTuple tuple : ebgpSessions.keySet()) {
			if (tuple.getVpnId() != vpnId)
				continue;
			entries.addAll(getActiveEntriesFromPeer(tuple.getAddress(),
					tuple.getVpnId()));
		}
		return entries;
	}

	public abstract int getNumExternalUpdatesRecv();

	public abstract int getNumInternalUpdatesRecv();

	public abstract int getNumUpdatesSent();

	public abstract int getNumFIBAddsDels();

	public abstract int getNumFIBUpdates();

	public abstract int getNumFIBAddsDelsBR();

	public abstract int getNumFIBUpdatesBR();

	public abstract int getNumUpdatesSentBR();

	public abstract int getNumUpdatesRecvBR();

	protected boolean isBR() {
		// A router counts as a border router once it has an eBGP session in any VPN.
		return this.ebgpSessions.size() > 0;
	}

	public void eBGPUpdatePrefix(int peer, int prefix, int vpnId, int newAttrList) {
		updatePrefix(peer, prefix, vpnId, newAttrList);
	}

	public void eBGPWithdrawPrefix(int peer, int prefix, int vpnId) {
		withdrawPrefix(peer, prefix, vpnId);
	}

	/**
	 * Evaluates whether a given AL, if considered, would be strictly better
	 * than the currently selected AL for the given prefix and VPN
	 * 
	 * @param prefix
	 *            The target prefix
	 * @param vpnId
	 *            The target VPN inside which the prefix is being considered
	 * @param attrList
	 *            The candidate AL that is considered
	 * @return True if strictly better, otherwise false
	 */
	public boolean isStrictlyBetter(int prefix, int vpnId, int attrList) {
		// The candidate is compared against every entry in the row, including one from the same
		// peer, and wins only if decideFor picks its id. An id of -1 stands for no route and is
		// never better.
		List<Integer> toDecide = new ArrayList<Integer>();
		ALStore store = this.getStore();
		if (attrList == -1)
			return false;
		AddressVPNTuple ribKey = new AddressVPNTuple(prefix, vpnId);
		List<RIBEntry> oldEntries;
		if ((oldEntries = rib.get(ribKey)) == null)
			oldEntries = new LinkedList<RIBEntry>();
		for (RIBEntry ribEntry : oldEntries) {
			toDecide.add(ribEntry.alId);
		}
		toDecide.add(attrList);
		return attrList == store.decideFor(this, toDecide);
	}

	public void dumpRIB() {
		info("RIB: {0}", rib);
	}

	public void updatePrefix(int peer, int prefix, int vpnId, int newAttrList) {
		updatePrefix(peer, prefix, vpnId, newAttrList, null);
	}

	/**
	 * An attribute list of -1 withdraws the peer's route. Any other value replaces the peer's
	 * earlier entry. The decision is then rerun over the whole row.
	 */
	public void updatePrefix(int peer, int prefix, int vpnId, int newAttrList,
			Object protocolSpecificInfo) {
		List<Integer> toDecide = new ArrayList<Integer>();
		List<RIBEntry> afterNewEntry = new LinkedList<RIBEntry>();
		List<RIBEntry> newEntries = new LinkedList<RIBEntry>();
		Integer bestAttrListId = null;
		RIBEntry oldActiveEntry = null, newActiveEntry = null;
		AddressVPNTuple ribKey = new AddressVPNTuple(prefix, vpnId);
		ALStore store = this.getStore();
		// Prefixes below 10000 are local, and updates for them are refused.
		if (prefix < LOCAL_SPLIT)
			throw new IllegalStateException("Update for local prefix");
		if (peer >= LOCAL_SPLIT)
			info("Received eBGP update for {0} al {1}", prefix, newAttrList);

		List<RIBEntry> oldEntries;
		if ((oldEntries = rib.get(ribKey)) == null)
			oldEntries = new LinkedList<RIBEntry>();
		
		// Copy old values & find best AL we already knew about so far
		for (RIBEntry ribEntry : oldEntries) {
			if (ribEntry.active)
				oldActiveEntry = ribEntry;

			if (ribEntry.peerId != peer) {
				toDecide.add(ribEntry.alId);
				afterNewEntry.add(ribEntry);
			}
		}

		if (newAttrList != -1) {
			toDecide.add(newAttrList);
			afterNewEntry.add(new RIBEntry(peer, newAttrList, prefix, false,
					protocolSpecificInfo));
		}

		// Resolve best choice
		if (toDecide.size() > 0) {
			bestAttrListId = store.decideFor(this, toDecide);
			info("BCprefix: {0,number,#} {1} -> {2,number,#}", prefix,
					toDecide, bestAttrListId);
		}

		// Entries whose active flag changes are replaced with new objects rather than modified, so
		// oldActiveEntry still holds the previous state when passed on. Every entry keeps its own
		// protocolSpecificInfo. With no reachable candidate (bestAttrListId null) no entry is
		// active; where several peers sent the best AL, the first of them is.
		for (RIBEntry ribEntry : afterNewEntry) {
			if (newActiveEntry == null && bestAttrListId != null && ribEntry.alId == bestAttrListId) {
				newActiveEntry = new RIBEntry(ribEntry.peerId, ribEntry.alId,
						ribEntry.prefix, true, ribEntry.protocolSpecificInfo);
				newEntries.add(newActiveEntry);

			} else if (ribEntry.active)
				newEntries.add(new RIBEntry(ribEntry.peerId, ribEntry.alId,
						ribEntry.prefix, false, ribEntry.protocolSpecificInfo));
			else
				newEntries.add(ribEntry);
		}

		// Empty rows are removed so that getPrefixes no longer reports the prefix.
		if (newEntries.size() > 0)
			rib.put(ribKey, WeakListStore.getList(new LinkedList<RIBEntry>(
					newEntries)));
		else
			rib.remove(ribKey);

		// Subclasses are notified only when the active entry appears, disappears, or changes
		// according to RIBEntry.equals.
		if (oldActiveEntry == null && newActiveEntry == null)
			return;
		if ((oldActiveEntry != null) && (newActiveEntry != null)
				&& oldActiveEntry.equals(newActiveEntry))
			return;

		activeBgpRouteUpdated(peer, prefix, vpnId, oldActiveEntry,
				newActiveEntry);
	}

	/**
	 * Resolves the AL's next-hop router through the routing table to the first hop. Returns null
	 * for -1 or when the next hop has no routing entry.
	 */
	public Integer getLocalNextHopTo(int alId) {
		ALStore store = getStore();
		if (alId == -1)
			return null;
		RoutingEntry entry = this.getRoutingTable().getRoutingEntry(
				store.getAL(alId).nextHop);
		if (entry == null)
			return null;
		else
			return entry.getNextHop();
	}

	public Integer getGlobalNextHopTo(int alId) {
		ALStore store = getStore();
		if (alId == -1)
			return null;
		return store.getAL(alId).nextHop;
	}

	/**
	 * Throws IllegalStateException at the first mismatch between this RIB and the store's model.
	 * With checkForPartition set, every graph vertex must have a routing entry. With
	 * fullMeshConsistent set, the active AL must equal the model's choice; otherwise only its
	 * presence is checked.
	 */
	protected void isRIBIdeal(boolean fullMeshConsistent,
			boolean checkForPartition) {
		ALStore store = getStore();
		Set<Integer> vpnsInStore = store.getVpnSeen();

		if (checkForPartition)
			for (Integer vertex : sim.getGraph().vertexSet()) {
				if (vertex != address
						&& this.getRoutingTable().getRoutingEntry(vertex) == null) {
					System.out.println(sim.getGraph());
					throw new IllegalStateException(
							"Tainted test partitioned network " + address
									+ " -> " + vertex);
				}
			}

		for (Integer vpnId : vpnsInStore) {
			// VPNs with no external session here are skipped, except the default VPN.
			if (vpnId != EBGPRouter.DEFAULT_VPN && !hasExternalSessionToVPN(vpnId))
				continue;
			Set<Integer> prefixesInStore = store.prefixesInStore(vpnId);
			Set<Integer> prefixesInLog = getPrefixes(vpnId);

			for (Integer prefixInLog : prefixesInLog) {
				if (!(prefixesInStore.contains(prefixInLog)))
					throw new IllegalStateException("Prefix " + prefixInLog
							+ " vpn " + vpnId + " present at " + address);
			}

			for (Integer prefixInStore : prefixesInStore) {
				Integer currentActive = findActive(prefixInStore, vpnId);
				Integer model = store.getModelDecisionForRouter(this,
						prefixInStore, vpnId);
				// Model contains some routes but we don't
				if (model != null && currentActive == null)
					throw new IllegalStateException("Prefix " + prefixInStore
							+ " vpn " + vpnId + " missing at " + address + " "
							+ this.getRoutingTable().numRecords());

				// Neither the model nor we contain a route
				if (model == null && currentActive == null)
					continue;

				// currentActive is never null here, because the earlier checks throw or continue
				// in every case where it is.
				if (fullMeshConsistent && !currentActive.equals(model)) {
					// We contain some routes but the model doesn't
					if (model == null)
						throw new IllegalStateException("Prefix " + prefixInStore
							+ " vpn " + vpnId + " inconsistent at " + address + " expected "
							+ model + " got " + store.getAL(currentActive));
					else
						throw new IllegalStateException("Prefix " + prefixInStore
								+ " vpn " + vpnId + " inconsistent at " + address + " expected "
								+ store.getAL(model) + " (" + model + ")" + " got " + store.getAL(currentActive) + " (" + currentActive + ")");
				}
			}
		}
	}

	/**
	 * This event is fired upon update of an active route for a specific tuple
	 * (VPN-prefix). It can be just a notification for a new active route or
	 * also an invalidation from an earlier active route, that is being updated.
	 * 
	 * @param peer
	 * @param prefix
	 * @param vpnId
	 * @param oldActiveEntry
	 * @param newActiveEntry
	 */
	protected abstract void activeBgpRouteUpdated(int peer, int prefix,
			int vpnId, RIBEntry oldActiveEntry, RIBEntry newActiveEntry);

	public void withdrawPrefix(int peer, int prefix, int vpnId) {
		updatePrefix(peer, prefix, vpnId, -1);
	}

	private void metricToNextHopChanged(int nextHop) {
	}

	/**
	 * The view is read-only, but the row lists inside it are the stored ones.
	 */
	public Map<AddressVPNTuple, List<RIBEntry>> getRib() {
		return Collections.unmodifiableMap(rib);
	}
}
