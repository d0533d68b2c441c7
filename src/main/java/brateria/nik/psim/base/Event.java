/*
 * Base for scheduled simulator actions. register stamps the absolute start, which is the current
 * sim time plus the offset, and a sequence number taken from the simulator. compareTo orders by
 * start, then by lower precedence, then by sequence, so among events due at 2.0 one with
 * precedence 0 compares before one with precedence 100, and ties fall to registration order.
 * compareTo reads fields that only register sets, so events must be registered before they are
 * ordered.
 */
package brateria.nik.psim.base;

public abstract class Event implements Comparable<Event> {
    private final int precedence;
    private float start;
    private float sequence;

    public Event(int precedence) {
        this.precedence = precedence;
    }

    @Override
    public int compareTo(Event other) {
        if (this.start > other.start) {
            return 1;
        } else if (this.start < other.start) {
            return -1;
        } else {
            if (precedence > other.precedence) {
                return 1;
            } else if (precedence < other.precedence) {
                return -1;
            } else {
                if (sequence > other.sequence) {
                    return 1;
                } else if (sequence < other.sequence) {
                    return -1;
                } else {
                    // This should never happen
                    return 0;
                }
            }
        }
    }

    public abstract void execute(Simulator sim);

    public void register(Simulator sim, float offset) {
        start = sim.getTime()+offset;
        sequence = sim.pushLastEventSeq();
    }

    public int getPrecedence() {
        return precedence;
    }

    public float getStart() {
        return start;
    }

    public float getSequence() {
        return sequence;
    }
}
