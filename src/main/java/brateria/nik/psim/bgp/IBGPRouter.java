/*
 * Extends the eBGP router with iBGP sessions and route reflection. A session to a peer opens when
 * the first keepalive from it arrives. The router then pushes its current routes to that peer, and
 * a periodic check closes the session if a whole check period passes with no keepalive. Sending
 * keepalives is started separately and repeats while the router stays in the simulation. When the
 * base class reports a changed best route, activeBgpRouteUpdated forwards updates and withdrawals
 * by client and non-client rules. It also keeps counters, which the statistics getters swap for
 * external ones when border routers advertise into the IGP.
 */
package brateria.nik.psim.bgp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.Event;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.instrumentation.ExitPointSwitchInstHelper;

public class IBGPRouter extends EBGPRouter {
	/**
	 * Priority of check keepalive event
	 */
	public static final int CHK_KEEPALIVE_PREC = 0;
	
	/**
	 * Priority of send keepalive event
	 */
	public static final int SEND_KEEPALIVE_PREC = 0;
	
	/**
	 * Period for checking keepalives
	 */
	public static final float KEEPALIVE_CHK_PERIOD = 30.0f;
	
	/**
	 * Period for sending keepalives
	 */
	public static final float KEEPALIVE_SEND_PERIOD = 10.0f;
	
	/**
	 * Open sessions keyed by peer address. A session puts itself here in its constructor and
	 * removes itself in close().
	 */
	private final Map<Integer,IBGPSession> ibgpSessions;
	/**
	 * Peers treated as reflector clients. A peer not listed here but holding a session is a
	 * non-client.
	 */
	private final List<Integer> clients = new ArrayList<Integer>();
	/**
	 * Incremented per updatePrefix call, split by whether the sending peer address is above
	 * LOCAL_SPLIT.
	 */
	private int externalUpdatesRecv;
	private int internalUpdatesRecv;
	
	private int updatesSent;
	private int fibUpdates;
	private int fibAddsDels;
	
	//just for BRs
	private int fibUpdatesBR;
	/**
	 * Incremented only when isBR() holds at the moment of the event.
	 */
	private int fibAddsDelsBR;
	private int updatesSentBR;
	private int updatesRecvBR;
	
	public IBGPRouter(Integer address) {
		super(address);
		this.ibgpSessions = new HashMap<Integer, IBGPRouter.IBGPSession>();
	}

	@Override
	public SimObject clone() {
		// A failed router comes back as a new IBGPRouter with the same address.
		return new IBGPRouter(address);
	}
	
	/**
	 * One chain of checks per session, KEEPALIVE_CHK_PERIOD apart. Each check clears
	 * keepaliveSeen, so the session closes if no keepalive arrives between two checks.
	 */
	private class CheckKeepaliveEvent extends Event {
		IBGPSession session;
		
		public CheckKeepaliveEvent(IBGPSession session) {
			super(CHK_KEEPALIVE_PREC);
			this.session = session;
		}

		@Override
		public void execute(Simulator sim) {
			// containsValue compares session objects, so the chain ends once this session is
			// closed or replaced, and a reopened session runs its own chain.
			if (!isInSim() || !ibgpSessions.containsValue(session)) {
				return;
			}
			if (session.keepaliveSeen) {
				session.keepaliveSeen = false;
				sim.enqueueEvent(new CheckKeepaliveEvent(session), KEEPALIVE_CHK_PERIOD);
			} else {
				session.close();
			}
		}
	}
	
	private class SendKeepaliveEvent extends Event {
		final int peer;
		final List<Integer> vpns;
		
		public SendKeepaliveEvent(int peer, List<Integer> vpns) {
			super(SEND_KEEPALIVE_PREC);
			this.peer = peer;
			this.vpns = vpns;
		}

