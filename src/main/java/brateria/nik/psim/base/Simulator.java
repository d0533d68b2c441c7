package brateria.nik.psim.base;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Priority;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

import brateria.nik.psim.base.inst.InstBackend;
import brateria.nik.psim.base.inst.InstHelper;

/**
 * Event-based simulator. Events are enqueued with {@link Simulator#enqueueEvent(Event, float)}, the simulation is
 * started with {@link Simulator#start()} and then executed by {@link Simulator#run()}.
 *
 * @see Event
 */
public abstract class Simulator implements SimMXBean {


    /**
     * Current wall-clock time with every field separated by dashes, year first, for example
     * "2024-03-05-02-07-09" style. It is independent of simulated time.
     */
    private static String getDateTime() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        return df.format(new Date());
    }

    /**
     * Precedence for instrumentation event. Anything with smaller precedence will be executed before instrumentation
     */
    public static final int INST_PREC = 200;

    /**
     * One-shot instrumentation. All helpers write into one shared map, so each backend receives a
     * single combined record for this instant.
     */
    private class InstEvent extends Event {
        private final List<InstHelper> helpers;

        public InstEvent(List<InstHelper> helpers) {
            super(INST_PREC);
            this.helpers = helpers;
        }

        @Override
        public void execute(Simulator sim) {
            // A fresh map for each execution, so values from a previous dump never carry over.
            final Map<String, Object> value = new HashMap<>();
            for (InstHelper helper : helpers) {
                helper.exec(sim, value);
            }
            dumpInstData(value);
        }
    }

    /**
     * Instrumentation that reschedules itself every step until simulated time reaches end. For
     * example, a start of 0, step of 10 and end of 35 dumps at 0, 10, 20 and 30; the event at 40
     * returns without dumping or rescheduling.
     */
    private class PeriodicInstEvent extends Event {
        private final float end;
        private final float step;
        private final List<InstHelper> helpers;

        PeriodicInstEvent(float end, float step, List<InstHelper> helpers) {
            super(INST_PREC);
            this.end = end;
            this.step = step;
            this.helpers = helpers;
        }

        @Override
        public void execute(Simulator sim) {
            final Map<String, Object> value = new HashMap<>();
            // The comparison uses absolute simulated time. With a step of 0, the successor lands
            // on the same instant, time never reaches end, and so step must be positive.
            if (Simulator.this.time >= end) {
                return;
            }

            // The successor is queued before the helpers run, so the chain continues no matter
            // what the helpers enqueue.
            enqueueEvent(new PeriodicInstEvent(end, step, helpers), step);
            for (InstHelper helper : helpers) {
                helper.exec(sim, value);
            }

            dumpInstData(value);
        }
    }


    /**
     * Simulated time. It only moves in run(), where it jumps to the start of each polled event.
     */
    private float time = 0.0f;
    private int lastEventSeq = 0;
    private float elapsedTime = 0.0f;
    private boolean running = false;
    private boolean toBeStopped = false;
    /**
     * -1 means no stop event has been scheduled. enqueueStopEvent relies on this sentinel to allow
     * only one.
     */
    private float quitScheduledAt = -1.0f;
    private final Random rng;
    /**
     * run() always takes the head of this queue, ordered by Event's own comparison.
     */
    private final Queue<Event> queue = new PriorityQueue<Event>();
    private final TLongObjectMap<SimObject> simulationObjects = new TLongObjectHashMap<>();
    private final List<Router> routers = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    /**
     * Counts per runtime class of pending events and live objects. A class whose count would reach
     * 0 is removed instead, so only classes with a non-zero count appear.
     */
    private final Map<Class<?>, AtomicInteger> queueOccupancy = new HashMap<>();
    private final Map<Class<?>, AtomicInteger> simObjectsOccupancy = new HashMap<>();
    private final List<InstBackend> instBackends = new ArrayList<>();
    /**
     * Tokens may be registered before the object exists. They are applied every time an object
     * with that id is added.
     */
    private final TLongObjectMap<List<ConfigToken>> configTokens = new TLongObjectHashMap<>();

    private final org.apache.log4j.Logger logger;

    private static final org.apache.log4j.Logger staticLogger = org.apache.log4j.Logger.getLogger("STATIC");

    /**
     * Graph which represents the simulated topology
     */
    private final SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph;

    /**
     * Returns the status of the simulator: 0 when stopped, 1 when running, 3 when closing
     *
     * @return the status of the simulator
     */
    @Override
    public int getStatus() {
        // pause() gives 0 and quit() gives 3. The value 2 is never returned.
        if (!running && !toBeStopped) {
            return STATUS_READY;
        }
        if (running) {
            return STATUS_RUNNING;
        }
        return STATUS_DONE;
    }

    private SimConfigBean configBean;

    @Override
    public float getStopTime() {
        return quitScheduledAt;
    }

    /**
     * Dumps a message to all the installed instrumentation backends
     */
    void dumpMessage(int from, int to, float delay, Message msg) {
        // TODO optimize
        for (InstBackend backend : instBackends) {
            // Flow messages also carry src, dest and sequence. The message leaves at the current
            // time and arrives at time + delay.
            if (msg.partOfFlow) {
                backend.dumpFlowMessage(from, to, time, time + delay, msg.getDesc(), msg.src, msg.dest, msg.getSeq(), msg.getType());
            } else {
                backend.dumpMessage(from, to, time, time + delay, msg.getDesc(), msg.getType());
            }
        }
    }

    /**
     * Instructs all the installed backends to dump data {curr time, simulated thing we need}.
     *
     * @param helper helper to execute
     */
    public void dumpOneInstHelper(InstHelper helper) {
        Map<String, Object> value = new HashMap<>();
        helper.exec(this, value);
        dumpInstData(value);
    }

    private void dumpInstData(Map<String, Object> value) {
        // Helpers that report nothing produce no record at all in the backends.
        if (value.isEmpty()) {
            return;
        }
        for (InstBackend backend : instBackends) {
            backend.dump(time, value);
        }
    }

    /**
     * Installs an instrumentation backend
     *
     * @see InstBackend
     */
    void addInstBackend(InstBackend backend) {
        instBackends.add(backend);
    }

    /**
     * Keyed by the exact runtime class, so subclasses are counted separately from their parents.
     */
    private static void acquireOccupancy(Object object, Map<Class<?>, AtomicInteger> occupancy) {
        AtomicInteger currOccupancy;
        if ((currOccupancy = occupancy.get(object.getClass())) == null) {
            currOccupancy = new AtomicInteger();
            occupancy.put(object.getClass(), currOccupancy);
        }
        currOccupancy.incrementAndGet();
    }

    private static void releaseOccupancy(Object object, Map<Class<?>, AtomicInteger> occupancy) {
        AtomicInteger currOccupancy;
        // Releasing a class that was never acquired is an accounting error and throws.
        if ((currOccupancy = occupancy.get(object.getClass())) == null) {
            throw new IllegalStateException("Bad occupancy for " + object);
        }

        // The entry is dropped rather than decremented to 0, keeping the maps free of zero counts.
        if (currOccupancy.intValue() == 1) {
            occupancy.remove(object.getClass());
        } else {
            currOccupancy.decrementAndGet();
        }
    }

    private static Map<String, Integer> occupancyToStrMap(Map<Class<?>, AtomicInteger> occupancy) {
        Map<String, Integer> returnMap = new HashMap<>();
        for (Map.Entry<Class<?>, AtomicInteger> entry : occupancy.entrySet()) {
            // Class.toString includes the "class " prefix, so Link becomes "class
            // brateria#nik#psim#base#Link".
            returnMap.put(entry.getKey().toString().replace('.', '#'), entry.getValue().intValue());
        }
        return returnMap;
    }

    /**
     * Called by different entities in the simulation to log
     *
     * @param origin who is logging
     * @param level level to log (TRACE, DEBUG, INFO etc...)
     * @param format formatting of the message (@see java.text.MessageFormat)
     * @param rest what goes in the message
     */
    void log(Priority level, SimObject origin, String format, Object... rest) {
        // The level is checked first so that disabled levels pay no formatting cost. In
        // MessageFormat, single quotes in format act as escapes.
        if (logger.isEnabledFor(level)) {
            StringBuilder sb = new StringBuilder();
            sb.append(MessageFormat.format("(at {0} by {1}) - ", time, origin == null ? "SIM" : origin));
            sb.append(MessageFormat.format(format, rest));
            logger.log(level, sb.toString());
        }
    }

    /**
     * For callers with no simulator instance. No simulated time is available, hence "STATIC" in
     * place of the time.
     */
    static void logStatic(Priority level, SimObject origin, String format, Object... rest) {
        if (staticLogger.isEnabledFor(level)) {
            StringBuilder sb = new StringBuilder();
            sb.append(MessageFormat.format("(STATIC by {0}) - ", origin == null ? "SIM" : origin));
            sb.append(MessageFormat.format(format, rest));
            staticLogger.log(level, sb.toString());
        }
    }

    /**
     * Assigns a configuration token to an object
     *
     * @param simObjectId id of the object
     * @param token token
     */
    public void addConfigToken(long simObjectId, ConfigToken token) {
        List<ConfigToken> tokens;
        if ((tokens = configTokens.get(simObjectId)) == null) {
            tokens = new ArrayList<>();
            configTokens.put(simObjectId, tokens);
        }

        tokens.add(token);
        // The list is re-sorted after each insert, so tokens are applied in ConfigToken's natural
        // order no matter when they were registered. Duplicates are kept.
        Collections.sort(tokens);
    }


    /**
     * Instruments this simulation executing the specified helpers in a periodic manner.
     *
     * @param startingAt at which point between 0 and until the helper starts executing
     * @param until simulated time when the helper goes dormant
     * @param step interval between two successive executions of the helper
     * @param helpers instrumentation helper to use
     */
    public void instrument(float startingAt, float until, float step, List<InstHelper> helpers) {
        // startingAt is an offset from the current time, while until is compared against absolute
        // simulated time.
        enqueueEvent(new PeriodicInstEvent(until, step, helpers), startingAt);
    }

    /**
     * Instruments this simulation installing an instrumentation helper at the specified point
     * <p/>
     * IMPORTANT: {at} must be smaller than the length of the simulation, i.e. the simualation must at least yet to reach {at} when this method is called, or it won't do anything; anyway there is no point
     * starting instrumenting something that won't run.
     *
     * @param at point at which to insert the instrumentation
     * @param helpers instrumentation helper to use
     */
    public void instrument(float at, List<InstHelper> helpers) {
        // at is an offset from the current simulated time, not an absolute time.
        enqueueEvent(new InstEvent(helpers), at);
    }

    /**
     * Creates a new instance of simulator using a random generator with a fixed seed
     */
    public Simulator() {
        // A fixed seed of 1 makes every run with the same inputs repeatable.
        this(new Random(1));
    }

    /**
     * Creates a new instance of simulator using {random}
     */
    public Simulator(Random random) {
        rng = random;
        // This sets the default locale for the whole JVM, so numbers in logs and MessageFormat
        // output do not depend on the host's locale.
        Locale.setDefault(Locale.ROOT);
        logger = org.apache.log4j.Logger.getLogger(Simulator.class);
        graph = new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
    }

    /**
     * Adds an object {simObject} to this simulation.
     * Do <b>not</b> use this outside the simulator package (i.e. in other packages) but use {AddSimObjectEvent} instead.
     *
     * @param simObject object to add
     */
    void addSimObject(SimObject simObject) {
        if (simObject == null) {
            return;
        }

        // An addedAt value of -1 means the object was never added. Any other state marks an object
        // that was already used.
        if (simObject.isInSim() || simObject.addedAt() != -1l) {
            // If operation successful, we keep track of this in the object itself, so re-adding it would generate double logs/failures etc..
            throw new UnsupportedOperationException("Dirty object " + simObject);
        }
        // preAdd can veto the addition, in which case nothing is recorded.
        if (!simObject.preAdd(this)) {
            return;
        }

        // Ids must be unique across every kind of object, routers and links alike.
        if (this.simulationObjects.putIfAbsent(simObject.objectId, simObject) != null) {
            throw new UnsupportedOperationException("Duplicate object id " + simObject.objectId + " for " + simObject + " " + this.simulationObjects);
        }

        if (simObject instanceof Router) {
            routers.add((Router) simObject);
        } else if (simObject instanceof Link) {
            links.add((Link) simObject);
        }

        // The object is stored and counted before addToSim and postAdd. Config tokens come last,
        // so they see a fully added object.
        acquireOccupancy(simObject, simObjectsOccupancy);
        simObject.addToSim(this);
        simObject.postAdd(this);
        /*
         * Apply config tokens
         */
        List<ConfigToken> tokens;
        if ((tokens = configTokens.get(simObject.objectId)) != null) {
            for (ConfigToken token : tokens) {
                token.applyConfig(simObject, this);
            }
        }

    }

    /**
     * Removes the object {simObject} if it is in the simulation
     * Do <b>not</b> use this outside the simulator package (i.e. in other packages).
     *
     * @param simObject object
     * @param recoverInMin minimum time taken to recover object
     * @param recoverInMax maximum time taken to recover object
     */
    void removeSimObject(SimObject simObject, float recoverInMin, float recoverInMax) {
        if (simObject == null) {
            throw new UnsupportedOperationException("Tried to remove null object");
        }
        // The recovery range must satisfy 0 <= min <= max. Equal bounds are allowed.
        if (recoverInMin < 0 || (recoverInMax < recoverInMin)) {
            throw new UnsupportedOperationException("Unable to remove, bad range");
        }

        // preRemove runs before the membership check, so it is called even for an object that is
        // no longer present.
        simObject.preRemove(this);

        if (simulationObjects.remove(simObject.objectId) == null) {
            // Here we can evaluate a remotion of a dead object
            simObject.error("Cannot be removed after removal");
            return;
        }

        simObject.removeFromSim(recoverInMin, recoverInMax);
        releaseOccupancy(simObject, simObjectsOccupancy);

        if (simObject instanceof Router) {
            routers.remove((Router) simObject);
        } else if (simObject instanceof Link) {
            links.remove((Link) simObject);
        }
        simObject.postRemove(this);
    }

    /**
     * Sets the start flag (!). You've to call this ({Simulator#start}) manually after adding your events.
     */
    public void start() {
        // This only sets the flag. run() must still be called, and it sleeps while the flag is
        // false.
        running = true;
    }

    /**
     * Enqueues a new event to simulate <b>after</b> {offset} msecs from the current simulated time
     *
     * @param event event to enqueue
     * @param offset offset to add
     * @see Simulator#getTime()
     */
    public final void enqueueEvent(Event event, float offset) {
        // Events can only be scheduled at or after the current time, so time never goes backwards.
        if (offset < 0.0f) {
            throw new UnsupportedOperationException("Enqueue with negative offset");
        }
        event.register(this, offset);
        queue.add(event);
        // The event is counted per class from here until run() has executed it.
        acquireOccupancy(event, queueOccupancy);
    }

    /**
     * Enqueues a new event to be simulated at the current simulated time
     *
     * @param event event to enqueue
     */
    public final void enqueueEvent(Event event) {
        enqueueEvent(event, 0.0f);
    }

    /**
     * Returns the current simulated time
     *
     * @return current simulated time
     */
    public float getTime() {
        return time;
    }


    /**
     * Returns the number of pending events in the queue
     *
     * @return the number of pending events in the queue
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Returns the elapsed wall time of the current run.
     *
     * @return the elapsed wall time of the current run
     */
    public float getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Temporarily stop the simulation
     */
    public void pause() {
        running = false;
    }

    /**
     * Exits the simulation
     */
    public void quit() {
        running = false;
        toBeStopped = true;
    }

    /**
     * Returns <code>true</code> if the simulation is running, <code>false</code> otherwise
     *
     * @return true if running, false if paused or stopped
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Runs the simulation
     */
    public void run() {
        // The loop ends on quit() or when the queue is empty. In the empty case, running stays
        // true.
        while (!toBeStopped) {
            if (!running) {
                try {
                    // While paused, the flag is rechecked once per second. Interrupts are ignored,
                    // so only quit() or resuming ends the wait.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            } else {
                // We're running and we havent' queued a quit event

                Event event = queue.poll();

                if (event == null) {
                    // No more events to be processed
                    break;
                }

                // Simulated time jumps straight to the event's start. Nothing happens between
                // events.
                time = event.getStart();
                event.execute(this);
                // The release comes after execute, so the event is still counted while it runs,
                // alongside anything it enqueues.
                releaseOccupancy(event, queueOccupancy);
            }
        }
        for (InstBackend backend : instBackends) {
            backend.close();
        }
    }

    /**
     * Sequencer for generated events. Should be increased after each use
     *
     * @return the sequencer value before increasing it
     */
    public int pushLastEventSeq() {
        // Post-increment, so the first value returned is 0.
        return lastEventSeq++;
    }

    /**
     * Returns the number of objects in the simulation
     *
     * @return the number of objects in the simulation
     */
    public int size() {
        return simulationObjects.size();
    }

    /**
     * Returns <code>true</code> if the simulation contains an object with id {objectId}, <code>false</code> otherwise
     *
     * @param objectId id of the object to search
     * @return <code>true</code> if the simulation contains an object with id {objectId}, <code>false</code> otherwise
     */
    public boolean containsSimObject(long objectId) {
        return simulationObjects.containsKey(objectId);
    }

    /**
     * Returns the simulation object associated to the id if it's part of the simulation, or <code>null</code> otherwise
     *
     * @param objectId id of the object to search
     * @return the simulation entity associated with the ID, or or <code>null</code>
     * @see SimObject
     */
    public SimObject findSimObject(long objectId) {
        return simulationObjects.get(objectId);
    }

    /**
     * Returns RNG used by this simulator
     *
     * @return the RNG used by this simulator
     */
    public Random getRng() {
        return rng;
    }

    /**
     * Returns the graph of the simulator, to perform path finding etc. Adding/removing from the graph directly will not
     * modify the simulator, thus this graph 'mirrors' {this Simulator#simulationObjects}
     *
     * @return the graph of the simulator
     */
    public SimpleWeightedGraph<Integer, DefaultWeightedEdge> getGraph() {
        return graph;
    }

    /**
     * Alias for {@link Simulator#quit()}
     */
    public void stop() {
        quit();
    }


    /**
     * Schedules random link failure/recovery events
     *
     * @param from time at which failure starts
     * @param until time at which failures stops
     * @param meanDownTime average time down before recovering
     * @param meanTimeUntilFail average time up before failing
     */
    public void enqueueRndFailLinks(float from, float until, float meanDownTime, float meanTimeUntilFail) {
        enqueueEvent(new RndFailMultiSimObjectsEvent(until, meanTimeUntilFail, meanDownTime, Link.class), from);
    }

    /**
     * Enqueue stop event
     *
     * @param at offset from the current simulated time at which the simulation stops
     */
    public void enqueueStopEvent(float at) {
        // Only one stop event is allowed. A second call throws even if the first has not fired
        // yet.
        if (quitScheduledAt != -1.0f) {
            throw new IllegalArgumentException("Quit event already present");
        }

        enqueueEvent(new QuitEvent(), at);
        // The simulated time at which the stop event runs.
        quitScheduledAt = time + at;
    }

    /**
     * Adds a link event between {src} and {dest} at time {at}
     *
     * @param src source node
     * @param dest destination node
     * @param minDelay minimum delay of the link
     * @param maxDelay maximum delay of the link
     * @param metric metric for IGP
     * @param at time after which the link becomes active
     * @param type type of the link
     * @param linkSeq sequence of the link
     */
    public void enqueueAddLinkEvent(int src, int dest, float minDelay, float maxDelay, float metric, float at, int type, int linkSeq) {
        // The link object is built now but only joins the simulation when the event runs at at.
        final Link newLink = new Link(src, dest, minDelay, maxDelay, metric, type, linkSeq);
        enqueueEvent(new AddSimObjectEvent(newLink), at);
    }

    /**
     * Returns the occupancy of the queue
     *
     * @return the occupancy of the queue
     */
    @Override
    public Map<String, Integer> getQueueOccupancy() {
        return occupancyToStrMap(queueOccupancy);
    }

    /**
     * Returns the occupancy
     *
     * @return the occupancy
     */
    @Override
    public Map<String, Integer> getObjectOccupancy() {
        return occupancyToStrMap(simObjectsOccupancy);
    }

    /**
     * Returns the configuration bean associated to this simulator, which might provide different configs like upper-bounds for objects etc
     *
     * @return the configuration bean associated to this simulator
     * @see SimConfigBean
     */
    public SimConfigBean getConfigBean() {
        return configBean;
    }


    /**
     * Associates a configuration bean to this simulator
     *
     * @param configBean configuration bean to associate
     * @see #getConfigBean()
     */
    public void setConfigBean(SimConfigBean configBean) {
        this.configBean = configBean;
    }

    /**
     * Executes the procedure {proc} on all objects in the simulation
     *
     * @param proc procedure to execute
     * @return true if this procedure ended successfully, false if it has been interrupted
     * @see TObjectProcedure
     */
    public boolean executeProcedure(TObjectProcedure<? super SimObject> proc) {
        // Iteration stops as soon as proc returns false, and false is then returned.
        return simulationObjects.forEachValue(proc);
    }

    /**
     * Returns a readonly view of the routers in the simulation
     *
     * @return a readonly view of the routers in the simulation
     */
    public List<Router> getRouters() {
        // The returned view is live: it reflects later additions and removals, but cannot modify
        // the list.
        return Collections.unmodifiableList(this.routers);
    }

    /**
     * Returns a readonly view of the links in the simulation
     *
     * @return a readonly view of the links in the simulation
     */
    public List<Link> getLinks() {
        return Collections.unmodifiableList(this.links);
    }

    private long pass;
    private boolean fakeIGP = false;

    /**
     * Returns the current pass number, which is a parameter used to identify and separate, for instance, successive runs for data processing
     *
     * @return the current pass number, which is a parameter used to identify and separate, for instance, successive runs for data processing
     */
    public long getPass() {
        return pass;
    }

    /**
     * Sets the pass value for this simulation.
     *
     * @param pass value to be set
     */
    public void setPass(long pass) {
        this.pass = pass;
    }

    /**
     * Returns true when the fake IGP has been enabled, false otherwise
     *
     * @return true when the fake IGP has been enabled, false otherwise
     */
    public boolean isFakeIGP() {
        return fakeIGP;
    }

    /**
     * Enables the fake IGP from the specified timestamp on
     *
     * @param at time at which the fake IGP starts
     */
    public void setFakeIGP(float at) {
        // Fake IGP can only be enabled once. The flag is set when scheduling, so isFakeIGP() is
        // true even before at is reached.
        if (fakeIGP) {
            throw new IllegalStateException("Already using fake IGP");
        }

        enqueueEvent(new FakeIGPEvent(), at);
        fakeIGP = true;
    }
}
