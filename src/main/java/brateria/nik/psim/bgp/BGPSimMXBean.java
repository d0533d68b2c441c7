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
    public void sendEBGPUpdate(int remote, int local, List<Integer> toUpdate,
            int locPref, int origin, int med, List<Integer> asPath,
            int vpnId, float at);

    public void sendEBGPWithdraw(int remote, int local,
            List<Integer> toWithdraw, int vpnId, float at);

    public void enqueueTestConsistencyEvent(boolean fullMeshConsistent, boolean topPartition, float at);

}