		@Override
		public void execute(Simulator sim) {
			if (!isInSim()) {
				return;
			}
			// Rescheduling comes before sending, so keepalives keep going every
			// KEEPALIVE_SEND_PERIOD until the router leaves the simulation.
			sim.enqueueEvent(new SendKeepaliveEvent(peer, vpns), KEEPALIVE_SEND_PERIOD);
			KeepaliveMessage msg = new KeepaliveMessage(address, peer, vpns);
			sim.enqueueEvent(new AddSimObjectEvent(msg));	
			debug("Keepalive sent to {0}", peer);
		}
	}
	
	private class IBGPSession {
		boolean keepaliveSeen;
		final int peer;
		final List<Integer> vpns;
		
		/**
		 * The session must be in ibgpSessions before dumpRoutesToSession runs, because that method
		 * looks the session up by peer and calls it.
		 */
		public IBGPSession(int peer, List<Integer> vpns) {
			this.peer = peer;
			// Starts as true, so the first check after opening does not close the session.
			this.keepaliveSeen = true;
			this.vpns = vpns;
			ibgpSessions.put(peer, this);
			sim.enqueueEvent(new CheckKeepaliveEvent(this), KEEPALIVE_CHK_PERIOD);
			for (Integer vpnId : vpns) {
				dumpRoutesToSession(peer, vpnId);
			}
			info("Opened iBGP session with {0}", peer);
		}
		
		/**
		 * Entries for a VPN the session does not carry are dropped. The rest are grouped into one
		 * message per attribute list id. For example, entries (p1, 5), (p2, 7) and (p3, 5) give
		 * two messages: {p1, p3} with 5 and {p2} with 7.
		 */
		void sendIBGPUpdate(ArrayList<RIBEntry> entriesToSend, int vpnId) {
			if (!this.vpns.contains(vpnId)) {
				return;
			}
			//group by alId
			HashMap<Integer,IBGPUpdateMessage> messages = new HashMap<Integer, IBGPUpdateMessage>();
			for (RIBEntry entryToSend : entriesToSend) {
				IBGPUpdateMessage currMessage;
				if ((currMessage = messages.get(entryToSend.alId)) == null) {
					currMessage = new IBGPUpdateMessage(address, peer, new ArrayList<Integer>(), 
							new ArrayList<Integer>(), entryToSend.alId, vpnId);
					messages.put(entryToSend.alId, currMessage);
				}
			}
			for (Integer alId : messages.keySet()) {
				for (RIBEntry entryToSend : entriesToSend) {
					if (entryToSend.alId == alId) {
						messages.get(alId).addToUpdate(entryToSend.prefix);
					}
				}
			}
			for (IBGPUpdateMessage msg : messages.values()) {
				sim.enqueueEvent(new AddSimObjectEvent(msg));
				// Counts messages, not prefixes.
				updatesSent++;
				if (isBR()) {
					updatesSentBR++;
				}
				info("Will send iBGP update ({0}) to {1}", msg, peer);
			}
		}
		
		void sendIBGPWithdraw(ArrayList<Integer> prefixes, int vpnId) {
			if (!this.vpns.contains(vpnId)) {
				return;
			}
			// Uses -1 as the attribute list id. With an empty update list, the message takes the
			// withdraw type whenever prefixes is non-empty.
			IBGPUpdateMessage msg = new IBGPUpdateMessage(address, peer, new ArrayList<Integer>(),
					prefixes, -1, vpnId);
			sim.enqueueEvent(new AddSimObjectEvent(msg));
			info("Will send iBGP withdraw ({0}) to {1}", msg, peer);
		}
		
		void close() {
			// Routes learned from the peer are dropped for each VPN of the session before the
			// session leaves the map.
			for (Integer vpnId : vpns) {
				removeRoutesFromPeer(peer, vpnId);
			}
			ibgpSessions.remove(peer);
			info("Closed iBGP session with {0}", peer);
		}
	}
	
	public boolean hasInternalSessionToPeer(int remotePeer) {
		return ibgpSessions.containsKey(remotePeer);
	}
	
	void addClients(List<Integer> newClients) {
		this.clients.addAll(newClients);
	}
	
