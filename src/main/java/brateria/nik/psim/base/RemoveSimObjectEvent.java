/*
 * Event that removes a held object, passing an optional recovery window to the simulator.
 * Precedence is 100 minus the object's modifier, so a Link is removed at 50 and a Message at -5,
 * while a null object gives 100.
 */
package brateria.nik.psim.base;

public class RemoveSimObjectEvent extends Event {
    public static final int REM_R_PREC = 100;
    private SimObject object = null;
    private final float recoverInMin, recoverInMax;

    public RemoveSimObjectEvent(SimObject object) {
        this(object, 0f, 0f);
    }

    public RemoveSimObjectEvent(SimObject object, float recoverInMin, float recoverInMax) {
        super(REM_R_PREC + -1 * (object == null ? 0 : object.getPrecedenceModifier()));
        this.object = object;
        this.recoverInMax = recoverInMax;
        this.recoverInMin = recoverInMin;
    }

    @Override
    public void execute(Simulator sim) {
        sim.removeSimObject(object, recoverInMin, recoverInMax);
    }
}
