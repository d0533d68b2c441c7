package brateria.nik.psim.bgp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import brateria.nik.psim.base.SimConfigBean;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.attr.AttrGen;
import brateria.nik.psim.bgp.attr.AttrParser;
import brateria.nik.psim.bgp.attr.UpdateConfigBean;
import brateria.nik.psim.bgp.attr.WithdrawConfigBean;

/**
 * Configuration bean holding the properties of a BGP Simulator.
 */
public abstract class BGPSimConfigBean extends SimConfigBean {

    /**
     * Offset applied to border router loopback addresses in the generation of
     * random attributes.
     */
    public static final int RND_ATTR_REMOTE_OFFSET = 100000;
    /**
     * Offset applied to border router loopback addresses in the generation of
     * random attributes used to calculate their remote ASN.
     */
    public static final int RND_ATTR_REMOTE_AS_OFFSET = 500000;
    /**
     * Time at which/if the simulator should test the consistency of its RIB,
     * path and topology (zero or a negative number means don't test)
     */
    private float test_consistency_at = 0;
    /**
     * If test_consistency_at is triggered test the consistency of the topology
     * as if it were full meshed.
     */
    private boolean test_full_mesh_consistent = false;
    /**
     * If test_consistency_at is triggered fail the consistency test if the top
     * is partitioned.
     */
    private boolean test_top_partition = false;
    /**
     * File to read attribute configuration from (otherwise the explicit
     * sessions, updates and withdraws are used). This file configures updates
     * and withdrawls to go into the border routers.
     */
    private String attr_file = null;
    /**
     * Number of random alternative paths to generate at border routers
     * between rnd_attr_start and rnd_attr_end.
     */
    private int rnd_attr_count = 0;
    /**
     * The number of alternative paths each prefix will have min value.
     */
    private int rnd_attr_num_alternatives_min = 1;
    /**
     * The number of alternative paths each prefix will have.
     */
    private int rnd_attr_num_alternatives_max = 5;
    /**
     * The probability that each subsequent path added to a prefix keeps the
     * attributes of the previous path (otherwise loc pref, MED, origin and AS
     * path length are generated anew).
     */
    private float rnd_attr_igp_break_chance = 0.5f;
    /**
     * The earliest time a random update can be generated
     */
    private float rnd_attr_start = 100;
    /**
     * The latest time a random update can be generated
     */
    private float rnd_attr_end = 200;
    /**
     * The number of devices to which external updates are distributed.
     */
    private int rnd_attr_num_devices = 0;
    /**
     * The minimum device to which external updates are distributed.
     */
    private int rnd_attr_num_devices_min = 0;
    /**
     * Whether border routers that are not full meshed advertise their eBGP
     * connections using NLRI.
     */
    private boolean brs_advertise_into_igp = false;
    /**
     * Set of explicit BGP updates sent into the network (only used if
     * attr_file is not set)
     */
    private List<UpdateConfigBean> explicit_updates = new ArrayList<UpdateConfigBean>();
    /**
     * Set of explicit BGP withdraws that are injected into the network (only
     * used if attr_file is not set)
     */
    private List<WithdrawConfigBean> explicit_withdraws = new ArrayList<WithdrawConfigBean>();
    /**
     * Explicit eBGP connections to use in the network (only used if attr_file
     * is not set)
     */
    private List<EBGPSessionConfigBean> explicit_ebgp_sessions = new ArrayList<EBGPSessionConfigBean>();

    public float getTest_consistency_at() {
        return test_consistency_at;
    }

    public void setTest_consistency_at(float test_consistency_at) {
        this.test_consistency_at = test_consistency_at;
    }

    public boolean isTest_full_mesh_consistent() {
        return test_full_mesh_consistent;
    }

    public void setTest_full_mesh_consistent(boolean test_full_mesh_consistent) {
        this.test_full_mesh_consistent = test_full_mesh_consistent;
    }

    public boolean isTest_top_partition() {
        return test_top_partition;
    }

