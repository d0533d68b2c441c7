/*
 * Configuration token that appends a list of route-reflector clients to an IBGPRouter; objects of
 * any other type are left unchanged.
 */
package brateria.nik.psim.bgp;

import java.util.ArrayList;
import java.util.List;

import brateria.nik.psim.base.ConfigToken;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;

public class IBGPClientsConfigToken extends ConfigToken {
	public static final int IBGP_CLIENTS_CONFIG_TOKEN_PRIORITY = 0;
	final List<Integer> clients;
	
	public IBGPClientsConfigToken(List<Integer> clients) {
		super(IBGP_CLIENTS_CONFIG_TOKEN_PRIORITY);
		// Copied, so later changes to the caller's list do not alter this token.
		this.clients = new ArrayList<Integer>(clients);
	}

	@Override
	public void applyConfig(SimObject object, Simulator sim) {
		if (object instanceof IBGPRouter) {
			((IBGPRouter) object).addClients(clients);
		}
	}

}
