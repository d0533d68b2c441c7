/*
 * Holds the settings for one simulation setup as bean properties and turns them into a configured
 * Simulator. configSim draws the variable values, attaches this bean to the simulator, enqueues
 * the quit event, builds the topology from a file or from one of three generators, and then
 * enqueues the optional metric-change events and sets the fake-IGP time. Subclasses supply
 * createSim and can call configInstTokens and configInstBackends to attach instrumentation helpers
 * and backends, and queryVar to turn a token into a number or a drawn variable value.
 */
package brateria.nik.psim.base;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import brateria.nik.psim.base.inst.InstBackend;
import brateria.nik.psim.base.inst.InstBackendConfigBean;
import brateria.nik.psim.base.inst.InstConfigBean;
import brateria.nik.psim.base.inst.InstHelper;

@SuppressWarnings("PMD.TooManyMethods")
public abstract class SimConfigBean {

	/**
	 * Variable name to drawn value, refilled by parseVars on every configSim call; queryVar reads
	 * it.
	 */
	private Map<String, Integer> varMappings = new HashMap<String, Integer>();

	// Sim stuff
	private long seed = 1;

	/**
	 * Simulation time at which configSim enqueues the QuitEvent.
	 */
	private float quit_at = 1000.0f;

	private List<InstConfigBean> inst_config_beans = new ArrayList<InstConfigBean>();

	private List<VarConfigBean> vars = new ArrayList<VarConfigBean>();

	private List<InstBackendConfigBean> inst_backends = new ArrayList<InstBackendConfigBean>();

	// Topology setup
	private String top_file = null;

	/**
	 * Node count for the random generator, used only when top_file is null and both the star and
	 * grid sizes are 0.
	 */
	private int rnd_top_size = 10;
	
	/**
	 * Zero turns the grid generator off; the star size is checked before this one.
	 */
	private int rnd_top_grid_size = 0;
	
	private int rnd_top_star_size = 0;

	private float rnd_top_min_delay;

	private float rnd_top_max_delay;

	/**
	 * Passed only to the random generator, not to the star or grid generators.
	 */
	private float rnd_top_xtra_slowness = 0.0f;
	
	/**
	 * Used by the grid and random generators; the star generator does not take it.
	 */
	private float rnd_top_connect_prob;

	private int n_passes = 1;

	private int n_threads = 1;

	private int pool_size = 1;

	private boolean enable_mbeans = false;

	private boolean test_for_igp_loops = false;
	
	
	/**
	 * Only values above 0 reach sim.setFakeIGP, so the default of -1 leaves it unset.
	 */
	private float igp_fake_at = -1.0f;

	// Random link metric changes
	private int rnd_change_metric_count = 0;
	/**
	 * These four are read only when rnd_change_metric_count is above 0.
	 */
	private float rnd_change_metric_start;
	private float rnd_change_metric_end;
	private float rnd_change_metric_delta;
	private float rnd_change_metric_mean_time;

	// Sequential link metric change
	private float seq_change_metric_at;
	/**
	 * Added to the chosen link's metric by SeqChangeLinkMetricEvent, which skips links whose
	 * metric plus this delta is below 1.
	 */
	private float seq_change_metric_delta;
	/**
	 * True selects Link.LINK_TYPE_CORE links for the sequential change, false selects
	 * Link.LINK_TYPE_NON_CORE.
	 */
	private boolean seq_change_metric_core;
	private boolean seq_change_metric_pick_random = false;

	public List<InstConfigBean> getInst_config_beans() {
		return inst_config_beans;
	}

	public void setInst_config_beans(List<InstConfigBean> inst_config_beans) {
		this.inst_config_beans = inst_config_beans;
	}

	public int getRnd_top_size() {
		return rnd_top_size;
	}

	public void setRnd_top_size(int rnd_top_size) {
		this.rnd_top_size = rnd_top_size;
	}