    public void setTest_top_partition(boolean test_top_partition) {
        this.test_top_partition = test_top_partition;
    }

    public String getAttr_file() {
        return attr_file;
    }

    public void setAttr_file(String attr_file) {
        this.attr_file = attr_file;
    }

    public List<UpdateConfigBean> getExplicit_updates() {
        return explicit_updates;
    }

    public void setExplicit_updates(List<UpdateConfigBean> explicit_updates) {
        this.explicit_updates = explicit_updates;
    }

    public List<WithdrawConfigBean> getExplicit_withdraws() {
        return explicit_withdraws;
    }

    public void setExplicit_withdraws(List<WithdrawConfigBean> explicit_withdraws) {
        this.explicit_withdraws = explicit_withdraws;
    }

    public List<EBGPSessionConfigBean> getExplicit_ebgp_sessions() {
        return explicit_ebgp_sessions;
    }

    public void setExplicit_ebgp_sessions(List<EBGPSessionConfigBean> explicit_ebgp_sessions) {
        this.explicit_ebgp_sessions = explicit_ebgp_sessions;
    }

    public int getRnd_attr_count() {
        return rnd_attr_count;
    }

    public void setRnd_attr_count(int rnd_attr_count) {
        this.rnd_attr_count = rnd_attr_count;
    }

    public float getRnd_attr_end() {
        return rnd_attr_end;
    }

    public void setRnd_attr_end(float rnd_attr_end) {
        this.rnd_attr_end = rnd_attr_end;
    }

    public float getRnd_attr_igp_break_chance() {
        return rnd_attr_igp_break_chance;
    }

    public void setRnd_attr_igp_break_chance(float rnd_attr_igp_break_chance) {
        this.rnd_attr_igp_break_chance = rnd_attr_igp_break_chance;
    }

    public int getRnd_attr_num_alternatives_max() {
        return rnd_attr_num_alternatives_max;
    }

    public void setRnd_attr_num_alternatives_max(int rnd_attr_num_alternatives_max) {
        this.rnd_attr_num_alternatives_max = rnd_attr_num_alternatives_max;
    }

    public int getRnd_attr_num_alternatives_min() {
        return rnd_attr_num_alternatives_min;
    }

    public void setRnd_attr_num_alternatives_min(int rnd_attr_num_alternatives_min) {
        this.rnd_attr_num_alternatives_min = rnd_attr_num_alternatives_min;
    }

    public float getRnd_attr_start() {
        return rnd_attr_start;
    }

    public void setRnd_attr_start(float rnd_attr_start) {
        this.rnd_attr_start = rnd_attr_start;
    }

    public int getRnd_attr_num_devices() {
        return rnd_attr_num_devices;
    }

    public void setRnd_attr_num_devices(int rnd_attr_num_devices) {
        this.rnd_attr_num_devices = rnd_attr_num_devices;
    }

