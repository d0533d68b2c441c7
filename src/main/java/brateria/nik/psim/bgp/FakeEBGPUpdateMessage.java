/*
 * Models an update that a router receives from an eBGP peer, which has no simulated router of its
 * own. Unless skipStore is set, preAdd records the carried prefixes in the attribute store as the
 * message enters the simulation: updates are stored with alId and withdrawals are removed. On
 * receipt, the router applies every update and then every withdrawal to its external session for
 * the VPN.
 */
package brateria.nik.psim.bgp;

import java.util.List;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.attr.ALStore;

public class FakeEBGPUpdateMessage extends Message {
	private final List<Integer> toUpdate;
	private final List<Integer> toWithdraw;
	private final Integer alId;
	private final boolean skipStore;
	private final int remotePeer;
	private final int vpnId;
	
	public FakeEBGPUpdateMessage(int remotePeer, int localPeer, List<Integer> toUpdate, List<Integer> toWithdraw,
			Integer alId, int vpnId, boolean skipStore) {
		super(remotePeer, localPeer, false, localPeer);
		this.toUpdate = toUpdate;
		this.toWithdraw = toWithdraw;
		this.alId = alId;
		this.skipStore = skipStore;
		this.remotePeer = remotePeer;
		this.vpnId = vpnId;
	}
	
	@Override
	protected boolean preAdd(Simulator sim) {
		ALStore store = ((BGPSimulator) sim).getStore();
		// skipStore is set for replays from EBGPSessionConfigToken, whose prefixes already come
		// from the store.
		if (!skipStore) {
			if (toUpdate != null) {
				for (Integer prefix : toUpdate) {
					// The store entry is keyed by the message destination, the remote peer, the
					// prefix and the VPN.
					store.addUpdateForSession(dest, remotePeer, prefix, vpnId, alId);
				}
			}
			if (toWithdraw != null) {
				for (Integer prefix : toWithdraw) {
					store.withdrawUpdateForSession(dest, remotePeer, prefix, vpnId);
				}
			}
		}
		// The store is written before the base check runs, so it changes even when super.preAdd
		// returns false.
		return super.preAdd(sim);
	}

	@Override
	public void onReceive() {
		EBGPRouter router = (EBGPRouter) receivedAtRouter;
		// Receipt requires the external session to exist already; otherwise the message fails the
		// run instead of being dropped.
		if (!router.hasExternalSessionToPeer(remotePeer, vpnId)) {
			throw new IllegalStateException("Update from non-existing peer");
		}
		if (toUpdate != null) {
			for (Integer prefix : toUpdate) {
				router.eBGPUpdatePrefix(remotePeer, prefix, vpnId, alId);
			}
		}
		if (toWithdraw != null) {
			for (Integer prefix : toWithdraw) {
				router.eBGPWithdrawPrefix(remotePeer, prefix, vpnId);
			}
		}
	}

	@Override
	public void onDiscard() {	
	}

	@Override
	public int getType() {
		return Constants.MSG_TYPE_EBGP_UPDATE;
	}

	@Override
	public String getDesc() {
		return "Fake EBGP Update";
	}
	

}
