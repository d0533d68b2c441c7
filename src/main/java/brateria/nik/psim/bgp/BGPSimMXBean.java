package brateria.nik.psim.bgp;

import java.util.List;

import brateria.nik.psim.base.SimMXBean;

/**
 * The MXBean interface that defines all of the commands that are avalable to
 * manipulate a BGP Simulation from JMX.
 */
public interface BGPSimMXBean extends SimMXBean {

    /**
     * One call carries a single AS path and attribute set applied to every listed prefix.
     */
    public void sendEBGPUpdate(int br, int remotePeer, List<Integer> asPath,
            int remoteAs, int locPref, int med, List<Integer> prefixes,
            int origin, float at);

    public void sendEBGPWithdraw(int br, int remotePeer,
            List<Integer> prefixes, int remoteAs, float at);

    public void enqueueTestConsistencyEvent(boolean fullMeshConsistent, boolean topPartition, float at);

}