    private void generateRndAttrs(BGPSimulator bgpSim, Random random) throws IOException {
        int locPref = 0, med = 0, origin = 0, asPathLen = 1;
        Set<Integer> usedBrs = new HashSet<Integer>();

        // Either count at zero disables random attributes entirely.
        if ((rnd_attr_count==0) || (rnd_attr_num_devices==0)) return;

        // Random prefixes start at 20000 and advance by one per group of alternatives, so all
        // alternatives in a group share a prefix.
        int currPrefix = 20000;
        int added = 0;
        // added counts paths, not prefixes, and is only checked between prefixes. The last prefix
        // can overshoot: count 3 with 5 alternatives adds 5 paths.
        while (added < rnd_attr_count) {
            // Cleared per prefix, so a router can serve several prefixes but only one alternative
            // of each.
            usedBrs.clear();
            int numAlt;
            // numAlt ranges over min to max, so min 1 and max 5 give 1 to 5. A max below min makes
            // nextInt throw.
            if (rnd_attr_num_alternatives_max != rnd_attr_num_alternatives_min) {
                numAlt = rnd_attr_num_alternatives_min + random.nextInt(
                        rnd_attr_num_alternatives_max - rnd_attr_num_alternatives_min + 1);
            } else {
                numAlt = rnd_attr_num_alternatives_min;
            }
            // Every alternative needs a border router of its own, so there are no more of them
            // than eligible devices; with none eligible, the one drawn below makes nextInt throw.
            numAlt = Math.min(numAlt, Math.max(1, rnd_attr_num_devices - rnd_attr_num_devices_min));
            for (int j = 0; j < numAlt; j++) {

                // The first alternative always gets fresh attributes. Later ones are redrawn only
                // when nextFloat exceeds the break chance, so they keep the previous set with
                // probability equal to rnd_attr_igp_break_chance.
                if ((j == 0) || (random.nextFloat() > rnd_attr_igp_break_chance)) {
                    // generate a new random set of attributes
                    locPref = random.nextInt(100000);
                    med = random.nextInt(100000);
                    origin = 1;
                    asPathLen = random.nextInt(9) + 1;
                }
                int br;
                // select an unused border router
                do {
                    // Draws a router in [rnd_attr_num_devices_min, rnd_attr_num_devices - 1]; with
                    // min 0 and 10 devices that is 0 to 9. A device count at or below the min makes
                    // nextInt throw.
                    br = rnd_attr_num_devices_min + random.nextInt(rnd_attr_num_devices - rnd_attr_num_devices_min);
                } while (usedBrs.contains(br));
                usedBrs.add(br);
                // Remote peer and AS come from fixed offsets on the router, e.g. router 7 gives
                // peer 100007 and AS 500007. The session is opened before its update is queued.
                AttrGen.openExtSession(bgpSim, br, br + RND_ATTR_REMOTE_OFFSET, br + RND_ATTR_REMOTE_AS_OFFSET, -1);
                AttrGen.updateSingle(bgpSim, random, currPrefix, br, br + RND_ATTR_REMOTE_OFFSET, br + RND_ATTR_REMOTE_AS_OFFSET, -1, rnd_attr_start, rnd_attr_end, locPref, asPathLen, origin, med);
                added++;
            }
            currPrefix++;
        }
    }

