/*
 * Models a network node identified by an integer address. It holds links to neighbours keyed by
 * their address, a packed routing table that exists only while the router is in the simulator, one
 * outgoing flow per destination and reorder queues for incoming flows. recomputeSP runs a
 * closest-first search over the simulator graph and rewrites the table to match, or in test mode
 * checks it. forwardMessage delivers messages addressed here, otherwise sends them over a direct
 * link to the destination or over the link to the table's next hop. Flow messages are numbered at
 * the source by preprocessFlowMsg and released in sequence order at the destination by
 * processFlowMsg.
 */
package brateria.nik.psim.base;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntLongProcedure;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.traverse.ClosestFirstIterator;

/**
 * Defines a basic router.
 *
 * A router:
 * o Knows about its neighbours
 * o Routes messages to an out going interface
 */
public class Router extends SimObject {

        /**
         * Addresses at or above LOCAL_SPLIT are external prefixes: only these may be advertised,
         * and test mode tolerates them in the table without a computed route.
         */
        public static final int LOCAL_SPLIT = 10000;
        public static final int MAX_ADDRESS = 1 << 30;
        public final static int EXT_ADVERTISED_METRIC = 10000000; //Arbitrary big metric

        /**
         * Tag bits that tell id kinds apart: router ids carry bit 60 and flow ids bit 61; for
         * addresses below 2^30 a flow's source part stays below bit 60, so the two kinds cannot
         * coincide.
         */
        public static final long ROUTER_ID_MASK = 1l << 60;
        public static final long FLOW_ID_MASK = 1l << 61;

        /**
         * Flow id packs source and destination addresses
         */
        public static long getLongSimObjectId(int src, int dest) {
            if (src > MAX_ADDRESS || src < 0 || dest > MAX_ADDRESS || dest < 0) {
                throw new IllegalArgumentException("Bad address");
            }
            // Example: src 3 and dest 5 give (3 << 30) | 5 | FLOW_ID_MASK, with the source in bits
            // 30 and up and the destination in the low 30 bits.
            long srcPart = ((long) src) << 30;
            return srcPart | dest | FLOW_ID_MASK;
        }

        /**
         * Flow class
         */
        protected class Flow extends SimObject {
            /**
             * Starts at -1 because preprocessFlowMsg increments before assigning, so the first
             * message gets seq 0, matching the receiver's initial expectedSeq.
             */
            Integer nextSeq = -1;
            final int destAddress;

            Flow(int destAddress) {
                // The id depends only on the two endpoint addresses.
                super(Router.getLongSimObjectId(Router.this.address, destAddress));

                this.destAddress = destAddress;

                debug("Opened {0}", getTxt());
            }

            private String getTxt() {
                return "flow " + Router.this.address + " -> " + destAddress + " " + System.identityHashCode(this);
            }

            @Override
            public int getPrecedenceModifier() {
                return -10; //Give flow set up higher predecence than routers
            }

            @Override
            public String toString() {
                return getTxt();
            }

            @Override
            protected boolean preAdd(Simulator sim) {
                //Check we can reach destination
                if (Router.findInSim(sim, destAddress) == null ||
                        DijkstraShortestPath.findPathBetween(sim.getGraph(), Router.this.address, destAddress) == null) {
                    // Refuses the flow when the destination router is absent or no path exists;
                    // preprocessFlowMsg checks isInSim afterwards and turns this into a
                    // RoutingException.
                    return false;
                }

                return true;
            }

            @Override
            protected void postAdd(Simulator sim) {
                //Add me to src/dest's registered dependants
                Router.this.outgoingFlows.put(destAddress, this);
                Router.findInSim(sim, Router.this.address).addDependentSimObject(this);
                Router.findInSim(sim, destAddress).addDependentSimObject(this);
            }

            @Override
            protected void preRemove(Simulator sim) {
                // Without this entry the next flow message to this destination creates a fresh
                // Flow, whose sequence numbers restart at 0.
                Router.this.outgoingFlows.remove(destAddress);
            }

            @Override
            protected void postRemove(Simulator sim) {
                info("Closed {0}", this);
            }

        }

