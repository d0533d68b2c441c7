package brateria.nik.psim.base;

public class ForwardMessageEvent extends Event {
    public static final int RECV_PREC = 90;

    final Message msg;
    final Router router;
    final Link link;
    final int retx;

    public ForwardMessageEvent(Message msg, Router router, Link link) {
        super(RECV_PREC);
        this.msg = msg;
        this.router = router;
        this.link = link;
        // Recorded now so execute can spot a message that was reset for retransmission after this
        // hop was scheduled.
        retx = msg.getRetxCount();
    }

    @Override
    public void execute(Simulator sim) {
        // retx count check is necessary because messages could go round
        // in the network using multiple hops for longer than the
        // re-transmission interval
        if (msg.isInSim() && msg.getRetxCount() == retx) {
            try {
                router.forwardMessage(msg);
                link.removeDependentSimObject(msg);
            } catch (Router.RoutingException routingEx) {
                msg.sim.removeSimObject(msg, 0f, 0f);
            }
        }
    }
}
