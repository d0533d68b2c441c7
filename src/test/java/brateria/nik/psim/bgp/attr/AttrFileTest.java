/*
 * Tests loading BGP update and withdraw events from an attribute file. runWith starts an IBGP run
 * on a random four-router topology with seed 1, taking its routes from the given attr_file and
 * checking consistency at 250. One test writes the file by hand and checks that its final withdraw
 * entry takes effect. The other loads a file written by AttrGen with a fixed seed.
 */
package brateria.nik.psim.bgp.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.Scripts;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.EBGPRouter;

public class AttrFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Simulator runWith(File attrFile) throws Exception {
		return Scripts.run("!!brateria.nik.psim.bgp.IBGPSimConfigBean\n"
				+ "seed: 1\nquit_at: 300.0\nrnd_top_size: 4\nrnd_top_connect_prob: 0.3\n"
				+ "rnd_top_min_delay: 0.1\nrnd_top_max_delay: 0.5\n"
				+ "test_consistency_at: 250.0\ntest_full_mesh_consistent: true\n"
				+ "attr_file: " + attrFile + "\n");
	}

	@Test
	public void lastEventOfTheFileIsRead() throws Exception {
		File attrs = tmp.newFile("attrs.yaml");
		// The last event withdraws, with no attr_list.
		Files.write(attrs.toPath(), ("- attr_list: {loc_pref: 100, as_path: [300, 200]}\n"
				+ "  to_update: [30000]\n  local_peers: [1]\n  remote_peers: [20001]\n  at: 100.0\n"
				+ "- to_withdraw: [30000]\n  local_peers: [1]\n  remote_peers: [20001]\n  at: 150.0\n").getBytes("UTF-8"));
		// The withdraw at 150 must leave every router with no prefixes at all, even though the
		// file's only update came at 100.
		Simulator sim = runWith(attrs);
		for (Router router : sim.getRouters()) {
			assertTrue(router + " kept the withdrawn prefix", ((EBGPRouter) router).getPrefixes(-1).isEmpty());
		}
		// Router 1 keeps its external session to 20001 after the withdraw: the last entry removes
		// the route but not the session.
		assertTrue(((EBGPRouter) Router.findInSim(sim, 1)).hasExternalSessionToPeer(20001, -1));
	}

	@Test
	public void attrGenOutputLoads() throws Exception {
		File attrs = new File(tmp.getRoot(), "generated.yaml");
		// With seed 3, AttrGen withdraws border router 2's route to 10000 and keeps router 1's.
		AttrGen.generateToFile(attrs.getPath(), AttrGen.N_PREF, AttrGen.WITHDRAW_CHANCE, AttrGen.BRS, AttrGen.PEERS,
				AttrGen.RAS, AttrGen.START_AT, AttrGen.END_AT, AttrGen.MIN_VPN, AttrGen.MAX_VPN, new Random(3));
		Simulator sim = runWith(attrs);
		for (Router router : sim.getRouters()) {
			EBGPRouter bgpRouter = (EBGPRouter) router;
			// For prefix MIN_PREF, every router's active route must leave through border router 1.
			assertEquals(1, (int) bgpRouter.getGlobalNextHopTo(bgpRouter.findActive(AttrGen.MIN_PREF, -1)));
		}
	}
}
