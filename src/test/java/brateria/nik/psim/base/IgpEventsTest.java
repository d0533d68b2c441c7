/*
 * Tests IGP events scheduled by script: a metric change on a link picked by the pass seed, a
 * random pick that must still find a free link, and a link removal that must delete the routes
 * through it. STAR builds a DUAL simulator with seed 1, a star of four leaves and a metric
 * increase of 5 at time 100 with seq_change_metric_core set. assertChangedLeaf then checks which
 * link got metric 6 and runs the routing check.
 */
package brateria.nik.psim.base;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brateria.nik.psim.dual.DualSimulator;

public class IgpEventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String STAR = "!!brateria.nik.psim.dual.DualSimConfigBean\n"
			+ "seed: 1\nquit_at: 200.0\nrnd_top_star_size: 4\n"
			+ "rnd_top_min_delay: 0.1\nrnd_top_max_delay: 0.5\n"
			+ "seq_change_metric_at: 100.0\nseq_change_metric_delta: 5.0\nseq_change_metric_core: true\n";

	/**
	 * Star link i joins the hub 0 to leaf i + 1; the pass's seed picks the one link to change.
	 */
	private static void assertChangedLeaf(Simulator sim, int leaf) {
		// Untouched links read metric 1 and the changed one reads 1 + 5 = 6. Both values are exact
		// in float, so zero tolerance holds.
		for (int i = 1; i <= 4; i++) {
			assertEquals("link to " + i, i == leaf ? 6.0f : 1.0f, Link.findInSim(sim, 0, i).getMetric(), 0.0f);
		}
		new TestRoutingEvent().execute(sim);
	}

	@Test
	public void starLinkChosenBySeedChangesMetric() throws Exception {
		assertChangedLeaf(Scripts.run(STAR), 2);
	}

	@Test
	public void parallelPassesChangeTheirOwnLinks() throws Exception {
		SimConfigBean bean = Scripts.load(STAR + "n_passes: 2\nn_threads: 2\n");
		// As in Main: both passes of the batch are prepared before either runs.
		Simulator first = Scripts.prepare(bean, 1, 0);
		// Prepare adds the pass to the base seed, so pass 0 runs with seed 1 and pass 1 with seed
		// 2. Expecting leaves 2 and 3 shows that preparing the first pass does not shift the
		// second pass's pick.
		Simulator second = Scripts.prepare(bean, 1, 1);
		Scripts.run(first);
		Scripts.run(second);
		assertChangedLeaf(first, 2);
		assertChangedLeaf(second, 3);
	}

	@Test
	public void randomPickSkipsOnlyTheLinksChangedBefore() throws Exception {
		String pickRandom = "seq_change_metric_pick_random: true\n";
		// Link 0-1, the one link of a star of one leaf, is changed first; link 1-2 is still free.
		Scripts.run(STAR.replace("rnd_top_star_size: 4", "rnd_top_star_size: 1") + pickRandom);
		File top = tmp.newFile("top.yaml");
		Files.write(top.toPath(), "routers:\n  - {address: 1}\n  - {address: 2}\nlinks:\n  - {src: 1, dest: 2, src_name: a}\n"
				.getBytes("UTF-8"));
		// The file topology has a single link, so the random pick has one candidate. That link
		// must still become 1 + 5 = 6 after the earlier run, so nothing kept from that run may
		// exclude it.
		Simulator line = Scripts.run(STAR.replace("rnd_top_star_size: 4", "top_file: " + top) + pickRandom);
		assertEquals(6.0f, Link.findInSim(line, 1, 2).getMetric(), 0.0f);
	}

	@Test
	public void linkFailureDeletesTheRoutesThroughIt() {
		final List<Integer> deletedAtZero = new ArrayList<Integer>();
		Simulator sim = new DualSimulator(new Random(1));
		for (int address = 0; address < 3; address++) {
			// These are plain Routers with routeDeleted overridden; only router 0 records what it
			// deletes.
			sim.enqueueEvent(new AddSimObjectEvent(new Router(address) {
				@Override
				protected void routeDeleted(int destination) {
					if (getAddress() == 0) {
						deletedAtZero.add(destination);
					}
				}
			}));
		}
		sim.enqueueAddLinkEvent(0, 1, 0.1f, 0.5f, 1, 0, 0, 0);
		sim.enqueueAddLinkEvent(1, 2, 0.1f, 0.5f, 1, 0, 0, 1);
		sim.setFakeIGP(1);
		sim.enqueueEvent(new RemoveSimObjectByIdEvent(Link.getLongSimObjectId(0, 1)), 10);
		sim.enqueueStopEvent(20);
		Scripts.run(sim);
		// The set check catches a wrong destination and the size check catches a destination
		// deleted twice.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), new HashSet<Integer>(deletedAtZero));
		assertEquals(2, deletedAtZero.size());
	}
}
