/*
 * Schedules a series of RndChangeLinkMetricEvent(delta) events spaced by exponentially distributed
 * gaps, stopping at endAt or after maxChanges events, whichever comes first.
 */
package brateria.nik.psim.base;

public class RndChangeMultiLinkMetricEvent extends Event {
        public static final int PRECEDENCE = 10000;
        private final float meanTimeUntilFail;
        private final float endAt;
        private final float delta;
        private final int maxChanges;

        public RndChangeMultiLinkMetricEvent(float meanTimeUntilFail, float endAt, float delta, int maxChanges) {
            super(PRECEDENCE);
            this.meanTimeUntilFail = meanTimeUntilFail;
            this.endAt = endAt;
            this.delta = delta;
            this.maxChanges = maxChanges;
        }

        /**
         * Inverse-transform sample of an exponential with the given mean, equal to -mean * ln(1 -
         * u) with u in [0, 1); for mean 10 and u = 0.5 it gives about 6.93.
         */
        private static float nextExpRnd(Simulator sim, float mean) {
            return (float) (Math.log(1.0f - sim.getRng().nextFloat()) / (-1.0 / mean));
        }

        @Override
        public void execute(Simulator sim) {
            float tmpTime = 0.0f;

            float nextFailIn = nextExpRnd(sim, meanTimeUntilFail);
            int changes = 0;

            // tmpTime accumulates the gaps as a delay from now, which is why it is compared
            // against endAt minus the current time; the gap is added before maxChanges is checked.
            while ((tmpTime += nextFailIn) < (endAt - sim.getTime()) && changes < maxChanges) {
                sim.enqueueEvent(new RndChangeLinkMetricEvent(delta), tmpTime);
                nextFailIn = nextExpRnd(sim, meanTimeUntilFail);
                changes++;
            }
        }
    }
