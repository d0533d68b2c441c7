package brateria.nik.psim.base;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.List;

/**
 * Test loops event done in parallel
 */
public class TestLoopsEvent extends Event {
    /**
     * Per the INST_PREC rule, this is far below 200, so it runs ahead of instrumentation at the
     * same instant.
     */
    public static final int PRECEDENCE = -10000;

    private final int prefix;
    private final int startingPoint;

    /**
     * No-entry key and value are both -1, so looking up a router with no route yields -1 and ends
     * the walk.
     */
    private static class TestState {
        // router address -> next hop
        final TIntIntMap fwMap = new TIntIntHashMap(10000, 0.65f, -1, -1);
        final TIntArrayList passedEntries = new TIntArrayList();
    }


    /**
     * Keyed by thread id and static, so state is shared by every simulator in the process.
     * clearMaps drops the state of all threads.
     */
    private static final TLongObjectMap<TestState> testStateMaps = new TLongObjectHashMap<>();

    /**
     * Clears static information used by this event
     */
    public static synchronized void clearMaps() {
        testStateMaps.clear();
    }

    /**
     * Returns the TestState associated with the current thread
     *
     * @return the TestState associated with the current thread
     */
    private static synchronized TestState getTestState() {
        final long threadId = Thread.currentThread().getId();
        TestState state;
        if ((state = testStateMaps.get(threadId)) == null) {
            state = new TestState();
            testStateMaps.put(threadId, state);
        }
        return state;
    }


    /**
     * Creates a loop test for a prefix
     *
     * @param prefix prefix to test
     * @param startingPoint nexthop starting point one gets for the prefix
     */
    public TestLoopsEvent(int prefix, int startingPoint) {
        super(PRECEDENCE);
        this.prefix = prefix;
        this.startingPoint = startingPoint;
    }

    /**
     * Check loop for this prefix
     *
     * @param sim the simulator
     */
    @Override
    public void execute(Simulator sim) {
        final TestState testState = getTestState();
        // Cleared on every run so that routes from an earlier prefix cannot leak in.
        testState.fwMap.clear();
        final List<Router> routers = sim.getRouters();
        for (int i = 0; i < routers.size(); i++) {
            final Router router = routers.get(i);
            final int nextHop = router.getRoutingTable().getNextHopTo(prefix);
            // -1 means the router has no route. Such routers are left out of the map.
            if (nextHop != -1) {
                testState.fwMap.put(router.getAddress(), nextHop);
            }
        }
        checkForLoops(prefix, testState);
    }

    /**
     * Follows next hops from startingPoint until a hop has no route or reaches prefix. For
     * example, with 1→2, 2→3, 3→1, a start of 1 and a prefix of 9, the walk passes 1, 2, 3, then
     * meets 1 again and throws.
     */
    private void checkForLoops(int prefix, final TestState testState) {
        int nextHop = startingPoint;
        testState.passedEntries.resetQuick();
        while (nextHop != -1 && nextHop != prefix) {
            int previousHop = nextHop;
            testState.passedEntries.add(nextHop);
            nextHop = testState.fwMap.get(nextHop);

            // A router whose next hop is itself ends the walk without counting as a loop.
            if (nextHop == previousHop) {
                break;
            }

            if (testState.passedEntries.contains(nextHop)) {
                throw new IllegalStateException("Loop for " + prefix + " - " + testState.fwMap);
            }
        }
    }
}
