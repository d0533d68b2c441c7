package brateria.nik.psim.dual;

/**
 * Reasons for a DUAL state change. Each uses its own bit, so several can be combined into one int.
 */
public enum Cause{
    //Reply caused by only 1 node in our FPpart,so by ourselves
    LAST_REPLY(0x1),
    //Received query from s
    QUERY_FROM_S(0x2),
    /*Increase caused by l(s,d), the link from s to d(some neighbor). 
    If increase is more than D'(s), we still need to send Q or R
    Also needs to pump distance_info to Q and R queues*/
    INCREASE_D(0x4),
    //A query was terminated because the Feasible condition was satisfied.
    FC_SATISFIED(0x8),
    /*If link cost c(l)=c(i,j) changes, this value is used to describe it.
    Sets all distance and successors properly.
    Also needs to pump distance_info to Q and R.
    Values of +inf mean that c(l) became infinity or reachable again*/
    LINK_COST_CHANGE(0x10),
    /*An update message(or a link adjacent?) gave as an infinite distance metric,
    but the corresponding adjacent node is not your successor - this is
    handled differently as normally update handling happens*/
    INF_DIST(0x20),
    /*
    Update received and!!! processed, handled normally. */
    UPDATE(0x40),
    /*Query received and!!! processed, handled normally. */
    QUERY(0x80),
    /*Reply received and!!! processed, handled normally. */
    REPLY(0x100);
    
    
    /**
     * Bit for this cause. For example, QUERY_FROM_S combined with REPLY gives 0x102.
     */
    public final int mask;

    private Cause(int mask){
        this.mask=mask;
    }
}