	public long getSeed() {
		return seed;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	public String getTop_file() {
		return top_file;
	}

	public void setTop_file(String top_file) {
		this.top_file = top_file;
	}

	public float getQuit_at() {
		return quit_at;
	}

	public void setQuit_at(float quit_at) {
		this.quit_at = quit_at;
	}

	public float getRnd_top_connect_prob() {
		return rnd_top_connect_prob;
	}

	public void setRnd_top_connect_prob(float rnd_top_connect_prob) {
		this.rnd_top_connect_prob = rnd_top_connect_prob;
	}

	public float getRnd_top_max_delay() {
		return rnd_top_max_delay;
	}

	public void setRnd_top_max_delay(float rnd_top_max_delay) {
		this.rnd_top_max_delay = rnd_top_max_delay;
	}

	public float getRnd_top_min_delay() {
		return rnd_top_min_delay;
	}

	public void setRnd_top_min_delay(float rnd_top_min_delay) {
		this.rnd_top_min_delay = rnd_top_min_delay;
	}

	public int getN_passes() {
		return n_passes;
	}

	public void setN_passes(int n_passes) {
		this.n_passes = n_passes;
	}

	public int getN_threads() {
		return n_threads;
	}

	public void setN_threads(int n_threads) {
		this.n_threads = n_threads;
	}

	public int getPool_size() {
		return pool_size;
	}

	public void setPool_size(int pool_size) {
		this.pool_size = pool_size;
	}

	public List<VarConfigBean> getVars() {
		return vars;
	}

	public void setVars(List<VarConfigBean> vars) {
		this.vars = vars;
	}

	public boolean isEnable_mbeans() {
		return enable_mbeans;
	}

	public void setEnable_mbeans(boolean enable_mbeans) {
		this.enable_mbeans = enable_mbeans;
	}

	/**
	 * Returns the map itself, so changes a caller makes are seen by queryVar.
	 */
	public Map<String, Integer> getVarMappings() {
		return varMappings;
	}

	public void setVarMappings(Map<String, Integer> varMappings) {
		this.varMappings = varMappings;
	}

	public int getRnd_top_grid_size() {
		return rnd_top_grid_size;
	}

	public void setRnd_top_grid_size(int rnd_top_grid_size) {
		this.rnd_top_grid_size = rnd_top_grid_size;
	}

	
	public float getRnd_top_xtra_slowness() {
		return rnd_top_xtra_slowness;
	}

	public void setRnd_top_xtra_slowness(float rnd_top_xtra_slowness) {
		this.rnd_top_xtra_slowness = rnd_top_xtra_slowness;
	}

	public abstract Simulator createSim(Random rnd);

	/**
	 * Gives each variable a value that no earlier variable in this call already holds, redrawing
	 * until it is new.
	 */
	private void parseVars(Random rnd) {
		varMappings.clear();

		for (VarConfigBean vcb : vars) {
			int v;
			do {
				// With min equal to max the value is fixed at min.
				if (vcb.getMin() == vcb.getMax()) {
					v = vcb.getMin();
				} else {
					// nextInt excludes its bound, so the value lies in [min, max - 1]; min 3 and
					// max 6 give 3, 4 or 5.
					v = vcb.getMin() + rnd.nextInt(vcb.getMax() - vcb.getMin());
				}
			} while (varMappings.containsValue(v));
			varMappings.put(vcb.getName(), v);
		}
	}

	/**
	 * Order matters: the variables are drawn before anything else uses rnd, and the bean is
	 * attached before events are enqueued.
	 */
	public void configSim(Simulator sim, Random rnd) throws IOException {
		parseVars(rnd);

		// Events that read the bean through the simulator, as SeqChangeLinkMetricEvent.register
		// does for the seed, need it in place first.
		sim.setConfigBean(this);
		sim.enqueueEvent(new QuitEvent(), quit_at);

		// One source is chosen in this order: a file, then a star, then a grid, then a random
		// topology; with no file, star size 0 and grid size 5, genGrid builds the topology.
		if (top_file != null) {
			TopologyParser.parse(sim, top_file);
		} else if (rnd_top_star_size != 0) {
			TopologyParser.genStar(sim, rnd_top_star_size, rnd_top_min_delay,
					rnd_top_max_delay, rnd);
		} else if (rnd_top_grid_size != 0) {
			TopologyParser.genGrid(sim, rnd_top_grid_size, rnd_top_min_delay,
					rnd_top_max_delay, rnd_top_connect_prob, rnd);
		} else {
			TopologyParser.genRndTop(sim, rnd_top_size, rnd_top_min_delay,
					rnd_top_max_delay, rnd_top_connect_prob, rnd_top_xtra_slowness, rnd);
		}

		// A count of 0, the default, enqueues no random metric changes.
		if (rnd_change_metric_count > 0) {
			sim.enqueueEvent(
					new RndChangeMultiLinkMetricEvent(
							rnd_change_metric_mean_time,
							rnd_change_metric_end, rnd_change_metric_delta,
							rnd_change_metric_count),
					rnd_change_metric_start);
		}

		// The default time of 0 turns the sequential metric change off.
		if (seq_change_metric_at > 0) {
			if (seq_change_metric_core) {
				sim.enqueueEvent(new SeqChangeLinkMetricEvent(
						seq_change_metric_delta, Link.LINK_TYPE_CORE, seq_change_metric_pick_random), seq_change_metric_at);
			} else {
				sim.enqueueEvent(new SeqChangeLinkMetricEvent(
						seq_change_metric_delta, Link.LINK_TYPE_NON_CORE, seq_change_metric_pick_random), seq_change_metric_at);
			}
		}

		if (igp_fake_at > 0) {
			sim.setFakeIGP(igp_fake_at);
		}

	}

	/**
	 * Token names are class names relative to brateria.nik.psim.instrumentation and need a public
	 * no-arg constructor. A start_at of -1 selects the stop-only form of instrument; otherwise
	 * start, stop and period are all passed.
	 */
	protected void configInstTokens(Simulator sim)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		for (InstConfigBean icb : inst_config_beans) {
			List<InstHelper> helperList = new ArrayList<InstHelper>();
			for (String instTokenClassName : icb.getInst_tokens()) {
				instTokenClassName = "brateria.nik.psim.instrumentation."
						+ instTokenClassName;
				// Each named class must implement InstHelper, or the cast throws
				// ClassCastException.
				helperList.add((InstHelper) Class.forName(instTokenClassName)
						.newInstance());
			}

			if (icb.getStart_at() == -1) {
				sim.instrument(icb.getStop_at(), helperList);
			} else {
				sim.instrument(icb.getStart_at(), icb.getStop_at(),
						icb.getPeriod(), helperList);
			}
		}
	}

