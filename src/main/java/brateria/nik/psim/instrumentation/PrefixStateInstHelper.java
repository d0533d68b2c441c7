/*
 * Classifies, for every prefix in the store, where each BGP router's forwarding actually leads
 * compared with the model's ideal exit. getPrefixStatus gathers every router's current next hop
 * into one map. trace then walks that map from each router and labels the result as a hole, a
 * correct exit, an incorrect exit or a loop. exec stores both the per-router labels and the
 * per-prefix counts of each label.
 */
package brateria.nik.psim.instrumentation;

import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.RoutingEntry;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;
import brateria.nik.psim.bgp.BGPSimConfigBean;
import brateria.nik.psim.bgp.BGPSimulator;
import brateria.nik.psim.bgp.EBGPRouter;
import brateria.nik.psim.bgp.attr.ALStore;
import brateria.nik.psim.dual.zual.ZualSimulator;

public class PrefixStateInstHelper extends InstHelper
{

    /**
     * When true, trace throws on a forwarding loop instead of returning the loop status.
     */
    private final boolean crashOnLoop;

    public PrefixStateInstHelper(boolean crashOnLoop)
    {
        this.crashOnLoop = crashOnLoop;
    }

    /**
     * By default a loop is reported as a status, not thrown.
     */
    public PrefixStateInstHelper()
    {
        this.crashOnLoop = false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, final Map<String, Object> tokens)
    {

        Map<String, Map<String, String>> breakdownMap =
            new HashMap<String, Map<String, String>>();

        Map<String, Map<String, Integer>> totalMap =
            new HashMap<String, Map<String, Integer>>();

        // This cast means the helper only works with a BGPSimulator; any other Simulator type
        // throws ClassCastException here.
        BGPSimulator bgpSim = (BGPSimulator) sim;
        ALStore store = bgpSim.getStore();
        // The same -1 is passed as vpnId to getPrefixStatus below, so prefixes and decisions are
        // looked up with one consistent argument.
        Set<Integer> prefixes = store.prefixesInStore(-1);
        for (Integer prefix : prefixes)
        {

            // The counters start at zero for each prefix, so a state no router is in still appears
            // in the totals with the value 0.
            int correct = 0;
            int incorrect = 0;
            int hole = 0;
            int loop = 0;
            Map<String, String> prefixStatus =
                getPrefixStatus(bgpSim, prefix, -1, crashOnLoop);
            breakdownMap.put(String.valueOf(prefix), prefixStatus);
            // Each router's status adds one to exactly one counter. For example, statuses
            // {1:CORRECT, 2:LOOP, 3:CORRECT} give correct 2, loop 1, and 0 for the other two.
            for (String status : prefixStatus.values())
            {
                if (status.equals(Constants.PREFIX_STATE_HOLE))
                {
                    hole++;
                }
                else if (status.equals(Constants.PREFIX_STATE_CORRECT_EXIT))
                {
                    correct++;
                }
                else if (status.equals(Constants.PREFIX_STATE_INCORRECT_EXIT))
                {
                    incorrect++;
                }
                else if (status.equals(Constants.PREFIX_STATE_LOOP))
                {
                    loop++;
                }
            }

            Map<String, Integer> totals = new HashMap<String, Integer>();
            totals.put(Constants.PREFIX_STATE_HOLE, hole);
            totals.put(Constants.PREFIX_STATE_CORRECT_EXIT, correct);
            totals.put(Constants.PREFIX_STATE_INCORRECT_EXIT, incorrect);
            totals.put(Constants.PREFIX_STATE_LOOP, loop);

            totalMap.put(String.valueOf(prefix), totals);

        }
        tokens.put(Constants.PREFIX_STATE_BREAKDOWN, breakdownMap);
        tokens.put(Constants.PREFIX_STATE_TOTAL, totalMap);
    }

