/*
 * Pauses the simulator when run, at precedence 0, like plain object additions.
 */
package brateria.nik.psim.base;

public class PauseEvent extends Event {
    public static final int PAUSE_PREC = 0;

    public PauseEvent() {
        super(PAUSE_PREC);
    }

    @Override
    public void execute(Simulator sim) {
        sim.pause();
    }
}
