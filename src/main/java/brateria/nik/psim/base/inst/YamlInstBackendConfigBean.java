package brateria.nik.psim.base.inst;

/**
 * Settings for YamlInstBackend. yaml_file_base must be non-null or init throws.
 */
public class YamlInstBackendConfigBean implements InstBackendConfigBean {

    /**
     * Base name of the files to record instrumentation data in.
     */
    private String yaml_file_base = null;
    /**
     * Prefix of the files that instrumentation data is recorded under.
     */
    private String yaml_file_prefix = "pass";
    /**
     * Whether to record message add and receive events into a msg file.
     */
    private boolean yaml_record_messages = false;

    /**
     * Base name of the files to record instrumentation data in.
     *
     * @return the yaml_file_base
     */
    public String getYaml_file_base() {
        return yaml_file_base;
    }

    /**
     * Base name of the files to record instrumentation data in.
     *
     * @param yaml_file_base the yaml_file_base to set
     */
    public void setYaml_file_base(String yaml_file_base) {
        this.yaml_file_base = yaml_file_base;
    }

    /**
     * Prefix of the files that instrumentation data is recorded under.
     *
     * @return the yaml_file_prefix
     */
    public String getYaml_file_prefix() {
        return yaml_file_prefix;
    }

    /**
     * Prefix of the files that instrumentation data is recorded under.
     *
     * @param yaml_file_prefix the yaml_file_prefix to set
     */
    public void setYaml_file_prefix(String yaml_file_prefix) {
        this.yaml_file_prefix = yaml_file_prefix;
    }

    /**
     * When false, no msg file is opened and message dumps are ignored.
     */
    public boolean isYaml_record_messages() {
        return yaml_record_messages;
    }

    public void setYaml_record_messages(boolean yaml_record_messages) {
        this.yaml_record_messages = yaml_record_messages;
    }

    @Override
    public Class<? extends InstBackend> findClass() {
        // Names the backend whose init casts its config bean back to this type.
        return YamlInstBackend.class;
    }
}
