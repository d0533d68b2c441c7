/*
 * Writes instrumentation snapshots, and optionally message events, as YAML documents into per-pass
 * files. init must run first: it casts the config to the YAML bean, builds two Yaml dumpers that
 * start each document with an explicit marker, and opens the inst file and, when messages are
 * recorded, the msg file. dump and both message methods append one document per call through
 * buffered writers, so output may stay in memory until close flushes and closes them.
 */
package brateria.nik.psim.base.inst;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlInstBackend implements InstBackend {

    private YamlInstBackendConfigBean configBean;
    private boolean recordMessages;
    private Yaml yaml;
    private Yaml msgYaml;
    private BufferedWriter instOut;
    private BufferedWriter msgOut;

    @Override
    public void init(InstBackendConfigBean genericConfigBean, Long pass) {
        configBean = (YamlInstBackendConfigBean) genericConfigBean;
        recordMessages = configBean.isYaml_record_messages();
        DumperOptions options = new DumperOptions();
        // An explicit start puts --- before each dump, so records appended to one file stay
        // separate YAML documents.
        options.setExplicitStart(true);
        msgYaml = new Yaml(options);
        yaml = new Yaml(options);
        if (configBean.getYaml_file_base() != null) {
            try {
                // With base out and pass 2 the file is out_2_inst.yaml; FileWriter truncates any
                // existing file of that name.
                instOut = new BufferedWriter(new FileWriter(configBean.getYaml_file_base() + "_" + pass + "_inst.yaml"));
            } catch (IOException ex) {
                throw new IllegalArgumentException("IO exception while opening YAML inst file " + ex);
            }
            if (recordMessages) {
                try {
                    msgOut = new BufferedWriter(new FileWriter(configBean.getYaml_file_base() + "_" + pass + "_msg.yaml"));
                } catch (IOException ex) {
                    // Closes the inst file that is already open before failing; msgOut is still
                    // null here, so close skips it.
                    close();
                    throw new IllegalArgumentException("IO exception while opening YAML inst msg file " + ex);
                }
            }
        } else {
            throw new IllegalArgumentException("Bad yaml file base");
        }
    }

    @Override
    public void dump(float timestamp, Map<String, Object> map) {
        // Each record is a map with time and inst keys; HashMap gives no fixed key order in the
        // output.
        Map<String, Object> dumpData = new HashMap<String, Object>();
        dumpData.put("time", timestamp);
        dumpData.put("inst", map);
        yaml.dump(dumpData, instOut);
    }

    private void privateDumpMessage(int from, int to, float sentAt, float receivedAt, String desc, int flow_src, int flow_dest, int flow_seq, int type) {
        // msgOut is opened only when recordMessages is true, so this guard makes the call do
        // nothing otherwise.
        if (recordMessages) {
            Map<String, Object> dumpData = new HashMap<String, Object>();
            dumpData.put("src", from);
            dumpData.put("dest", to);
            dumpData.put("add", sentAt);
            dumpData.put("recv", receivedAt);
            dumpData.put("desc", desc);
            dumpData.put("flow_src", flow_src);
            dumpData.put("flow_dest", flow_dest);
            dumpData.put("flow_seq", flow_seq);
            dumpData.put("type", type);
            msgYaml.dump(dumpData, msgOut);
        }
    }

    @Override
    public void dumpFlowMessage(int from, int to, float sentAt, float receivedAt, String desc, int flow_src, int flow_dest, int flow_seq, int type) {
        privateDumpMessage(from, to, sentAt, receivedAt, desc, flow_src, flow_dest, flow_seq, type);
    }

    @Override
    public void dumpMessage(int from, int to, float sentAt, float receivedAt, String desc, int type) {
        // -1 marks the flow fields as absent for plain messages.
        privateDumpMessage(from, to, sentAt, receivedAt, desc, -1, -1, -1, type);
    }

    @Override
    public void close() {
        try {
            instOut.close();
            if (msgOut != null) {
                msgOut.close();
            }
        } catch (IOException ex) {
            // Wraps the checked close error so callers need not declare IOException.
            throw new IllegalStateException("IO exception while closing YAML inst files " + ex);
        }
    }
}
