/*
 * Walks every simulation object and keeps only the EBGPRouter instances. For each one it copies
 * the per-VPN prefix counts into a fresh nested map, and it stores the result under
 * PREFIXES_STORED.
 */
package brateria.nik.psim.instrumentation;

import gnu.trove.procedure.TObjectProcedure;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;
import brateria.nik.psim.bgp.EBGPRouter;

/**
 * Records each EBGPRouter's prefix counts per VPN. As in the other helpers, router addresses and VPN
 * ids become string keys.
 */
public class PrefixesStoredInstHelper extends InstHelper
{

    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        final Map<String, Map<String, Integer>> map =
            new HashMap<String, Map<String, Integer>>();
        sim.executeProcedure(new TObjectProcedure<SimObject>()
        {

            @Override
            public boolean execute(SimObject simObject)
            {
                if (simObject instanceof EBGPRouter)
                {
                    EBGPRouter r = (EBGPRouter) simObject;
                    Map<String, Integer> perVPN = new HashMap<String, Integer>();
                    // The entries are copied one by one into a new map, not stored by reference,
                    // so their integer keys can become strings.
                    for (Map.Entry<Integer, Integer> entry : r.getNumPrefixesPerVPN().entrySet())
                    {
                        perVPN.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    // A router with no VPN entries still gets an entry, holding an empty map.
                    map.put(String.valueOf(r.getAddress()), perVPN);
                }
                return true;
            }
        });
        // Any earlier value under PREFIXES_STORED in this tokens map is replaced.
        tokens.put(Constants.PREFIXES_STORED, map);
    }

}
