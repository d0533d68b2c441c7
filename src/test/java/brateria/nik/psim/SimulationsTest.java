/*
 * Runs whole simulations end to end from YAML scripts and checks what they leave behind. Most
 * tests take the example script, swap its root tag for another protocol's config bean, point its
 * YAML output into a temporary folder, run pass 0 through Scripts and then check that each router
 * has an active route to the expected prefix. Other tests go through Main's command line, through
 * a JMX proxy registered on the platform MBean server, through a random DUAL topology, or through
 * a vars entry that picks the border router.
 */
package brateria.nik.psim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brateria.nik.psim.base.Main;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.Scripts;
import brateria.nik.psim.base.SimConfigBean;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.TestRoutingEvent;
import brateria.nik.psim.bgp.BGPSimMXBean;
import brateria.nik.psim.bgp.EBGPRouter;

/**
 * One run of each simulation: the README's example, with its root tag switched, and a pure DUAL
 * script.
 */
public class SimulationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * String.replace leaves the script unchanged when its text is not found. If the example's root
	 * tag line or its yaml_file_base line changes, every test silently runs IBGP or writes its
	 * dumps outside tmp.
	 */
	private String example(String tag) throws Exception {
		return Scripts.example().replace("!!brateria.nik.psim.bgp.IBGPSimConfigBean", tag)
				.replace("yaml_file_base: ibgp", "yaml_file_base: " + new File(tmp.getRoot(), "out"));
	}

	/**
	 * The example's consistency test runs at 250; every router must end with the prefix.
	 */
	private void assertEveryRouterHasPrefix(String tag) throws Exception {
		Simulator sim = Scripts.run(example(tag));
		// The router count is checked first, so a wrong script fails here instead of passing over
		// an empty or smaller router list.
		assertEquals(6, sim.getRouters().size());
		assertEveryRouterHas(sim, 30000);
	}

	/**
	 * Every router is cast to EBGPRouter, so only simulators whose devices are EBGPRouters can be
	 * checked. A null from findActive fails with the router's name in the message.
	 */
	private static void assertEveryRouterHas(Simulator sim, int prefix) {
		for (Router router : sim.getRouters()) {
			assertNotNull("no route at " + router, ((EBGPRouter) router).findActive(prefix, -1));
		}
	}

	@Test
	public void exampleRunsFromMainAndWritesItsDumps() throws Exception {
		File script = tmp.newFile("ibgp.yaml");
		// Runs the example through Main exactly as from the command line. The YAML backend names
		// its file from yaml_file_base, the pass and the inst suffix: out plus _0_inst.yaml.
		Files.write(script.toPath(), example("!!brateria.nik.psim.bgp.IBGPSimConfigBean").getBytes("UTF-8"));
		Main.main(new String[] {"--script", script.getPath()});
		String dumps = new String(Files.readAllBytes(new File(tmp.getRoot(), "out_0_inst.yaml").toPath()), "UTF-8");
		// The one-shot dump at 290 holds PrefixesStoredInstHelper's count for each of the six routers.
		assertTrue(dumps, dumps.contains("time: 290.0"));
	}

	@Test
	public void ibgpRouteReflection() throws Exception {
		assertEveryRouterHasPrefix("!!brateria.nik.psim.bgp.IBGPSimConfigBean");
	}

	@Test
	public void bst() throws Exception {
		assertEveryRouterHasPrefix("!!brateria.nik.psim.bst.BSTSimConfigBean");
	}

	@Test
	public void soup() throws Exception {
		assertEveryRouterHasPrefix("!!brateria.nik.psim.soup.SoupSimConfigBean");
	}

	@Test
	public void loup() throws Exception {
		assertEveryRouterHasPrefix("!!brateria.nik.psim.soup.loup.LoupSimConfigBean");
	}

	@Test
	public void zual() throws Exception {
		assertEveryRouterHasPrefix("!!brateria.nik.psim.dual.zual.ZualSimConfigBean");
	}

	@Test
	public void jmxClientSendsAnUpdateAndSchedulesTheStop() throws Exception {
		SimConfigBean bean = Scripts.load(example("!!brateria.nik.psim.bgp.IBGPSimConfigBean"));
		// The simulator is only prepared here, not run, so the update can be sent through the
		// MXBean before the run and the stop after it.
		Simulator sim = Scripts.prepare(bean, bean.getSeed(), 0);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// registerMBean throws if the name is already registered, so the name is unregistered in
		// finally; otherwise a failed test would block the next registration.
		ObjectName name = new ObjectName("base.main:type=Sim_(pass 0)");
		mbs.registerMBean(sim, name);
		try {
			BGPSimMXBean client = JMX.newMXBeanProxy(mbs, name, BGPSimMXBean.class);
			// The update for prefix 30001 goes through the proxy before the run. The
			// assertEveryRouterHas check after the run shows that the MXBean call took effect in
			// the simulation.
			client.sendEBGPUpdate(20002, 2, Arrays.asList(30001), 100, 0, 0, Arrays.asList(200, 300), -1, 100.0f);
			Scripts.run(sim);
			assertEveryRouterHas(sim, 30001);
			client.enqueueStopEvent(50.0f);
			// enqueueStopEvent takes a delay, not an absolute time: after the run, the stop time
			// must equal the simulator's time plus 50, compared with zero tolerance.
			assertEquals(sim.getTime() + 50.0f, client.getStopTime(), 0.0f);
		} finally {
			mbs.unregisterMBean(name);
		}
	}

	@Test
	public void dualTablesAreShortestPaths() throws Exception {
		// Eight routers with link probability 0.2 and seed 4. Every router must end with an entry
		// for every address, its own included, so the seed must give a connected graph.
		Simulator sim = Scripts.run("!!brateria.nik.psim.dual.DualSimConfigBean\n"
				+ "seed: 4\nquit_at: 100.0\nrnd_top_size: 8\nrnd_top_connect_prob: 0.2\n"
				+ "rnd_top_min_delay: 0.1\nrnd_top_max_delay: 0.5\n");
		for (Router router : sim.getRouters()) {
			for (Router other : sim.getRouters()) {
				assertNotNull(router + " to " + other, router.getRoutingTable().getRoutingEntry(other.getAddress()));
			}
		}
		// TestRoutingEvent is executed directly rather than enqueued, so it runs on the state the
		// finished run left.
		new TestRoutingEvent().execute(sim);
	}

	@Test
	public void varsPickTheBorderRouter() throws Exception {
		// The fixed border router "2" becomes the variable exit. Since max is excluded, exit takes
		// one of 3, 4 or 5.
		String script = example("!!brateria.nik.psim.bgp.IBGPSimConfigBean").replace("br: \"2\"", "br: exit")
				+ "vars:\n  - name: exit\n    min: 3\n    max: 6\n";
		SimConfigBean bean = Scripts.load(script);
		Simulator sim = Scripts.prepare(bean, bean.getSeed(), 0);
		Scripts.run(sim);
		// The value picked during prepare is read back from the bean. Only router exit may hold
		// the session to peer 20002, and every router's route to 30000 must have exit as its
		// global next hop.
		int exit = bean.getVarMappings().get("exit");
		assertTrue(exit >= 3 && exit < 6);
		for (Router router : sim.getRouters()) {
			EBGPRouter bgpRouter = (EBGPRouter) router;
			assertEquals(router.getAddress() == exit, bgpRouter.hasExternalSessionToPeer(20002, -1));
			assertEquals(exit, (int) bgpRouter.getGlobalNextHopTo(bgpRouter.findActive(30000, -1)));
		}
	}
}