	void startSendingKeepalives(int peer, List<Integer> vpns) {
		sim.enqueueEvent(new SendKeepaliveEvent(peer, vpns), KEEPALIVE_SEND_PERIOD);
		debug("Will start sending keepalives to {0}", peer);
	}
	
	void handleKeepalive(KeepaliveMessage msg) {
		debug("Received keepalive from {0}", msg.src);
		IBGPSession session;
		// A keepalive from a peer with no session opens one, using the VPN list the keepalive
		// carries.
		if ((session = ibgpSessions.get(msg.src)) == null) {
			session = new IBGPSession(msg.src, msg.getVpns());
		}
		session.keepaliveSeen = true;
	}
	
	void handleIBGPUpdateMessage(IBGPUpdateMessage msg) {
		if (!hasInternalSessionToPeer(msg.src)) {
			throw new IllegalStateException("Update from non-existing peer");
		}
		info("Received IBGP update {0} added at: {1} seq: {2}", msg, msg.addedAt(), msg.getSeq());
		// Updates are applied before withdrawals, so a prefix in both lists ends up withdrawn.
		for (Integer prefix : msg.getToUpdate()) {
			updatePrefix(msg.src, prefix, msg.getVpnId(), msg.getAlId());
		}
		for (Integer prefix : msg.getToWithdraw()) {
			withdrawPrefix(msg.src, prefix, msg.getVpnId());
		}
	}

	@Override
	public void updatePrefix(int peer, int prefix, int vpnId, int newAttrList) {
		super.updatePrefix(peer, prefix, vpnId, newAttrList);
		
		//peer addresses above 10000 are eBGP peers
		if (peer > LOCAL_SPLIT) {
			externalUpdatesRecv++;
		} else {
			internalUpdatesRecv++;
		}
		if (isBR()) {
			updatesRecvBR++;
		}
	}
	
	/**
	 * Builds the first batch for a new session: every active external route for the VPN. A client
	 * peer also gets routes from every other session peer. A non-client also gets routes from
	 * every client.
	 */
	private void dumpRoutesToSession(int peer, int vpnId) {
		ArrayList<RIBEntry> entriesToPush = new ArrayList<RIBEntry>();
		entriesToPush.addAll(getActiveExternalRoutes(vpnId));
		if (clients.contains(peer)) {
			//from any signalling peer
			for (Integer sessionPeer : this.ibgpSessions.keySet()) {
				if (sessionPeer != peer) {
					entriesToPush.addAll(getActiveEntriesFromPeer(sessionPeer, vpnId));
				}
			}
		} else if (this.ibgpSessions.keySet().contains(peer)) {
			//from clients
			for (Integer client : this.clients) {
				entriesToPush.addAll(getActiveEntriesFromPeer(client, vpnId));
			}
		}
		this.ibgpSessions.get(peer).sendIBGPUpdate(entriesToPush, vpnId);
	}

	private boolean isPeerEbgp(int peer, int vpnId) {
		if (getRemotePeers(vpnId).contains(peer)) {
			return true;
		}
		return false;
	}
	
	private boolean isPeerClientOrEbgp(int peer, int vpnId) {
		if (this.clients.contains(peer)) {
			return true;
		}
		return isPeerEbgp(peer, vpnId);
	}
	
