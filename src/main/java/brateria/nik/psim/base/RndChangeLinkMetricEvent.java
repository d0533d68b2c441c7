/*
 * Event that shifts the metric of one randomly chosen link by delta. It collects every Link whose
 * metric would stay at least 1 after the change and picks one by an index drawn from the
 * simulator's generator. It then calls changeMetric, which updates the graph and both routers;
 * with no eligible link it throws. It is built with FakeIGPEvent's precedence, 1000.
 */
package brateria.nik.psim.base;

import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;

public class RndChangeLinkMetricEvent extends Event {
    public static final int PRECEDENCE = 10000;
    private final float delta;

    public RndChangeLinkMetricEvent(float delta) {
        super(FakeIGPEvent.PRECEDENCE);
        this.delta = delta;
    }

    @Override
    public void execute(final Simulator sim) {
        final ArrayList<Link> eligibleLinks = new ArrayList<>();
        sim.executeProcedure(new TObjectProcedure<SimObject>() {
            @Override
            public boolean execute(SimObject simObject) {
                if (simObject instanceof Link) {
                    Link link = (Link) simObject;
                    // Links whose new metric would fall below 1 are skipped. With delta -0.5,
                    // metric 1.2 gives 0.7 and is excluded, while metric 2 gives 1.5 and is kept.
                    if (link.getMetric()+delta < 1) {
                        return true;
                    }
                    eligibleLinks.add(link);
                }
                return true;
            }
        });

        if (eligibleLinks.size() > 0) {
            int index = sim.getRng().nextInt(eligibleLinks.size());
            Link pickedLink = eligibleLinks.get(index);
            pickedLink.changeMetric(pickedLink.getMetric()+delta);
        } else {
            throw new IllegalStateException("No eligible links for metric change");
        }
    }
}