    /**
     * Works in two phases. First it records every EBGPRouter's actual next hop for pref, with null
     * meaning none. Then, for each router, it asks the store for the model's best entry, takes
     * that entry's next hop as the ideal end, and traces the recorded hops to it. The returned map
     * goes from router address to a PREFIX_STATE_* value.
     */
    static Map<String, String> getPrefixStatus(final BGPSimulator sim, final int pref,
                                               final int vpnId, boolean crashOnLoop)
    {
        final Map<Integer, Integer> nextHops = new HashMap<Integer, Integer>();
        Map<String, String> returnMap = new HashMap<String, String>();
        // A simulator with no config bean takes the plain branch below, unless it is a
        // ZualSimulator.
        final BGPSimConfigBean configBean =
            sim.getConfigBean() == null ? null : (BGPSimConfigBean) sim.getConfigBean();
        final ALStore store = sim.getStore();

        sim.executeProcedure(new TObjectProcedure<SimObject>()
        {
            @Override
            public boolean execute(SimObject object)
            {
                if (!(object instanceof EBGPRouter))
                    return true;
                EBGPRouter r = (EBGPRouter) object;
                // When routes are advertised into the IGP, or the simulator is a ZualSimulator,
                // the routing table entry for the prefix gives the next hop directly.
                if ((configBean != null && configBean.isBrs_advertise_into_igp()) ||
                        sim instanceof ZualSimulator)
                {
                    //advertise into igp or Zual semantics
                    RoutingEntry entry = r.getRoutingTable().getRoutingEntry(pref);
                    // A router with no entry is stored with a null next hop, which trace reports
                    // as a hole.
                    if (entry == null)
                    {
                        nextHops.put(r.getAddress(), null);
                        return true;
                    }
                    nextHops.put(r.getAddress(), entry.getNextHop());
                }
                else
                {
                    //Not advertising into IGP, so resolve the active entry's global next hop
                    Integer activeAl = r.findActive(pref, vpnId);
                    if (activeAl == null)
                    {
                        nextHops.put(r.getAddress(), null);
                        return true;
                    }
                    // This resolves in two steps. The active entry gives the global next hop, and
                    // the routing table entry for that global address gives the local next hop
                    // that trace follows.
                    int globalNextHop = store.getAL(activeAl).nextHop;
                    int localNextHop = r.getRoutingTable().getRoutingEntry(globalNextHop).getNextHop();
                    nextHops.put(r.getAddress(), localNextHop);
                }
                return true;
            }
        });

        // Every router collected above must have a model decision; if one does not, the whole call
        // throws instead of skipping that router.
        for (Integer router : nextHops.keySet())
        {
            EBGPRouter r = (EBGPRouter) sim.findSimObject(EBGPRouter.getLongSimObjectId(router));
            Integer bestAl = store.getModelDecisionForRouter(r, pref, vpnId);
            if (bestAl == null)
            {
                throw new IllegalStateException("Non-existing origin? " + pref + " r " + r.getAddress() + " s " + store.getEbgpEntries());
            }
            // The ideal end is the next hop from the model's best entry. trace compares it with
            // the last router reached.
            int idealNextHop = store.getAL(bestAl).nextHop;
            String prefixState = trace(nextHops, router, idealNextHop, crashOnLoop);
            returnMap.put(String.valueOf(router), prefixState);
        }
        return returnMap;
    }

    /**
     * Follows next hops from startAt. Values above LOCAL_SPLIT are external and end the walk at the
     * previous router, which is then compared with idealEnd. For example {1:2, 2:10001} from 1
     * ends at router 2, correct only if idealEnd is 2. A router whose next hop is itself also
     * counts as the last router. {1:2, 2:1} revisits 2 and is a loop.
     */
    private static String trace(Map<Integer, Integer> nextHops, int startAt,
                                int idealEnd, boolean crashOnLoop)
    {
        Integer nextHop = startAt;
        Integer prevNextHop = startAt;
        List<Integer> done = new ArrayList<Integer>();
        // The walk starts with the start router's own next hop. startAt is not added to done, so
        // returning to the start takes one more step before the loop is noticed.
        nextHop = nextHops.get(nextHop);

        if (nextHop == null)
        {
            return Constants.PREFIX_STATE_HOLE;
        }

        do
        {
            if (nextHop != null)
            {
                // Every hop visited, including external addresses, is recorded so the while test
                // can spot a repeated router.
                done.add(nextHop);
            }

            if (nextHop > Router.LOCAL_SPLIT)
            { //the next hop is not a router, but an external IP that's not included in the next hops map.. So, reached destination!
                nextHop = prevNextHop;
            }
            else
            {
                // prevNextHop always holds the last real router reached, which is what gets
                // compared with idealEnd at the end.
                prevNextHop = nextHop;
                nextHop = nextHops.get(nextHop);
            }

            if (nextHop == null)
            { //no next hop: black hole
                return Constants.PREFIX_STATE_HOLE;
            }
            // After an external hop, nextHop was set back to prevNextHop, so this test also
            // catches the case where the destination has been reached.
            if (nextHop.equals(prevNextHop))
            { //last router!
                // nextHop is an Integer and idealEnd is an int, so != unboxes and compares the
                // values, not the references.
                if (nextHop != idealEnd)
                {
                    return Constants.PREFIX_STATE_INCORRECT_EXIT;
                }

                return Constants.PREFIX_STATE_CORRECT_EXIT;
            }
        } while (!done.contains(nextHop));
        if (crashOnLoop)
        {
            throw new IllegalStateException("Loop at " + startAt + " path " + done + " nh " + nextHop + " nhs " + nextHops);
        }
        return Constants.PREFIX_STATE_LOOP;
    }

}
