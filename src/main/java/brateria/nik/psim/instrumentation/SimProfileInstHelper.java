/*
 * Takes a snapshot of simulator load: queue and object occupancy from the simulator, plus the
 * store sizes. It nests these under one map stored at SIM_PROFILE.
 */
package brateria.nik.psim.instrumentation;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;
import brateria.nik.psim.store.WeakListStore;
import brateria.nik.psim.store.WeakSetStore;

public class SimProfileInstHelper extends InstHelper
{

    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        // The value type is Object because the entries mix maps with plain sizes.
        Map<String, Object> profilerMap = new HashMap<String, Object>();
        Map<String, Integer> queueOccupancy = sim.getQueueOccupancy();
        Map<String, Integer> simObjectOccupancy = sim.getObjectOccupancy();
        profilerMap.put(Constants.SIM_PROFILE_QUEUE_OCCUPANCY, queueOccupancy);
        profilerMap.put(Constants.SIM_PROFILE_ACTIVE_OBJECTS, simObjectOccupancy);
        // The store sizes come from static methods, not from sim, so they do not depend on which
        // simulator is passed in.
        profilerMap.put(Constants.SIM_PROFILE_SET_STORE_SIZE, WeakSetStore.getSize());
        profilerMap.put(Constants.SIM_PROFILE_LIST_STORE_SIZE, WeakListStore.getSize());
        tokens.put(Constants.SIM_PROFILE, profilerMap);
    }

}
