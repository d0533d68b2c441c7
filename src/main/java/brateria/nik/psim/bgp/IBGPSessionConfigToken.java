/*
 * Configuration token that starts periodic keepalives from an IBGPRouter to remotePeer for the
 * given VPNs. The iBGP session opens on the receiving router when the first of those keepalives
 * arrives. Objects of any other type are ignored.
 */
package brateria.nik.psim.bgp;

import java.util.List;

import brateria.nik.psim.base.ConfigToken;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;

public class IBGPSessionConfigToken extends ConfigToken {
	public static final int IBGP_SESSION_CONFIG_TOKEN_PRIORITY = 0;
	final int remotePeer;
	final List<Integer> vpns;
	
	public IBGPSessionConfigToken(int remotePeer, List<Integer> vpns) {
		super(IBGP_SESSION_CONFIG_TOKEN_PRIORITY);
		this.remotePeer = remotePeer;
		this.vpns = vpns;
	}

	@Override
	public void applyConfig(SimObject object, Simulator sim) {
		if (object instanceof IBGPRouter) {
			((IBGPRouter) object).startSendingKeepalives(remotePeer, vpns);
		}
	}

}
