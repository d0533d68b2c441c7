/*
 * Queues iBGP session and client-list config tokens on a Simulator, keyed by each router's long
 * sim object id, all in the single default VPN. Three builders create fixed shapes from a size: a
 * star around router 0, rows of hubs with clients, and a full mesh. YAML text or a YAML file is
 * parsed into a map and handed to configData, which reads the router list and adds the tokens it
 * describes.
 */
package brateria.nik.psim.bgp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import brateria.nik.psim.base.ConfigToken;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.Simulator;

/**
 * Helper class for configuring some ease of use pre-defined iBGP topologies:
 * an iBGP star, a grid of hubs with clients, and an iBGP full-mesh. Topologies
 * can also be read from YAML data.
 */
public class BGPTopConfigurator {
	/**
	 * Uses size+1 routers, hub 0 and clients 1..size; e.g. size 3 gives sessions 1,2,3 to 0, then
	 * sessions from 0 to 1,2,3, and one client list [1,2,3] for router 0.
	 */
	public static void configStar(Simulator sim, int size) {
		ArrayList<Integer> clients = new ArrayList<Integer>();
		List<Integer> defaultVPN = new ArrayList<Integer>();
		defaultVPN.add(EBGPRouter.DEFAULT_VPN);
		// Hub config
		for (int i = 0; i < size; i++) {
			clients.add(i + 1);
			// Star:
			sim.addConfigToken(Router.getLongSimObjectId(i + 1),
					new IBGPSessionConfigToken(0, defaultVPN));
		}

		// Star:
		for (Integer client : clients) {
			sim.addConfigToken(Router.getLongSimObjectId(0),
					new IBGPSessionConfigToken(client, defaultVPN));
		}
		sim.addConfigToken(Router.getLongSimObjectId(0),
				new IBGPClientsConfigToken(clients));
	}

	/**
	 * Uses size*size routers in rows of size, where router i*size is the hub of row i; e.g. size
	 * 3, row 1: hub 3 gets sessions to 4 and 5, client list [4,5] and sessions to the other hubs 0
	 * and 6, while 4 and 5 each get one session to 3.
	 */
	public static void configGrid(Simulator sim, int size) {
		ArrayList<Integer> clients = new ArrayList<Integer>();
		List<Integer> defaultVPN = new ArrayList<Integer>();
		defaultVPN.add(EBGPRouter.DEFAULT_VPN);
		// Hub config
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				if (j == 0) {
					// Set hubs
					clients.clear();
					for (int k = 1; k < size; k++) {
						clients.add(i * size + k);
						sim.addConfigToken(Router.getLongSimObjectId(i * size
								+ j), new IBGPSessionConfigToken(i * size + k,
								defaultVPN));
					}
					sim.addConfigToken(
							Router.getLongSimObjectId(i * size + j),
							new IBGPClientsConfigToken(clients));
					for (int k = 0; k < size; k++)
						if (k != i)
							sim.addConfigToken(Router
									.getLongSimObjectId(i * size + j),
									new IBGPSessionConfigToken(k * size,
											defaultVPN));
				} else {
					sim.addConfigToken(
							Router.getLongSimObjectId(i * size + j),
							new IBGPSessionConfigToken(i * size, defaultVPN));
				}
			}
		}
	}

	/**
	 * Gives every ordered pair of distinct ids 0..size-1 a session, so each router peers with all
	 * others, for size*(size-1) tokens in all.
	 */
	public static void configRndTop(Simulator sim, int size) {
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> defaultVPN = new ArrayList<Integer>();
		defaultVPN.add(EBGPRouter.DEFAULT_VPN);
		for (int i = 0; i < size; i++) {
			ids.add(i);
		}

		for (Integer id1 : ids)
			for (Integer id2 : ids) {
				if (id1 != id2)
					sim.addConfigToken(Router.getLongSimObjectId(id1),
							new IBGPSessionConfigToken(id2, defaultVPN));
			}
	}

	private static void configData(Simulator sim,
			Map<String, ArrayList<Map<String, Object>>> data) {
		List<Integer> defaultVPN = new ArrayList<Integer>();
		defaultVPN.add(EBGPRouter.DEFAULT_VPN);
		for (String type : data.keySet()) {
			if (type.equals("routers")) {
				for (Map<String, Object> routerEntry : data.get(type)) {
					// The value -1 stands for a missing address key, so the range check below
					// rejects such an entry.
					Integer address = -1;
					// Tokens are gathered first and added only once the address is known, since
					// the entry's keys may come in any order.
					ArrayList<ConfigToken> tokens = new ArrayList<ConfigToken>();
					for (Map.Entry<String, Object> entry : routerEntry.entrySet()) {
						if (entry.getKey().equals("address"))
							address = (Integer) entry.getValue();
						else if (entry.getKey().equals("ibgp_to")) {
							for (Integer peer : (ArrayList<Integer>) entry
									.getValue())
								tokens.add(new IBGPSessionConfigToken(peer,
										defaultVPN));
						}
						// Other standard cases
						else if (entry.getKey().equals("clients")) {
							tokens.add(new IBGPClientsConfigToken(
									(ArrayList<Integer>) entry.getValue()));
						}
					}
					// Accepts addresses 0 through LOCAL_SPLIT inclusive; router keys other than
					// address, ibgp_to and clients, and top-level keys other than routers, are
					// ignored.
					if (address < 0 || address > Router.LOCAL_SPLIT)
						throw new IllegalArgumentException(
								"Router with bad address");
					else {
						for (ConfigToken configToken : tokens) {
							sim.addConfigToken(
									Router.getLongSimObjectId(address),
									configToken);
						}
					}
				}
			}
		}
	}

	public static void configFromString(Simulator sim, String str) {
		Yaml yaml = new Yaml();
		Map<String, ArrayList<Map<String, Object>>> data = (Map<String, ArrayList<Map<String, Object>>>) yaml
				.load(str);
		configData(sim, data);
	}

	public static void config(Simulator sim, String fileName)
			throws IOException {
		Yaml yaml = new Yaml();
		Map<String, ArrayList<Map<String, Object>>> data;
		// The file stream is closed before configData runs.
		try (InputStream input = new FileInputStream(new File(fileName))) {
			data = (Map<String, ArrayList<Map<String, Object>>>) yaml.load(input);
		}
		configData(sim, data);
	}

	private BGPTopConfigurator() {
	}
}