        //Used by flows
        private class IncomingFlowTuple {
            /**
             * Ordered by Message's natural ordering; queueReady only inspects the head.
             */
            private final PriorityQueue<Message> msgQueue = new PriorityQueue<>();
            /**
             * Sequence number of the next message to release, starting at 0 like the first seq a
             * source assigns.
             */
            private int expectedSeq = 0;

            private boolean queueReady() {
                if (msgQueue.size() < 1)
                    return false;
                // Example: with expectedSeq 0 and queued seqs 1 and 2 the queue is not ready; once
                // seq 0 is queued it is.
                return (expectedSeq == msgQueue.peek().getSeq());
            }
        }

        public class RoutingException extends Exception {
            public RoutingException(String string) {
                super(string);
            }
        }

    /**
     * More space efficient routing tables using longs instead of integers
     */
    private class MemRoutingTable implements RoutingTable {
        /**
         * Uses -1 as both the no-entry key and the no-entry value, so get returns -1 for an
         * unknown destination. A stored value is never -1: addRoute rejects negative arguments, so
         * a packed entry is never negative.
         */
        private final TIntLongHashMap map = new TIntLongHashMap(100, 0.6f, -1, -1);
        private static final long METRIC_MASK = 0xffffffffL;

        long pack(int nextHop, int metric) {
            // Next hop goes in the high 32 bits and metric in the low 32; for example, nextHop 4
            // and metric 12 pack to (4 << 32) | 12 = 17179869196.
            return (((long) nextHop) << 32) | (metric & METRIC_MASK);
        }

        int unpackNextHop(long value) {
            return (int) (value >> 32);
        }

        int unpackMetric(long value) {
            return (int) (value & METRIC_MASK);
        }

        /**
         * Groups the requested destinations by next hop, skipping this router's own address and
         * entries not in dests; requested destinations without a route are simply absent. Example:
         * routes to 7 and 9 via 2 with dests {7, 9, 11} give {2: {7, 9}}.
         */
        public HashMap<Integer, Set<Integer>> nextHopToDestMap(final Collection<Integer> dests) {
            final HashMap<Integer, Set<Integer>> returnMap = new HashMap<>();

            map.forEachEntry(new TIntLongProcedure() {
                @Override
                public boolean execute(int dest, long packedEntry) {
                    int nextHop = unpackNextHop(packedEntry);

                    if (!dests.contains(dest))
                        return true;

                    if (dest == Router.this.address)
                        return true;

                    Set<Integer> set;

                    if ((set = returnMap.get(nextHop)) == null) {
                        set = new HashSet<>();
                        returnMap.put(nextHop, set);
                    }

                    set.add(dest);

                    return true;

                }
            });

            return returnMap;
        }

        /**
         * Get routing entry if it exists
         */
        public RoutingEntry getRoutingEntry(int address) {
            if (address == Router.this.address) {
                return new RoutingEntry(address, 0); //XXX: cost makes no sense here
            }

            long packedEntry;

            // -1 can only mean a missing entry, never a stored packed route.
            if ((packedEntry = map.get(address)) != -1) {
                return new RoutingEntry(unpackNextHop(packedEntry), unpackMetric(packedEntry));
            }

            return null;
        }

        public int getNextHopTo(int address) {
            if (address == Router.this.address) {
                return address;
            }

            long packedEntry;

            if ((packedEntry = map.get(address)) != -1) {
                return unpackNextHop(packedEntry);
            }

            // -1 signals that no route is known.
            return -1;
        }

        /**
         * Get a set of all addresses found in routing table
         */
        public Set<Integer> getAddresses() {
            // Builds a new set, so callers may delete routes while iterating it, as recomputeSP
            // does.
            final Set<Integer> returnSet = new HashSet<>();

            TIntLongIterator it = map.iterator();
            while (it.hasNext()) {
                it.advance();
                returnSet.add(it.key());
            }

            return returnSet;
        }