    @Override
    public void configSim(Simulator sim, Random random) throws IOException {
        // Base configuration runs first, before any BGP topology or attributes are added.
        super.configSim(sim, random);
        // Topology precedence: topology file, then star size, then grid size, otherwise a random
        // topology of rnd_top_size.
        if (getTop_file() != null) {
            BGPTopConfigurator.config(sim, getTop_file());
        } else if (getRnd_top_star_size() != 0) {
            BGPTopConfigurator.configStar(sim, getRnd_top_star_size());
        } else if (getRnd_top_grid_size() != 0) {
            BGPTopConfigurator.configGrid(sim, getRnd_top_grid_size());
        } else {
            BGPTopConfigurator.configRndTop(sim, getRnd_top_size());
        }

        // Fails with ClassCastException unless the simulator is a BGPSimulator.
        BGPSimulator bgpSim = (BGPSimulator) sim;

        // configure the test consistency parameters
        if (test_consistency_at > 0) {
            sim.enqueueEvent(new TestConsistencyEvent(test_full_mesh_consistent, test_top_partition), test_consistency_at);
        }

        // configure updates and withdraws (and open sessions if not read from
        // attr_file)
        if (attr_file != null) {
            AttrParser.parse(bgpSim, attr_file);
        } else {
            // first see if there are any EBGP peers that need to be opened
            for (EBGPSessionConfigBean configBean : explicit_ebgp_sessions) {
                AttrGen.openExtSession(bgpSim, queryVar(configBean.getBr()), configBean.getRemote_peer(), configBean.getRemote_as(), -1);
            }
            for (UpdateConfigBean configBean : explicit_updates) {
                // Start time is uniform in [at_min, at_max).
                float at = configBean.getAt_min() + random.nextFloat() * (configBean.getAt_max() - configBean.getAt_min());
                if (configBean.getChurn_lp_delta_first() != 0) {
                    int newLp = configBean.getLoc_pref();
                    // First phase: loc pref steps linearly from the configured value. Loc pref
                    // 100, delta 10 and churn_num 3 give 100, 110, 120, each after a fresh random
                    // delay.
                    for (int i = 0; i<configBean.getChurn_num(); i++) {
                        newLp = configBean.getLoc_pref() + (i * configBean.getChurn_lp_delta_first());
                        AttrGen.updateSingle(bgpSim, random, configBean.getPrefix(), queryVar(configBean.getBr()), configBean.getRemote_peer(), configBean.getRemote_as(), -1, at, newLp, configBean.getAs_path_len(), configBean.getOrigin(), configBean.getMed());
                        float churnDelay = configBean.getChurn_interval_min() + random.nextFloat() * (configBean.getChurn_interval_max() - configBean.getChurn_interval_min());
                        at += (churnDelay);
                    }
                    // The second phase adds i * delta cumulatively to the last first-phase value
                    // and sends churn_num - 1 updates. From 120 with delta 5 and churn_num 3 this
                    // gives 125 then 135.
                    if (configBean.getChurn_lp_delta_second() != 0) {
                        for (int i = 1; i<configBean.getChurn_num(); i++) {
                            newLp += (i * configBean.getChurn_lp_delta_second());
                            AttrGen.updateSingle(bgpSim, random, configBean.getPrefix(), queryVar(configBean.getBr()), configBean.getRemote_peer(), configBean.getRemote_as(), -1, at, newLp, configBean.getAs_path_len(), configBean.getOrigin(), configBean.getMed());
                            float churnDelay = configBean.getChurn_interval_min() + random.nextFloat() * (configBean.getChurn_interval_max() - configBean.getChurn_interval_min());
                            at += (churnDelay);
                        }
                    }
                } else {
                    // Without a loc pref delta, updates alternate with withdraws. Each round sends
                    // an update at at and, except after the last round, a withdraw at at + delay,
                    // then moves on by twice the delay. So the final update stays, and churn_num 0
                    // sends nothing.
                    for (int i = 0; i<configBean.getChurn_num(); i++) {
                        AttrGen.updateSingle(bgpSim, random, configBean.getPrefix(), queryVar(configBean.getBr()), configBean.getRemote_peer(), configBean.getRemote_as(), -1, at, configBean.getLoc_pref(), configBean.getAs_path_len(), configBean.getOrigin(), configBean.getMed());
                        float churnDelay = configBean.getChurn_interval_min() + random.nextFloat() * (configBean.getChurn_interval_max() - configBean.getChurn_interval_min());
                        if ((configBean.getChurn_num() != 1) && (i!=(configBean.getChurn_num()-1))) AttrGen.withdrawSingle(bgpSim, random, configBean.getPrefix(), queryVar(configBean.getBr()), configBean.getRemote_peer(), configBean.getRemote_as(), -1, at + churnDelay);
                        at += (2 * churnDelay);
                    }
                }
            }
            // Withdraws pass both bounds on, unlike the churn withdraws, which pass one computed
            // time.
            for (WithdrawConfigBean configBean : explicit_withdraws) {
                AttrGen.withdrawSingle(bgpSim, random, configBean.getPrefix(), queryVar(configBean.getBr()), configBean.getRemote_peer(), configBean.getRemote_as(), -1, configBean.getAt_min(), configBean.getAt_max());
            }
        }
        // configure the random updates
        generateRndAttrs(bgpSim, random);
    }

    public boolean isBrs_advertise_into_igp() {
        return brs_advertise_into_igp;
    }

    public void setBrs_advertise_into_igp(boolean brs_advertise_into_igp) {
        this.brs_advertise_into_igp = brs_advertise_into_igp;
    }

    public int getRnd_attr_num_devices_min() {
        return rnd_attr_num_devices_min;
    }

    public void setRnd_attr_num_devices_min(int rnd_attr_num_devices_min) {
        this.rnd_attr_num_devices_min = rnd_attr_num_devices_min;
    }
}
