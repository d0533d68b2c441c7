/*
 * Plans a series of random failures up to endAt: each RndFailSimObjectEvent is enqueued after an
 * exponential wait, and the next wait only starts after the previous down time plus a fixed 1.25
 * margin. Targets are chosen either by exact class or by a list of object ids, and the selector
 * not in use is passed on as null or an empty list.
 */
package brateria.nik.psim.base;

import java.util.ArrayList;

public class RndFailMultiSimObjectsEvent extends Event {
        public static final int RND_FAIL_MULTI_SIM_OBJECTS_PREC = 190;
        private final float meanDownTime;
        private final float meanTimeUntilFail;
        private final float endAt;

        private final Class<? extends SimObject> classToFail;
        private final ArrayList<Long> idsToFail;

        public RndFailMultiSimObjectsEvent(float endAt, float meanTimeUntilFail, float meanDownTime, Class<? extends SimObject> classToFail) {
            super(RND_FAIL_MULTI_SIM_OBJECTS_PREC);

            this.endAt = endAt;
            this.meanDownTime = meanDownTime;
            this.meanTimeUntilFail = meanTimeUntilFail;
            this.idsToFail = new ArrayList<>();
            this.classToFail = classToFail;
        }

        public RndFailMultiSimObjectsEvent(float endAt, float meanTimeUntilFail, float meanDownTime, ArrayList<Long> idsToFail) {
            super(RND_FAIL_MULTI_SIM_OBJECTS_PREC);

            this.endAt = endAt;
            this.meanDownTime = meanDownTime;
            this.meanTimeUntilFail = meanTimeUntilFail;
            this.classToFail = null;
            this.idsToFail = idsToFail;
        }

        /**
         * Same exponential sampler as in the metric-change event, equal to -mean * ln(1 - u).
         */
        private static float nextExpRnd(Simulator sim, float mean) {
            return (float)(Math.log(1.0f - sim.getRng().nextFloat()) / (-1.0 / mean));
        }

        @Override
        public void execute(Simulator sim) {
            float tmpTime = 0.0f;

            float nextFailIn = nextExpRnd(sim, meanTimeUntilFail);
            float nextDownTime = nextExpRnd(sim, meanDownTime);

            // offset reserves the sampled down time plus 1.25 before the next failure gap begins.
            float offset = nextDownTime + 0.25f + 1.0f;


            // The whole window, failure plus reserved down time, must end before endAt, while the
            // event itself fires at tmpTime - offset. Example: nextFailIn 5 and down time 2 give
            // offset 3.25 and tmpTime 8.25; the failure is enqueued at 5, and the next gap is
            // counted from 8.25.
            while ((tmpTime = tmpTime + nextFailIn + offset) < (endAt - sim.getTime())) {
                // classToFail is null only for the id-list constructor, so this branch passes on
                // whichever selector was given.
                if (classToFail == null)
                    sim.enqueueEvent(new RndFailSimObjectEvent(idsToFail, nextDownTime), tmpTime - offset);
                else
                    sim.enqueueEvent(new RndFailSimObjectEvent(classToFail, nextDownTime), tmpTime - offset);

                nextFailIn = nextExpRnd(sim, meanTimeUntilFail);
                nextDownTime = nextExpRnd(sim, meanDownTime);
                offset = nextDownTime + 0.25f + 1.0f;

            }
        }

    }
