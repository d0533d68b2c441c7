/*
 * Event that adds one object to the simulator when executed. Its precedence is 0 plus the object's
 * modifier, so a Link adds at 50 and a Message at 105, while a null object gives 0 instead of
 * failing.
 */
package brateria.nik.psim.base;

public class AddSimObjectEvent extends Event {
    public static final int ADD_OBJ_PREC = 0;

    final SimObject object;

    public AddSimObjectEvent(SimObject object) {
        super(ADD_OBJ_PREC + (object != null ? object.getPrecedenceModifier() : 0));
        this.object = object;
    }

    @Override
    public void execute(Simulator sim) {
        sim.addSimObject(object);
    }

    @Override
    public String toString() {
        return "AddSimObject " + object;
    }
}