        public void addRoute(int address, int nextHop, int metric) {
            if (address < 0 || nextHop < 0 || metric < 0)
                throw new IllegalArgumentException("Bad argument to add route");

            // put replaces any previous route to the same address; routeAdded runs after the table
            // has changed.
            map.put(address, pack(nextHop, metric));

            Router.this.routeAdded(address, nextHop, metric);

            //Optionally test for IGP loops after each route change
            if (Router.this.sim.getConfigBean() != null && Router.this.sim.getConfigBean().isTest_for_igp_loops()) {
                // The loop check is queued as a separate event for this destination and router
                // rather than run inline.
                Router.this.sim.enqueueEvent(new TestLoopsEvent(address, Router.this.address));
            }
        }

        public void delRoute(int address) {
            // routeDeleted is called even when no route to address existed.
            map.remove(address);
            Router.this.routeDeleted(address);
        }

        /**
         * Remove all routes via nextHop
         */
        public void deleteAllVia(int nextHop) {
            // Entries are removed through the iterator during the scan, and routeDeleted fires
            // once for each destination removed.
            TIntLongIterator it = map.iterator();

            while (it.hasNext()) {
                it.advance();

                if (unpackNextHop(it.value()) == nextHop) {
                    int destination = it.key();
                    it.remove();

                    Router.this.info("Removing next-hop route {0}", destination);
                    Router.this.routeDeleted(destination);
                }
            }
        }

        @Override
        public int numRecords() {
            return map.size();
        }

        @Override
        public void clear() {
            // Unlike delRoute and deleteAllVia, clear calls no routeDeleted hook.
            map.clear();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(100);
            TIntLongIterator it = map.iterator();

            sb.append("MemRoutingTable:\n");

            while (it.hasNext()) {
                it.advance();

                sb.append("\tdest: ").append(it.key()).append(" next_hop: ").append(unpackNextHop(it.value()))
                        .append(" metric: ").append(unpackMetric(it.value()))
                        .append(" packed: ").append(it.value()).append("\n");
            }

            return sb.toString();
        }
    }

    /**
     * Null while the router is outside the simulator: created in postAdd, emptied in preRemove and
     * dropped in postRemove, and getRoutingTable throws in that state.
     */
    private RoutingTable routingTable = null;
    /**
     * Links keyed by the neighbour router's address; forwardMessage looks up both the destination
     * and the next hop here.
     */
    protected final TIntObjectMap<Link> ifaceMap = new TIntObjectHashMap<>();
    /**
     * At most one open Flow per destination address, kept in step by Flow.postAdd and
     * Flow.preRemove.
     */
    protected final TIntObjectMap<Flow> outgoingFlows = new TIntObjectHashMap<>();
    /**
     * Reorder buffers for flows arriving at this router, keyed by the sender's Flow object.
     */
    private final HashMap<Flow, IncomingFlowTuple> flowOrderingQueues = new HashMap<>();
    protected final int address;

    /**
     * Per-message-type counters whose no-entry value is -1, which updateCounters treats as zero.
     */
    private final TIntIntMap messagesSent = new TIntIntHashMap(10, 0.65f, -1, -1);
    private final TIntIntMap messagesReceived = new TIntIntHashMap(10, 0.65f, -1, -1);

    private void updateCounters(TIntIntMap map, int type) {
        int n = map.get(type);

        // Example: the first received message of type 3 reads -1, which becomes 0, and 1 is
        // stored.
        if (n == -1)
            n = 0;

        map.put(type, n + 1);
    }

    void bumpUpReceivedMessages(int messageType) {
        updateCounters(messagesReceived, messageType);
    }

    void bumpUpSentMessages(int messageType) {
        updateCounters(messagesSent, messageType);
    }

    public TIntIntMap getSentMessagesCounters() {
        // Callers get read-only views of the live counters.
        return TCollections.unmodifiableMap(messagesSent);
    }

    public TIntIntMap getReceivedMessagesCounters() {
        return TCollections.unmodifiableMap(messagesReceived);
    }

    /**
     * Creates a router with unique id / address address
     */
    public Router(Integer address) {
        super(Router.getLongSimObjectId(address));
        this.address = address;
    }

    public static String getSimObjectId(int address) {
        return "R" + address;
    }

