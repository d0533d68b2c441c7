/*
 * Runs a flooding-and-activation variant of eBGP route distribution inside the simulator. Routers
 * gossip a working set of known addresses, then use their routing table to tell each next hop
 * which destinations it is a parent for, and from those child messages each router builds a
 * per-origin broadcast tree. eBGP changes become sequenced UpdateEntry floods that travel down the
 * tree from their origin. BACKWARD entries are installed only after every child in the tree has
 * returned an activation token, after which the router sends its own token one hop back toward the
 * origin. FORWARD entries are installed at once.
 */
package brateria.nik.psim.soup;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.Event;
import brateria.nik.psim.base.Link;
import brateria.nik.psim.base.Message;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.EBGPRouter;
import brateria.nik.psim.bgp.RIBEntry;
import brateria.nik.psim.instrumentation.ExitPointSwitchInstHelper;
import brateria.nik.psim.store.WeakLocalAddressSetStore;

public class SoupRouter extends EBGPRouter {
	/**
	 * Passed to the Event constructor of each periodic working-set event.
	 */
	public static int PERIODIC_SEND_WS_PREC = 10;
	public static int PERIODIC_SEND_CHILD_PREC = 10;
	/**
	 * Simulated time between working-set rounds; CHILD_MESSAGE_PERIOD does the same for child
	 * rounds.
	 */
	public static float WS_MESSAGE_PERIOD = 5.0f;
	public static float CHILD_MESSAGE_PERIOD = 10.0f;
	/**
	 * Addresses learned by gossip, starting with this router's own. Every set field is replaced by
	 * what WeakLocalAddressSetStore returns rather than changed in place.
	 */
	private BitSet workingSet;
	private BitSet neighborsSet;
	/**
	 * Origin address mapped to the neighbors that flooding from that origin is forwarded to. An
	 * origin with no key makes this router a leaf for it.
	 */
	private final TIntObjectMap<BitSet> bcastTree = 
			new TIntObjectHashMap<BitSet>();
	/**
	 * Cache of next hop mapped to the working-set destinations routed through it. It is emptied
	 * whenever routes or the working set change.
	 */
	private final TIntObjectMap<BitSet> invertedRT = 
			new TIntObjectHashMap<BitSet>();
	/**
	 * Last child set received from each neighbor, so an unchanged set does not rebuild the tree.
	 */
	private TIntObjectMap<BitSet> neighborChildFor = 
			new TIntObjectHashMap<BitSet>();
	private final List<UpdateEntry> unactivatedEntries = 
			new LinkedList<UpdateEntry>();
	/**
	 * Activation tokens received, keyed by the neighbor that sent them.
	 */
	private final TIntObjectMap<List<Activation>> activationTokens=
			new TIntObjectHashMap<List<Activation>>();
	/**
	 * Highest sequence accepted per origin. The -1 no-entry value means an unseen origin reads as
	 * -1, so its first sequence is expected to be 0.
	 */
	private final TIntIntMap entrySequences = 
			new TIntIntHashMap(10, 0.75f, -1, -1);
	/**
	 * Highest sequence installed per origin, so an older entry arriving late is suppressed.
	 */
	private final TIntIntMap activatedSequences = 
			new TIntIntHashMap(10, 0.75f, -1, -1);
	
	private int externalUpdatesRecv;
	private int internalUpdatesRecv;
	private int updatesSent, updatesSentBR, updatesRecvBR;
	private int fibUpdates, fibUpdatesBR;
	private int fibAddsDels, fibAddsDelsBR;
	
	private class PeriodicSendWSEvent extends Event {

		PeriodicSendWSEvent() {
			super(PERIODIC_SEND_WS_PREC);
		}
		
		@Override
		public void execute(Simulator sim) {
			// A router removed from the simulation stops rescheduling here, which ends the loop.
			if (!isInSim()) return;
			sendWSMessages();
			sim.enqueueEvent(new PeriodicSendWSEvent(), WS_MESSAGE_PERIOD);
		}
		
	}
	
	private class PeriodicSendChildEvent extends Event {

		PeriodicSendChildEvent() {
			super(PERIODIC_SEND_CHILD_PREC);
		}
		
		@Override
		public void execute(Simulator sim) {
			if (!isInSim()) return;
			sendChildMessages();
			sim.enqueueEvent(new PeriodicSendChildEvent(), CHILD_MESSAGE_PERIOD);
		}
	}
	
