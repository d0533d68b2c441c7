/*
 * Fails one randomly chosen simulation object. It collects each object whose id is in idsToFail or
 * whose exact runtime class is classToFail, picks one uniformly, and enqueues its removal with
 * downTime as the first bound and downTime plus FAIL_FUZZYNESS as the second. When no object
 * matches, nothing happens.
 */
package brateria.nik.psim.base;

import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;

public class RndFailSimObjectEvent extends Event {
        public final static int RND_FAIL_SIM_OBJECTS_PREC = 200;
        public final static float FAIL_FUZZYNESS = 0.5f;

        private final float downTime;
        private final Class<? extends SimObject> classToFail;
        private final ArrayList<Long> idsToFail;

        public RndFailSimObjectEvent(Class<? extends SimObject> classToFail, float downTime) {
            super(RND_FAIL_SIM_OBJECTS_PREC);

            this.downTime = downTime;
            this.classToFail = classToFail;
            this.idsToFail = new ArrayList<>();
        }

        public RndFailSimObjectEvent(ArrayList<Long> idsToFail, float downTime) {
            super(RND_FAIL_SIM_OBJECTS_PREC);

            this.downTime = downTime;
            this.idsToFail = idsToFail;
            this.classToFail = null;
        }

        @Override
        public void execute(Simulator sim) {
            final ArrayList<SimObject> eligibleObjects = new ArrayList<>();
            sim.executeProcedure(new TObjectProcedure<SimObject>() {
                @Override
                public boolean execute(SimObject o) {
                    // Class equality is exact, so subclasses of classToFail never match; with
                    // classToFail null only ids match, and with the empty id list only the class
                    // does. Returning true keeps the Trove procedure visiting every object.
                    if (idsToFail.contains(o.objectId)  ||  o.getClass() == classToFail)
                        eligibleObjects.add(o);
                    return true;
                }
            });

            // With an empty list nextInt would be given a zero bound and throw, so the draw is
            // skipped.
            if (eligibleObjects.size() > 0) {
                int index = sim.getRng().nextInt(eligibleObjects.size());
                sim.enqueueEvent(new RemoveSimObjectEvent(eligibleObjects.get(index), downTime,
                        downTime + RndFailSimObjectEvent.FAIL_FUZZYNESS));

                eligibleObjects.get(index).warn("Will die and come back in {0}", downTime);
            }
        }
    }
