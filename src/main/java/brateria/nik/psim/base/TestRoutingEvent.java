package brateria.nik.psim.base;

import gnu.trove.procedure.TObjectProcedure;

/**
 * Test routing event done in parallel
 */
public class TestRoutingEvent extends Event {
    /**
     * Per the INST_PREC rule, this is above 200, so instrumentation at the same instant runs
     * first.
     */
    public static final int PRECEDENCE = 1000;

    public TestRoutingEvent() {
        super(PRECEDENCE);
    }

    /**
     * For each router recompute SP
     *
     * @param sim the simulator
     */
    @Override
    public void execute(Simulator sim) {
        sim.executeProcedure(new TObjectProcedure<SimObject>() {
            @Override
            public boolean execute(SimObject input) {
                // Non-routers are ignored. Always returning true keeps the procedure going over
                // every object.
                if (input instanceof Router) {
                    ((Router) input).recomputeSP(true);
                }
                return true;
            }
        });
    }
}