    /**
     * Router ids are the address tagged with ROUTER_ID_MASK, so address 7 gives (1 << 60) | 7;
     * findInSim relies on the same mapping.
     */
    public static long getLongSimObjectId(int address) {
        if (address > MAX_ADDRESS || address < 0) {
            throw new IllegalStateException("Bad router address");
        }
        //0 to 1<<30 <- address space
        return ROUTER_ID_MASK | address;
    }

    public static Router findInSim(Simulator sim, int address) {
        return (Router) sim.findSimObject(Router.getLongSimObjectId(address));
    }


    protected void routeAdded(int address, int nextHop, float metric) {
        //Left to subclasses
    }

    protected void routeDeleted(int destination) {
        //Left to subclasses
    }

    @Override
    protected boolean preAdd(Simulator sim) {
        return true;
    }

    @Override
    protected void postAdd(Simulator sim) {
        // The address becomes a graph vertex, the start point for recomputeSP and the source for
        // Flow.preAdd's path check.
        sim.getGraph().addVertex(address);
        routingTable = new MemRoutingTable();
        warn("Added to sim");
    }


    @Override
    protected void preRemove(Simulator sim) {
        //Simulator specific address clean up
        warn("About to remove from sim");
        // In JGraphT removing a vertex also removes the edges attached to it.
        sim.getGraph().removeVertex(address);
        //We loose our routing table
        routingTable.clear();
    }

    @Override
    protected void postRemove(Simulator sim) {
        //We have no routing table
        routingTable = null;
    }

    @Override
    public SimObject clone() {
        //Don't copy addresses
        Router ret = new Router(address);
        //Don't copy routing table either: the copy gets its own when added
        return ret;
    }

    /**
     * Advertise route to given prefix
     */
    public void advertisePrefix(int prefix) {
        //Check it does not have address of host
        if (prefix < Router.LOCAL_SPLIT)
            throw new IllegalArgumentException("Cannot advertise ineternal prefixes.");

        // Advertising a prefix twice is a no-op.
        if (sim.getGraph().containsEdge(address, prefix)) {
            return;
        }

        sim.getGraph().addVertex(prefix);

        // The prefix becomes a vertex one heavy edge away, so recomputeSP computes a route to it
        // like any other vertex.
        DefaultWeightedEdge edge = (DefaultWeightedEdge) sim.getGraph().addEdge(address, prefix);
        sim.getGraph().setEdgeWeight(edge, Router.EXT_ADVERTISED_METRIC);
    }

    public void withdrawAdvertisedPrefix(int prefix) {
        //Check it does not have address of host
        if (prefix < Router.LOCAL_SPLIT)
            throw new IllegalArgumentException("Cannot advertise ineternal prefixes.");

        if (!sim.getGraph().containsEdge(address, prefix))
            throw new IllegalArgumentException("Tried to withdraw unadvertised " + prefix);

        sim.getGraph().removeEdge(address, prefix);

        // Several routers may advertise the same prefix, so its vertex goes only once its last
        // edge is gone.
        if (sim.getGraph().edgesOf(prefix).isEmpty())
            sim.getGraph().removeVertex(prefix);
    }

    /**
     * Walks the spanning tree back from to until the predecessor is this router and returns that
     * vertex. It needs a fully traversed iterator and a reachable to other than this router, which
     * recomputeSP guarantees. Example: tree path A-B-C-D with this router A and to D steps from D
     * to C, then to B, sees A and returns B.
     */
    private int getNextHopSP(ClosestFirstIterator<Integer, DefaultWeightedEdge> it, int to) {
        //Since we are looking for shortest path from ourselves, next hop is either
        //a node we are adjacent to or a one we are advertising

        while (true) {
            DefaultWeightedEdge edge = it.getSpanningTreeEdge(to);
            int opposite = Graphs.getOppositeVertex(sim.getGraph(), edge, to);

            if (opposite == address) {
                return to;
            }

            to = opposite;
        }
    }

