/*
 * Opens an eBGP session on a router and then replays every update the attribute store holds for
 * that router, remote peer and VPN. Each stored prefix and attribute list id pair becomes its own
 * one-prefix fake update. That update comes from the remote peer and is added to the simulation
 * with skipStore set, so the replay does not write the same entries back into the store.
 */
package brateria.nik.psim.bgp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.ConfigToken;
import brateria.nik.psim.base.Message;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.attr.ALStore;

public class EBGPSessionConfigToken extends ConfigToken {
	public static final int EBGP_SESSION_CONFIG_TOKEN_PRIORITY = 0;
	final int remotePeer;
	final int remoteAs;
	final int vpnId;
	
	public EBGPSessionConfigToken(int remotePeer, int remoteAs, int vpnId) {
		super(EBGP_SESSION_CONFIG_TOKEN_PRIORITY);
		this.remoteAs = remoteAs;
		this.remotePeer = remotePeer;
		this.vpnId = vpnId;
	}

	@Override
	public void applyConfig(SimObject object, Simulator sim) {
		EBGPRouter router = (EBGPRouter) object;
		ALStore store = ((BGPSimulator) sim).getStore();
		// The session must be open before the replay, because FakeEBGPUpdateMessage.onReceive
		// throws when the router has no external session to the peer.
		router.openExternalSession(remotePeer, remoteAs, vpnId);
		// Map keys are prefixes and values are attribute list ids. A null result means there is
		// nothing to replay.
		HashMap<Integer,Integer> updates = store.getUpdatesForSession(router.getAddress(), remotePeer, vpnId);
		if (updates == null) {
			return;
		}
		for (Map.Entry<Integer,Integer> entry : updates.entrySet()) {
			ArrayList<Integer> toUpdate = new ArrayList<Integer>();
			toUpdate.add(entry.getKey());
			Message msg = new FakeEBGPUpdateMessage(remotePeer, router.getAddress(), toUpdate,
					new ArrayList<Integer>(), entry.getValue(), vpnId, true);
			sim.enqueueEvent(new AddSimObjectEvent(msg));
		}
	}

}