	/**
	 * The 10000 passed to BitSet is only an initial size hint; larger addresses still fit.
	 */
	public SoupRouter(Integer address) {
		super(address);
		BitSet tmpSet = new BitSet(10000);
		tmpSet.set(address);
		workingSet = WeakLocalAddressSetStore.getSet(tmpSet);
		neighborsSet = WeakLocalAddressSetStore.getSet(new BitSet(10000));
	}

	@Override
	public SimObject clone() {
		// A failed router comes back as a new SoupRouter with the same address.
		return new SoupRouter(address);
	}
	
	@Override
	protected void postAdd(Simulator sim) {
		super.postAdd(sim);
		sim.enqueueEvent(new PeriodicSendWSEvent());
		sim.enqueueEvent(new PeriodicSendChildEvent());
	}
	
	/**
	 * Drops nextHop from every origin's child set and deletes sets left empty. This makes the
	 * router a leaf for those origins again in isLeaf, possibleToActivate and sendDownRFT.
	 */
	private void removeFromBCastTree(int nextHop) {
		TIntObjectIterator<BitSet> it = bcastTree.iterator();
		while (it.hasNext()) {
			it.advance();
			it.setValue(WeakLocalAddressSetStore.shrinkSet(it.value(), nextHop));
			if (it.value().isEmpty()) {
				it.remove();
			}
		}
		debug("BCast tree purged from {0}", nextHop);
	}
	
	/**
	 * Marks src as a child for each destination in childForSet, so floods from those origins are
	 * copied to src and need src's token before activation.
	 */
	private void updateBCastTree(int src, BitSet childForSet) {
		for (int dest = childForSet.nextSetBit(0);
				dest >= 0; dest = childForSet.nextSetBit(dest + 1)) {
			BitSet currSet;
			if ((currSet = bcastTree.get(dest)) == null) {
				currSet = WeakLocalAddressSetStore.getSet(new BitSet());
			}
			bcastTree.put(dest,
					WeakLocalAddressSetStore.extendSet(currSet, src));
		}
		info("BCast tree updated from {0} with {1}", src, childForSet);
	}

	protected void addUnactivated(UpdateEntry entry) {
		unactivatedEntries.add(entry);
	}
		
	private void addActivationToken(int receivedFrom, Activation token) {
		List<Activation> list;
		if ((list = activationTokens.get(receivedFrom)) == null) {
			list = new ArrayList<Activation>();
			activationTokens.put(receivedFrom, list);
		}
		list.add(token);
	}
	
