package brateria.nik.psim.base;

import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SeqChangeLinkMetricEvent extends Event {

	private final float delta;
	private final int type;
	private final boolean pickRandom;
	private long seed;
	public static final int PRECEDENCE = 10000;
	/**
	 * Static, so shared by every instance and simulator in the JVM; holds toString() of links
	 * already changed and is never cleared in this class.
	 */
	private static final List<String> alreadyDone = new LinkedList<String>(); 

	public SeqChangeLinkMetricEvent(float delta, int type,
			boolean pickRandom) {
		super(FakeIGPEvent.PRECEDENCE);
		this.delta = delta;
		this.type = type;
		this.pickRandom = pickRandom;
		
	}

	/**
	 * The seed is read when the event is queued: all passes share one config bean, into which Main
	 * writes the next pass's seed before this pass runs.
	 */
	@Override
	public void register(Simulator sim, float offset) {
		super.register(sim, offset);
		seed = sim.getConfigBean().getSeed();
	}

	@Override
	public void execute(final Simulator sim) {
		final List<Link> eligibleLinks = new ArrayList<Link>();
		Link pickedLink = null;

		sim.executeProcedure(new TObjectProcedure<SimObject>() {
			public boolean execute(SimObject obj) {
				if (obj instanceof Link) {
					Link l = (Link) obj;
					
					// Links whose metric would fall below 1 are never eligible.
					if (l.getMetric() + delta < 1) {
						return true;
					}
					
					if (l.getType() == type) {
						if (pickRandom) {
							eligibleLinks.add(l);
						} else {
							// The configured seed doubles as the link sequence number to change
							// when picking is not random.
							if (l.getLinkSeq() == seed) {
								eligibleLinks.add(l);
							}
						}
					}
				}
				return true;
			}
		});
		
		
		// Non-random mode needs exactly one match; zero or several matches end in the exception
		// below.
		if (eligibleLinks.size() == 1 && !pickRandom) {
			pickedLink = eligibleLinks.get(0);
			pickedLink.changeMetric(pickedLink.getMetric()+delta);
		} else {
			if (eligibleLinks.size() > 0 && pickRandom) {
				// Lock so that the same link is not picked twice.
				synchronized (alreadyDone) {
					// If *all* our links have been messed with...
					if (eligibleLinks.stream().allMatch(l -> alreadyDone.contains(l.toString()))) {
						throw new IllegalStateException("No eligible links for metric change");
					}
					
					// Redraws from the simulator RNG until the picked link's string is not yet
					// recorded.
					while (pickedLink == null || alreadyDone.contains(pickedLink.toString())) {
						int rnd = sim.getRng().nextInt(eligibleLinks.size());
						pickedLink = eligibleLinks.get(rnd);
					}
					pickedLink.changeMetric(pickedLink.getMetric()+delta);
					alreadyDone.add(pickedLink.toString());
				}
			} else {
				throw new IllegalStateException("No eligible links for metric change");
			}
		}
	}
}
