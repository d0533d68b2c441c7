/*
 * Runs the BGP-style protocols, IBGP with route reflection, Loup and Zual, through short scenarios
 * where prefix 20000 is announced and withdrawn at border routers. Each test then checks the
 * routers' active routes, their sessions or DUAL counters. script builds the shared part: stop at
 * 300, random link delays, EBGP sessions at routers 1 and 3, the given updates, a consistency test
 * at 250, and a trailing events section. Some tests prepare first so they can queue link
 * additions, random failures or a router removal before the run.
 */
package brateria.nik.psim.bgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brateria.nik.psim.base.RemoveSimObjectByIdEvent;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.Scripts;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.dual.DualRouter;
import brateria.nik.psim.instrumentation.Constants;
import brateria.nik.psim.instrumentation.PrefixStateInstHelper;

/**
 * Prefix 20000 reaches the network through border routers 1 and 3; the consistency test runs at
 * 250.
 */
public class ProtocolsTest {

	private static final String IBGP = "!!brateria.nik.psim.bgp.IBGPSimConfigBean";
	private static final String ZUAL = "!!brateria.nik.psim.dual.zual.ZualSimConfigBean";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * head must not end with a newline, because one is added after it. events comes last, so it
	 * can be a whole top-level YAML section or empty.
	 */
	private static String script(String head, String updates, String events) {
		return head + "\nquit_at: 300.0\nrnd_top_min_delay: 0.1\nrnd_top_max_delay: 0.5\n"
				+ "explicit_ebgp_sessions:\n"
				+ "  - {br: \"1\", remote_peer: 20001, remote_as: 201}\n"
				+ "  - {br: \"3\", remote_peer: 20003, remote_as: 203}\n"
				+ "explicit_updates:\n" + updates
				+ "test_consistency_at: 250.0\ntest_full_mesh_consistent: true\ntest_top_partition: true\n" + events;
	}

	private static String update(int br, String attributes) {
		// Peer and AS come from the router number by string concatenation: br 1 gives remote_peer
		// 20001 and remote_as 201, and br 3 gives 20003 and 203, matching the sessions in script.
		// A br of 10 would give 200010 and 2010.
		return "  - {prefix: 20000, br: \"" + br + "\", remote_peer: 2000" + br + ", remote_as: 20" + br + ", "
				+ attributes + "}\n";
	}

	/**
	 * Same entry shape as update, but it carries only the timing, for the explicit_withdraws list.
	 */
	private static String withdraw(int br, String at) {
		return "  - {prefix: 20000, br: \"" + br + "\", remote_peer: 2000" + br + ", remote_as: 20" + br + ", " + at + "}\n";
	}

	private static void assertEveryRouter(Simulator sim, boolean hasPrefix) {
		for (Router router : sim.getRouters()) {
			// The message names the router whose holding of the prefix differs from hasPrefix.
			assertEquals(router + " has the prefix", hasPrefix, ((EBGPRouter) router).findActive(20000, -1) != null);
		}
	}

	/**
	 * Router 1 announces at 10 to 20, router 3's better local preference of 200 arrives at 30 to
	 * 40, and both are withdrawn by 160. A stale copy of router 1's route left anywhere fails the
	 * check that no router keeps the prefix.
	 */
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
	public void clientOfTwoReflectorsHasOneActiveRoute() throws Exception {
		// Reflectors 0 and 1 both hand border router 3's route, under one AL id, to client 2.
		File top = tmp.newFile("top.yaml");
		// Two reflectors, 0 and 1, peer with each other and with clients 2 and 3. Only router 3
		// has an EBGP session, and the run stops at 30 after a check at 25.
		Files.write(top.toPath(), ("routers:\n"
				+ "  - {address: 0, ibgp_to: [1, 2, 3], clients: [2, 3]}\n"
				+ "  - {address: 1, ibgp_to: [0, 2, 3], clients: [2, 3]}\n"
				+ "  - {address: 2, ibgp_to: [0, 1]}\n  - {address: 3, ibgp_to: [0, 1]}\n"
				+ "links:\n  - {src: 0, dest: 2}\n  - {src: 1, dest: 2}\n  - {src: 0, dest: 3}\n  - {src: 1, dest: 3}\n")
				.getBytes("UTF-8"));
		assertEveryRouter(Scripts.run(IBGP + "\nseed: 1\nquit_at: 30.0\ntop_file: " + top + "\n"
				+ "explicit_ebgp_sessions:\n  - {br: \"3\", remote_peer: 20003, remote_as: 203}\n"
				+ "explicit_updates:\n" + update(3, "loc_pref: 100, as_path_len: 2, at_min: 10.0, at_max: 11.0")
				+ "test_consistency_at: 25.0\ntest_full_mesh_consistent: true\n"), true);
	}

	@Test
	public void randomAttributesNeedNoMoreBorderRoutersThanThereAre() throws Exception {
		// Five alternatives for prefix 20000, but only routers 0 to 2 can take one each.
		Simulator sim = Scripts.run(IBGP + "\nseed: 1\nquit_at: 300.0\nrnd_top_star_size: 4\n"
				+ "rnd_top_min_delay: 0.1\nrnd_top_max_delay: 0.5\nrnd_attr_count: 3\nrnd_attr_num_devices: 3\n"
				+ "rnd_attr_num_alternatives_min: 5\nrnd_attr_num_alternatives_max: 5\n");
		assertEveryRouter(sim, true);
		// rnd_attr_num_devices 3 keeps the border routers to 0, 1 and 2, even with five
		// alternatives asked for. Each of them must hold a session to peer br +
		// RND_ATTR_REMOTE_OFFSET.
		for (int br = 0; br < 3; br++) {
			assertTrue(((EBGPRouter) Router.findInSim(sim, br)).hasExternalSessionToPeer(
					br + BGPSimConfigBean.RND_ATTR_REMOTE_OFFSET, -1));
		}
	}

