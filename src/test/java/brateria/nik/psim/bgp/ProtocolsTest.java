package brateria.nik.psim.bgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import brateria.nik.psim.base.RemoveSimObjectByIdEvent;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.Scripts;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.instrumentation.Constants;
import brateria.nik.psim.instrumentation.PrefixStateInstHelper;

/**
 * Prefix 20000 reaches the network through border routers 1 and 3; the consistency test runs at
 * 250.
 */
public class ProtocolsTest {

	private static final String IBGP = "!!brateria.nik.psim.bgp.IBGPSimConfigBean";
	private static final String ZUAL = "!!brateria.nik.psim.dual.zual.ZualSimConfigBean";

	private static String script(String head, String updates, String events) {
		return head + "\nquit_at: 300.0\nrnd_top_min_delay: 0.1\nrnd_top_max_delay: 0.5\n"
				+ "explicit_ebgp_sessions:\n"
				+ "  - {br: \"1\", remote_peer: 20001, remote_as: 201}\n"
				+ "  - {br: \"3\", remote_peer: 20003, remote_as: 203}\n"
				+ "explicit_updates:\n" + updates
				+ "test_consistency_at: 250.0\ntest_full_mesh_consistent: true\ntest_top_partition: true\n" + events;
	}

	private static String update(int br, String attributes) {
		return "  - {prefix: 20000, br: \"" + br + "\", remote_peer: 2000" + br + ", remote_as: 20" + br + ", "
				+ attributes + "}\n";
	}

	private static String withdraw(int br, String at) {
		return "  - {prefix: 20000, br: \"" + br + "\", remote_peer: 2000" + br + ", remote_as: 20" + br + ", " + at + "}\n";
	}

	private static void assertEveryRouter(Simulator sim, boolean hasPrefix) {
		for (Router router : sim.getRouters()) {
			assertEquals(router + " has the prefix", hasPrefix, ((EBGPRouter) router).findActive(20000, -1) != null);
		}
	}

	@Test
	public void reflectorWithdrawsTheOldRouteFromTheNewRoutesClient() throws Exception {
		// Client 3's better route replaces client 1's at the hub, which had sent 1's route to 3.
		assertEveryRouter(Scripts.run(script(IBGP + "\nseed: 1\nrnd_top_star_size: 4",
				update(1, "loc_pref: 100, as_path_len: 2, at_min: 10.0, at_max: 20.0")
				+ update(3, "loc_pref: 200, as_path_len: 2, at_min: 30.0, at_max: 40.0"),
				"explicit_withdraws:\n" + withdraw(1, "at_min: 100.0, at_max: 110.0")
				+ withdraw(3, "at_min: 150.0, at_max: 160.0"))), false);
	}

	@Test
	public void loupAnswersANotUsingRequestOnceItHasNoRoute() throws Exception {
		String equalExit = "loc_pref: 100, as_path_len: 2, at_min: 50.0, at_max: 60.0";
		assertEveryRouter(Scripts.run(script("!!brateria.nik.psim.soup.loup.LoupSimConfigBean\nseed: 2\nrnd_top_star_size: 4",
				update(1, equalExit) + update(3, equalExit),
				"explicit_withdraws:\n" + withdraw(1, "at_min: 100.0, at_max: 100.5")
				+ withdraw(3, "at_min: 100.0, at_max: 100.5"))), false);
	}

	@Test
	public void zualPrefersTheShorterASPath() throws Exception {
		Simulator sim = Scripts.run(script(ZUAL + "\nseed: 3\nrnd_top_size: 5\nrnd_top_connect_prob: 0.3",
				update(1, "loc_pref: 100, as_path_len: 2, at_min: 50.0, at_max: 60.0")
				+ update(3, "loc_pref: 100, as_path_len: 4, at_min: 50.0, at_max: 60.0"), ""));
		Map<String, Object> tokens = new HashMap<String, Object>();
		new PrefixStateInstHelper().exec(sim, tokens);
		Map<?, ?> totals = (Map<?, ?>) ((Map<?, ?>) tokens.get(Constants.PREFIX_STATE_TOTAL)).get("20000");
		assertEquals(5, totals.get(Constants.PREFIX_STATE_CORRECT_EXIT));
	}

	/**
	 * Routers fail at random and come back as their own kind between 20 and 120; the updates come
	 * at 150.
	 */
	private static void assertRecoveredRoutersTakePart(String tag) throws Exception {
		BGPSimulator sim = (BGPSimulator) Scripts.prepare(Scripts.load(script(
				tag + "\nseed: 1\nrnd_top_size: 6\nrnd_top_connect_prob: 0.3",
				update(1, "loc_pref: 100, as_path_len: 2, at_min: 150.0, at_max: 160.0")
				+ update(3, "loc_pref: 100, as_path_len: 3, at_min: 150.0, at_max: 160.0"), "")), 1, 0);
		sim.enqueueRndFailDevices(20, 120, 5, 10);
		Scripts.run(sim);
		int recovered = 0;
		for (Router router : sim.getRouters()) {
			assertNotNull(router + " has no route", ((EBGPRouter) router).findActive(20000, -1));
			if (router.addedAt() > 0) {
				recovered++;
			}
		}
		assertTrue(recovered > 0);
	}

	@Test
	public void ibgpRoutersRecover() throws Exception {
		assertRecoveredRoutersTakePart(IBGP);
	}

	@Test
	public void zualRoutersRecover() throws Exception {
		assertRecoveredRoutersTakePart(ZUAL);
	}

	/**
	 * Border router 1 is the only exit; the router fails at 100 and comes back about 10 later.
	 */
	private static void assertZualSurvivesFailureOf(String topology, int failed) throws Exception {
		Simulator sim = Scripts.prepare(Scripts.load(script(ZUAL + "\n" + topology,
				update(1, "loc_pref: 100, as_path_len: 2, at_min: 50.0, at_max: 60.0"), "")), 2, 0);
		sim.enqueueEvent(new RemoveSimObjectByIdEvent(Router.getLongSimObjectId(failed), 10, 10.5f), 100);
		Scripts.run(sim);
		assertEveryRouter(sim, true);
	}

	@Test
	public void zualSurvivesLosingEveryPath() throws Exception {
		assertZualSurvivesFailureOf("rnd_top_star_size: 4", 1);
	}

	@Test
	public void zualRouterBackBeforeItsRouteToTheBorderRouter() throws Exception {
		assertZualSurvivesFailureOf("rnd_top_size: 5\nrnd_top_connect_prob: 0.2", 2);
	}
}