	/**
	 * Origins that are eBGP peers are stored under this router's own address, matching how
	 * handleFloodingMessage and fwMsg rewrite them.
	 */
	private boolean hasActivationTokenFrom(int receivedFrom, UpdateEntry entry) {
		debug("ACF {0}, {1}, {2}", receivedFrom, entry, activationTokens);
		List<Activation> list;
		if ((list = activationTokens.get(receivedFrom)) == null) {
			return false;
		}
		int origin = entry.getOrigin();
		if (isPeerEBGP(origin, -1)) {
			origin = address;
		}
		for (int i = 0; i < list.size(); i++) {
			Activation token = list.get(i);
			if (token.getOrigin() == origin &&
					token.getSeq() == entry.getSeq()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes every token for this origin and sequence from all neighbors, deletes lists left
	 * empty, and drops the entry from the pending list.
	 */
	private void clearActivationsFor(UpdateEntry entry) {
		TIntObjectIterator<List<Activation>> it =
				activationTokens.iterator();
		int origin = entry.getOrigin();
		if (isPeerEBGP(origin, -1)) {
			origin = address;
		}
		while (it.hasNext()) {
			it.advance();
			Iterator<Activation> listIter = it.value().iterator();
			while (listIter.hasNext()) {
				Activation token = listIter.next();
				if (token.getOrigin() == origin &&
						token.getSeq() == entry.getSeq()) {
					listIter.remove();
					debug("Clearing activation {0}", entry);
				}
			}
			if (it.value().isEmpty()) {
				it.remove();
			}
		}
		unactivatedEntries.remove(entry);
	}
	
	/**
	 * Addresses above LOCAL_SPLIT are never leaves. Otherwise a router is a leaf for an origin
	 * that has no broadcast-tree entry.
	 */
	protected boolean isLeaf(int origin) {
		if (origin > LOCAL_SPLIT) return false;
		return bcastTree.get(origin) == null;
	}
	
	protected boolean unactivatedEntryForAl(int prefix, int al) {
		for (UpdateEntry entry : unactivatedEntries) {
			if (entry.getAl() == al &&
					entry.getPrefix() == prefix ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * FORWARD entries and origins without children activate at once. A BACKWARD entry needs a
	 * matching token from every child in the origin's tree set, so a single silent child holds it.
	 */
	private boolean possibleToActivate(UpdateEntry entry) {
		debug("PTA {0}", entry);
		int origin = entry.getOrigin();
		if (isPeerEBGP(origin, -1)) {
			origin = address;
		}
		if (entry.getType() == ActivationType.FORWARD) {
			return true;
		}
		BitSet set;
		if ( (set = bcastTree.get(origin)) == null) return true;
		for (int neighbor = set.nextSetBit(0);
				neighbor >= 0; neighbor = set.nextSetBit(neighbor + 1)) {
			if (!hasActivationTokenFrom(neighbor, entry)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sends this router's token one hop back, using the routing-table next hop toward the origin.
	 * Nothing is sent when this router or an eBGP peer is the origin, since the chain ends here.
	 */
	private void backwardsSendActivation(UpdateEntry entry) {
		if (address == entry.getOrigin() ||
				isPeerEBGP(entry.getOrigin(), -1)) {
			return;
		}
		int neighbor =
				// get next hop towards the entry originator
				getRoutingTable().getRoutingEntry(entry.getOrigin()).getNextHop();
		Message newMsg = new ActivationMessage(address, neighbor,
				new Activation(entry.getSeq(),
						entry.getOrigin(),
						entry.getPrefix()));
		sim.enqueueEvent(new AddSimObjectEvent(newMsg));
		info("Sent activation for {0} to {1}", entry, neighbor);
	}
	
	/**
	 * After an activation, installs the first pending entry from the same origin that the current
	 * route from that origin does not beat. The break leaves the loop before the changed list is
	 * iterated again.
	 */
	private void activateBetterState(UpdateEntry activated) {
		// let's see if we have some better state to activate now
		RIBEntry currentFromPeer = findPrefixEntry(activated.getOrigin(), 
				activated.getPrefix(), -1);
		for (UpdateEntry entry : unactivatedEntries) {
			if (entry.getOrigin() == activated.getOrigin() &&
					(currentFromPeer == null || 
					!currentFromPeer.pairwiseBetter(entry.getAl(), this,
							getStore()))) {
				activateEntry(entry);
				break;
			}
		}
	}
	
	/**
	 * Order matters. The sequence check stops replays, placeholders skip the RIB change but still
	 * advance activatedSequences, and tokens are cleared before activateBetterState looks at the
	 * remaining pending entries.
	 */
	private void activateEntry(UpdateEntry entry) {
		info("Activating entry {0} fake {1}", entry.toString(), entry.isPlaceholder());
		if (activatedSequences.get(entry.getOrigin()) >= entry.getSeq()) {
			info("Suppressed activation of {0}", entry);
			clearActivationsFor(entry);
			return;
		}
		dumpRIB();
		if (!entry.isPlaceholder()) {
			updatePrefix(entry.getOrigin(), 
					entry.getPrefix(), -1,
					entry.getAl());
		}
		activatedSequences.put(entry.getOrigin(), entry.getSeq());
		if (entry.getType() != ActivationType.FORWARD) {
			backwardsSendActivation(entry);
		}
		dumpRIB();
		clearActivationsFor(entry);
		activateBetterState(entry);
	}
	
	/**
	 * Builds the cache lazily. It is rebuilt only after releaseInvertedRt has emptied it.
	 */
	private void populateInvertedRt() {
		if (!invertedRT.isEmpty()) {
			return;
		}
		Set<Integer> tmpSet = 
				WeakLocalAddressSetStore.getSetAsJavaCollection(workingSet);
		Map<Integer, Set<Integer>> newInvertedRT = 
				getRoutingTable().nextHopToDestMap(tmpSet);
		for (Map.Entry<Integer, Set<Integer>> invertedRTEntry :
			newInvertedRT.entrySet()) {
			BitSet set =
					WeakLocalAddressSetStore.getSet(invertedRTEntry.getValue());
			invertedRT.put(invertedRTEntry.getKey(), set);
		}
	}
	
	private void releaseInvertedRt() {
		if (invertedRT.isEmpty()) {
			return;
		}
		invertedRT.clear();
	}
	
	@Override
	protected void routeAdded(int address, int nextHop, float cost) {
		super.routeAdded(address, nextHop, cost);
		releaseInvertedRt();
	}
	
	@Override
	protected void routeDeleted(int address) {
		super.routeDeleted(address);
		releaseInvertedRt();
	}
	
	private void sendWSMessages() {
		for (int neighbor = neighborsSet.nextSetBit(0);
				neighbor >= 0; neighbor = neighborsSet.nextSetBit(neighbor + 1)) {
			Message msg = new WorkingSetMessage(address, neighbor, workingSet);
			sim.enqueueEvent(new AddSimObjectEvent(msg));
		}
	}
	
	/**
	 * This is a reference comparison: only the very same set instance skips the merge, and any
	 * other set empties the child-set cache.
	 */
	void handleWSMessage(WorkingSetMessage msg) {
		if (workingSet == msg.getWorkingSet()) return;
		workingSet = 
				WeakLocalAddressSetStore.extendSet(workingSet, msg.getWorkingSet());
		releaseInvertedRt();
	}
	
	@Override
	public void attach(Link link, Router otherEndpoint) {
		super.attach(link, otherEndpoint);
		neighborsSet = WeakLocalAddressSetStore.extendSet(neighborsSet, otherEndpoint.getAddress());
	}
	
	@Override
	public void detach(Router otherEndpoint) {
		super.detach(otherEndpoint);
		neighborsSet = WeakLocalAddressSetStore.shrinkSet(neighborsSet, otherEndpoint.getAddress());
	}
	
	/**
	 * Sends each next hop the destinations it routes through this router, which the receiver turns
	 * into broadcast-tree children.
	 */
	private void sendChildMessages() {
		populateInvertedRt();
		TIntObjectIterator<BitSet> it = invertedRT.iterator();
		while (it.hasNext()) {
			it.advance();
			ChildMessage msg = 
					new ChildMessage(address, it.key(), it.value());
			float offset = 0;
			sim.enqueueEvent(new AddSimObjectEvent(msg), offset);
			debug("Will send child messages to {0} in {1}", it.key(), offset);
		}
	}
	
	/**
	 * Messages whose trace has more than two entries are ignored. A changed set replaces the
	 * neighbor's old contribution completely, removing it everywhere and then adding the new
	 * destinations. The check is by reference.
	 */
	void handleChildMessage(ChildMessage msg) {
		if (msg.getTraceSize() > 2) {
			return;
		}
		if (neighborChildFor.get(msg.src) != msg.getChildForSet()) {
			removeFromBCastTree(msg.src);
			updateBCastTree(msg.src, msg.getChildForSet());
			neighborChildFor.put(msg.src, msg.getChildForSet());
		}
		debug("Received child from {0} cfs: {1}, {3}", msg.src,
				msg.getChildForSet(), msg);
	}

	/**
	 * With no entry the map returns -1, so the first message from an origin must carry sequence 0.
	 */
	boolean isExpected(FloodingMessage msg, int origin) {
		return entrySequences.get(origin)+1 == msg.getEntry().getSeq();
	}
	
	/**
	 * With nothing active, any real attribute list wins, but a withdrawal (-1) is treated as an
	 * impossible state and throws.
	 */
	private boolean betterThanWhatIAmUsing(int prefix, int al) {
		RIBEntry activeEntry = findActiveEntry(prefix, -1);
		if (activeEntry == null) {
			if (al == -1) {
				throw new IllegalStateException("Withdraw better than nothing ?");
			}
			return true;
		}
		return !activeEntry.pairwiseBetter(al, this, getStore());
	}
	
	private boolean whatIAmUsingIsExternal(int prefix) {
		RIBEntry activeEntry = findActiveEntry(prefix, -1);
		if (activeEntry == null) return false;
		return activeEntry.getPeerId() > LOCAL_SPLIT;
	}
	
	/**
	 * BACKWARD entries stay BACKWARD only when the route currently held from that origin differs
	 * and beats them. Otherwise the entry becomes FORWARD, and an internal origin gets this
	 * router's token right away, so the upstream does not wait on this subtree.
	 */
	private UpdateEntry feasibilityPass(UpdateEntry entry) {
		if (entry.getType() == ActivationType.FORWARD) {
			info("FA");
			return entry;
		}
		if (entry.getAl() == -1) return entry;
		RIBEntry currentFromPeer = findPrefixEntry(entry.getOrigin(), entry.getPrefix(), -1);
		if (currentFromPeer != null &&
				currentFromPeer.getAlId() != entry.getAl() &&
				currentFromPeer.pairwiseBetter(entry.getAl(), this, getStore())) {
			return entry;
		}
		info("FC failed pref {0} al {1} curr {2}", entry.getPrefix(), entry.getAl(), 
				currentFromPeer);
		if (entry.getOrigin() < LOCAL_SPLIT) {
			backwardsSendActivation(entry);
		}
		return new UpdateEntry(entry.getSeq(), entry.getAl(), entry.getPrefix(), 
				entry.getOrigin(), ActivationType.FORWARD, entry.isPlaceholder());
	}
	
	/**
	 * Drops anything not newer than the last accepted sequence. It then floods down the tree
	 * before trying to activate, so children see the entry before this router's activation runs.
	 */
	protected void handleFloodingMessage(FloodingMessage msg) {
		int origin = msg.getEntry().getOrigin();
		if (isPeerEBGP(origin, -1)) {
			origin = address;
		}
		int seq = entrySequences.get(origin);
		if (seq >= msg.getEntry().getSeq()) {
			info("Stopped LOUP update {0}", msg);
			return;
		}
		entrySequences.put(origin, msg.getEntry().getSeq());
		UpdateEntry entryAfterFC = feasibilityPass(msg.getEntry());
		if (entryAfterFC != msg.getEntry()) {
			msg = new FloodingMessage(msg.src, msg.dest, entryAfterFC);
		}
		info("Received flooding message {0}", msg.getEntry());
		sendDownRFT(msg);
		addUnactivated(msg.getEntry());

		if (possibleToActivate(msg.getEntry())) {
			activateEntry(msg.getEntry());
		}
	}
	
	/**
	 * Downstream routers see this router as origin for eBGP-learned entries, and they always
	 * receive non-placeholder entries.
	 */
	private void fwMsg(int neighbor, FloodingMessage msg) {
		UpdateEntry entry = msg.getEntry();
		if (isPeerEBGP(entry.getOrigin(), -1)) {
			entry = new UpdateEntry(entry.getSeq(), entry.getAl(), entry.getPrefix(),
					address, entry.getType(), false);
		}
		if (entry.isPlaceholder()) {
			entry = new UpdateEntry(entry.getSeq(), entry.getAl(), entry.getPrefix(),
					entry.getOrigin(), entry.getType(), false);
		}
		FloodingMessage newMsg = new FloodingMessage(address, neighbor,
				entry);
		sim.enqueueEvent(new AddSimObjectEvent(newMsg));
		debug("Forwarded message " + newMsg);
	}
	
	/**
	 * Forwards to each child in the origin's tree. A leaf sends nothing.
	 */
	private void sendDownRFT(FloodingMessage msg) {
		int origin = msg.getEntry().getOrigin();
		if (isPeerEBGP(origin, -1)) {
			origin = address;
		}
		BitSet set;
		if ( (set = bcastTree.get(origin)) == null) {
			debug("Leaf - will not send");
			return;
		}
		for (int neighbor = set.nextSetBit(0);
				neighbor >= 0; neighbor = set.nextSetBit(neighbor + 1)) {
			fwMsg(neighbor, msg);
			debug("Will send FW {0} to {1}", msg.getEntry(), neighbor);
		}
	}
	
	/**
	 * These getters report counters that are not changed anywhere in this class.
	 */
	@Override
	public int getNumExternalUpdatesRecv() {
		return externalUpdatesRecv;
	}

	@Override
	public int getNumInternalUpdatesRecv() {
		return internalUpdatesRecv;
	}

	@Override
	public int getNumUpdatesSent() {
		return updatesSent;
	}

	@Override
	public int getNumUpdatesSentBR() {
		return updatesSentBR;
	}

	@Override
	public int getNumUpdatesRecvBR() {
		return updatesRecvBR;
	}

	@Override
	public int getNumFIBAddsDels() {
		return fibAddsDels;
	}

	@Override
	public int getNumFIBUpdates() {
		return fibUpdates;
	}

	@Override
	public int getNumFIBAddsDelsBR() {
		return fibAddsDelsBR;
	}

	@Override
	public int getNumFIBUpdatesBR() {
		return fibUpdatesBR;
	}
	
	@Override
	protected void activeBgpRouteUpdated(int peer, int prefix, int vpnId,
			RIBEntry oldEntry, RIBEntry newEntry) {
		if (oldEntry == null || newEntry == null) {
			fibAddsDels++;
			if (isBR()) fibAddsDelsBR++;
		}
		else {
			fibUpdates++;
			if (isBR()) fibUpdatesBR++;
		}
		ExitPointSwitchInstHelper helper;
		Integer newLocalNextHop;
		// With no new route or no local next hop to it, the exit point is recorded as -1/-1.
		if (newEntry == null || (newLocalNextHop = getLocalNextHopTo(newEntry.getAlId())) == null) {
			helper = new ExitPointSwitchInstHelper(prefix, -1, -1, getAddress());
		}
		else {
			helper = new ExitPointSwitchInstHelper(prefix, newLocalNextHop, 
				getGlobalNextHopTo(newEntry.getAlId()), getAddress());
		}
		sim.dumpOneInstHelper(helper);
		info("Changed {0} from {1} to {2} (peer {3})", prefix, oldEntry, newEntry, peer);
		if (!isPeerEBGP(peer, vpnId)) {
			sendMessages(peer, prefix, vpnId, oldEntry, newEntry, true);
		}
	}
	
	/**
	 * Iterates over a copy because activateEntry removes entries from the pending list.
	 */
	void handleActivationMessage(ActivationMessage msg) {
		info("Rcv activation {0} {1}", msg, unactivatedEntries);
		addActivationToken(msg.src, msg.getActivation());
		for (UpdateEntry entry : new LinkedList<UpdateEntry>(unactivatedEntries)) {
			if (possibleToActivate(entry)) {
				info("Activating {0}", entry);
				activateEntry(entry);
			}
		}
	}

	/**
	 * Turns a matching newer placeholder, with the same peer, prefix and attribute list, into a
	 * real entry at the end of the list. A true result makes eBGPUpdatePrefix skip its normal
	 * handling.
	 */
	private boolean canPromoteUnactivatedEntry(int peer, int prefix, int al) {
		Iterator<UpdateEntry> it = unactivatedEntries.iterator();
		UpdateEntry newEntry = null;
		while (it.hasNext()) {
			UpdateEntry entry = it.next();
			if (entry.getAl() == al && 
					entry.getPrefix() == prefix &&
					entry.getOrigin() == peer &&
					entry.isPlaceholder() &&
					entry.getSeq() > activatedSequences.get(peer)) {
				newEntry = new UpdateEntry(entry.getSeq(),
						al, prefix, peer, entry.getType(), false);
				it.remove();
				break;
			}
		}
		if (newEntry != null) {
			unactivatedEntries.add(newEntry);
			info("Promoted {0}", newEntry);
		}
		return newEntry != null;
	}
	
	boolean hasUnactivatedSameOrigin(int prefix, int origin) {
		for (int i = 0; i < unactivatedEntries.size(); i++) {
			UpdateEntry entry = unactivatedEntries.get(i);
			if (entry.getPrefix() == prefix &&
					entry.getOrigin() == origin) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void eBGPUpdatePrefix(int peer, int prefix, int vpnId,
			int newAttrList) {
		if (canPromoteUnactivatedEntry(peer, prefix, newAttrList)) {
			return;
		}
		info("UA {0} p {1} p {2} al {3}", 
				unactivatedEntries, peer, prefix, newAttrList);
		if (!betterThanWhatIAmUsing(prefix, newAttrList) &&
				!whatIAmUsingIsExternal(prefix)) {
			info("Ext A");
			// put in table without sending an update,
			// unless there is an unactivated entry
			// from that router, then send an update
			if (hasUnactivatedSameOrigin(prefix, peer)) {
				sendUpdate(prefix, newAttrList, peer, false);
			}
			else {
				updatePrefix(peer, prefix, vpnId, newAttrList);
			}
		}
		else if (betterThanWhatIAmUsing(prefix, newAttrList) && 
				whatIAmUsingIsExternal(prefix)) {
			info("Ext B");
			// send explicit update
			sendUpdate(prefix, newAttrList, peer, false);
		}
		else if (betterThanWhatIAmUsing(prefix, newAttrList) &&
				!whatIAmUsingIsExternal(prefix)) {
			info("Ext C");
			// preempting
			sendUpdate(prefix, newAttrList, peer, false);
		}
		else if (!betterThanWhatIAmUsing(prefix, newAttrList) && 
				whatIAmUsingIsExternal(prefix)) {
			info("Ext D");
			// send explicit update
			sendUpdate(prefix, newAttrList, peer, false);
		}
	}
	
	@Override
	public void eBGPWithdrawPrefix(int peer, int prefix, int vpnId) {
		// A withdrawal is an update with attribute list -1. It throws in betterThanWhatIAmUsing
		// when no route is active.
		eBGPUpdatePrefix(peer, prefix, vpnId, -1);
	}
	
	/**
	 * Injects a locally originated BACKWARD entry as if it were received, using the next own
	 * sequence. For example, the first call reads -1, sends 0, and handleFloodingMessage then
	 * records 0 under this router's address.
	 */
	private void sendUpdate(int prefix, int al, int peer, boolean placeholder) {
		int nextSeq = entrySequences.get(address)+1;
		UpdateEntry entry = new UpdateEntry(nextSeq,
				al, prefix, peer, ActivationType.BACKWARD, placeholder);
		FloodingMessage msg = new FloodingMessage(-1, -1, entry);
		handleFloodingMessage(msg);
	}
	
	private void sendWithdraw(int prefix, int peer, boolean placeholder) {
		int nextSeq = entrySequences.get(address)+1;
		UpdateEntry entry = new UpdateEntry(nextSeq,
				-1, prefix, peer, ActivationType.BACKWARD, placeholder);
		FloodingMessage msg = new FloodingMessage(-1, -1, entry);
		handleFloodingMessage(msg);
	}
	
	/**
	 * Matches on origin and BACKWARD type only. When update is true, placeholder entries do not
	 * count.
	 */
	private boolean hasPendingEntryThatCancels(RIBEntry entry, 
			boolean update) {
		for (UpdateEntry pendingEntry : unactivatedEntries) {
			if (pendingEntry.getOrigin() == entry.getPeerId() &&
					pendingEntry.getType() == ActivationType.BACKWARD &&
					(!update || !pendingEntry.isPlaceholder())) {
				info("Pending that cancels {0} vs {1}", pendingEntry, entry);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With no new best, the old route is withdrawn if it was external. An external new best is
	 * flooded as an update. An internal new best replacing an external one withdraws the old
	 * route. Each case is skipped when a pending entry from that peer cancels it.
	 */
	private void sendMessages(int peer, int prefix, int vpnId, RIBEntry oldEntry, RIBEntry newEntry,
			boolean placeholder) {
		info("Send called up {0} {1} {2} {3} {4}", peer, prefix, vpnId, oldEntry, newEntry);
		// no new best: withdraw the old one if it was external
		// and no pending entry cancels it
		if (newEntry == null) {
			if (oldEntry == null) {
				throw new IllegalStateException("null updated to null");
			}
			if (isPeerEBGP(oldEntry.getPeerId(), vpnId) && !hasPendingEntryThatCancels(oldEntry, true)) {
				sendWithdraw(prefix, oldEntry.getPeerId(), placeholder);
			}
		}
		// peer is new best: send it, if he is not in a pending
		// set
		else {
			if (isPeerEBGP(newEntry.getPeerId(), vpnId)) {
				if (!hasPendingEntryThatCancels(newEntry, true)) {
					sendUpdate(prefix, newEntry.getAlId(), newEntry.getPeerId(), placeholder);
				}
			}
			// New best is not external but old was
			// so we send a withdraw for old
			// but if old is pending with an update
			// nothing happens
			else if (oldEntry != null &&
					isPeerEBGP(oldEntry.getPeerId(), vpnId) && !hasPendingEntryThatCancels(oldEntry, false)) {
				info("Will send management withdraw {0}", unactivatedEntries);
				sendWithdraw(prefix, oldEntry.getPeerId(), placeholder);
			}
		}
	}
}
