/*
 * Holds only an id and a recovery window, and looks the object up when it runs. Its precedence is
 * fixed at 100 whatever the object's modifier, and the one-argument constructor uses a window of 0
 * to 0.
 */
package brateria.nik.psim.base;

// Removes the sim object with the given id when executed
public class RemoveSimObjectByIdEvent extends Event {
    public static final int REM_R_PREC = 100;
    private final long simObjectId;
    private final float recoverInMin, recoverInMax;

    public RemoveSimObjectByIdEvent(long simObjectId) {
        this(simObjectId, 0f, 0f);
    }

    public RemoveSimObjectByIdEvent(long simObjectId, float recoverInMin, float recoverInMax) {
        super(REM_R_PREC);
        this.simObjectId = simObjectId;
        this.recoverInMax = recoverInMax;
        this.recoverInMin = recoverInMin;
    }

    @Override
    public void execute(final Simulator sim) {
        // The object is whatever the simulator holds under the id at execution time, not when the
        // event was built.
        SimObject o = sim.findSimObject(simObjectId);
        sim.removeSimObject(o, recoverInMin, recoverInMax);
    }
}
