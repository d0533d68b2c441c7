/*
 * Writes instrumentation snapshots, and optionally message events, into MongoDB collections named
 * per pass. init must run first: it casts the config to the MongoDB bean, connects, then drops and
 * recreates the inst collection, and the msg collection when messages are recorded, so any earlier
 * data for the same prefix and pass is erased. dump stores each timestamped map as one document in
 * the inst collection. Both message methods go through privateDumpMessage, which writes one
 * document per message when recording is on, and close shuts the connection.
 */
package brateria.nik.psim.base.inst;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;

import java.net.UnknownHostException;
import java.util.Map;

public class MongoDBInstBackend implements InstBackend {

    private DBCollection instCollection;
    private DBCollection msgCollection;
    private MongoDBInstBackendConfigBean configBean;
    private boolean recordMessages;
    private Mongo mongo;

    /**
     * Turns the driver's connection errors into unchecked IllegalStateException so init need not
     * declare them.
     */
    protected static Mongo mongoConnect(String host, int port) {
        try {
            return new Mongo(host, port);
        } catch (UnknownHostException ex) {
            throw new IllegalStateException("Unable to connect to Mongo unknown host");
        } catch (MongoException ex) {
            throw new IllegalStateException("Unable to connect to Mongo exception");
        }
    }

    @Override
    public void init(InstBackendConfigBean genericConfigBean, Long pass) {
        configBean = (MongoDBInstBackendConfigBean) genericConfigBean;
        recordMessages = configBean.isDatabase_record_messages();
        if (configBean.getDatabase_host() != null) {
            mongo = mongoConnect(configBean.getDatabase_host(), configBean.getDatabase_port());
            DB db = mongo.getDB(configBean.getDatabase_name());
            // With prefix pass and pass 3 the collection is pass_3.inst; a null pass gives
            // pass_null.inst.
            instCollection = db.getCollection(configBean.getDatabase_collection_prefix() + "_" + pass + ".inst");
            instCollection.dropIndexes();
            instCollection.drop();
            // Descending index on the at field that dump writes for each record.
            instCollection.createIndex(new BasicDBObject("at", -1));
            if (recordMessages) {
                msgCollection = db.getCollection(configBean.getDatabase_collection_prefix() + "_" + pass + ".msg");
                msgCollection.dropIndexes();
                msgCollection.drop();
            }
        } else {
            // A null host is rejected before any connection is made.
            throw new IllegalArgumentException("No database host");
        }
    }

    @Override
    public void dump(float timestamp, Map<String, Object> map) {
        DBObject record = new BasicDBObject();
        record.put("at", timestamp);
        record.put("map", map);
        instCollection.save(record, WriteConcern.SAFE);
    }

    /**
     * msgCollection is set only when recordMessages is true, so this flag guards it; otherwise the
     * call does nothing.
     */
    private void privateDumpMessage(int from, int to, float sentAt, float receivedAt, String desc, int flow_src, int flow_dest, int flow_seq, int type) {
        if (recordMessages) {
            DBObject record = new BasicDBObject();
            record.put("src", from);
            record.put("dest", to);
            record.put("add", sentAt);
            record.put("recv", receivedAt);
            record.put("desc", desc);
            record.put("flow_src", flow_src);
            record.put("flow_dest", flow_dest);
            record.put("flow_seq", flow_seq);
            record.put("type", type);
            msgCollection.save(record, WriteConcern.SAFE);
        }
    }

    @Override
    public void dumpFlowMessage(int from, int to, float sentAt, float receivedAt, String desc, int flow_src, int flow_dest, int flow_seq, int type) {
        privateDumpMessage(from, to, sentAt, receivedAt, desc, flow_src, flow_dest, flow_seq, type);
    }

    @Override
    public void dumpMessage(int from, int to, float sentAt, float receivedAt, String desc, int type) {
        // Plain messages carry -1 in the three flow fields.
        privateDumpMessage(from, to, sentAt, receivedAt, desc, -1, -1, -1, type);
    }

    @Override
    public void close() {
        // mongo is set only by a successful init, so calling close before that throws
        // NullPointerException.
        mongo.close();
    }
}
