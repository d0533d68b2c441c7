/*
 * Builds simulated topologies by enqueuing device and link additions on a Simulator at offset
 * 0.0f, so nothing exists until the simulator executes those events. The generators (star, grid,
 * random connected graph) give devices integer ids and number links with a running counter passed
 * as the link sequence. Both YAML entry points load the text with SnakeYAML and hand the resulting
 * map to parseData, which validates addresses and enqueues the same kinds of events.
 */
package brateria.nik.psim.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Parses and generates a topology
 */
public class TopologyParser {
    /**
     * Only static helpers; not meant to be instantiated.
     */
    private TopologyParser() {
    }

    /**
     * Device 0 is the hub and devices 1..size are spokes, each joined to the hub by a core link of
     * metric 1.0; e.g. size 3 gives devices 0-3 and links 0-1, 0-2, 0-3 with sequences 0, 1, 2.
     */
    public static void genStar(Simulator sim, int size, float minDelay, float maxDelay, Random rnd) {
        int linksAdded = 0;
        sim.enqueueAddDeviceEvent(0, 0.0f);
        for (int i = 0; i < size; i++) {
            sim.enqueueAddDeviceEvent(i + 1, 0.0f);
            sim.enqueueAddLinkEvent(0, i + 1, minDelay, maxDelay, 1.0f, 0.0f, Link.LINK_TYPE_CORE, linksAdded);
            linksAdded++;
        }
    }


