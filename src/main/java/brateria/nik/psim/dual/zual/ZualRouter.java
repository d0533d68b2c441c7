package brateria.nik.psim.dual.zual;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.bgp.EBGPRouter;
import brateria.nik.psim.bgp.RIBEntry;
import brateria.nik.psim.bgp.attr.ALStore;
import brateria.nik.psim.bgp.attr.AttrList;

/**
 * Feeds eBGP-learned routes into DUAL as distances and pushes DUAL's chosen route back into BGP.
 */
public class ZualRouter extends EBGPRouter {

	private static class ZualRoute {
		private final int al;
		private final int originBR;
		private final int externalPeer;
		
		public ZualRoute(int al, int originBR, int externalPeer) {
			this.al = al;
			this.originBR = originBR;
			this.externalPeer = externalPeer;
		}
	}
	
	private final Map<Integer, Integer> intoDual = new HashMap<Integer, Integer>();
	
	private int fibUpdates, fibUpdatesBR;
	private int fibAddsDels, fibAddsDelsBR;
	
	public ZualRouter(Integer address) {
		super(address);
	}

	@Override
	public SimObject clone() {
		// A failed router comes back as a new ZualRouter with the same address.
		return new ZualRouter(address);
	}
	
	/**
	 * Update counters always report 0; only FIB counters are tracked.
	 */
	@Override
	public int getNumExternalUpdatesRecv() {
		return 0;
	}

	@Override
	public int getNumInternalUpdatesRecv() {
		return 0;
	}

	@Override
	public int getNumUpdatesSent() {
		return 0;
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
	public int getNumUpdatesSentBR() {
		return 0;
	}

	@Override
	public int getNumUpdatesRecvBR() {
		return 0;
	}
	
	@Override
	public void eBGPUpdatePrefix(int peer, int prefix, int vpnId, int newAttrList) {
		super.eBGPUpdatePrefix(peer, prefix, vpnId, newAttrList);
	}
	
	@Override
	public void updatePrefix(int peer, int prefix, int vpnId, int newAttrListId) {
		super.updatePrefix(peer, prefix, vpnId, newAttrListId);
		// Only peers above 10000 are treated as external and injected into DUAL.
		if(peer > LOCAL_SPLIT) {
			info("Got eBGP update from {0} for {1} (vpn {2}) -> {3}", peer, prefix, vpnId, newAttrListId);
			sendToDual(prefix, newAttrListId, peer);
		}
	}
	
	private int mapALToDist(int al) {
		ALStore store = getStore();
		AttrList aList = store.getAL(al);
		
		// An AL of -1 maps to the worst distance, Integer.MAX_VALUE / 16 = 134217727.
		if(al == -1) return Integer.MAX_VALUE / 16;
		//Collapse local preference and AS path length into a single distance
		// The metric below is at most locPref * 100000 + 1001 * 1000, which stays under 134217727,
		// and so the distance positive, for a local preference of up to 1332.
		if(aList.locPref > 1332 || aList.asPath.size() > 1000)
			throw new IllegalStateException("Cant collapse AL");
		
		// Example: locPref 100 and path length 3 give 10000000 + (1001 - 3) * 1000 = 10998000, so
		// the distance is 134217727 - 10998000 = 123219727; each extra AS hop adds 1000. A path
		// holds at most 1000 ASes, so every list stays better than a withdrawal.
		int metric = (aList.locPref * 100000) +
				((1001 - aList.asPath.size()) * 1000);
		
		return (Integer.MAX_VALUE / 16) - metric;
	}
	
	private void sendToDual(int prefix, int al, int peer) {
		// intoDual keeps the AL last injected for each prefix.
		Integer previous = intoDual.get(prefix);
		
		if(previous == null) {
			// A prefix's first injection must come from an external peer.
			if(peer < LOCAL_SPLIT)
				throw new IllegalStateException("Bad peer");
			fakeInitNeighbor(prefix, al);
		}
		
		// An update carrying the recorded AL is dropped.
		if(previous != null && al == previous)
			return;
		
		intoDual.put(prefix, al);
		int mappedDist = mapALToDist(al);
		info("Injecting into dual {0} {1} -> {2}", prefix, al, mappedDist);
		fakeUpdateNeighbor(prefix, mappedDist, new ZualRoute(al, address, peer));
	}
	
	@Override
	protected void postUpdateSuccessor(int prefix, Object info, boolean adddel) {
		Integer currentlyUsing = findActive(prefix, -1);
		
		// Locally originated prefixes change neither FIB counters nor BGP.
		if(prefix < LOCAL_SPLIT) {
			//Originate locally - no data plane updates
			return;
		}
		
		// info is the ZualRoute passed to fakeUpdateNeighbor, or null once DUAL has lost every
		// path to the prefix; any other type fails the cast.
		ZualRoute route = (ZualRoute) info;
		
		if(adddel) {
			fibAddsDels++;
			if(isBR()) fibAddsDelsBR++;
		} else {
			fibUpdates++;
			if(isBR()) fibUpdatesBR++;
		}
		
		// Without a route there is nothing to hand to BGP.
		if(route == null) return;
		
		// The null check comes first so the unboxing comparison cannot throw.
		if(currentlyUsing == null || currentlyUsing != route.al) {
			info("Calling into BGP origin {0} prefix {1} newAl {2} currAl {3}", route.originBR, prefix, route.al, currentlyUsing);
			// A route this router injected goes back through its external peer; otherwise it goes
			// through the originating border router.
			if(route.originBR == address)
				updatePrefix(route.externalPeer, prefix, -1, route.al);
			else
				updatePrefix(route.originBR, prefix, -1, route.al);
		} else {
			info("Skipped US {0} -> {1}", currentlyUsing, route.al);
		}
		
	}
	
	@Override
	protected void activeBgpRouteUpdated(int peer, int prefix, int vpnId, RIBEntry oldEntry, RIBEntry newEntry) {
		info("ZUAL active prefix changed for {0} {1} -> {2} (peer {3})", prefix, oldEntry, newEntry, peer);
	}
}
