package brateria.nik.psim.instrumentation;

import gnu.trove.procedure.TObjectProcedure;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;
import brateria.nik.psim.bgp.EBGPRouter;

/**
 * Records each EBGPRouter's prefix counts per VPN. Unlike the other helpers, the keys stay Integer
 * and are not strings.
 */
public class PrefixesStoredInstHelper extends InstHelper
{

    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        final Map<Integer, Map<Integer, Integer>> map =
            new HashMap<Integer, Map<Integer, Integer>>();
        sim.executeProcedure(new TObjectProcedure<SimObject>()
        {

            @Override
            public boolean execute(SimObject simObject)
            {
                if (simObject instanceof EBGPRouter)
                {
                    EBGPRouter r = (EBGPRouter) simObject;
                    map.put(r.getAddress(), r.getNumPrefixesPerVPN());
                }
                return true;
            }
        });
        // PREFIXES_STORED is already a String, so valueOf returns the same key.
        tokens.put(String.valueOf(Constants.PREFIXES_STORED), map);
    }

}
