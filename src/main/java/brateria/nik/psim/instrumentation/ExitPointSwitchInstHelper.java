/*
 * Records a next-hop change for one router and one prefix. The values fixed at construction become
 * two small nested maps in the tokens map, one for the local next hop and one for the global next
 * hop.
 */
package brateria.nik.psim.instrumentation;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;

public class ExitPointSwitchInstHelper extends InstHelper
{

    final int prefix;
    final int newLocalNextHop;
    final int newGlobalNextHop;
    final int routerId;

    public ExitPointSwitchInstHelper(int prefix, int newLocalNextHop, int newGlobalNextHop, int routerId)
    {
        this.prefix = prefix;
        this.newLocalNextHop = newLocalNextHop;
        this.routerId = routerId;
        this.newGlobalNextHop = newGlobalNextHop;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        // Both maps have the shape prefix -> (router -> next hop), and every number is turned into
        // a string. For example, prefix 5, router 3, local 7 and global 9 give {"5":{"3":"7"}} and
        // {"5":{"3":"9"}}.
        Map<String, Map<String, String>> nextHops = new HashMap<String, Map<String, String>>();
        Map<String, String> innerMap = new HashMap<String, String>();

        Map<String, Map<String, String>> globalNextHops = new HashMap<String, Map<String, String>>();
        Map<String, String> globalInnerMap = new HashMap<String, String>();

        innerMap.put(routerId + "", newLocalNextHop + "");
        nextHops.put(prefix + "", innerMap);

        globalInnerMap.put(routerId + "", newGlobalNextHop + "");
        globalNextHops.put(prefix + "", globalInnerMap);

        // Map.put replaces whatever is already under these keys, so a tokens map holds only the
        // switch from the last helper that ran on it.
        tokens.put(Constants.EXIT_POINT_SWITCH, nextHops);
        tokens.put(Constants.GLOBAL_NEXT_HOP_SWITCH, globalNextHops);
    }
}