    /**
     * Lays out size*size devices row-major, id = i*size+j, and links each to its right and lower
     * neighbour with probability conProb, so the result may be disconnected.
     */
    public static void genGrid(Simulator sim, int size, float minDelay, float maxDelay, float conProb, Random rnd) {
        int linksAdded = 0;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                sim.enqueueAddDeviceEvent(i * size + j, 0.0f);
                // The edge test runs first, so no random number is drawn for the last column; the
                // draw sequence, and with it a seeded run, depends on this order.
                if (j != size - 1 && rnd.nextFloat() <= conProb) {
                    // Metric is 1 + nextInt(10), so in 1..10; e.g. size 3 at (1,2) has id 5, gets
                    // no right link and may link down to 8.
                    sim.enqueueAddLinkEvent(i * size + j, i * size + j + 1, minDelay, maxDelay, 1 + rnd.nextInt(10), 0.0f, Link.LINK_TYPE_CORE, linksAdded);
                    linksAdded++;
                }
                if (i != size - 1 && rnd.nextFloat() <= conProb) {
                    sim.enqueueAddLinkEvent(i * size + j, (i + 1) * size + j, minDelay, maxDelay, 1 + rnd.nextInt(10), 0.0f, Link.LINK_TYPE_CORE, linksAdded);
                    linksAdded++;
                }
            }
        }
    }

    /**
     * Random topology with no slow links and every metric 1.
     */
    public static void genRndTop(Simulator sim, int size, float minDelay, float maxDelay, float connectChance, Random rnd) {
        genRndTop(sim, size, minDelay, maxDelay, connectChance, 0, 1, 1, rnd);
    }

    /**
     * Same as above but with a chance of slow links; metrics stay 1.
     */
    public static void genRndTop(Simulator sim, int size, float minDelay, float maxDelay, float connectChance, float extraSlownessChance, Random rnd) {
        genRndTop(sim, size, minDelay, maxDelay, connectChance, extraSlownessChance, 1, 1, rnd);
    }


    /**
     * Guarantees connectivity by first chaining all devices in a random order, then sprinkles
     * extra links with probability connectChance per ordered pair.
     */
    public static void genRndTop(Simulator sim, int size, float minDelay, float maxDelay, float connectChance, float extraSlownessChance, float minMetric, float maxMetric, Random rnd) {
        List<Integer> ids = new ArrayList<>();
        List<Long> alreadyAdded = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ids.add(i);
            sim.enqueueAddDeviceEvent(i, 0.0f);
        }
        // Shuffling with the given rnd keeps the chain reproducible for a seeded generator.
        Collections.shuffle(ids, rnd);
        for (int i = 0; i < size - 1; i++) {
            Integer id = ids.get(i);
            Integer nextId = ids.get(i + 1);
            // nextFloat is in [0,1) and the cast truncates, so the metric falls in [minMetric,
            // maxMetric) rounded down; with 1 and 1 it is always 1.
            final int metric = (int) (minMetric + (maxMetric-minMetric)*rnd.nextFloat());

            // A slow link gets both delays fixed at maxDelay*100; e.g. maxDelay 0.5 gives 50 for
            // min and max.
            if (rnd.nextFloat() < extraSlownessChance) {
                sim.enqueueAddLinkEvent(id, nextId, maxDelay*100f, maxDelay*100f, metric, 0.0f, Link.LINK_TYPE_CORE, alreadyAdded.size());
            } else {
                sim.enqueueAddLinkEvent(id, nextId, minDelay, maxDelay, metric, 0.0f, Link.LINK_TYPE_CORE, alreadyAdded.size());
            }
            alreadyAdded.add(Link.getLongSimObjectId(id, nextId));
        }
        for (Integer id1 : ids) {
            for (Integer id2 : ids) {
                // The ids already linked are recorded through Link.getLongSimObjectId(id1, id2),
                // and that list's size doubles as the next link sequence, keeping sequences
                // consecutive from 0.
                if (id1 != id2 && rnd.nextFloat() < connectChance && !alreadyAdded.contains(Link.getLongSimObjectId(id1, id2))) {
                    final int metric = (int) (minMetric + (maxMetric-minMetric)*rnd.nextFloat());
                    if (rnd.nextFloat() < extraSlownessChance) {
                        sim.enqueueAddLinkEvent(id1, id2, maxDelay*100f, maxDelay*100f, metric, 0.0f, Link.LINK_TYPE_CORE, alreadyAdded.size());
                    } else {
                        sim.enqueueAddLinkEvent(id1, id2, minDelay, maxDelay, metric, 0.0f, Link.LINK_TYPE_CORE, alreadyAdded.size());
                    }
                    alreadyAdded.add(Link.getLongSimObjectId(id1, id2));
                }
            }
        }
    }

    /**
     * Reads the "routers" and "links" lists; other top-level keys are ignored.
     */
    private static void parseData(Simulator sim, Map<String, ArrayList<Map<String, Object>>> data) {
        int coreLinksAdded = 0;
        int nonCoreLinksAdded = 0;
        boolean core = false;
        for (String key : data.keySet()) {
            if (key.equals("routers")) {
                for (Map<String, Object> map : data.get(key)) {
                    Integer address = -1;
                    ArrayList<ConfigToken> tokens = new ArrayList<>();
                    for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
                        if (entry.getKey().equals("address")) {
                            address = (Integer) entry.getValue();
                        }
                    }

                    // A router without an "address" entry keeps -1 and is rejected; valid
                    // addresses lie in 0..Router.LOCAL_SPLIT inclusive.
                    if (address < 0 || address > Router.LOCAL_SPLIT) {
                        throw new IllegalArgumentException("Router with bad address");
                    }
                    sim.enqueueAddDeviceEvent(address, 0.0f);

                    for (ConfigToken configToken : tokens) {
                        sim.addConfigToken(Router.getLongSimObjectId(address), configToken);
                    }
                }
            }

            if (key.equals("links")) {
                for (Map<String, Object> map : data.get(key)) {
                    // Reset per link so one entry's "src_name" does not mark the next as core.
                    core = false;
                    Integer src = -1, dest = -1;
                    // Defaults when a key is absent; the casts below need YAML floats, so a metric
                    // written as 2 rather than 2.0 loads as an Integer and fails the Double cast.
                    Double metric = 1.0, minDelay = 0.1, maxDelay = 0.5;
                    for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
                        if (entry.getKey().equals("src")) {
                            src = (Integer) entry.getValue();
                        } else if (entry.getKey().equals("dest")) {
                            dest = (Integer) entry.getValue();
                        } else if (entry.getKey().equals("metric")) {
                            metric = (Double) entry.getValue();
                        } else if (entry.getKey().equals("min_delay")) {
                            minDelay = (Double) entry.getValue();
                        } else if (entry.getKey().equals("src_name")) {
                            // Only the presence of "src_name" matters, not its value; it alone
                            // makes the link core.
                            core = true;
                        } else if (entry.getKey().equals("max_delay")) {
                            maxDelay = (Double) entry.getValue();
                        }
                    }
                    if (src < 0 || src > Router.LOCAL_SPLIT) {
                        throw new IllegalArgumentException("Bad src for link");
                    }
                    if (dest < 0 || dest > Router.LOCAL_SPLIT) {
                        throw new IllegalArgumentException("Bad dest for link");
                    }
                    // Core and non-core links keep separate counters, so each type's sequences
                    // start at 0.
                    if (core) {
                        sim.enqueueAddLinkEvent(src, dest, minDelay.floatValue(), maxDelay.floatValue(), metric.floatValue(), 0.0f, Link.LINK_TYPE_CORE, coreLinksAdded);
                        coreLinksAdded++;
                    } else {
                        sim.enqueueAddLinkEvent(src, dest, minDelay.floatValue(), maxDelay.floatValue(), metric.floatValue(), 0.0f, Link.LINK_TYPE_NON_CORE, nonCoreLinksAdded);
                        nonCoreLinksAdded++;
                    }
                }
            }
        }
    }

    /**
     * SafeConstructor limits the loaded data to standard YAML types; the top level must be a map
     * of lists of maps, or the cast or parseData fails.
     */
    public static void parseFromString(Simulator sim, String yamlText) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, ArrayList<Map<String, Object>>> data;
        data = (Map<String, ArrayList<Map<String, Object>>>) yaml.load(yamlText);
        parseData(sim, data);
    }

    /**
     * The stream is closed by try-with-resources before parsing the data; file errors surface as
     * IOException.
     */
    public static void parse(Simulator sim, String fileName) throws IOException {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, ArrayList<Map<String, Object>>> data;
        try (InputStream input = new FileInputStream(new File(fileName))) {
            data = (Map<String, ArrayList<Map<String, Object>>>) yaml.load(input);
        }
        parseData(sim, data);
    }
}