	/**
	 * True only for a non-client peer that has an open session carrying the VPN.
	 */
	private boolean isPeerIBGPNonclient(int peer, int vpnId) {
		if (this.clients.contains(peer)) {
			return false;
		}
		IBGPSession session;
		if ((session =this.ibgpSessions.get(peer)) != null && session.vpns.contains(vpnId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sends one single-entry update to each session except excludeClient. sendIBGPUpdate itself
	 * skips sessions that do not carry vpnId.
	 */
	private void sendToAll(int excludeClient, RIBEntry newEntry, int vpnId) {
		for (Map.Entry<Integer,IBGPSession> sessionEntry : this.ibgpSessions.entrySet()) {
			if (sessionEntry.getKey() != excludeClient) {
				ArrayList<RIBEntry> entriesToSend = new ArrayList<RIBEntry>();
				entriesToSend.add(newEntry);
				sessionEntry.getValue().sendIBGPUpdate(entriesToSend, vpnId);
			}
		}	
	}
	
	private void sendToClients(RIBEntry newEntry, int vpnId) {
		for (Map.Entry<Integer,IBGPSession> sessionEntry : this.ibgpSessions.entrySet()) {
			if (this.clients.contains(sessionEntry.getKey())) {
				ArrayList<RIBEntry> entriesToSend = new ArrayList<RIBEntry>();
				entriesToSend.add(newEntry);
				sessionEntry.getValue().sendIBGPUpdate(entriesToSend, vpnId);
			}
		}
	}
	
	private void withdrawToAll(int excludeClient, int prefix, int vpnId) {
		for (Map.Entry<Integer,IBGPSession> sessionEntry : this.ibgpSessions.entrySet()) {
			if (sessionEntry.getKey() != excludeClient) {
				ArrayList<Integer> prefixes = new ArrayList<Integer>();
				prefixes.add(prefix);
				sessionEntry.getValue().sendIBGPWithdraw(prefixes, vpnId);
			}
		}
	}
	
	private void withdrawToClients(int prefix, int vpnId) {
		for (Map.Entry<Integer,IBGPSession> sessionEntry : this.ibgpSessions.entrySet()) {
			if (this.clients.contains(sessionEntry.getKey())) {
				ArrayList<Integer> prefixes = new ArrayList<Integer>();
				prefixes.add(prefix);
				sessionEntry.getValue().sendIBGPWithdraw(prefixes, vpnId);
			}
		}
	}

	/**
	 * Reflection rules: a best route from a client or eBGP goes to every session but its source,
	 * which gets a withdrawal of the old best route. A best route from a non-client iBGP peer goes
	 * only to clients. Withdrawals follow the same split.
	 */
	@Override
	protected void activeBgpRouteUpdated(int peer, int prefix, int vpnId, final RIBEntry oldEntry, RIBEntry newEntry) {
		info("RIB changed pref {0,number,#} vpn {1} from {2} to {3}", prefix, vpnId, oldEntry, newEntry);
		// A change from or to no route counts as a FIB add or delete; a change between two routes
		// counts as a FIB update.
		if (oldEntry == null || newEntry == null) {
			fibAddsDels++;
			if (isBR()) {
				fibAddsDelsBR++;
			}	
		} else {
			fibUpdates++;
			if (isBR()) {
				fibUpdatesBR++;
			}
		}
		if (newEntry == null) {
			if (oldEntry == null) {
				throw new IllegalStateException("null updated to null");
			}
			if (isPeerClientOrEbgp(oldEntry.peerId, vpnId)) {
				withdrawToAll(oldEntry.peerId, oldEntry.prefix, vpnId);
			} else if (isPeerIBGPNonclient(oldEntry.peerId, vpnId)) {
				withdrawToClients(oldEntry.prefix, vpnId);
			}
		} else if (isPeerClientOrEbgp(newEntry.peerId, vpnId)) {
			// The new route is not sent back to its peer, so the old one, which was, is withdrawn
			// from it.
			IBGPSession session;
			if (oldEntry != null && oldEntry.peerId != newEntry.peerId
					&& (session = this.ibgpSessions.get(newEntry.peerId)) != null) {
				ArrayList<Integer> prefixes = new ArrayList<Integer>();
				prefixes.add(prefix);
				session.sendIBGPWithdraw(prefixes, vpnId);
			}
			sendToAll(newEntry.peerId, newEntry, vpnId);
		} else if (isPeerIBGPNonclient(newEntry.peerId, vpnId)) {
			// Suppose the old best route came from client C and the new one from non-client N. The
			// old route had reached every session but C, and sendToClients only replaces it at
			// clients. Non-clients other than C would keep the stale route, so it is first
			// withdrawn from every session except C.
			if (oldEntry != null && isPeerClientOrEbgp(oldEntry.peerId, vpnId)) {
				withdrawToAll(oldEntry.peerId, oldEntry.prefix, vpnId);
			}
			sendToClients(newEntry, vpnId);
		}
		
		ExitPointSwitchInstHelper helper;
		Integer newLocalNextHop;
		// Records the exit point for the prefix. -1 and -1 mean either no route or no local next
		// hop for the route's attribute list.
		if (newEntry != null && (newLocalNextHop = this.getLocalNextHopTo(newEntry.getAlId())) != null) {
			helper = new ExitPointSwitchInstHelper(prefix, newLocalNextHop, getGlobalNextHopTo(newEntry.getAlId()), getAddress());
		} else {
			helper = new ExitPointSwitchInstHelper(prefix, -1, -1, getAddress());
		}
		sim.dumpOneInstHelper(helper);
		
		// A best route from an eBGP peer is advertised into the IGP. Otherwise, if the previous
		// best route came from an eBGP peer, the advertisement is withdrawn.
		if (((BGPSimConfigBean)sim.getConfigBean()).isBrs_advertise_into_igp()) {
			if (newEntry != null && isPeerEbgp(newEntry.peerId, vpnId)) {
				this.advertisePrefix(prefix);
				info("Will advertise {0} into IGP", prefix);
			} else if (oldEntry != null && isPeerEbgp(oldEntry.peerId, vpnId)) {
				this.withdrawAdvertisedPrefix(prefix);
				info("Will withdaw {0} from IGP", prefix);
			}
		}
	}

	/**
	 * Read-only view that reflects later addClients calls.
	 */
	public List<Integer> getClients() {
		return Collections.unmodifiableList(this.clients);
	}
	
	@Override
	public int getNumExternalUpdatesRecv() {
		return externalUpdatesRecv;
	}

	@Override
	public int getNumInternalUpdatesRecv() {
		// While border routers advertise into the IGP, this and the other statistics getters
		// report the base class's external counters instead of this class's iBGP counters.
		if (((BGPSimConfigBean) sim.getConfigBean()).isBrs_advertise_into_igp()) {
			return getExternalUpdatesReceived();
		}
		return this.internalUpdatesRecv;
	}

	@Override
	public int getNumUpdatesSent() {
		if (((BGPSimConfigBean) sim.getConfigBean()).isBrs_advertise_into_igp()) {
			// Border routers add their own iBGP messages to the external counts; other routers
			// report only the external counts.
			if (isBR()) {
				return updatesSent + this.getExternalUpdatesSent() + this.getExternalQueriesSent();
			} else {
				return this.getExternalUpdatesSent() + this.getExternalQueriesSent();
			}
		} else {
			return updatesSent;
		}
	}
	
	@Override
	public int getNumUpdatesSentBR() {
		if (isBR() && ((BGPSimConfigBean) sim.getConfigBean()).isBrs_advertise_into_igp()) {
			return this.getExternalUpdatesSent() + this.getExternalQueriesSent() + updatesSent;
		}
		return this.updatesSentBR;
	}
	
	@Override
	public int getNumUpdatesRecvBR() {
		// A border router reports IGP-received external updates plus eBGP updates received here.
		if (isBR() && ((BGPSimConfigBean) sim.getConfigBean()).isBrs_advertise_into_igp()) {
			return this.getExternalUpdatesReceived() + this.externalUpdatesRecv;
		}
		return this.updatesRecvBR;
	}
	
	@Override
	public int getNumFIBAddsDels() {
		if (((BGPSimConfigBean) sim.getConfigBean()).isBrs_advertise_into_igp()) {
			return getExternalSuccessorAddDel();
		} else {
			return fibAddsDels;
		}
	}

	@Override
	public int getNumFIBUpdates() {
		if (((BGPSimConfigBean) sim.getConfigBean()).isBrs_advertise_into_igp()) {
			return getExternalSuccessorUpdates();
		} else {
			return fibUpdates;
		}
	}
	
	@Override
	public int getNumFIBAddsDelsBR() {
		return fibAddsDelsBR;
	}

	@Override
	public int getNumFIBUpdatesBR() {
		return fibUpdatesBR;
	}

}
