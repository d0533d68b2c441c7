package brateria.nik.psim.base.inst;

/**
 * Settings for MongoDBInstBackend. database_host must be set or init throws. The port defaults to
 * 27017, the standard MongoDB port.
 */
public class MongoDBInstBackendConfigBean implements InstBackendConfigBean {

    /**
     * Name of the mongodb database to record instrumentation data in.
     */
    private String database_name = null;
    /**
     * Hostname of the mongodb server.
     */
    private String database_host = null;
    /**
     * Prefix of the collection that instrumentation data is recorded under.
     */
    private String database_collection_prefix = "pass";
    /**
     * Port of the mongodb server.
     */
    private int database_port = 27017;
    /**
     * Whether to record message add and receive events into a msg collection.
     */
    private boolean database_record_messages = false;

    /**
     * Name of the mongodb database to record instrumentation data in.
     *
     * @return the database_name
     */
    public String getDatabase_name() {
        return database_name;
    }

    /**
     * Name of the mongodb database to record instrumentation data in.
     *
     * @param database_name the database_name to set
     */
    public void setDatabase_name(String database_name) {
        this.database_name = database_name;
    }

    /**
     * Hostname of the mongodb server.
     *
     * @return the database_host
     */
    public String getDatabase_host() {
        return database_host;
    }

    /**
     * Hostname of the mongodb server.
     *
     * @param database_host the database_host to set
     */
    public void setDatabase_host(String database_host) {
        this.database_host = database_host;
    }

    /**
     * Prefix of the collection that instrumentation data is recorded under.
     *
     * @return the database_collection_prefix
     */
    public String getDatabase_collection_prefix() {
        // Forms collection names prefix_pass.inst and, when messages are recorded,
        // prefix_pass.msg.
        return database_collection_prefix;
    }

    /**
     * Prefix of the collection that instrumentation data is recorded under.
     *
     * @param database_collection_prefix the database_collection_prefix to set
     */
    public void setDatabase_collection_prefix(String database_collection_prefix) {
        this.database_collection_prefix = database_collection_prefix;
    }
    /**
     * Port of the mongodb server.
     *
     * @return the database_port
     */
    public int getDatabase_port() {
        return database_port;
    }

    /**
     * Port of the mongodb server.
     *
     * @param database_port the database_port to set
     */
    public void setDatabase_port(int database_port) {
        this.database_port = database_port;
    }

    /**
     * When false, no msg collection is created and message dumps are ignored.
     */
    public boolean isDatabase_record_messages() {
        return database_record_messages;
    }

    public void setDatabase_record_messages(boolean database_record_messages) {
        this.database_record_messages = database_record_messages;
    }

    @Override
    public Class<? extends InstBackend> findClass() {
        // Names the backend whose init casts its config bean back to this type.
        return MongoDBInstBackend.class;
    }
}
