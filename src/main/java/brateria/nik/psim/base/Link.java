/*
 * Models a link between routers as a sim object whose id is built from its endpoint addresses, so
 * either argument order finds the same link. preAdd resolves the stored endpoint ids to Router
 * objects and reschedules a clone 0.5 later if one is missing. postAdd registers the link as a
 * dependent of each router, attaches each router to the other and adds one weighted graph edge per
 * pair. txMessage schedules delivery to every endpoint but the sender after a random delay and
 * counts messages by type. changeMetric and preRemove keep the routers and the graph in step with
 * the link.
 */
package brateria.nik.psim.base;

import gnu.trove.TCollections;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;

import org.jgrapht.graph.DefaultWeightedEdge;

public class Link extends SimObject {
    public static final int LINK_TYPE_CORE = 0;
    public static final int LINK_TYPE_NON_CORE = 1;
    public static final float SP_MIN_DELAY = 0.1f;
    public static final float SP_MAX_DELAY = 0.25f;
    public static final float SP_INIT_THRESHOLD = 0.0001f;

    private final float minDelay;
    private final float maxDelay;
    private float metric;
    private final int type;
    private final int linkSeq;

    /**
     * Filled by preAdd from endpointIds and empty before that; changeMetric throws unless it holds
     * exactly two routers.
     */
    final ArrayList<Router> endpoints = new ArrayList<>();
    private final TLongList endpointIds = new TLongArrayList(2);
    /**
     * Per-message-type counts. The constructor makes -1 the value returned for absent keys, which
     * txMessage treats as zero.
     */
    private final TIntIntMap messagesPassed = new TIntIntHashMap(10, 0.65f, -1, -1);

    // Link id space: bit 62 marks a link id, the lesser address is
    // shifted left by 30 bits and the greater one fills the low bits
    public static final long LINK_ID_MASK = 0x4000000000000000L;

    /**
     * Sorts the addresses so both argument orders give one id. For example, (5, 3) becomes 3 and
     * 5, giving (3 << 30) | 5 = 3221225477 before the link bit is set. Addresses outside
     * 0..Router.MAX_ADDRESS throw.
     */
    public static long getLongSimObjectId(int src, int dest) {
        if (src > Router.MAX_ADDRESS || src < 0 || dest > Router.MAX_ADDRESS || dest < 0) {
            throw new IllegalArgumentException("Bad address");
        }
        int tmp;
        if (src > dest) {
            tmp = src;
            src = dest;
            dest = tmp;
        }
        long srcPart = src;
        srcPart <<= 30;

        return srcPart | dest | LINK_ID_MASK;
    }

    /**
     * With zero delays and metric, every transmission over such a link is scheduled after 0 time
     * units, and its graph edge weighs 0.
     */
    public Link(int firstEndpointAddress, int secondEndpointAddress, int type,
                int linkSeq) {
        this(firstEndpointAddress, secondEndpointAddress,
                0, 0, 0, type, linkSeq);
    }

    public Link(int firstEndpointAddress, int secondEndpointAddress,
                float minDelay, float maxDelay, float metric, int type,
                int linkSeq) {
        super(getLongSimObjectId(firstEndpointAddress, secondEndpointAddress));
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.metric = metric;
        this.type = type;
        this.linkSeq = linkSeq;
        endpointIds.add(Router.getLongSimObjectId(firstEndpointAddress));
        endpointIds.add(Router.getLongSimObjectId(secondEndpointAddress));
    }

    /**
     * Used by clone: copies the endpoint ids but leaves endpoints empty, so the copy resolves its
     * routers again in its own preAdd.
     */
    private Link(long id, TLongList endpointIds, float minDelay, float maxDelay,
                 float metric, int type, int linkSeq) {
        super(id);
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.endpointIds.addAll(endpointIds);
        this.metric = metric;
        this.type = type;
        this.linkSeq = linkSeq;
    }

    public static Link findInSim(Simulator sim, int firstEndpointAddress, int secondEndpointAddress) {
        return (Link) sim.findSimObject(getLongSimObjectId(
                firstEndpointAddress, secondEndpointAddress));
    }

    private void makeDependent() {
        for (Router router : endpoints) {
            router.addDependentSimObject(this);
        }
    }

    @Override
    public SimObject clone() {
        return new Link(objectId, endpointIds, minDelay, maxDelay,
                metric, type, linkSeq);
    }

