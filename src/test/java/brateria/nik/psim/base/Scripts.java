package brateria.nik.psim.base;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.yaml.snakeyaml.Yaml;

/**
 * Runs script passes the way Main does: its prepare for each pass, then SimWrapper.
 */
public final class Scripts {
	private Scripts() {
	}

	public static String example() throws Exception {
		return new String(Files.readAllBytes(Paths.get("examples/ibgp.yaml")), "UTF-8");
	}

	public static SimConfigBean load(String script) {
		return (SimConfigBean) new Yaml().load(script);
	}

	/**
	 * Main's prepare: the shared bean gets the pass seed, then the pass's simulator is built.
	 */
	public static Simulator prepare(SimConfigBean bean, long baseSeed, long pass) throws Exception {
		bean.setSeed(pass + baseSeed);
		Random rnd = new Random(pass + baseSeed);
		Simulator sim = bean.createSim(rnd);
		sim.setPass(pass);
		bean.configSim(sim, rnd);
		bean.configInstTokens(sim);
		bean.configInstBackends(sim, pass);
		return sim;
	}

	public static void run(Simulator sim) {
		new SimWrapper(sim, true).run();
	}

	/**
	 * Runs pass 0 of the script and returns its simulator.
	 */
	public static Simulator run(String script) throws Exception {
		SimConfigBean bean = load(script);
		Simulator sim = prepare(bean, bean.getSeed(), 0);
		run(sim);
		return sim;
	}
}
