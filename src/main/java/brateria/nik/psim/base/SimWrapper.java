/*
 * Runs a Simulator as a thread body: run calls the simulator's run, and the two-argument form can
 * call start first.
 */
package brateria.nik.psim.base;

public class SimWrapper extends Thread {

	private final Simulator sim;
	
	public SimWrapper(Simulator sim) {
		this(sim, false);
	}
	
	
	public SimWrapper(Simulator sim, boolean start) {
		this.sim = sim;
		
		if (start) {
			sim.start();
		}
	}
	
	public Simulator getSim() {
		return sim;
	}

	@Override
	public void run() {
		sim.run();
	}
	
	
}