    /**
     * Hands msg to each endpoint other than txFrom as a ForwardMessageEvent and makes msg a
     * dependent of this link until that event forwards it.
     */
    protected final void txMessage(Message msg, Router txFrom) {
        float delay = 0f;
        boolean transmitted = false;
        for (Router endpoint : endpoints) {
            if (endpoint != txFrom) {
                addDependentSimObject(msg);
                // A draw r gives minDelay + r * (maxDelay - minDelay). With 0.1 and 0.3 and a draw
                // of 0.5, the delay is 0.2.
                delay = (sim.getRng().nextFloat()) * (maxDelay-minDelay)+minDelay;
                sim.enqueueEvent(new ForwardMessageEvent(msg, endpoint, this), delay);
                transmitted = true;
                dumpMsg(msg, txFrom.address, endpoint.address, delay);
                debug("Will tx {0} to {1} in {2}", msg, endpoint, delay);
                // Sent is counted at the message's source router and received at its destination,
                // once per endpoint that is scheduled to get the message.
                if (txFrom.address == msg.src) {
                    txFrom.bumpUpSentMessages(msg.getType());
                }
                if (endpoint.address == msg.dest) {
                    endpoint.bumpUpReceivedMessages(msg.getType());
                }
            }
        }
        // Counts only when some endpoint was scheduled and the link is still in the sim. For
        // example, the first message of type 3 reads -1, so its count becomes 1.
        if (transmitted) {
            if (!isInSim())
                return;
            int n = messagesPassed.get(msg.getType());
            if (n == -1) {
                n = 0;
            }
            messagesPassed.put(msg.getType(), n+1);
        }
    }

    private void dumpMsg(Message msg, int from, int to, float delay) {
        sim.dumpMessage(from, to, delay, msg);
    }

    @Override
    public int getPrecedenceModifier() {
        // Additions of links run at precedence 50, and removals at 100 - 50 = 50.
        return 50;
    }

    @Override
    public String toString() {
        return "Link " + endpoints;
    }

    public float getMinDelay() {
        return minDelay;
    }

    public float getMaxDelay() {
        return maxDelay;
    }

    public float getMetric() {
        return metric;
    }

    public TIntIntMap getMessagesPassed() {
        // Callers get a read-only wrapper over the live counts, so later transmissions show
        // through it.
        return TCollections.unmodifiableMap(messagesPassed);
    }

    @Override
    protected boolean preAdd(Simulator sim) {
        TLongIterator it = endpointIds.iterator();
        while (it.hasNext()) {
            long endpointId = it.next();
            SimObject s;
            if ((s = sim.findSimObject(endpointId)) == null) {
                // Retries with a clone that carries the same id, endpoints and settings, 0.5 time
                // units later, and reports that this add did not go ahead.
                sim.enqueueEvent(new AddSimObjectEvent(this.clone()), 0.5f);
                warn("Unable to add link - endpoint missing {0} will retry in 0.5", endpointId);
                return false;
            }
            // An endpoint id that resolves to a non-Router object aborts the add with an exception
            // instead of retrying.
            if (!(s instanceof Router)) {
                throw new UnsupportedOperationException("Unable to add link - endpoint not router");
            }
            endpoints.add((Router) s);
        }
        return true;
    }

    @Override
    protected void postAdd(Simulator sim) {
        makeDependent();
        // verticesDone holds routers already handled as the outer router, so each unordered pair
        // gets one graph edge while attach runs in both directions. With endpoints A and B, A
        // attaches to B and adds edge A–B; then B attaches to A but skips the edge.
        ArrayList<Router> verticesDone = new ArrayList<>();
        for (Router router : endpoints) {
            for (Router otherRouter : endpoints) {
                if (router != otherRouter) {
                    router.attach(this, otherRouter);
                }
                if (router != otherRouter && !verticesDone.contains(otherRouter)) {
                    DefaultWeightedEdge e = sim.getGraph().addEdge(router.address, otherRouter.address);
                    sim.getGraph().setEdgeWeight(e, metric);
                }
            }
            verticesDone.add(router);
        }
        warn("Added to sim (metric {0} min/max {1}/{2})", metric, minDelay, maxDelay);
    }

    @Override
    protected void preRemove(Simulator sim) {
        warn("About to remove from sim");
        // Mirrors postAdd: each router detaches from every other endpoint, and each pair's graph
        // edge is removed once.
        ArrayList<Router> verticesDone = new ArrayList<>();
        for (Router router : endpoints) {
            for (Router otherRouter : endpoints) {
                if (router != otherRouter) {
                    router.detach(otherRouter);
                }
                if (router != otherRouter && !verticesDone.contains(otherRouter)) {
                    sim.getGraph().removeEdge(router.address, otherRouter.address);
                }
            }
            verticesDone.add(router);
        }
    }

    @Override
    protected void postRemove(Simulator sim) {
        // NOOP
    }

    public void changeMetric(float newMetric) {
        // Needs both endpoints resolved. It updates the stored metric and the graph edge weight,
        // then tells each endpoint the new metric along with the other end's address.
        if (endpoints.size() != 2) {
            throw new UnsupportedOperationException("Don't know how to do that");
        }
        metric = newMetric;
        DefaultWeightedEdge e = sim.getGraph().getEdge(endpoints.get(0).address, endpoints.get(1).address);
        sim.getGraph().setEdgeWeight(e, metric);
        info("Metric changed to {0}", newMetric);
        endpoints.get(0).linkMetricChanged(this, metric, endpoints.get(1).address);
        endpoints.get(1).linkMetricChanged(this, metric, endpoints.get(0).address);
    }

    public int getType() {
        return type;
    }

    public int getLinkSeq() {
        return linkSeq;
    }
}
