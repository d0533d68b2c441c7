package brateria.nik.psim.base.inst;

import java.util.Map;

/**
 * Sink for instrumentation data and message events; shown implementations require init before any
 * dump.
 */
public interface InstBackend {

    public void init(InstBackendConfigBean genericConfigBean, Long pass);

    public void dump(float timestamp, Map<String, Object> map);

    public void dumpFlowMessage(int from, int to, float sentAt, float receivedAt, String desc, int flow_src, int flow_dest, int flow_seq, int type);

    public void dumpMessage(int from, int to, float sentAt, float receivedAt, String desc, int type);

    /**
     * Releases what init opened; the simulator calls it when its run ends.
     */
    public void close();

}