	@Test
	public void loupAnswersANotUsingRequestOnceItHasNoRoute() throws Exception {
		// Both exits announce with equal attributes and are withdrawn within the same half second
		// at 100, so no router may keep the prefix afterwards.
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
		// The prefix state helper is run by hand after the run. The prefix is keyed as the string
		// "20000", and all five routers must be counted under PREFIX_STATE_CORRECT_EXIT.
		new PrefixStateInstHelper().exec(sim, tokens);
		Map<?, ?> totals = (Map<?, ?>) ((Map<?, ?>) tokens.get(Constants.PREFIX_STATE_TOTAL)).get("20000");
		assertEquals(5, totals.get(Constants.PREFIX_STATE_CORRECT_EXIT));
	}

	@Test
	public void zualRefusesALocalPreferenceItCannotCollapse() throws Exception {
		// A local preference of 30000 must stop the run with IllegalStateException and exactly
		// this message. Any other exception type propagates and fails the test.
		try {
			Scripts.run(script(ZUAL + "\nseed: 3\nrnd_top_star_size: 4",
					update(1, "loc_pref: 30000, as_path_len: 2, at_min: 50.0, at_max: 60.0"), ""));
			fail("local preference 30000 collapsed");
		} catch (IllegalStateException ex) {
			assertEquals("Cant collapse AL", ex.getMessage());
		}
	}

	/**
	 * External DUAL updates sent less those received, over all routers, of a Zual star whose
	 * leaves 2 and 3 may be joined at 150, after border router 1's route has spread.
	 */
	private static int externalUpdatesSentLessReceived(boolean joinLeaves) throws Exception {
		// Both calls prepare from base seed 2, so the two runs differ only in the link 2-3 that
		// appears at 150, well after the update at 50 to 60.
		Simulator sim = Scripts.prepare(Scripts.load(script(ZUAL + "\nseed: 2\nrnd_top_star_size: 4",
				update(1, "loc_pref: 100, as_path_len: 2, at_min: 50.0, at_max: 60.0"), "")), 2, 0);
		if (joinLeaves) {
			sim.enqueueAddLinkEvent(2, 3, 0.1f, 0.5f, 1, 150, 0, 4);
		}
		Scripts.run(sim);
		int balance = 0;
		for (Router router : sim.getRouters()) {
			// An update counted as external on only one side of a link shifts this sum, which is
			// what the test's equality compares.
			balance += ((DualRouter) router).getExternalUpdatesSent() - ((DualRouter) router).getExternalUpdatesReceived();
		}
		return balance;
	}

	@Test
	public void zualCountsTheUpdateToANewNeighborAsExternal() throws Exception {
		// Each end of the new link sends the other an update for the external prefix.
		assertEquals(externalUpdatesSentLessReceived(false), externalUpdatesSentLessReceived(true));
	}

	/**
	 * Routers fail at random and come back as their own kind between 20 and 120; the updates come
	 * at 150.
	 */
	private static void assertRecoveredRoutersTakePart(String tag) throws Exception {
		// The cast to BGPSimulator gives access to enqueueRndFailDevices. Failures are queued
		// after prepare and fall between 20 and 120, before the updates at 150 to 160.
		BGPSimulator sim = (BGPSimulator) Scripts.prepare(Scripts.load(script(
				tag + "\nseed: 1\nrnd_top_size: 6\nrnd_top_connect_prob: 0.3",
				update(1, "loc_pref: 100, as_path_len: 2, at_min: 150.0, at_max: 160.0")
				+ update(3, "loc_pref: 100, as_path_len: 3, at_min: 150.0, at_max: 160.0"), "")), 1, 0);
		sim.enqueueRndFailDevices(20, 120, 5, 10);
		Scripts.run(sim);
		int recovered = 0;
		for (Router router : sim.getRouters()) {
			assertNotNull(router + " has no route", ((EBGPRouter) router).findActive(20000, -1));
			// A positive addedAt marks a router added after the start, here one that came back.
			// Requiring at least one keeps the test from passing without any recovery.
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
		// Router failed is removed at 100, after the update at 50 to 60 has spread. Every router,
		// the returned one included, must hold the prefix at the end.
		sim.enqueueEvent(new RemoveSimObjectByIdEvent(Router.getLongSimObjectId(failed), 10, 10.5f), 100);
		Scripts.run(sim);
		assertEveryRouter(sim, true);
	}

	@Test
	public void zualSurvivesLosingEveryPath() throws Exception {
		// In the star, hub 0 joins the leaves, and border router 1 is a leaf. While it is down, no
		// router has any path to the exit.
		assertZualSurvivesFailureOf("rnd_top_star_size: 4", 1);
	}

	@Test
	public void zualRouterBackBeforeItsRouteToTheBorderRouter() throws Exception {
		assertZualSurvivesFailureOf("rnd_top_size: 5\nrnd_top_connect_prob: 0.2", 2);
	}
}
