/*
 * Defines a simulator event that, when executed, walks every simulation object. It asks each
 * EBGPRouter to check its RIB against the ideal. The two flags given at construction are passed
 * unchanged to every router's check.
 */
package brateria.nik.psim.bgp;

import gnu.trove.procedure.TObjectProcedure;

import brateria.nik.psim.base.Event;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;

public class TestConsistencyEvent extends Event
{
    /**
     * Precedence handed to the base Event for ordering among events.
     */
    public static final int TST_CONST_PREC = 50;
    
    private boolean fullMeshConsistent;
    private boolean checkForPartition;
    
    public TestConsistencyEvent(boolean fullMeshConsistent, boolean checkForPartition)
    {
        super(TST_CONST_PREC);
        
        this.fullMeshConsistent = fullMeshConsistent;
        this.checkForPartition = checkForPartition;
    }

    @Override
    public void execute(Simulator sim)
    {
        sim.executeProcedure(new TObjectProcedure<SimObject> () {
            @Override
            public boolean execute(SimObject simObject)
            {
                if (simObject instanceof EBGPRouter)
                {
                    ((EBGPRouter) simObject).isRIBIdeal(fullMeshConsistent, checkForPartition);
                }
                
                // Returning true tells the Trove procedure to keep iterating, so every object is
                // visited.
                return true;
            }
        });
    }
}
