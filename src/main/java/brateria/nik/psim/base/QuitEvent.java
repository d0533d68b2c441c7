/*
 * Quits the simulator. Its precedence of Integer.MAX_VALUE makes it compare after every
 * lower-precedence event with the same start.
 */
package brateria.nik.psim.base;

public class QuitEvent extends Event {
    public static final int QUIT_PREC = Integer.MAX_VALUE;

    public QuitEvent() {
        super(QUIT_PREC);
    }

    @Override
    public void execute(Simulator sim) {
        sim.quit();
    }
}