    /**
     * Recomputes shortest path in simulator, if test is true will throw exception
     * when routing table != shortest paths
     */
    public void recomputeSP(boolean test) {
        HashMap<Integer, RoutingEntry> newRoutes = new HashMap<>();

        ClosestFirstIterator<Integer, DefaultWeightedEdge> it = new ClosestFirstIterator<>(sim.getGraph(), address);

        // Draining the iterator settles every reachable vertex, so the lengths and spanning-tree
        // edges read below are final.
        while (it.hasNext()) {
            it.next(); //Parse whole graph
        }

        for (Integer routerAddress : sim.getGraph().vertexSet()) {
            //Don't compute routes to myself
            if (routerAddress != address) {
                float spLen;

                // Only vertices with a finite path length, advertised prefixes included, get a
                // route.
                if ((spLen = (float) it.getShortestPathLength(routerAddress)) < Float.MAX_VALUE) {
                    int nextHop = getNextHopSP(it, routerAddress);

                    // The float length is truncated to an int, so 12.7 becomes 12.
                    newRoutes.put(routerAddress, new RoutingEntry(nextHop, (int) spLen));
                }
            }
        }

        for (Map.Entry<Integer, RoutingEntry> entry : newRoutes.entrySet()) {
            Integer routingAddress = entry.getKey();
            RoutingEntry newRoute = entry.getValue();
            RoutingEntry routeInTable;

            routeInTable = routingTable.getRoutingEntry(routingAddress);

            debug("Comparing {0} vs {1}", routeInTable, newRoute);

            // In test mode a different next hop with equal cost is accepted as an equal-cost
            // alternative; any other mismatch, including a missing entry, throws.
            if (!newRoute.equals(routeInTable)) {
                if (test) {
                    //Can SP have multiple paths?
                    if (routeInTable != null && newRoute.getCost() == routeInTable.getCost())
                        continue;

                    throw new IllegalStateException("Bad route to " + routingAddress +
                            " at " + address + " expected " + newRoute + " vs " + routeInTable);
                }

                debug("Adding route {0} -> {1} m: {2}", routingAddress, newRoute.getNextHop(), newRoute.getCost());

                // Outside test mode the differing route is overwritten through addRoute, which
                // also fires routeAdded and the optional loop test.
                routingTable.addRoute(routingAddress, newRoute.getNextHop(), newRoute.getCost());
            }
        }

        //Check we don't have unknown destinations in
        Set<Integer> newAddresses = newRoutes.keySet();
        // Stale destinations are those still in the table but not reached in this computation.
        Set<Integer> addressesInTable = routingTable.getAddresses();

        for (Integer addressInTable : addressesInTable) {
            if (!newAddresses.contains(addressInTable)) {
                // In test mode only this router's own address or an external prefix may stay, and
                // it is kept rather than deleted.
                if (test) {
                    //Check it is myself or EXT_PREFIX
                    if (!(addressInTable == address || addressInTable >= Router.LOCAL_SPLIT)) {
                        throw new IllegalStateException("Bad dest should not be present " + addressInTable +
                                " at " + address);
                    }

                    continue;
                }

                debug("Removing route {0}", addressInTable);
                routingTable.delRoute(addressInTable);
            }
        }

    }

    public void attach(Link link, Router otherEndpoint) {
        // A second link to the same neighbour replaces the first in ifaceMap.
        ifaceMap.put(otherEndpoint.address, link);
    }

    public void detach(Router otherEndpoint) {
        // Every route through the departing neighbour is dropped, each firing routeDeleted, along
        // with its link.
        routingTable.deleteAllVia(otherEndpoint.address);
        ifaceMap.remove(otherEndpoint.address);
    }


    /**
     * If message is part of a flow, this will either set the flow or assign a seq.
     *
     * @param msg
     * @throws Router.RoutingException
     */
    void preprocessFlowMsg(Message msg) throws Router.RoutingException {

        //flow message injected by us?
        if (msg.src == address &&
                msg.partOfFlow) {
            //already set?
            if (msg.getSeq() != -1)
                return;

            Flow flow;

            //Set flow
            if ((flow = outgoingFlows.get(msg.dest)) == null) {
                // Flows are created lazily by the first flow message to a destination.
                flow = new Flow(msg.dest);
                sim.addSimObject(flow);

                // A flow the simulator did not take in, such as one Flow.preAdd refused, is
                // reported as a RoutingException.
                if (!flow.isInSim()) {
                    throw new Router.RoutingException("Unable to create flow for message");
                }
            }

            // Example: the first message on a new flow gets seq 0, and the next one gets 1.
            flow.nextSeq++;
            //Any dependency on message is dependent on flow
            flow.addDependentSimObject(msg);

            //Set seq and flow
            msg.setSeq(flow.nextSeq);
            msg.setFlow(flow);

        }

    }

