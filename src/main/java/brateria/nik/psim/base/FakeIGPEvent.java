/*
 * Event at precedence 1000 that walks every sim object and makes each Router recompute its
 * shortest paths with recomputeSP(false). The procedure always returns true, so Trove's iteration
 * never stops early.
 */
package brateria.nik.psim.base;

import gnu.trove.procedure.TObjectProcedure;

public class FakeIGPEvent extends Event {
    public static final int PRECEDENCE = 1000;


    public FakeIGPEvent() {
        super(PRECEDENCE);
    }

    @Override
    public void execute(Simulator sim) {
        sim.executeProcedure(new TObjectProcedure<SimObject>() {
            @Override
            public boolean execute(SimObject simObject) {
                if (simObject instanceof Router) {
                    ((Router) simObject).recomputeSP(false);
                }
                return true;
            }
        });
    }
}
