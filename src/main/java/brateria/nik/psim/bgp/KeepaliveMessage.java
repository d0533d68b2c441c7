/*
 * Carries an iBGP keepalive between two routers together with a list of VPN ids. On arrival it
 * hands itself to the receiving router's keepalive handler, but only while `isInSim()` reports
 * true. Discarding it has no effect.
 */
package brateria.nik.psim.bgp;

import java.util.List;

import brateria.nik.psim.base.Message;

public class KeepaliveMessage extends Message
{
    private final List<Integer> vpns;
    
    public KeepaliveMessage(int src, int dst, List<Integer> vpns)
    {
        super(src, dst, true);
        this.vpns = vpns;
    }
    
    public List<Integer> getVpns()
    {
        return vpns;
    }

    @Override
    public void onReceive()
    {
        // Assumes the message only ever reaches IBGPRouter instances; any other router type fails
        // this cast.
        IBGPRouter router = (IBGPRouter) receivedAtRouter;
        if (router.isInSim())
            router.handleKeepalive(this);
    }
    
    @Override
    public void onDiscard() { }

    @Override
    public int getType()
    {
        return Constants.MSG_TYPE_BGP_KEEPALIVE;
    }
    
    @Override
    public String getDesc()
    {
        return super.toString() + " iBGP KEEPALIVE";
    }
}