    private void processFlowMsg(Message msg) throws Router.RoutingException {
        // A flow message must carry the seq and flow that preprocessFlowMsg set at the source.
        if (msg.getSeq() == -1 ||
                msg.getFlow() == null) {
            throw new Router.RoutingException("Received flow message with invalid seq");
        }

        //Buffer messages here
        //Either create ordered queue or get existing one
        IncomingFlowTuple flowTuple;

        if ((flowTuple = flowOrderingQueues.get(msg.getFlow())) == null) {
            flowTuple = new IncomingFlowTuple();
            flowOrderingQueues.put(msg.getFlow(), flowTuple);
        }

        debug("Adding {0} to queue", msg);

        //Enqueue message in MinPQueue
        flowTuple.msgQueue.add(msg);

        // Releases every message now in order. Example: seqs arriving as 1, 0, 2 work as follows:
        // 1 waits; 0 releases 0 and then 1, leaving expectedSeq at 2; 2 is released on arrival.
        while (flowTuple.queueReady()) {
            flowTuple.expectedSeq++;
            Message nextMessage = flowTuple.msgQueue.poll();

            //Message delivered
            nextMessage.setReceived(this);
            //Message remove at once
            sim.removeSimObject(nextMessage, 0.0f, 0.0f);

            debug("Received {0}", nextMessage);
        }

    }


    /**
     * Forward message to interface /next hop.
     *
     * @param msg
     * @throws Router.RoutingException
     */
    void forwardMessage(Message msg) throws Router.RoutingException {
        //Add us to the list of traversed routers
        msg.addToTrace(address);

        //For us?
        if (msg.dest == address) {
            // This router is already in the trace at this point, so the destination appears there
            // too; flow messages may wait here for earlier sequence numbers.
            if (msg.partOfFlow) {
                //Store and wait for messages in order to arrive
                processFlowMsg(msg);
            } else {
                //Message delivered
                msg.setReceived(this);
                //Message remove at once next tick
                sim.removeSimObject(msg, 0.0f, 0.0f);
            }
            return;
        }
        //This is single hop?
        Link outLink;

        // A direct link to the destination takes precedence over the routing table.
        if ((outLink = ifaceMap.get(msg.dest)) == null) {
            //This message is multi-hop
            RoutingEntry nextHopEntry;

            if ((nextHopEntry = routingTable.getRoutingEntry(msg.dest)) == null) {
                debug("Dest not found {0}", msg.dest);
                throw new Router.RoutingException("Destination not found");
            }

            // The routing entry's next hop must still have a link in ifaceMap.
            if ((outLink = ifaceMap.get(nextHopEntry.getNextHop())) == null) {
                debug("Non-existent next hop {0}", msg.dest);
                //Interface no longer exists (race with removal)
                throw new Router.RoutingException("Next hop to non-existent interface");
            }
        }

        // Only detach removes ifaceMap entries, so the link object itself is checked for still
        // being in the simulator.
        if (!outLink.isInSim()) {
            throw new Router.RoutingException("Next hop to dead link");
        }

        outLink.txMessage(msg, this);
    }


    public RoutingTable getRoutingTable() {
        if (routingTable != null)
            return routingTable;

        throw new IllegalStateException("Tried to get RT from router not in sim");
    }

    public int getAddress() {
        return address;
    }


    /**
     * Callback used for notifying router of metric change.
     */
    public void linkMetricChanged(Link link, float newMetric, int otherEndpoint) {
    }

    @Override
    public int getPrecedenceModifier() {
        // Flows return -10 against this 0.
        return 0;
    }

    @Override
    public String toString() {
        return "Router " + address;
    }
}
