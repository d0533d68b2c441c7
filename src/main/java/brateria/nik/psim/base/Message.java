/*
 * Abstract routed message whose id comes from a counter shared by every Simulator in the process.
 * preAdd resolves the origin router, which is src, or originAddress when one was given. If that
 * router is absent, preAdd discards the message without adding it. postAdd lets the origin
 * preprocess and forward the message, and schedules its removal on a routing failure. In
 * postRemove, a message marked received calls onReceive. Otherwise onDrop either re-adds a flow
 * message after a random delay, up to MAX_RETX times while its flow lives, or discards it.
 */
package brateria.nik.psim.base;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Message extends SimObject implements Comparable<Message> {
    public static final int MAX_RETX = 20;
    public static final int MIN_RETX_DELAY = 1;
    public static final int MAX_RETX_DELAY = 2;

    // Message id space:
    // 3458764513820540928 (2^61 + 2^60) - mask
    // the low bits hold the message count, which wraps after 2^56 - 1
    public static final long MESSAGE_ID_MASK = 0x3000000000000000L;
    /**
     * Static, so every simulator and thread in the process draws message numbers from one
     * sequence.
     */
    private static final AtomicLong msgNumberGenerator = new AtomicLong();

    public final int dest;
    public final int src;
    final boolean partOfFlow;

    private Router.Flow flow = null;
    /**
     * Stays -1 until setSeq assigns a flow sequence number.
     */
    private int seq = -1;
    private int originAddress;
    private Router originRouter;

    private int retxCount = 0;
    private final TIntList trace = new TIntArrayList();
    private float receivedAt = -1;
    protected Router receivedAtRouter = null;
    private float droppedAt = -1;

    public static long getLongSimObjectId() {
        long num = msgNumberGenerator.getAndIncrement();
        if (num > ((1L<<56)-1)) {
            msgNumberGenerator.set(0);
        }
        return num | MESSAGE_ID_MASK;
    }

    public Message(int src, int dest, boolean partOfFlow) {
        this(src, dest, partOfFlow, -1);
    }

    /**
     * An originAddress of -1 means the message starts at the router whose address is src; any
     * other value names a different origin router.
     */
    public Message(int src, int dest, boolean partOfFlow, int originAddress) {
        super(getLongSimObjectId());
        this.dest = dest;
        this.src = src;
        this.partOfFlow = partOfFlow;
        this.originAddress = originAddress;
    }

    /**
     * Marks the router where the message arrived, and postRemove uses this mark to choose
     * onReceive over onDrop. A router no longer in the sim leaves the mark unset.
     */
    void setReceived(Router router) {
        if (!router.isInSim()) {
            warn("Received at a dead router");
            return;
        }
        this.receivedAtRouter = router;
    }

    public float getDroppedAt() {
        return droppedAt;
    }

    public float getReceivedAt() {
        return receivedAt;
    }

    /**
     * Prepares a dropped message for retransmission. The count rises by one, which makes pending
     * ForwardMessageEvents from the older attempt ignore it, and the trace, timestamps and
     * received mark start fresh.
     */
    @Override
    protected void resetState() {
        super.resetState();
        retxCount++;
        trace.clear();
        droppedAt = receivedAt = -1;
        receivedAtRouter = null;
    }

    /**
     * Orders only flow messages with the same src and dest, by seq: seq 3 against seq 5 gives -1.
     * Every other pair, including equal seqs, compares as 0.
     */
    @Override
    public int compareTo(Message other) {
        if (src == other.src && dest == other.dest && this.partOfFlow) {
            if (seq > other.seq)
                return 1;
            else if (seq < other.seq)
                return -1;
        }
        return 0;
    }

    @Override
    protected boolean preAdd(Simulator sim) {
        if (originAddress == -1) {
            originRouter = (Router) sim.findSimObject(Router.getLongSimObjectId(src));
        } else {
            originRouter = (Router) sim.findSimObject(Router.getLongSimObjectId(originAddress));
        }

        // With no origin router, the message is stamped dropped at the current time and discarded,
        // and preAdd reports false.
        if (originRouter == null) {
            droppedAt = sim.getTime();
            onDiscard();
            return false;
        }
        return true;

    }

    @Override
    protected void postAdd(Simulator sim) {
        try {
            originRouter.preprocessFlowMsg(this);
            originRouter.forwardMessage(this);
        } catch (Router.RoutingException e) {
            // A RoutingException from the origin schedules a removal event instead of removing the
            // message immediately.
            sim.enqueueEvent(new RemoveSimObjectEvent(this));
        }
    }

    @Override
    protected void postRemove(Simulator sim) {
        if (receivedAtRouter != null) {
            receivedAt = sim.getTime();
            onReceive();
        } else {
            droppedAt = sim.getTime();
            onDrop(sim);
        }
    }

    @Override
    protected void preRemove(Simulator sim) {
        // NOOP
    }

    public final int getSeq() {
        return seq;
    }

    final void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Additions run at precedence 105 and removals at 100 - 105 = -5, so at the same start a
     * message removal compares before a link removal at 50.
     */
    @Override
    public int getPrecedenceModifier() {
        return 105;
    }

    protected abstract void onReceive();

    /**
     * Valid only after removal. A flow message with no flow is discarded. One whose flow is still
     * in the sim is retransmitted while retxCount is below MAX_RETX, so counts 0 through 19 each
     * earn a retry, giving at most 20 retransmissions.
     */
    private void onDrop(Simulator sim) {
        if (isInSim()) {
            throw new IllegalStateException("Tried to drop live message");
        }
        if (partOfFlow && flow == null) {
            onDiscard();
            return;
        } else if (partOfFlow && flow.isInSim()) {
            if (retxCount < MAX_RETX) {
                resetState();
                // A draw r gives (MAX_RETX_DELAY - MIN_RETX_DELAY) * r + MIN_RETX_DELAY. For
                // example, a draw of 0.25 gives (2 - 1) * 0.25 + 1 = 1.25.
                float retxIn = (MAX_RETX_DELAY-MIN_RETX_DELAY)*sim.getRng().nextFloat()+MIN_RETX_DELAY;
                sim.enqueueEvent(new AddSimObjectEvent(this), retxIn);
                debug("Dead will retx in {0}", retxIn);
                return;
            } else {
                // Out of retries: the flow itself is scheduled for removal, and this message then
                // falls through to onDiscard.
                sim.enqueueEvent(new RemoveSimObjectEvent(flow));
                warn("Flow message {0} died", this);
            }
        }
        debug("Dead will discard");
        onDiscard();
    }

    protected abstract void onDiscard();

    @Override
    public String toString() {
        if (partOfFlow) {
            return "flow msg " + src + " -> " + dest + " seq: " + seq +
                    " retx: " + retxCount + " added at: " + addedAt();
        } else {
            return "msg " + src + " -> " + dest + " added at: " + addedAt();
        }
    }

    public String getDesc() {
        return "from: " + src + " to: " + dest;
    }

    public final int getRetxCount() {
        return retxCount;
    }

    protected final Router.Flow getFlow() {
        return flow;
    }

    final void setFlow(Router.Flow flow) {
        this.flow = flow;
    }

    final void addToTrace(int address) {
        trace.add(address);
    }

    public final int getTraceSize() {
        return trace.size();
    }

    /**
     * Returns a new boxed list, so callers can change it without touching the trace.
     */
    public final List<Integer> getTrace() {
        List<Integer> returnList = new ArrayList<>();
        for (int i = 0; i < trace.size(); i++) {
            returnList.add(trace.get(i));
        }
        return returnList;
    }

    final void clearTrace() {
        trace.clear();
    }

    public abstract int getType();
}
