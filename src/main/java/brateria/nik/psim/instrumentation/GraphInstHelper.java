/*
 * Stores the string form of the simulator's graph under GRAPH.
 */
package brateria.nik.psim.instrumentation;

import java.util.Map;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;

public class GraphInstHelper extends InstHelper
{

    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        tokens.put(Constants.GRAPH, sim.getGraph().toString());
    }

}