	protected void configInstBackends(Simulator sim, long pass)
			throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		for (InstBackendConfigBean bc : inst_backends) {
			// Each backend is a new instance, initialised with its config and the pass number
			// before it is handed to the simulator.
			Class<? extends InstBackend> backendClass = bc.findClass();
			InstBackend backend = backendClass.newInstance();
			backend.init(bc, pass);
			sim.addInstBackend(backend);

		}
	}

	/**
	 * Returns the number itself for a numeric token, otherwise the drawn value of that variable;
	 * "42" gives 42, and an unknown name gives null.
	 */
	protected Integer queryVar(String name) {
		Integer returnInt = null;
		try {
			// See if it's a numeric constant
			returnInt = Integer.valueOf(name);
		} catch (NumberFormatException ex) {
			// If not, it's a variable
			returnInt = varMappings.get(name);
		}
		return returnInt;
	}

	public int getRnd_change_metric_count() {
		return rnd_change_metric_count;
	}

	public void setRnd_change_metric_count(int rnd_change_metric_count) {
		this.rnd_change_metric_count = rnd_change_metric_count;
	}

	public float getRnd_change_metric_delta() {
		return rnd_change_metric_delta;
	}

	public void setRnd_change_metric_delta(float rnd_change_metric_delta) {
		this.rnd_change_metric_delta = rnd_change_metric_delta;
	}

	public float getRnd_change_metric_end() {
		return rnd_change_metric_end;
	}

	public void setRnd_change_metric_end(float rnd_change_metric_end) {
		this.rnd_change_metric_end = rnd_change_metric_end;
	}

	public float getRnd_change_metric_mean_time() {
		return rnd_change_metric_mean_time;
	}

	public void setRnd_change_metric_mean_time(
			float rnd_change_metric_mean_time) {
		this.rnd_change_metric_mean_time = rnd_change_metric_mean_time;
	}

	public float getRnd_change_metric_start() {
		return rnd_change_metric_start;
	}

	public void setRnd_change_metric_start(float rnd_change_metric_start) {
		this.rnd_change_metric_start = rnd_change_metric_start;
	}

	public boolean isTest_for_igp_loops() {
		return test_for_igp_loops;
	}

	public void setTest_for_igp_loops(boolean test_for_igp_loops) {
		this.test_for_igp_loops = test_for_igp_loops;
	}

	public int getRnd_top_star_size() {
		return rnd_top_star_size;
	}

	public void setRnd_top_star_size(int rnd_top_star_size) {
		this.rnd_top_star_size = rnd_top_star_size;
	}

	public float getSeq_change_metric_at() {
		return seq_change_metric_at;
	}

	public void setSeq_change_metric_at(float seq_change_metric_at) {
		this.seq_change_metric_at = seq_change_metric_at;
	}

	public float getSeq_change_metric_delta() {
		return seq_change_metric_delta;
	}

	public void setSeq_change_metric_delta(float seq_change_metric_delta) {
		this.seq_change_metric_delta = seq_change_metric_delta;
	}

	public boolean isSeq_change_metric_core() {
		return seq_change_metric_core;
	}

	public void setSeq_change_metric_core(boolean seq_change_metric_core) {
		this.seq_change_metric_core = seq_change_metric_core;
	}

	public boolean isSeq_change_metric_pick_random() {
		return seq_change_metric_pick_random;
	}

	public void setSeq_change_metric_pick_random(
			boolean seq_change_metric_pick_random) {
		this.seq_change_metric_pick_random = seq_change_metric_pick_random;
	}

	public float getIgp_fake_at() {
		return igp_fake_at;
	}

	public void setIgp_fake_at(float igp_fake_at) {
		this.igp_fake_at = igp_fake_at;
	}

	public List<InstBackendConfigBean> getInst_backends() {
		return inst_backends;
	}

	public void setInst_backends(List<InstBackendConfigBean> inst_backends) {
		this.inst_backends = inst_backends;
	}
}
