/*
 * Collects the BGP counters of each EBGPRouter. It visits every simulation object through the
 * simulator's procedure hook, skips anything that is not an EBGPRouter, and builds a map from
 * router address to a map of named counters. That map is stored under GENERAL_BGP_STATS.
 */
package brateria.nik.psim.instrumentation;

import gnu.trove.procedure.TObjectProcedure;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;
import brateria.nik.psim.bgp.EBGPRouter;

public class GeneralBGPStatsInstHelper extends InstHelper
{

    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        // The map is final so the anonymous procedure below can fill it while visiting each
        // object.
        final Map<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();
        sim.executeProcedure(new TObjectProcedure<SimObject>()
        {

            @Override
            public boolean execute(SimObject simObject)
            {
                // Links and other object types are skipped, so only EBGPRouter instances show up
                // in the result.
                if (simObject instanceof EBGPRouter)
                {
                    EBGPRouter r = (EBGPRouter) simObject;
                    Map<String, Integer> tmpMap = new HashMap<String, Integer>();
                    tmpMap.put(Constants.UPDATES_RECEIVED_EXTERNAL, r.getNumExternalUpdatesRecv());
                    tmpMap.put(Constants.UPDATES_RECEIVED_INTERNAL, r.getNumInternalUpdatesRecv());
                    tmpMap.put(Constants.UPDATES_SENT, r.getNumUpdatesSent());
                    tmpMap.put(Constants.UPDATES_SENT_AT_BRS, r.getNumUpdatesSentBR());
                    tmpMap.put(Constants.UPDATES_RECEIVED_AT_BRS, r.getNumUpdatesRecvBR());
                    tmpMap.put(Constants.FIB_UPDATES, r.getNumFIBUpdates());
                    tmpMap.put(Constants.FIB_UPDATES_BR, r.getNumFIBUpdatesBR());
                    tmpMap.put(Constants.FIB_ADDSDELS, r.getNumFIBAddsDels());
                    tmpMap.put(Constants.FIB_ADDSDELS_BR, r.getNumFIBAddsDelsBR());

                    // The address is used as a string key. A router whose address matches an
                    // earlier one would replace that earlier entry.
                    map.put(String.valueOf(r.getAddress()), tmpMap);
                }
                // Returning true tells the Trove iteration to continue, so every object gets
                // visited.
                return true;
            }
        });
        tokens.put(Constants.GENERAL_BGP_STATS, map);
    }

}
